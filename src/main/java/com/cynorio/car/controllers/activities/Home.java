/*
 * Runs the app's main tabbed screen: five fragments share one container and are shown one at a
 * time, under a header whose look, status bar style and cart shortcut change with the tab. Tab
 * numbers are 1-based, and every per-tab array is indexed by tab minus one; tab 5 is the list form
 * of the store tab and reuses tab 2's bottom-bar widgets. onCreate collects views, then setupViews
 * reads the member and intent extras and loads the cart badge, initFragments adds the starting
 * fragment, and registerBroadcastListeners routes app-wide actions to fragments by index.
 * switchTab performs later tab changes, and onActivityResult and onResume refresh the city and
 * cart badge.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;

import com.cynorio.car.R;
import com.cynorio.car.api.Cart;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.controllers.fragments.HomeFragment;
import com.cynorio.car.controllers.fragments.LifeFragment;
import com.cynorio.car.controllers.fragments.MinePageFragment;
import com.cynorio.car.controllers.fragments.ShopListFragment;
import com.cynorio.car.controllers.fragments.StoreMapFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class Home extends BaseActivity {
    /**
     * Four bottom-bar tabs plus the store tab's list form, which occupies the fifth slot of every
     * per-tab array.
     */
    protected static final int TAB_COUNT = 5;
    protected static final int LAYOUT_RES = R.layout.home;
    /**
     * 1-based, like currentTab; onTabClicked requires a login for it and the logout handler leaves
     * it.
     */
    protected static final int MINE_TAB = 4;
    /**
     * 1-based tab number; array lookups use currentTab - 1, so 0 would index out of range.
     */
    protected int currentTab = 1;

    protected String[] tabTitles;

    protected TextView[] tabTexts;

    protected int[] tabIconRes;
    protected int[] tabIconSelectedRes;

    private FragmentTransaction fragmentTransaction;

    protected ImageView[] tabIcons;

    protected Fragment[] fragments;

    private BroadcastListener broadcastListener;
    private IntentFilter broadcastFilter;

    private View headerView = null;
    private TextView titleView = null;
    private View headerLineView = null;
    private View locationView = null;
    private View locationActiveView = null;
    private TextView[] cityNameViews;
    private ImageView mapIcon;
    private ImageView listIcon;
    private View mapBlockView;
    /**
     * True while the store tab shows the map (tab 2), false while it shows the list (tab 5).
     */
    private boolean mapShown = true;
    private View homeTitleView;

    private View goCartView;
    private ImageView shopCartIcon;
    private Drawable shopCartDrawable;
    private int primaryDarkColor;
    private int whiteColor;

    /**
     * Stays 0 when no member id can be read; the Cart is built from this value.
     */
    private int memberId;
    private Cart cartService;
    private View cartNotEmptyView;

    private Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slot 4 repeats the shop title, so the list form of the store tab keeps the same header
        // title as the map form.
        tabTitles = new String[TAB_COUNT];
        tabTitles[0] = getResources().getString(R.string.tab_home);
        tabTitles[1] = getResources().getString(R.string.tab_shop);
        tabTitles[2] = getResources().getString(R.string.tab_life);
        tabTitles[3] = getResources().getString(R.string.tab_mine);
        tabTitles[4] = getResources().getString(R.string.tab_shop);


        // Slot 4 points at the same widget as slot 1, so selecting either tab 2 or tab 5
        // highlights the one shop button.
        tabTexts = new TextView[TAB_COUNT];
        tabTexts[0] = (TextView) findViewById(R.id.tv_weixin1);
        tabTexts[1] = (TextView) findViewById(R.id.tv_weixin2);
        tabTexts[2] = (TextView) findViewById(R.id.tv_weixin3);
        tabTexts[3] = (TextView) findViewById(R.id.tv_weixin4);
        tabTexts[4] = (TextView) findViewById(R.id.tv_weixin2);


        tabIcons = new ImageView[TAB_COUNT];
        tabIcons[0] = (ImageView) findViewById(R.id.ib_weixin1);
        tabIcons[1] = (ImageView) findViewById(R.id.ib_weixin2);
        tabIcons[2] = (ImageView) findViewById(R.id.ib_weixin3);
        tabIcons[3] = (ImageView) findViewById(R.id.ib_weixin4);
        tabIcons[4] = (ImageView) findViewById(R.id.ib_weixin2);


        tabIconRes = new int[TAB_COUNT];
        tabIconRes[0] = R.drawable.home;
        tabIconRes[1] = R.drawable.shop;
        tabIconRes[2] = R.drawable.life;
        tabIconRes[3] = R.drawable.mine;
        tabIconRes[4] = R.drawable.shop;


        // Parallel to tabIconRes: switchTab sets the selected icon on the tab it enters and
        // restores the plain one on the tab it leaves.
        tabIconSelectedRes = new int[TAB_COUNT];
        tabIconSelectedRes[0] = R.drawable.homt_touch;
        tabIconSelectedRes[1] = R.drawable.shop_touch;
        tabIconSelectedRes[2] = R.drawable.life_touch;
        tabIconSelectedRes[3] = R.drawable.mine_touch;
        tabIconSelectedRes[4] = R.drawable.shop_touch;


        headerView = findViewById(R.id.header);
        titleView = (TextView) findViewById(R.id.title);
        headerLineView = findViewById(R.id.header_line);
        locationView = findViewById(R.id.location);
        locationActiveView = findViewById(R.id.location_active);

        // The normal header and the store tab's header each carry a city label; setCityName keeps
        // both in step.
        cityNameViews = new TextView[2];
        cityNameViews[0] = (TextView) findViewById(R.id.city_name);
        cityNameViews[1] = (TextView) findViewById(R.id.city_name_active);

        mapIcon = (ImageView) findViewById(R.id.map);
        listIcon = (ImageView) findViewById(R.id.list);

        homeTitleView = findViewById(R.id.home_title);
        mapBlockView = findViewById(R.id.map_block);


        // setupViews must run first because it sets currentTab, which initFragments reads; the
        // broadcast handlers come last because they index the fragments array built by
        // initFragments.
        setupViews();
        initFragments();
        registerBroadcastListeners();

    }


    public void registerBroadcastListeners() {
        // Only these eight actions reach the receiver, and each has a handler registered below
        // under the same name.
        broadcastFilter = new IntentFilter();
        broadcastFilter.addAction("logout");
        broadcastFilter.addAction("login");
        broadcastFilter.addAction("add_car");
        broadcastFilter.addAction("remove_car");
        broadcastFilter.addAction("update_info");
        broadcastFilter.addAction("score_change");
        broadcastFilter.addAction("coin_change");
        broadcastFilter.addAction("share_change");
        broadcastListener = new BroadcastListener();
        registerReceiver(broadcastListener, broadcastFilter);


        // Handlers cast fragments by fixed index (0 Home, 2 Life, 3 MinePage). Reordering the
        // fragments array breaks these casts. The home and life tabs are refreshed only once their
        // views exist; until then they load when first shown.
        broadcastListener.registerListener("login", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // After a login the mine page reloads its data unconditionally, while the home tab
                // only refreshes if it has already created its view.
                if (fragments[0].getView() != null) {
                    ((HomeFragment) fragments[0]).refreshLoginState();
                }
                ((MinePageFragment) fragments[3]).initData();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
        broadcastListener.registerListener("coin_change", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                ((MinePageFragment) fragments[3]).refreshCoin();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        broadcastListener.registerListener("share_change", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (fragments[2].getView() != null) {
                    ((LifeFragment) fragments[2]).loadArticles();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });


        broadcastListener.registerListener("logout", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The mine tab is only reachable while logged in, so a logout while it is shown
                // moves back to home before refreshing the home login state.
                if (currentTab == MINE_TAB) {
                    switchTab(1, false);
                }

                if (fragments[0].getView() != null) {
                    ((HomeFragment) fragments[0]).refreshLoginState();
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        // A car change refreshes the home car list when its view exists and always notifies the
        // mine page.
        broadcastListener.registerListener("add_car", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (fragments[0].getView() != null) {
                    ((HomeFragment) fragments[0]).loadCars();
                }
                ((MinePageFragment) fragments[3]).addCar();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });


        broadcastListener.registerListener("remove_car", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (fragments[0].getView() != null) {
                    ((HomeFragment) fragments[0]).loadCars();
                }
                ((MinePageFragment) fragments[3]).removeCar();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        // Profile edits only affect the mine page, so just it reloads.
        broadcastListener.registerListener("update_info", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                ((MinePageFragment) fragments[3]).initData();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        broadcastListener.registerListener("score_change", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                ((MinePageFragment) fragments[3]).refreshScore();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_RES;
    }

    protected void setupViews() {
        // Reset first so a member object without an id, or one that fails to parse, leaves the id
        // at 0.
        memberId = 0;
        try {
            JSONObject memberInfo = localStore.getJson("member");
            if (memberInfo.has("id")) {
                memberId = memberInfo.getInt("id");
            }
        } catch (JSONException e) {
            memberId = 0;
        }

        // The extra is 0-based and is shifted to a tab number; for example tab=3 gives currentTab
        // 4, the mine tab, and a missing extra starts on home.
        if (getIntent().hasExtra("tab")) {
            currentTab = getIntent().getIntExtra("tab", 0) + 1;
        } else {
            currentTab = 1;
        }

        // This local shadows the titleView field but looks up the same id, so the title text set
        // here lands on the view hidden a few lines below.
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(tabTitles[currentTab - 1]);
        }
        // The starting tab is highlighted here, before any fragment exists; for a non-home start,
        // switchTab later clears the home-tab styling from this header.
        tabTexts[currentTab - 1].setTextColor(getResources().getColor(R.color.colorPrimary));
        tabTexts[currentTab - 1].setSelected(true);
        tabIcons[currentTab - 1].setImageDrawable(getResources().getDrawable(tabIconSelectedRes[currentTab - 1]));
        // The header starts in home style with the plain title hidden; leaving tab 1 in switchTab
        // makes the title visible again.
        this.titleView.setVisibility(View.GONE);

        // The stored city name wins; otherwise a fixed placeholder label is shown.
        if (localStore.contains("city_name")) {
            setCityName(localStore.getString("city_name"));
        } else {
            setCityName("未知城市");
        }

        // A missing "rs" extra counts as false, so the location-failure toast also appears when
        // the launcher passes nothing.
        boolean locationRs = getIntent().getBooleanExtra("rs", false);
        if (!locationRs) {
            Toaster.showToast("位置信息获取失败（-1，800）", appContext);
        }

        Window window = getWindow();
        //由窗口绘制状态栏背景
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 取消透明状态栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        applyDarkStatusBar();

        // The theme-aware getColor overload exists only from API 23, so older devices use the
        // deprecated single-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            whiteColor = getResources().getColor(android.R.color.white, this.getTheme());
            primaryDarkColor = getResources().getColor(R.color.colorPrimaryDark, this.getTheme());
        } else {
            whiteColor = getResources().getColor(android.R.color.white);
            primaryDarkColor = getResources().getColor(R.color.colorPrimaryDark);
        }

        goCartView = findViewById(R.id.go_shop_cart);
        cartNotEmptyView = findViewById(R.id.cart_not_empty);
        shopCartIcon = (ImageView) findViewById(R.id.shop_cart);
        // The home header is dark, so the cart shortcut starts visible and is tinted white just
        // below.
        goCartView.setVisibility(View.VISIBLE);

        if (shopCartIcon != null) {
            // mutate gives this icon its own drawable state, so later tinting does not change
            // other drawables loaded from the same resource.
            shopCartDrawable = shopCartIcon.getDrawable().mutate();
        }
        if (shopCartDrawable != null && shopCartIcon != null) {
            shopCartIcon.setImageDrawable(tintDrawable(shopCartDrawable, ColorStateList.valueOf(whiteColor)));
        }

        // The first badge load happens here; onResume, which follows onCreate, loads it again with
        // the same Cart unless the member id changed.
        cartService = new Cart(memberId);
        bindCartListener();
    }

    protected void bindCartListener() {
        // Cart decides which callback runs: parse shows the non-empty marker and parseError hides
        // it, so each reload overwrites the previous badge state.
        cartService.load(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (cartNotEmptyView != null) {
                    cartNotEmptyView.setVisibility(View.VISIBLE);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                if (cartNotEmptyView != null) {
                    cartNotEmptyView.setVisibility(View.GONE);
                }
                return null;
            }
        });

    }

    protected void setCityName(String cityName) {
        for (TextView cityNameView : cityNameViews) {
            cityNameView.setText(cityName);
        }
    }


    public void initFragments() {
        // Fragments restored after a recreation are dropped, as fresh ones take their place below.
        FragmentTransaction restoredRemoval = getSupportFragmentManager().beginTransaction();
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            restoredRemoval.remove(restored);
        }
        restoredRemoval.commitNow();
        Fragment storeMapFragment = StoreMapFragment.newInstance(appContext, localStore);
        Fragment lifeFragment = LifeFragment.newInstance(appContext, localStore);
        Fragment mineFragment = MinePageFragment.createInstance(appContext, localStore);
        Fragment homeFragment = HomeFragment.newInstance(appContext, localStore);
        Fragment shopListFragment = ShopListFragment.newInstance(appContext, localStore);


        // The array order makes the index equal the tab number minus one, for example tab 5 maps
        // to index 4, the shop list; the broadcast handlers and onActivityResult rely on these
        // fixed indices.
        fragments = new Fragment[]{homeFragment, storeMapFragment, lifeFragment, mineFragment, shopListFragment};

        fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // Only the starting fragment is attached now; switchTab attaches the others on their first
        // visit.
        fragmentTransaction.add(R.id.fragment_container, fragments[currentTab - 1]).show(fragments[currentTab - 1]).commit();
        // For a non-home start, a reset switch undoes the home header styling; with tab=3,
        // switchTab(4, true) restores tab 1's plain icon, hides the header and shows the
        // already-added mine fragment.
        if (currentTab > 1) {
            switchTab(currentTab, true);
        }
    }

    public void openCitySelect(View view) {
        // The launcher's "location" extra is passed through to the city picker; its result comes
        // back through the city_name branch of onActivityResult.
        String location = getIntent().getStringExtra("location");
        Intent intent = new Intent();
        intent.setClass(this, City.class);
        intent.putExtra("location", location);
        startActivityForResult(intent, 5);
    }

    public void onTabClicked(View v) {
        // Each bottom-bar view's tag holds its 1-based tab number as text.
        Integer tabId = Integer.valueOf(v.getTag().toString());
        // Without a login, the mine tab opens the login screen and leaves the current tab
        // unchanged.
        if (tabId == MINE_TAB && !isLoggedIn()) {
            Intent loginIntent = new Intent(this, Login.class);
            startActivity(loginIntent);
            return;
        }

        switchTab(tabId, false);
    }

    public void showInMap(View v) {
        // The flag flips before switching so teardown hides the icon that entry showed: with the
        // map on tab 2, listIcon is visible; a click sets mapShown false, switchTab(5) hides
        // listIcon while leaving tab 2 and shows mapIcon on tab 5.
        if (mapShown) {
            mapShown = false;
            switchTab(5, false);
        } else {
            mapShown = true;
            switchTab(2, false);
        }
    }

    public void switchTab(int tabId, boolean reset) {
        //处理地图与列表状态
        if (tabId == 2 && !mapShown) {
            tabId = 5;
        }
        // With reset, home is treated as the outgoing tab, so the home styling applied in
        // setupViews gets undone as if leaving tab 1.
        if (reset) {
            currentTab = 1;
        }

        // Re-selecting the current tab does nothing, so no empty transaction is committed.
        if (currentTab != tabId) {
            // One transaction hides the outgoing fragment, adds the incoming one if needed and
            // shows it, and is committed once below.
            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.hide(fragments[currentTab - 1]);

            tabTexts[currentTab - 1].setTextColor(getResources().getColor(R.color.tab_text_color));
            tabTexts[currentTab - 1].setSelected(false);
            tabIcons[currentTab - 1].setImageDrawable(getResources().getDrawable(tabIconRes[currentTab - 1]));

            // This switch undoes the header pieces that the matching entry case below turned on
            // for the outgoing tab.
            switch (currentTab) {
                //带标题栏
                case 1:
                    headerView.setBackgroundColor(getResources().getColor(R.color.white));
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setTextColor(getResources().getColor(R.color.darkTitle));
                    headerLineView.setBackgroundColor(getResources().getColor(R.color.headerLine));
                    locationView.setVisibility(View.GONE);
                    homeTitleView.setVisibility(View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    goCartView.setVisibility(View.GONE);
                    break;
                // Case 5 falls through into case 2: the list closes its open dropdown first, then
                // both store forms share the same teardown.
                case 5:
                    ((ShopListFragment) fragments[currentTab - 1]).dismissDropdown(); // 关闭其他选项
                case 2:
                    locationActiveView.setVisibility(View.GONE);

                    if (mapShown) {
                        mapIcon.setVisibility(View.GONE);
                    } else {
                        listIcon.setVisibility(View.GONE);
                    }

                    mapBlockView.setVisibility(View.GONE);

                    break;
                case 3:
                    goCartView.setVisibility(View.GONE);
                    break;
                // Only tab 4 reaches the default, and its entry hides the header, so leaving it
                // brings the header back.
                default:
                    headerView.setVisibility(View.VISIBLE);
                    headerLineView.setVisibility(View.VISIBLE);
            }

            currentTab = tabId;
            tabTexts[currentTab - 1].setTextColor(getResources().getColor(R.color.colorPrimary));
            tabTexts[currentTab - 1].setSelected(true);
            tabIcons[currentTab - 1].setImageDrawable(getResources().getDrawable(tabIconSelectedRes[currentTab - 1]));

            // A fragment is attached on its first visit, after its context and store are set
            // again; during a reset, initFragments has already attached it.
            if (!fragments[currentTab - 1].isAdded() && !reset) {
                ((BaseFragment) fragments[currentTab - 1]).setContext(appContext);
                ((BaseFragment) fragments[currentTab - 1]).setLocalStore(localStore);
                fragmentTransaction.add(R.id.fragment_container, fragments[currentTab - 1]);
            }


            fragmentTransaction.show(fragments[currentTab - 1]).commit();

            //处理标题栏
            switch (currentTab) {
                case 1:
                    headerView.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    titleView.setVisibility(View.GONE);
                    locationView.setVisibility(View.VISIBLE);
                    homeTitleView.setVisibility(View.VISIBLE);
                    titleView.setVisibility(View.GONE);
                    goCartView.setVisibility(View.VISIBLE);

                    applyDarkStatusBar();

                    if (shopCartIcon != null && shopCartDrawable != null) {
                        shopCartIcon.setImageDrawable(tintDrawable(shopCartDrawable, ColorStateList.valueOf(whiteColor)));
                    }
                    break;
                case 2:
                case 5:
                    applyLightStatusBar();
                    locationActiveView.setVisibility(View.VISIBLE);

                    if (mapShown) {
                        listIcon.setVisibility(View.VISIBLE);
                    } else {
                        mapIcon.setVisibility(View.VISIBLE);
                    }

                    mapBlockView.setVisibility(View.VISIBLE);

                    break;
                // On the light header of tab 3 the cart icon is tinted with the dark primary color
                // instead of white.
                case 3:
                    applyLightStatusBar();
                    goCartView.setVisibility(View.VISIBLE);
                    if (shopCartIcon != null && shopCartDrawable != null) {
                        shopCartIcon.setImageDrawable(tintDrawable(shopCartDrawable, ColorStateList.valueOf(primaryDarkColor)));
                    }
                    break;
                // Tab 4 hides the header and its divider entirely.
                default:
                    applyDarkStatusBar();
                    headerView.setVisibility(View.GONE);
                    headerLineView.setVisibility(View.GONE);
            }

            // Tab 5 gets the same title text as tab 2 because tabTitles repeats it.
            TextView titleView = (TextView) findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(tabTitles[currentTab - 1]);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1000 is the one goCart uses, so returning from the cart screen reloads the
        // badge.
        if (requestCode == 1000 && resultCode == 1000) {
            bindCartListener();
        } else if (data != null && data.hasExtra("city_name")) {
            String cityName = data.getStringExtra("city_name");
            if (cityName != null) {
                setCityName(cityName);
            }

            if (data.hasExtra("city_id")) {
                String cityId = data.getStringExtra("city_id");
                if (cityId != null) {
                    // The chosen city id is stored before the shop list reloads its areas from it.
                    localStore.putString("city_id", cityId);
                    try {
                        ((ShopListFragment) fragments[4]).loadAreas();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        }


    }

    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call made from onCreate.
        unregisterReceiver(broadcastListener);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cart badge is reloaded on every resume, so changes made in other screens show here.
        // The member is read again, so a login or logout made meanwhile gets its own cart.
        int lastMemberId = memberId;
        try {
            // optInt yields 0 when the member object has no id, matching the not-signed-in value
            // used elsewhere.
            memberId = localStore.getJson("member").optInt("id");
        } catch (JSONException e) {
            memberId = 0;
        }
        // The Cart is rebuilt only when the member changed, so a plain resume reuses the existing
        // one.
        if (cartService == null || memberId != lastMemberId) {
            cartService = new Cart(memberId);
        }

        bindCartListener();
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            // Back sends the task to the background instead of finishing this activity, so the
            // tab state survives.
            case KeyEvent.KEYCODE_BACK:
                moveTaskToBack(false);
                ret = true;
                break;
            default:
                // Keys other than Back keep the activity's default handling.
                ret = super.onKeyDown(keyCode, event);
                break;
        }
        return ret;
    }

    public void goCart(View v) {
        // Opens the mall screen on its tab 1; request code 1000 lets onActivityResult refresh the
        // cart badge when it returns.
        Intent intent = new Intent(this, YiTuMall.class);
        intent.putExtra("tab", 1);
        // NO_HISTORY keeps the mall screen out of the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivityForResult(intent, 1000);
    }


}
