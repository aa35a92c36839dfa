/*
 * Placeholder screen with a title and a call button. onCall calls the fixed service number. With
 * CALL_PHONE granted it places the call directly; without it, it opens the dialer with the number
 * filled in so the user has to confirm. No permission is requested here.
 */
package com.cynorio.car.controllers.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class Wait extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("敬请期待");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wait;
    }

    public void onCall(View v) {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
        {
            Intent intent = new Intent(Intent.ACTION_CALL,
                    Uri.parse("tel:" + "400-555-0100"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.parse("tel:" + "400-555-0100"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

}
