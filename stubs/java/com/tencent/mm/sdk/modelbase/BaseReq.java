/*
 * Stand-in for the Tencent WeChat SDK's BaseReq: not the real SDK; a request the app sends.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public abstract int getType();
}
