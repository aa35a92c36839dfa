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

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.MyInsuranceAdapter;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.activities.GetOfferDetail;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价获取: the member's unpaid quotes, paged, with pull-to-refresh. Any tap on a row opens
 * GetOfferDetail, where the quote is paid or refused; either result takes the row out of this list.
 */
public class InsuranceOfferFragment extends BaseFragment {

    /**
     * Request code of GetOfferDetail. MyInsuranceActivity switches to the order tab when it comes
     * back with RESULT_OK (paid).
     */
    public static final int REQUEST_DETAIL = 1001;

    public Activity activity;
    public Pager paging = new Pager();
    public MyInsuranceAdapter adapter;
    public LinearLayoutManager layoutManager;
    public IoBookApi ioBookApi;

    public RecyclerView items;
    public SwipeRefreshLayout refresher;
    public TextView noData;

    public static InsuranceOfferFragment newInstance(Activity activity, PrefStore localStore) {
        InsuranceOfferFragment fragment = new InsuranceOfferFragment();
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
        setupList();
        return rootView;
    }

    public void setupList() {
        ioBookApi = new IoBookApi(context);
        adapter = new MyInsuranceAdapter(context, new SimpleTouchListener(context, items, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                openDetail(position);
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        }));
        layoutManager = new LinearLayoutManager(context);
        items.setLayoutManager(layoutManager);
        items.setAdapter(adapter);
        items.addItemDecoration(new SpaceItemDecoration(context, 10, LinearLayoutManager.VERTICAL));
        // The next page loads once the last row shows, unless a load is already running.
        items.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && !refresher.isRefreshing() && paging.hasMore()
                        && layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 1) {
                    refresher.setRefreshing(true);
                    loadQuotes();
                }
            }
        });

        refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                paging.reset();
                loadQuotes();
            }
        });

        paging.reset();
        refresher.setRefreshing(true);
        loadQuotes();
    }

    public void loadQuotes() {
        ioBookApi.loadIoBooks(paging, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                refresher.setRefreshing(false);
                // Page 0 replaces the list, later pages append to it.
                if (paging.page == 0) {
                    adapter.clearItems();
                }
                paging.updateFrom(this);

                JSONArray rows = getJsonArray();
                List<JSONObject> quotes = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    quotes.add(rows.getJSONObject(i));
                }
                adapter.addItems(quotes);
                noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                refresher.setRefreshing(false);
                noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
                if (statusCode == 401 || statusCode == 403) {
                    context.startActivity(new Intent(context, Login.class));
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), context);
                }
                return null;
            }
        });
    }

    /**
     * GetOfferDetail reads the quote id as a string, the tab (1 shows the payment block) and the
     * row position, which it hands back with its result.
     */
    public void openDetail(int position) throws JSONException {
        JSONObject quote = adapter.getItem(position);
        if (quote != null) {
            Intent intent = new Intent(activity, GetOfferDetail.class);
            intent.putExtra("id", quote.getString("id"));
            intent.putExtra("tab", 1);
            intent.putExtra("position", position);
            activity.startActivityForResult(intent, REQUEST_DETAIL);
        }
    }

    /**
     * Relayed by MyInsuranceActivity. A paid (RESULT_OK) or refused (RESULT_CHANGED) quote leaves
     * the list at the position GetOfferDetail gives back.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DETAIL && data != null && adapter != null
                && (resultCode == Activity.RESULT_OK || resultCode == GetOfferDetail.RESULT_CHANGED)) {
            adapter.removeItem(data.getIntExtra("position", -1));
            noData.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
        }
    }
}
