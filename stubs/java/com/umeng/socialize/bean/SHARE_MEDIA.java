/*
 * Stand-in for the Umeng share SDK's platform list: not the real SDK; the platforms the app names.
 */
package com.umeng.socialize.bean;

/**
 * The SDK's enum lists many more platforms; only these four exist here.
 */
public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    SINA
}
