/*
 * Shows the redemption-success screen and, once its views exist, sends a broadcast with action
 * "score_change" so any receiver registered for that action can react to the changed score.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.os.Bundle;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class ExchangeOver extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("兑换成功");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange_over;
    }

    @Override
    protected void onPostCreate() {
        Intent intent = new Intent();
        intent.setAction("score_change");
        sendBroadcast(intent);
    }

}
