/*
 * Stand-in for the Tencent WeChat SDK's SendMessageToWX: not the real SDK; only the answer WeChat
 * hands back to the app's WXEntryActivity after a share.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Resp extends BaseResp {

        @Override
        public int getType() {
            return 2;
        }
    }
}
