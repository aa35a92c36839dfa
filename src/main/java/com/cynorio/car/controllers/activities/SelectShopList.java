/*
 * Shows a paged, searchable list of stores near the coordinates saved in localStore, and returns
 * the tapped store to the caller. loadShops sends the coordinates, page size, page number and an
 * optional name filter. Its response callback copies the paging headers back into pageState,
 * appends rows to storeAdapter and shows or hides the empty view. Three paths call it: onCreate
 * for the first load, the search box and the swipe refresher after resetting pageState, and the
 * scroll listener when the end of the list is on screen. The loading flag and the handler's
 * cancel-then-post calls keep these paths from stacking requests.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.umeng.socialize.utils.d;
import com.cynorio.car.R;
import com.cynorio.car.adapter.SelectStoreAdapter;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectShopList extends BaseActivity {

    /**
     * Paging state shared by every request path. The response callback overwrites total, size and
     * page from the server headers, and reset() is called before each search or pull-to-refresh
     * reload.
     */
    public Pager pageState = new Pager();
    private SelectStoreAdapter storeAdapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private SwipeRefreshLayout refresher;
    private EditText searchInput;
    /**
     * Runs the delayed search and scroll loads. Calling removeCallbacks before each post keeps at
     * most one of each runnable pending.
     */
    private final Handler handler = new Handler();
    /**
     * Holds the latest search box text and is updated on every edit. The runnables and the
     * refresher read it when they fire, so they search with the text that is current at that
     * moment.
     */
    private String keyword = "";
    /**
     * True while a page is being requested, so scrolling does not ask for it again.
     */
    private boolean loading = false;
    private TextView noDataView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择购险门店");
        initViews();

        // keyword is still empty here, so the first request carries no name filter.
        loadShops(keyword);
    }

    /**
     * Does nothing when pageState.hasMore() is false, and then no callback runs. Otherwise it
     * issues one request, and the callback below updates the list.
     */
    private void loadShops(String keyword) {
        if (pageState.hasMore()) {
        // The coordinates are stored as strings, and a missing key gives the default "0", which is
        // 0.0. A stored value that is not a number makes Double.valueOf throw
        // NumberFormatException.
        double x = Double.valueOf(localStore.getString("x", "0"));
        double y = Double.valueOf(localStore.getString("y", "0"));

        StoreApi api = new StoreApi(d.e);
        RequestParams params = new RequestParams();
        params.put("x", x);
        params.put("y", y);
        params.put("size", pageState.size);
        params.put("page", pageState.page);

        // A null or empty keyword sends no query parameter. Otherwise a like-match on store.name
        // is added.
        if (keyword != null && keyword.length() > 0) {
            params.put("query", QueryBuilder.toJson("store.name", QueryBuilder.likeObject(keyword)));
        }

        // Set before the call and cleared in both callbacks. The scroll listener checks it so it
        // does not request a page while one is already in flight.
        loading = true;
        api.listStores(params, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                loading = false;
                // The page checked here is still the requested page, because the headers have not
                // been read yet. A request for page 0 drops the old rows before the new ones are
                // appended, and a later page only appends.
                if (pageState.page == 0) {
                    storeAdapter.clearItems();
                }

                // Each header has a fallback when it is missing: total becomes 0, size becomes 20
                // and page becomes 0. A header that is present is parsed with parseIntOrZero.
                if (getHeader("x-api-total") != null) {
                    pageState.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                } else {
                    pageState.total = 0;
                }

                if (getHeader("x-api-size") != null) {
                    pageState.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                } else {
                    pageState.size = 20;
                }

                if (getHeader("x-api-page") != null) {
                    pageState.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                } else {
                    pageState.page = 0;
                }

                // Every element must be a JSON object, because getJSONObject throws JSONException
                // otherwise.
                JSONArray json = getJsonArray();
                int size = json.length();
                List<JSONObject> jsonObjects = new ArrayList<JSONObject>();
                for (int i = 0; i < size; i++) {
                    jsonObjects.add(json.getJSONObject(i));
                }

                if (jsonObjects.size() > 0) {
                    storeAdapter.addItems(jsonObjects);
                }
                refresher.setRefreshing(false);
                // The empty view shows only when the server reports no rows and the page is below
                // 2. For example, total 0 on page 0 shows it, and total 35 hides it.
                if (pageState.total < 1 && pageState.page < 2) {
                    if (noDataView != null) {
                        noDataView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                loading = false;
                // The spinner is stopped on failure too, so it does not keep turning after a
                // scroll or a pull started it.
                refresher.setRefreshing(false);
                if (pageState.page < 1) {
                    if (noDataView != null) {
                        noDataView.setVisibility(View.GONE);
                    }
                }
                return null;
            }
            });
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_selector_shop_list;
    }
    /**
     * Must run before loadShops in onCreate, because the response callback and the scroll check
     * use storeAdapter, refresher, layoutManager and recyclerView, which are assigned here.
     */
    private void initViews() {
        noDataView = (TextView) findViewById(R.id.no_data);
        recyclerView = (RecyclerView) findViewById(R.id.shops);
        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpacingItemDecoration(this, 10.0f, LinearLayoutManager.VERTICAL));
        storeAdapter = new SelectStoreAdapter(this, createItemListener(recyclerView));
        recyclerView.setAdapter(storeAdapter);
        // Wraps the end-of-list check built by createScrollListener.
        recyclerView.addOnScrollListener(new ScrollListener(createScrollListener()));
        refresher = (SwipeRefreshLayout) findViewById(R.id.pull_refresher);
        searchInput = (EditText) findViewById(R.id.search);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Debounces the search. Each edit cancels the pending search and restarts an 800
                // ms wait, so typing three characters quickly sends one request, with the full
                // text, once typing pauses.
                handler.removeCallbacks(searchRunnable);
                keyword = searchInput.getText().toString();
                handler.postDelayed(searchRunnable, 800);
            }
        });

        refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        refresher.setOnRefreshListener(
        new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging before reloading with the current keyword.
                pageState.reset();
                loadShops(keyword);
            }
        });
        pageState.reset();
    }
    /**
     * Requests with pageState as it stands, without a reset. Only the scroll listener posts it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadShops(keyword);
        }
    };

    /**
     * Resets paging, then searches with the keyword captured at the last edit.
     */
    public Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            pageState.reset();
            loadShops(keyword);
        }
    };

    private ApiResponse createScrollListener() {
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Worked check: with 20 items in the adapter, 6 child views on screen and first
                // visible position 14, the test is 20 - 6 = 14 <= 14, so the last row is visible
                // and a load is considered.
                int childCount = recyclerView.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
                // Load the next page once the end of the list is reached
                if ((layoutManager.getItemCount() - childCount) <= pastVisibleItems) {
                    // Skipped while a request is in flight or when no pages remain. The 400 ms
                    // delay, together with removeCallbacks, folds a burst of scroll events into a
                    // single load.
                    if (pageState.hasMore() && !loading) {
                        refresher.setRefreshing(true);
                        handler.removeCallbacks(refreshRunnable);
                        handler.postDelayed(refreshRunnable, 400);
                    }
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        };
    }

    /**
     * Only taps on the go_service view do anything. The store id and name from the tapped row go
     * back to the caller in the result Intent, and the activity closes. A row without a "store"
     * object does nothing, and the screen stays open.
     */
    protected SimpleTouchListener createItemListener(RecyclerView lv) {
        return new SimpleTouchListener(d.e, lv, new SimpleTouchListener.TapCallback() {

            @Override
            public void onItemLongPress(View view, int position) {
            }

            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject json = storeAdapter.getItem(position);
                int storeId;
                String storeName;
                switch (view.getId()) {
                    case R.id.go_service:
                        Intent i = new Intent(SelectShopList.this, Maintenance.class);
                        if (json.has("store")) {
                            JSONObject store = json.getJSONObject("store");
                            if (store != null && store.has("id")) {
                                storeId = store.getInt("id");
                                i.putExtra("id", storeId);
                            }
                            if (store != null && store.has("name")) {
                                storeName = store.getString("name");
                                i.putExtra("name", storeName + "");
                            }
                            setResult(RESULT_OK, i);
                            finish();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
