/*
 * Turns a pay answer from the WeChat SDK into a "payment_over" broadcast that carries errCode as
 * code and, when there is one, errStr as message.
 */
package com.cynorio.car.wxapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Entry activity for WeChat pay callbacks, created like WXEntryActivity. It has no UI: it hands a
 * pay response to Pay and PlanPay as the "payment_over" broadcast (code, message) and finishes.
 */
public class WXPayEntryActivity extends WXEntryActivity {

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
        // Every response finishes the activity, pay or not, so it never stays on screen.
        finish();
    }
}
