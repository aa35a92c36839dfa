package com.cynorio.car.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Entry activity for WeChat pay callbacks. It has no UI: it hands a pay response to Pay and
 * PlanPay as the "payment_over" broadcast (code, message) and finishes.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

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
        // Type 5 is a pay response.
        if (resp.getType() == 5) {
            Intent intent = new Intent();
            intent.setAction("payment_over");
            intent.putExtra("code", resp.errCode);
            if (resp.errStr != null) {
                intent.putExtra("message", resp.errStr);
            }
            sendBroadcast(intent);
        }
        finish();
    }
}
