/*
 * Shows a paged, pull-to-refresh list of the user's favourite stores, fetched through
 * StoreApi.listFavouriteStores with the coordinates saved in PrefStore. onStart calls setupList,
 * which builds a fresh adapter, resets paging and calls initData. initData sends the current page
 * and size, then overwrites the shared Pager from the response headers and adds the returned rows.
 * Scrolling to the end posts refreshTask, which calls initData again while paging.hasMore() is
 * true. Tapping a row opens Merchant for a result through the Collect activity, and tapping its
 * go_service view opens Maintenance for that store.
 */
package com.cynorio.car.controllers.fragments.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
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
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.StoreAdapter;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Collect;
import com.cynorio.car.controllers.activities.Store.Merchant;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreListFragment extends BaseFragment {


    /**
     * Shared paging state: setupList and the swipe listener reset it, initData sends its page and
     * size and then overwrites total, size and page from the response headers, and the scroll
     * listener checks hasMore before queueing another load.
     */
    public Pager paging = new Pager();

    public Views views = new Views();
    public StoreAdapter adapter;
    public LinearLayoutManager layoutManager;

    /**
     * Host activity used to start Maintenance and Merchant; it is set only through newInstance or
     * setCollect, never by onAttach.
     */
    public Collect collectActivity;

    public StoreListFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        setContext(context);
        localStore = new PrefStore(context);
    }

    public static StoreListFragment newInstance(Context context, PrefStore localStore, Collect collectActivity) {
        StoreListFragment fragment = new StoreListFragment();
        fragment.setContext(context);
        fragment.setLocalStore(localStore);
        fragment.setCollect(collectActivity);
        return fragment;
    }

    public void setCollect(Collect collectActivity) {
        this.collectActivity = collectActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        views.bindViews(rootView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so returning to the fragment builds a new adapter and reloads from
        // page 0; the scroll listener and spacing are added once per view.
        setupList();
    }

    public void setupList() {
        // A RecyclerView without a layout manager has not yet been through setupList, so this flag
        // marks the first call for the current view.
        boolean newView = views.shops.getLayoutManager() == null;
        layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);


        // createItemListener reads views.shops, so bindViews must have run before this line.
        adapter = new StoreAdapter(context, createItemListener());
        views.shops.setAdapter(adapter);
        views.shops.setLayoutManager(layoutManager);
        if (newView) {
            views.shops.addOnScrollListener(createScrollListener());
            views.shops.addItemDecoration(new SpaceItemDecoration(context, 10, LinearLayoutManager.VERTICAL));
        }

        views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe restarts from the first page; passing false instead of true is its only
                // difference from the load in setupList and refreshTask.
                paging.reset();
                initData(false);
            }
        });

        views.refresher.setRefreshing(true);
        paging.reset();
        initData(true);
    }

    /**
     * When paging.hasMore() is false this only stops the spinner; otherwise it requests one page,
     * and the callback updates paging, the adapter and the empty-state view. The offline flag goes
     * straight to listFavouriteStores.
     */
    protected void initData(boolean offline) {
        if (paging.hasMore()) {
            // Coordinates are stored as strings; a missing key gives 0, and a non-numeric value
            // makes Double.valueOf throw NumberFormatException.
            double originX = Double.valueOf(localStore.getString("x", "0"));
            double originY = Double.valueOf(localStore.getString("y", "0"));

            StoreApi stores = new StoreApi(context);
            RequestParams params = new RequestParams();
            params.put("x", originX);
            params.put("y", originY);
            params.put("size", paging.size);
            params.put("page", paging.page);
            stores.listFavouriteStores(params, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // Page 0 marks a fresh load, so old rows are dropped before the new ones are
                    // added; later pages append.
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
                        paging.size = 20;
                    }

                    // A missing page header sets page to 0, so the next response clears the list
                    // again.
                    if (this.getHeader("x-api-page") != null) {
                        paging.page = ValidationUtils.parseIntOrZero(this.getHeader("x-api-page"));
                    } else {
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

                    views.refresher.setRefreshing(false);

                    // The empty state shows only when the server reports no rows on an early page:
                    // total 0 on page 0 shows no_data, while total 5 hides it, as does total 0 on
                    // page 3.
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
                    // On failure, existing rows stay, and the empty message appears only while
                    // page is still 0.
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
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int visibleItemCount = views.shops.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list becomes visible
                if ((layoutManager.getItemCount() - visibleItemCount) <= pastVisibleItems) {
                    // Example: with 20 items, 6 child views and first visible position 14, 20 - 6
                    // = 14 <= 14, so the next page is queued.
                    if (paging.hasMore()) {
                        views.refresher.setRefreshing(true);
                        // Removing any pending task before posting collapses a burst of scroll
                        // events within 400 ms into a single load.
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
        return new SimpleTouchListener(context, views.shops, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {

                JSONObject item = adapter.getItem(position);
                // The go_service view inside a row opens Maintenance for that row's store; the
                // store id is sent as a string and is left out when the row has no store or no
                // store id.
                if (view.getId() == R.id.go_service) {
                    Intent toMaintain = new Intent(collectActivity, Maintenance.class);
                    if (item.has("store")) {
                        JSONObject store = item.getJSONObject("store");
                        if (store != null && store.has("id")) {
                            toMaintain.putExtra("store", "" + store.getInt("id"));
                        }
                    }
                    collectActivity.startActivity(toMaintain);
                    return;
                }
                // Any other tap opens Merchant with the row's JSON, its position and the collect
                // flag, started on the host activity with Collect.REQUEST_SHOP_FAVOURITE as the
                // request code.
                Intent toDetail = new Intent(context, Merchant.class);
                toDetail.putExtra("store", item.toString());
                toDetail.putExtra("position", position);
                toDetail.putExtra("collect", true);
                collectActivity.startActivityForResult(toDetail, Collect.REQUEST_SHOP_FAVOURITE);
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        });
    }

    /**
     * Handler() with no arguments binds to the Looper of the thread that constructs the fragment,
     * so refreshTask runs on that thread.
     */
    public Handler handler = new Handler();
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            initData(true);
        }
    };


    /**
     * Removes one row from the adapter without reloading; position must be a current adapter
     * index.
     */
    public void updateItem(int position) {
        adapter.removeAt(position);
    }

    /**
     * Holds the views found by bindViews; noData may be absent from the layout, so it is
     * null-checked before each use.
     */
    static class Views {

        public RecyclerView shops;
        public SwipeRefreshLayout refresher;
        public TextView noData;

        public Views() {
        }

        public void bindViews(View view) {

            shops = (RecyclerView) view.findViewById(R.id.shops);
            refresher = (SwipeRefreshLayout) view.findViewById(R.id.refresher);
            noData = (TextView) view.findViewById(R.id.no_data);
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
        }
    }
}
