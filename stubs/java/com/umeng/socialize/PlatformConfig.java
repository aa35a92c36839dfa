/*
 * Stand-in for the Umeng share SDK's PlatformConfig: not the real SDK. No platform app is on this
 * device to take the keys, so they are accepted and dropped.
 */
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String appId, String appSecret) {
    }

    public static void setSinaWeibo(String appKey, String appSecret) {
    }

    public static void setQQZone(String appId, String appKey) {
    }
}
