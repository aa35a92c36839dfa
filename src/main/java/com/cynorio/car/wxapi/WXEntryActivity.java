/*
 * Receives WeChat SDK callbacks in a short-lived activity: onCreate hands the launching intent to
 * the SDK, which reports results through onResp. A successful login stores the auth code under
 * wx_code in PrefStore and then broadcasts wx_login, and a successful share broadcasts
 * wx_share_success. Failed responses are only logged, and the activity finishes after each
 * response.
 */
package com.cynorio.car.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cc.eltanix.core.ConsoleLog;
import cc.eltanix.core.PrefStore;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER", false);
        api.handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        ConsoleLog.log(resp.errCode);
        ConsoleLog.log(resp.getType());
        ConsoleLog.log("UMeng");
        // Pay responses (type 5) are only logged here; WXPayEntryActivity broadcasts them.
        if(resp.getType()==5){
            ConsoleLog.log("Wexin Pay");
        }
        if (resp.getType()== 1){
            // login
            switch(resp.errCode){
                case BaseResp.ErrCode.ERR_OK:
                    String code = ((SendAuth.Resp)resp).code;
                    PrefStore prefStore = new PrefStore(getApplicationContext());
                    // The code is stored before the broadcast goes out, so a wx_login receiver can
                    // read it from the preferences.
                    prefStore.putString("wx_code",code);

                    Intent intent = new Intent();
                    intent.setAction("wx_login");
                    sendBroadcast(intent);
                    break;
                default:
                    break;
            }
        }else if(resp.getType() == 2){
            // share
            if(resp.errCode==BaseResp.ErrCode.ERR_OK){
                Intent intent = new Intent();
                intent.setAction("wx_share_success");
                this.sendBroadcast(intent);
            }
        }
        // Runs for every response type, including the ignored ones, so the screen closes once a
        // response has been handled.
        finish();
    }
}
