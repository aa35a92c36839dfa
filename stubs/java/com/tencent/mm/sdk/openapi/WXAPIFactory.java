/*
 * Stand-in for the Tencent WeChat SDK's WXAPIFactory: not the real SDK; sign-in and billing
 * stand-in. No WeChat app is on this device: registering and sending a sign-in request answer
 * false. A payment always answers unpaid: a PayResp with errCode ERR_USER_CANCEL (-2) is handed
 * to <app package>.wxapi.WXPayEntryActivity in the intent extras, unless a test has set another
 * answer with setPayResultForTest. handleIntent reads such an answer back for the handler.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {

    private static int payResult = BaseResp.ErrCode.ERR_USER_CANCEL;

    /**
     * The app id and checkSignature flag are ignored here, unlike the WeChat SDK, which keeps the
     * app id for its requests and can check the app's signature.
     */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInApi(context.getApplicationContext());
    }

    /** Test use only: the errCode every later payment answers with. */
    public static void setPayResultForTest(int errCode) {
        payResult = errCode;
    }

    private static class StandInApi implements IWXAPI {

        private final Context context;

        StandInApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return false;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!(req instanceof PayReq)) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = payResult;
            Bundle extras = new Bundle();
            resp.toBundle(extras);
            String packageName = context.getPackageName();
            Intent intent = new Intent();
            intent.setClassName(packageName, packageName + ".wxapi.WXPayEntryActivity");
            intent.putExtras(extras);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null) {
                return false;
            }
            BaseResp resp;
            int type = extras.getInt(BaseResp.EXTRA_TYPE);
            if (type == new SendAuth.Resp().getType()) {
                resp = new SendAuth.Resp();
            } else if (type == new PayResp().getType()) {
                resp = new PayResp();
            } else if (type == new SendMessageToWX.Resp().getType()) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.fromBundle(extras);
            handler.onResp(resp);
            return true;
        }
    }
}
