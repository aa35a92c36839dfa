/*
 * Runs a paged list that three sources fill: the first load in setupList, pull-to-refresh, and the
 * scroll listener once the last row shows. All three share paging and treat the refresher's
 * spinner as the sign that a load is in flight. Every answer goes through listResponse, which
 * clears on page 0, appends, moves paging on and toggles the empty message. createAdapter and
 * loadOrders are the points a subclass replaces; createAdapter must create the API object that
 * loadOrders uses, because setupList calls it first.
 */
package com.cynorio.car.controllers.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cc.eltanix.Listener.ItemClickSupport;
import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.JsonListAdapter;
import com.cynorio.car.adapter.MyInsuranceAdapter2;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.activities.GetOfferDetail;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 保险订单: the member's insurance orders, paged, with pull-to-refresh. A tap on an order that has a
 * quote behind it (io_book) opens that quote in GetOfferDetail as a policy (tab 2). The quotes tab
 * (InsuranceOfferFragment) is the same list with its own rows, call and detail.
 */
public class MyInsuranceFragment extends BaseFragment {

    /**
     * Starts GetOfferDetail; it is set only by newInstance.
     */
    public Activity activity;
    /**
     * Which page comes next; refresh and reload reset it to page 0, and each answer moves it on.
     */
    public Pager paging = new Pager();
    public JsonListAdapter adapter;
    public LinearLayoutManager layoutManager;
    public FeedbackApi feedbackApi;

    public RecyclerView items;
    public SwipeRefreshLayout refresher;
    public TextView noData;

    public static MyInsuranceFragment newInstance(Activity activity, PrefStore localStore) {
        MyInsuranceFragment fragment = new MyInsuranceFragment();
        fragment.activity = activity;
        fragment.setContext(activity);
        fragment.setLocalStore(localStore);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_insurance, container, false);
        items = (RecyclerView) rootView.findViewById(R.id.items);
        refresher = (SwipeRefreshLayout) rootView.findViewById(R.id.refresher);
        noData = (TextView) rootView.findViewById(R.id.no_data);
        // setupList needs items, refresher and noData, so the views are found first.
        setupList();
        return rootView;
    }

    public void setupList() {
        // Must come before any load, because a subclass's createAdapter makes the API object that
        // loadOrders calls.
        adapter = createAdapter();
        layoutManager = new LinearLayoutManager(context);
        items.setLayoutManager(layoutManager);
        items.setAdapter(adapter);
        items.addItemDecoration(new SpaceItemDecoration(context, 10, LinearLayoutManager.VERTICAL));
        items.addOnScrollListener(createScrollListener());

        refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                paging.reset();
                loadOrders();
            }
        });

        // The spinner is on during the first load, so the scroll listener will not start a second
        // load at the same time.
        paging.reset();
        refresher.setRefreshing(true);
        loadOrders();
    }

    /** The next page loads once the last row shows, unless a load is already running. */
    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Loads only when all of these hold: scrolling moves forward (dy above 0), no load
                // is running, the last answer said more pages exist, and the last row is on
                // screen.
                if (getJsonObject().optInt("dy") > 0 && !refresher.isRefreshing() && paging.hasMore()
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    // Turning the spinner on here is what blocks a second load until listResponse
                    // turns it off.
                    refresher.setRefreshing(true);
                    loadOrders();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /** The orders' rows; a tap opens the order's quote. */
    public JsonListAdapter createAdapter() {
        feedbackApi = new FeedbackApi(context);
        ItemClickSupport.attach(items).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClick(RecyclerView recyclerView, int position, View v) {
                openDetail(position);
            }
        });
        return new MyInsuranceAdapter2(context);
    }

    public void loadOrders() {
        feedbackApi.listInsuranceOrders(paging, listResponse());
    }

    /** Shows a page of rows: page 0 replaces the list, later pages append to it. */
    public ApiResponse listResponse() {
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Turned off first, so a JSON error further down still leaves the list free for
                // the next load.
                refresher.setRefreshing(false);
                // Checked before updateFrom, which moves page past the page just answered (an
                // answer to page 1 leaves page at 2). After that call, page 0 can no longer be
                // seen.
                if (paging.page == 0) {
                    adapter.clearItems();
                }
                paging.updateFrom(this);

                JSONArray rows = getJsonArray();
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(rows.getJSONObject(i));
                }
                adapter.addItems(list);
                // Shown only when the adapter is still empty after the page is added.
                noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                refresher.setRefreshing(false);
                // Rows already shown stay, so a failed later page keeps the empty message hidden.
                noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                // A 401 or 403 sends the member to Login. Any other failure shows the server's
                // x-api-message header, decoded by AppUtils.decodeParam.
                if (statusCode == 401 || statusCode == 403) {
                    context.startActivity(new Intent(context, Login.class));
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);
                }
                return null;
            }
        };
    }

    /**
     * Orders without a quote (io_book 0 or missing) open nothing, matching the hidden detail mark
     * in their row.
     */
    public void openDetail(int position) {
        JSONObject row = adapter.getItem(position);
        // A null row, or a row without an insuranceorder object, opens nothing.
        JSONObject order = row == null ? null : row.optJSONObject("insuranceorder");
        if (order != null && order.optInt("io_book") > 0) {
            Intent intent = new Intent(activity, GetOfferDetail.class);
            // GetOfferDetail reads the id as a string, so the number is turned into one.
            intent.putExtra("id", "" + order.optInt("io_book"));
            intent.putExtra("tab", 2);
            intent.putExtra("position", position);
            // Not started for a result, so nothing comes back to this list from an order's detail.
            activity.startActivity(intent);
        }
    }

    /**
     * Relayed by MyInsuranceActivity: a quote paid from the offer tab becomes a new order, so the
     * list reloads from its first page.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a paid quote reloads the list; a refusal changes no order. The adapter is null
        // before the view is made, which skips the reload.
        if (requestCode == InsuranceOfferFragment.REQUEST_DETAIL && resultCode == Activity.RESULT_OK && adapter != null) {
            paging.reset();
            refresher.setRefreshing(true);
            loadOrders();
        }
    }
}
