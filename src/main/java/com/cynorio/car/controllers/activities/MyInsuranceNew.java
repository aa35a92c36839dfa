package com.cynorio.car.controllers.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cynorio.car.R;

/**
 * Shows the activity_my_insurance_new layout with no further logic, and extends AppCompatActivity
 * directly instead of BaseActivity.
 */
public class MyInsuranceNew extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_insurance_new);
  }
}
