/*
 * Shows a screen whose content comes entirely from its layout; onCreate sets the title and calls
 * initViews, which binds nothing.
 */
package com.cynorio.car.controllers.activities;

import android.os.Bundle;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class CarKnowledgeActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("车险常识");
    initViews();
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_cxcs;
  }

  public void initViews() {

  }
}
