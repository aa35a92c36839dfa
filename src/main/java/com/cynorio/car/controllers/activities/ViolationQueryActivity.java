/*
 * Displays the activity_wz_scan layout under a fixed title, with no views bound and no behaviour
 * of its own.
 */
package com.cynorio.car.controllers.activities;

import android.os.Bundle;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class ViolationQueryActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("违章查询");
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_wz_scan;
  }
}
