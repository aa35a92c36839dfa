/*
 * Stand-in for the Umeng share SDK's Weibo share callback activity: not the real SDK. No Weibo
 * app is on this device to answer here, so the screen closes at once.
 */
package com.umeng.socialize.media;

import android.app.Activity;
import android.os.Bundle;

public class WBShareCallBackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No share result reaches a listener, unlike the SDK's callback activity.
        finish();
    }
}
