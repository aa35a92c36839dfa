/*
 * Lists the user's maintenance bookings page by page with pull-to-refresh, loading them through
 * MaintenanceApi.listMaintenances with the shared Pager. onCreateView binds the views and calls
 * setupList, which wires the adapter, scroll listener and refresh listener and starts the first
 * initData. Each response overwrites the Pager from its headers and adds rows, and scrolling to
 * the end posts refreshTask for the next page. Row taps go to handleClick, which opens map
 * navigation, looks up the store's detail through StoreApi, or confirms a cancellation that
 * cancelMaintain sends, removing the row on success. The position field carries the tapped row
 * from handleClick into the dialog callback.
 */
package com.cynorio.car.controllers.order;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.MapNavigator;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.bridge.Toaster;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.BookAdapter;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingFragment extends BaseFragment {

    public Pager paging = new Pager();
    public BookingViews views = new BookingViews();
    public BookAdapter adapter;
    public LinearLayoutManager layoutManager;

    public StoreApi storeApi;
    public MaintenanceApi orderApi;

    /**
     * Fallback coordinates used by the store-detail lookup; setupList replaces them from
     * PrefStore, using the same numbers when the keys are missing.
     */
    public double originX = 120.0;
    public double originY = 30.0;


    public BookingFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setContext(context);
        localStore = new PrefStore(context);
    }

    /**
     * Paging is reset only here, so the first initData from setupList starts at page 0; later view
     * rebuilds keep whatever page was last reported.
     */
    public static BookingFragment newInstance(Context context, PrefStore localStore) {
        BookingFragment fragment = new BookingFragment();
        fragment.setContext(context);
        fragment.setLocalStore(localStore);
        fragment.paging.reset();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_book, container, false);

        views.bindViews(rootView);
        setupList();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs from onCreateView, so each new view gets a new adapter, new API objects and its own
     * scroll listener and item decoration.
     */
    public void setupList() {
        adapter = new BookAdapter(context, createItemListener());
        storeApi = new StoreApi(context);
        orderApi = new MaintenanceApi(context);
        originX = Double.valueOf(localStore.getString("x", "120.0"));
        originY = Double.valueOf(localStore.getString("y", "30.0"));

        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        views.items.setAdapter(adapter);
        views.items.setLayoutManager(layoutManager);
        views.items.addOnScrollListener(createScrollListener());
        views.items.addItemDecoration(new SpaceItemDecoration(context, 10, LinearLayoutManager.VERTICAL));

        views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                paging.reset();
                initData(false);
            }
        });

        views.refresher.setRefreshing(true);

        initData(true);
    }

    /**
     * Skips the request and just stops the spinner when paging.hasMore() is false; otherwise one
     * page is requested with the Pager itself and the offline flag.
     */
    public void initData(boolean offline) {
        if (paging.hasMore()) {
            orderApi.listMaintenances(paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // The spinner stops first, so it stops even if parsing the body throws later.
                    views.refresher.setRefreshing(false);
                    // Page 0 marks a fresh load, so previous rows are cleared; later pages append
                    // to them.
                    if (paging.page == 0) {
                        adapter.clearItems();
                    }

                    if (this.getHeader("x-api-total") != null) {
                        paging.total = ValidationUtils.parseIntOrZero(this.getHeader("x-api-total"));
                    } else {
                        paging.total = 0;
                    }

                    if (this.getHeader("x-api-size") != null) {
                        paging.size = ValidationUtils.parseIntOrZero(this.getHeader("x-api-size"));
                    } else {
                        // A missing size header falls back to 20 rows per page.
                        paging.size = 20;
                    }

                    if (this.getHeader("x-api-page") != null) {
                        paging.page = ValidationUtils.parseIntOrZero(this.getHeader("x-api-page"));
                    } else {
                        // A missing page header sets page to 0, so the next response clears the
                        // list again.
                        paging.page = 0;
                    }

                    JSONArray jsonArray = this.getJsonArray();
                    int len = jsonArray.length();
                    List<JSONObject> jsonObjects = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        jsonObjects.add(jsonArray.getJSONObject(i));
                    }

                    if (jsonObjects.size() > 0) {
                        adapter.addItems(jsonObjects);
                    }

                    // Empty state only when the server reports no rows on an early page: total 0
                    // on page 0 shows no_data, while total 3 hides it.
                    if (paging.total < 1 && paging.page < 2) {
                        if (views.noData != null)
                            views.noData.setVisibility(View.VISIBLE);
                    } else {
                        if (views.noData != null)
                            views.noData.setVisibility(View.GONE);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    views.refresher.setRefreshing(false);

                    // 401 and 403 open Login, but the toast and empty-state handling below still
                    // run.
                    if (this.statusCode == 401 || this.statusCode == 403) {
                        Intent toLogin = new Intent(context, Login.class);
                        context.startActivity(toLogin);
                    }

                    // The server's message arrives in the x-api-message header and is decoded with
                    // AppUtils.decodeParam before display.
                    Toaster.showToast(AppUtils.decodeParam(this.getHeader("x-api-message")), context);

                    if (paging.page < 1) {
                        if (views.noData != null)
                            views.noData.setVisibility(View.VISIBLE);
                    }
                    return null;
                }
            }, offline);
        } else {
            views.refresher.setRefreshing(false);
        }
    }

    public ScrollListener createScrollListener() {
        // The end-of-list check runs in parse of the ApiResponse handed to ScrollListener;
        // parseError does nothing.
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int visibleItemCount = views.items.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list becomes visible
                if ((layoutManager.getItemCount() - visibleItemCount) <= pastVisibleItems) {
                    // Example: with 20 items, 5 child views and first visible position 15, 20 - 5
                    // = 15 <= 15, so the next page is queued if hasMore() allows.
                    if (paging.hasMore()) {
                        views.refresher.setRefreshing(true);
                        // Removing a pending task before posting makes a burst of scroll events
                        // within 400 ms trigger only one load.
                        handler.removeCallbacks(refreshTask);
                        handler.postDelayed(refreshTask, 400);
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    public SimpleTouchListener createItemListener() {
        return new SimpleTouchListener(context, views.items, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                handleClick(view, position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        });
    }

    public void handleClick(View view, int position) throws JSONException {
        // Saved in the field because the cancel dialog's button callback runs later and reads
        // BookingFragment.this.position at that point.
        this.position = position;
        JSONObject item = null;
        switch (view.getId()) {
            case R.id.navigator:
                final JSONObject navItem = adapter.getItem(position);
                if (navItem != null) {
                    // getJSONObject throws JSONException when the row has no store, and that
                    // exception leaves handleClick through onItemClick.
                    JSONObject store = navItem.getJSONObject("store");
                    if (store != null && store.has("x") && store.has("y")) {
                        double storeX = store.getDouble("x");
                        double storeY = store.getDouble("y");
                        // A store without a name uses a fixed fallback label; navigation starts
                        // only when the store has both x and y.
                        String storeName = store.has("name") ? store.getString("name") : "星河汽修店";
                        String city = localStore.getString("city_name", "");
                        // Start point is the saved position, defaulting to 0.0, while the
                        // destination is the store's own x and y.
                        double x = Double.valueOf(localStore.getString("x", "0.0"));
                        double y = Double.valueOf(localStore.getString("y", "0.0"));
                        MapNavigator.navigateToMap(this.context, x, y, storeX, storeY, storeName, city);
                    }
                }
                break;
            case R.id.store_detail:
                // The spinner shows while the store lookup runs and stops in both parse and
                // parseError.
                views.refresher.setRefreshing(true);
                RequestParams storeParams = new RequestParams();
                item = adapter.getItem(position);
                if (item != null) {
                    JSONObject store = item.getJSONObject("store");
                    if (store != null && store.has("id")) {
                        storeParams.put("query", QueryBuilder.condition("store.id", store.getInt("id")));
                    } else {
                        // A store with no id is looked up as id 0; if the row itself is null, no
                        // query parameter is added.
                        storeParams.put("query", QueryBuilder.condition("store.id", 0));
                    }
                }
                storeParams.put("x", originX);
                storeParams.put("y", originY);
                // Size 1 at page 0 asks for a single match, and only the first element of the
                // result is used.
                storeParams.put("size", 1);
                storeParams.put("page", 0);
                // true is the same last argument initData receives from setupList and refreshTask.
                storeApi.listStoresByQuery(storeParams, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        views.refresher.setRefreshing(false);
                        JSONArray stores = this.getJsonArray();
                        JSONObject item = null;
                        if (stores.length() > 0) {
                            item = stores.getJSONObject(0);
                        }

                        if (item != null) {
                            Intent toMerchant = new Intent(context, Merchant.class);
                            toMerchant.putExtra("store", item.toString());
                            context.startActivity(toMerchant);
                        } else {
                            // An empty result shows a toast and opens nothing.
                            Toaster.showToast("未找到门店详情", context);
                        }
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        views.refresher.setRefreshing(false);
                        Toaster.showToast(AppUtils.decodeParam(this.getHeader("x-api-message")), context);
                        return null;
                    }
                }, true);
                break;
            case R.id.cancel_button:
                item = adapter.getItem(position);
                if (item != null) {
                    // The booking id comes from the row's maintain object; without it no dialog is
                    // shown.
                    JSONObject order = item.getJSONObject("maintain");
                    if (order != null && order.has("id")) {
                        final int orderId = order.getInt("id");

                        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
                        builder.setTitle("您正在取消保养预约").setMessage("预约取消后不可恢复，前往门店保养需要排队，是否继续？").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Cancellation is sent only from the confirm button; the other
                                // button just closes the dialog.
                                cancelMaintain(orderId, BookingFragment.this.position);
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Last row tapped in handleClick; the cancel dialog reads it when its confirm button is
     * pressed.
     */
    int position;

    /**
     * position is captured as final, so a successful response removes exactly that row even if
     * another row is tapped meanwhile.
     */
    public void cancelMaintain(int orderId, final int position) {
        orderApi.changeMaintenanceStatus(orderId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                Toaster.showToast("保养预约取消成功", context);
                // The row is removed locally without reloading the list.
                adapter.removeItem(position);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // On failure the row stays and the server's decoded x-api-message is shown.
                Toaster.showToast(AppUtils.decodeParam(this.getHeader("x-api-message")), context);
                return null;
            }
        });
    }

    /**
     * Views found by bindViews; noData may be absent from the layout, so it is null-checked before
     * each use.
     */
    static class BookingViews {

        public RecyclerView items;
        public SwipeRefreshLayout refresher;
        public TextView noData;

        public BookingViews() {
        }

        public void bindViews(View view) {

            items = (RecyclerView) view.findViewById(R.id.items);
            refresher = (SwipeRefreshLayout) view.findViewById(R.id.refresher);
            noData = (TextView) view.findViewById(R.id.no_data);
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
        }
    }


    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the fragment,
     * so refreshTask runs on that thread.
     */
    public Handler handler = new Handler();
    /**
     * Posted by the scroll listener; loads the next page with initData(true).
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            initData(true);
        }
    };
}
