/*
 * Shows the car maintenance order screen as two pager tabs, one holding a record fragment and one
 * a booking fragment. The pager and tabs are built in onPostCreate. Launch extras choose the
 * starting tab and whether back should first bring Home forward. Results from child screens are
 * forwarded to the record fragment to update a row's state or its payment.
 */
package com.cynorio.car.controllers.activities.Car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import cc.eltanix.core.PrefStore;
import cc.eltanix.tabs.TabPagerAdapter;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.order.BookingFragment;
import com.cynorio.car.controllers.order.RecordFragment;

import org.json.JSONException;

/**
 * 汽车保养订单
 */
public class Order extends BaseActivity {

    public final static int TAB_RECORD = 1;
    public final static int TAB_RESERVATION = 2;

    public TabLayout tabs;
    public ViewPager pager;
    public TabPagerAdapter pagerAdapter;
    public RecordFragment recordFragment;
    public BookingFragment bookingFragment;

    /**
     * Zero-based tab index passed to getTabAt. It comes from the book extra and defaults to 0,
     * which is the first tab.
     */
    public int currentTab = 0;
    /**
     * Set from the push extra; back uses it to bring Home forward before closing.
     */
    public boolean fromPush = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("保养订单");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_order;
    }

    /**
     * 加载页面布局之后可操作
     */
    @Override
    protected void onPostCreate() {
        // Falls back to this activity and a fresh PrefStore when they are not set yet, because
        // both fragments are built from them.
        if(appContext == null)
            appContext = this;
        if(localStore == null)
            localStore = new PrefStore(getApplicationContext());

        if(getIntent() != null && getIntent().hasExtra("book")){
            currentTab = getIntent().getIntExtra("book", 0);
        }
        if(getIntent() != null && getIntent().hasExtra("push")){
            fromPush = getIntent().getBooleanExtra("push", false);
        }

        recordFragment = RecordFragment.newInstance(this, appContext, localStore);
        bookingFragment = BookingFragment.newInstance(appContext, localStore);
        tabs = (TabLayout)findViewById(R.id.tabs);
        pager = (ViewPager)findViewById(R.id.pager);
        if(pager != null){
            pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
            pagerAdapter.addTab("保养记录", recordFragment);
            pagerAdapter.addTab("保养预约", bookingFragment);
            pager.setAdapter(pagerAdapter);
        }

        if(tabs != null){
            // Tabs are linked after the pager has its adapter, so the tab at currentTab exists. An
            // index outside the tab count returns null, and the default selection stays.
            tabs.setupWithViewPager(pager, true);
            TabLayout.Tab tab = tabs.getTabAt(currentTab);
            if(tab != null){
                tab.select();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Only RESULT_OK is handled. Request code 2 updates a record's state by position and id;
        // any other code updates its paid fee. Missing extras give position -1 and an id or fee of
        // 0.
        if(resultCode == Activity.RESULT_OK){
            switch (requestCode){
                case 2:
                    if (data != null && recordFragment != null){
                        try {
                            recordFragment.updateState(data.getIntExtra("position", -1), data.getIntExtra("id", 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                default:
                    if (data != null && recordFragment != null){
                        try {
                            recordFragment.updatePaid(data.getIntExtra("position", -1), data.getDoubleExtra("fee", 0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void back(View view){
        // When opened from a push, Home is brought forward on tab 3 with the rs flag, and then the
        // normal back handling still runs.
        if(fromPush) {
            Intent intent = new Intent(this, Home.class);
            intent.putExtra("tab", 3);
            intent.putExtra("rs", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        super.back(view);
    }
}
