/*
 * Shows insurance quotes and insurance orders as two tabs of a ViewPager. onCreate must call
 * setupViews before setupFragments, because the tabs are added to the adapter that setupViews
 * creates. Activity results are passed on to both fragments. A successful return from the quote
 * detail request also moves the user to the orders tab.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import cc.eltanix.tabs.TabPagerAdapter;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.fragments.InsuranceOfferFragment;
import com.cynorio.car.controllers.fragments.MyInsuranceFragment;

public class MyInsuranceActivity extends BaseActivity {
  private MyInsuranceFragment orderFragment;
  private InsuranceOfferFragment offerFragment;
  private ViewPager viewPager;
  private TabLayout tabLayout;
  private TabPagerAdapter pagerAdapter;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setTitle("车险订单");
    setupViews();
    setupFragments();
  }

  private void setupFragments() {
    orderFragment = MyInsuranceFragment.newInstance(this, localStore);
    offerFragment = InsuranceOfferFragment.newInstance(this, localStore);
    // Tab order matters: the offer fragment is index 0 and the order fragment is index 1.
    // onActivityResult relies on this when it selects tab 1.
    pagerAdapter.addTab("报价获取", offerFragment);
    pagerAdapter.addTab("保险订单", orderFragment);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK && requestCode == InsuranceOfferFragment.REQUEST_DETAIL) {
      // switch to second tab which is actually order tab
      TabLayout.Tab tab = tabLayout.getTabAt(1);
      if (tab != null) {
        tab.select();
      }
    }
    // relay the result to the fragments
    orderFragment.onActivityResult(requestCode, resultCode, data);
    // The offer fragment receives the result through its own handleActivityResult method instead
    // of the framework callback.
    offerFragment.handleActivityResult(requestCode, resultCode, data);
  }

  private void setupViews() {
    viewPager = (ViewPager) findViewById(R.id.vp);
    tabLayout = (TabLayout) findViewById(R.id.tablayout);
    pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
    viewPager.setAdapter(pagerAdapter);
    tabLayout.setupWithViewPager(viewPager);
    TabLayout.Tab tab = tabLayout.getTabAt(0);
    if (tab != null) {
      tab.select();
    }
  }

  @Override
  protected int getLayoutId() {
    return R.layout.activity_my_insurance;
  }
}
