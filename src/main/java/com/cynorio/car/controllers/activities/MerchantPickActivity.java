/*
 * Hosts a shop list in pick mode so the user can choose a store. onCreate builds the
 * ShopListFragment with the application context and the local store, and switches it to pick mode
 * before attaching it. It then adds the fragment to the R.id.fragment container in a single
 * transaction.
 */
package com.cynorio.car.controllers.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.fragments.ShopListFragment;

public class MerchantPickActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择商店");
        ShopListFragment shopListFragment = ShopListFragment.newInstance(appContext,localStore);
        shopListFragment.setPickMode(true);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment, shopListFragment);
        transaction.commit();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_merchat_pick;
    }
}
