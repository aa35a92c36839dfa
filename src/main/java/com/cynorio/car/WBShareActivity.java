/*
 * Activity that extends the Umeng social library's share callback activity and only forwards the
 * two-argument onCreate to it.
 */
package com.cynorio.car;

import android.os.Bundle;
import android.os.PersistableBundle;

import com.umeng.socialize.media.WBShareCallBackActivity;

public class WBShareActivity extends WBShareCallBackActivity {

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }
}
