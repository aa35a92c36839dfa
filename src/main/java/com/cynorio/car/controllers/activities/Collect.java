/*
 * Shows the user's favourite stores and favourite goods as two tabs, and applies changes reported
 * back in activity results. onPostCreate creates both fragments and passes each of them
 * appContext, localStore and this activity. It adds the fragments to a TabPagerAdapter, links the
 * TabLayout to the ViewPager and selects the first tab. onActivityResult uses the request code to
 * choose which fragment to update when a result says an item is no longer a favourite.
 */
package com.cynorio.car.controllers.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import cc.eltanix.core.PrefStore;
import cc.eltanix.tabs.TabPagerAdapter;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.fragments.collect.CollectFragment;
import com.cynorio.car.controllers.fragments.collect.StoreListFragment;

/**
 * 收藏
 */
public class Collect extends BaseActivity {

    /**
     * Request codes that onActivityResult matches to send a result to the store or the goods
     * fragment; any other code is ignored.
     */
    public static final int REQUEST_SHOP_FAVOURITE = 1;
    public static final int REQUEST_GOODS_FAVOURITE = 2;

    public TabLayout tabLayout;
    public StoreListFragment shopFragment;
    public CollectFragment goodsFragment;
    public ViewPager viewPager;
    public TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("我的收藏");

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_collect;
    }

    @Override
    protected void onPostCreate() {
        // Fills in appContext and localStore if they are still null at this point, so both
        // fragments are created with non-null values.
        if (appContext == null) {
            appContext = this;
        }

        if (localStore == null) {
            localStore = new PrefStore(getApplicationContext());
        }

        shopFragment = StoreListFragment.newInstance(appContext, localStore, this);
        goodsFragment = CollectFragment.newInstance(appContext, localStore, this);

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.pager);
        if (viewPager != null) {
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addTab("收藏的门店", shopFragment);
            pagerAdapter.addTab("收藏的商品", goodsFragment);
            viewPager.setAdapter(pagerAdapter);
        }
        if (tabLayout != null) {
            // Passing true keeps the tabs in step when the pager adapter's contents change; the
            // tab titles come from the names given to addTab.
            tabLayout.setupWithViewPager(viewPager, true);
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.select();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (resultCode == Activity.RESULT_OK && intent != null) {
            switch (requestCode) {
                case REQUEST_SHOP_FAVOURITE:
                    // Acts only when the result carries a position and isFavourite is explicitly
                    // false; a missing isFavourite defaults to true and nothing changes. Store
                    // results go to updateItem, while goods results below go to removeItem.
                    if (intent.hasExtra("position") && !intent.getBooleanExtra("isFavourite", true)) {
                        int position = intent.getIntExtra("position", -1);
                        if (shopFragment != null) {
                            shopFragment.updateItem(position);
                        }
                    }
                    break;
                case REQUEST_GOODS_FAVOURITE:
                    if (intent.hasExtra("position") && !intent.getBooleanExtra("isFavourite", true)) {
                        int position = intent.getIntExtra("position", -1);
                        if (goodsFragment != null) {
                            goodsFragment.removeItem(position);
                        }
                    }
                    break;
            }
        }
    }
}
