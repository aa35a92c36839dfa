/*
 * Lists the user's favourite goods in a two-column grid with pull-to-refresh, loading more pages
 * as the list nears its end. Each start rebuilds the loader and adapter and reloads page one. The
 * pager is shared by initData, its callback and the scroll listener, and the refresher spinner
 * shows while a load is pending. Tapping an item opens Goods through the owning Collect activity
 * for a result, and removeItem removes an entry by the same adapter position sent with that
 * request.
 */
package com.cynorio.car.controllers.fragments.collect;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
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

import com.cynorio.car.R;
import com.cynorio.car.adapter.GoodsAdapter;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.controllers.activities.Collect;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.fragments.BaseFragment;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectFragment extends BaseFragment {
    public GoodsApi loader;
    public GoodsAdapter collectAdapter;
    public Pager pager = new Pager();
    public Views views = new Views();
    public GridLayoutManager layoutManager;
    /**
     * Activity used to start the goods screen for a result, so the result returns to it under
     * REQUEST_GOODS_FAVOURITE.
     */
    public Collect collect;

    public static CollectFragment newInstance(Context context, PrefStore localStore, Collect collect) {
        CollectFragment fragment = new CollectFragment();
        fragment.setContext(context);
        fragment.setLocalStore(localStore);
        fragment.setCollect(collect);
        return fragment;
    }

    public void setCollect(Collect collect) {
        this.collect = collect;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_goods, container, false);
        // Views are bound here, before onStart calls setupViews, which uses goodsList and
        // refresher.
        views.bindViews(view);
        return view;
    }

    /**
     * Every start rebuilds the loader and the adapter, then reloads from the first page. The
     * listeners and spacing are added once per view.
     */
    @Override
    public void onStart() {
        super.onStart();
        setupViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the attached context and builds a new PrefStore from it, replacing the store that
        // newInstance set.
        setContext(context);
        localStore = new PrefStore(context);
    }

    public void setupViews() {
        // After a view's first pass through setupViews it has a layout manager, so the scroll,
        // touch and spacing additions below happen only on that first pass and do not pile up
        // across starts.
        boolean newView = views.goodsList.getLayoutManager() == null;
        loader = new GoodsApi(context);
        layoutManager = new GridLayoutManager(context, 2);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);
        collectAdapter = new GoodsAdapter(this.context);
        views.goodsList.setAdapter(collectAdapter);
        views.goodsList.setLayoutManager(layoutManager);
        if (newView) {
            views.goodsList.addOnScrollListener(createScrollListener());
            views.goodsList.addItemDecoration(new SpaceItemDecoration(context, 5, 2));
        }
        // Pull-to-refresh resets paging and reloads with showNotice false; loads from onStart and
        // from scrolling pass true.
        views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                pager.reset();
                initData(false);
            }
        });
        if (newView) {
            views.goodsList.addOnItemTouchListener(createItemListener());
        }
        // The spinner is turned on before the first load. initData turns it off on success or
        // error, or at once when no pages remain.
        views.refresher.setRefreshing(true);
        pager.reset();
        initData(true);
    }

    public void initData(boolean showNotice) {
        if (pager.hasMore()) {
            loader.loadFavourites(pager, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // This test runs before the headers overwrite page, so only a response to a
                    // first-page request clears the old rows.
                    if (pager.page == 0) {
                        collectAdapter.clearItems();
                    }

                    // Header fallbacks match the goods screen: total 0, size 20 and page 0 when a
                    // header is missing.
                    if (getHeader("x-api-total") != null) {
                        pager.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                    } else {
                        pager.total = 0;
                    }
                    if (getHeader("x-api-size") != null) {
                        pager.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                    } else {
                        pager.size = 20;
                    }
                    if (getHeader("x-api-page") != null) {
                        pager.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                    } else {
                        pager.page = 0;
                    }

                    JSONArray jsonArray = getJsonArray();

                    int len = jsonArray.length();

                    List<JSONObject> jsonObjects = new ArrayList<>();

                    for (int i = 0; i < len; i ++) {
                        jsonObjects.add(jsonArray.getJSONObject(i));
                    }

                    if (jsonObjects.size() > 0) {
                        collectAdapter.addItems(jsonObjects);
                    }

                    views.refresher.setRefreshing(false);

                    // The empty view shows when the server reports no items on an early page. For
                    // example, total 0 with page 1 shows it, and total 0 with page 2 hides it.
                    if (pager.total < 1 && pager.page < 2) {
                        if (views.emptyView != null) {
                            views.emptyView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (views.emptyView != null) {
                            views.emptyView.setVisibility(View.GONE);
                        }
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    views.refresher.setRefreshing(false);
                    // An error shows the empty view only while the page is below 1, so a failed
                    // later page keeps the loaded list visible.
                    if (pager.page < 1 && views.emptyView != null) {
                        views.emptyView.setVisibility(View.VISIBLE);
                    }
                    return null;
                }
            }, showNotice);
        } else {
            // With no pages left no request is sent, so the spinner started by refresh or by the
            // scroll listener is stopped here.
            views.refresher.setRefreshing(false);
        }
    }

    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Counts are in rows of the two-column grid
                int visibleItemCount = (views.goodsList.getChildCount() + 1) / 2;
                // Example: 20 items, 7 visible children and first visible position 11 give 21 / 2
                // - 4 = 6 <= 12 / 2 = 6, so the next page is scheduled.
                int firstVisibleItems = (layoutManager.findFirstVisibleItemPosition() + 1) / 2;

                if ((layoutManager.getItemCount() + 1) / 2 - visibleItemCount <= firstVisibleItems) {
                    if (pager.hasMore()) {
                        // The spinner goes on when the load is scheduled, and replacing the
                        // pending task makes repeated scroll events produce one load 400 ms later.
                        views.refresher.setRefreshing(true);
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 400);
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
    public Handler handler = new Handler();

    public Runnable reloadTask = new Runnable() {
        public void run() {
            initData(true);
        }
    };

    public SimpleTouchListener createItemListener() {
        return new SimpleTouchListener(context, views.goodsList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject item = collectAdapter.getItem(position);

                if (item.has("goods")) {
                    JSONObject goods = item.getJSONObject("goods");

                    if (goods != null && goods.has("id")) {
                        // Started through the Collect activity for a result, carrying the adapter
                        // position; removeItem takes the same position.
                        Intent intent = new Intent(collect, Goods.class);
                        intent.putExtra("id", ValidationUtils.parseIntOrZero(goods.getString("id")));
                        intent.putExtra("position", position);
                        intent.putExtra("collect", true);
                        collect.startActivityForResult(intent, Collect.REQUEST_GOODS_FAVOURITE);

                        // The view count is raised locally so the tile shows the new figure
                        // without a reload; 5 becomes 6, and a missing count becomes 1.
                        if (goods.has("view_number")) {
                            goods.put("view_number", goods.getInt("view_number") + 1);
                        } else {
                            goods.put("view_number", 1);
                        }

                        item.put("goods", goods);
                        collectAdapter.replaceItem(item, position);
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        });
    }

    public void removeItem(int position) {
        collectAdapter.removeItem(position);
    }

    /**
     * Holds the three views looked up from the fragment layout; bindViews must run before
     * setupViews uses goodsList or refresher.
     */
    static class Views {
        public RecyclerView goodsList;
        public SwipeRefreshLayout refresher;
        public TextView emptyView;

        public Views() {}

        public void bindViews(View parent) {
            goodsList = (RecyclerView)parent.findViewById(R.id.goods);
            refresher = (SwipeRefreshLayout)parent.findViewById(R.id.refresher);
            emptyView = (TextView)parent.findViewById(R.id.no_data);

            // The spinner colours are set only when the layout contains a refresher.
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
        }
    }
}
