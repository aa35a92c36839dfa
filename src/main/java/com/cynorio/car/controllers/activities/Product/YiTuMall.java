/*
 * Runs a four-tab mall screen that swaps fragments inside R.id.fl_content and highlights the
 * matching tab button. initViews binds the tab views and registers this activity as their click
 * listener. It then calls initFragments, which builds the fragments array and picks the start tab
 * from the "tab" extra, and finally calls showCurrentTab. The shared currentTab field is the index
 * into fragments and also chooses which tab is tinted. onClick hides the old fragment, moves
 * currentTab and calls showCurrentTab again. onActivityResult passes an order result on to both
 * pages of the order fragment's pager.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.eltanix.core.ConsoleLog;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.fragments.MallFragment;
import com.cynorio.car.controllers.fragments.MallFragment2;
import com.cynorio.car.controllers.order.CartFragment;
import com.cynorio.car.controllers.order.OrderFragment;

import org.json.JSONException;

public class YiTuMall extends BaseActivity implements View.OnClickListener {
    /**
     * Tab button containers; each click goes through onClick, which matches on the view id.
     */
    RelativeLayout mallTab, cartTab, pointsTab, orderTab;

    private ImageView mallIcon, cartIcon, pointsIcon, orderIcon;
    private TextView mallLabel, cartLabel, pointsLabel, orderLabel;
    /**
     * Index into fragments: 0 mall, 1 cart, 2 points, 3 order. It must stay between 0 and 3
     * because every use reads fragments[currentTab].
     */
    private int currentTab = 0;
    /**
     * The array order must match the tab indices used in onClick, in showCurrentTab's highlighting
     * and in onActivityResult, which casts fragments[3] to OrderFragment.
     */
    public Fragment []fragments;
    MallFragment2 mallFragment;
    CartFragment cartFragment;
    MallFragment pointsFragment;
    OrderFragment orderFragment;
    /**
     * onActivityResult handles only results that carry this request code together with RESULT_OK.
     */
    public static final int ORDER_REQUEST_CODE = 99;
    public static final int PERMISSION_REQUEST_CODE = 100;
    /**
     * Holds the most recently started transaction; each tab switch begins and commits a new one.
     */
    private FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        initViews();
	}

    private void initViews () {
        mallTab      = (RelativeLayout) findViewById(R.id.tab_button_mall);
        cartTab      = (RelativeLayout) findViewById(R.id.tab_button_gouwuche);
        pointsTab    = (RelativeLayout) findViewById(R.id.tab_button_jifeng);
        orderTab     = (RelativeLayout) findViewById(R.id.tab_button_order);

        mallIcon     = (ImageView) findViewById(R.id.ib_weixin1);
        cartIcon     = (ImageView) findViewById(R.id.ib_weixin2);
        pointsIcon   = (ImageView) findViewById(R.id.ib_weixin3);
        orderIcon    = (ImageView) findViewById(R.id.ib_weixin4);

        mallLabel    = (TextView) findViewById(R.id.tv_weixin1);
        cartLabel    = (TextView) findViewById(R.id.tv_weixin2);
        pointsLabel  = (TextView) findViewById(R.id.tv_weixin3);
        orderLabel   = (TextView) findViewById(R.id.tv_weixin4);

        mallTab.setOnClickListener(this);
        cartTab.setOnClickListener(this);
        pointsTab.setOnClickListener(this);
        orderTab.setOnClickListener(this);

        // initFragments must run first, because showCurrentTab reads both fragments and
        // currentTab.
        initFragments();
        showCurrentTab();
    }

    @Override
    public void back(View v) {
        // Returns Goods.RESULT_REQUEST_CODE as the result code rather than RESULT_OK.
        setResult(Goods.RESULT_REQUEST_CODE);
        finish();
    }

    private void showCurrentTab() {
        fragmentTransaction = getSupportFragmentManager().beginTransaction();

        ConsoleLog.log(currentTab);

        // A fragment is added on its first visit and only shown on later visits, so its state
        // lives on while hidden. For example, the first tap on the cart tab adds it, and a later
        // return just shows it again.
        if(!fragments[currentTab].isAdded()) {
            fragmentTransaction.add(R.id.fl_content, fragments[currentTab]).show(
                    fragments[currentTab]);
        } else {
            fragmentTransaction.show(fragments[currentTab]);
        }

        // A failed commit is only logged, and the tab highlighting below is still updated.
        try {
            fragmentTransaction.commit();
        } catch (Exception e) {
            ConsoleLog.log(e.getMessage());
        }

        // Each of the four blocks gives the active tab the _touch drawable and the bluish colour,
        // and resets the others. For example, with currentTab 2 only the points tab is
        // highlighted.
        if (currentTab == 0) {
            mallIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.yitushangcheng_touch));
            mallLabel.setTextColor(ContextCompat.getColor(this, R.color.bluish));
        } else {
            mallIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.yitushangcheng));
            mallLabel.setTextColor(ContextCompat.getColor(this, R.color.greyishTwo));
        }

        if (currentTab == 1) {
            cartIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gouwuche_touch));
            cartLabel.setTextColor(ContextCompat.getColor(this, R.color.bluish));
        } else {
            cartIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.gouwuche));
            cartLabel.setTextColor(ContextCompat.getColor(this, R.color.greyishTwo));
        }

        if (currentTab == 2) {
            pointsIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.jifenduihuan_touch));
            pointsLabel.setTextColor(ContextCompat.getColor(this, R.color.bluish));
        } else {
            pointsIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.jifenduihuan));
            pointsLabel.setTextColor(ContextCompat.getColor(this, R.color.greyishTwo));
        }

        if (currentTab == 3) {
            orderIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.shangpingdingdan_touch));
            orderLabel.setTextColor(ContextCompat.getColor(this, R.color.bluish));
        } else {
            orderIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.shangpingdingdan));
            orderLabel.setTextColor(ContextCompat.getColor(this, R.color.greyishTwo));
        }
    }

    /**
     * Replaces any restored fragments with new instances built from appContext and localStore,
     * then chooses the start tab.
     */
    private void initFragments() {
        // Fragments restored after a recreation are dropped, as fresh ones take their place below.
        FragmentTransaction restoredRemoval = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            restoredRemoval.remove(restored);
        }
        // commitNow finishes the removal at once, so the old fragments are gone before
        // showCurrentTab adds the new ones.
        restoredRemoval.commitNow();
        mallFragment   = MallFragment2.newInstance(appContext, localStore);
        cartFragment   = CartFragment.newInstance(appContext, localStore);
        pointsFragment = MallFragment.newInstance(appContext, localStore);
        orderFragment  = OrderFragment.newInstance(appContext, localStore);

        fragments = new Fragment[]{mallFragment, cartFragment, pointsFragment, orderFragment};

        // The "tab" extra is used as given, so a caller must pass a value from 0 to 3; without the
        // extra the mall tab (0) is shown.
        if (getIntent() != null && getIntent().hasExtra("tab")) {
            currentTab = getIntent().getIntExtra("tab", 0);
        } else {
            currentTab = 0;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_yi_tu_mall;
    }

    /**
     * Tapping the tab that is already active does nothing. Otherwise the old fragment is hidden in
     * its own committed transaction before showCurrentTab shows the new one.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_button_mall:
                if (currentTab != 0) {
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(fragments[currentTab]).commit();
                    currentTab = 0;
                    showCurrentTab();
                }
            break;
            case R.id.tab_button_gouwuche:
                if (currentTab != 1) {
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(fragments[currentTab]).commit();
                    currentTab = 1;
                    showCurrentTab();
                }
            break;
            case R.id.tab_button_jifeng:
                if (currentTab != 2) {
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(fragments[currentTab]).commit();
                    currentTab = 2;
                    showCurrentTab();
                }
                break;
            case R.id.tab_button_order:
                if(currentTab != 3){
                    fragmentTransaction = getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.hide(fragments[currentTab]).commit();
                    currentTab = 3;
                    showCurrentTab();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Absent extras leave their defaults ("" for the order number, -1 for position and list
        // type, 0.0 for fee), and those values go to updateFee as they are.
        double fee = 0.0;

        // Only a RESULT_OK result for ORDER_REQUEST_CODE is handled; every other result leaves the
        // order pages untouched.
        if (resultCode == RESULT_OK && requestCode == ORDER_REQUEST_CODE) {
            String orderNo = "";
            int position = -1, listType = -1;

            if (data.hasExtra("order_no")) {
                orderNo = data.getStringExtra("order_no");
            }

            if (data.hasExtra("position")) {
                position = data.getIntExtra("position", -1);
            }

            if (data.hasExtra("list_type")) {
                listType = data.getIntExtra("list_type", -1);
            }

            if (data.hasExtra("fee")) {
                fee = data.getDoubleExtra("fee", 0);
            }

            ConsoleLog.log("Result list type: " + listType);

            // Update view data
            try {
                ((OrderFragment) fragments[3]).pagerBuilder.getFragment(0).updateFee(orderNo, position, listType, fee);
                ((OrderFragment) fragments[3]).pagerBuilder.getFragment(1).updateFee(orderNo, position, listType, fee);
            } catch (JSONException e) {
                // Both updateFee calls share one try block, so a JSONException from page 0 also
                // skips the update of page 1.
                e.printStackTrace();
            }
        }
    }
}
