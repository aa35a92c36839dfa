/*
 * Shows a paged, pull-to-refresh list of insurances for the city id kept in localStore, fetching
 * pages through FeedbackApi.listInsurances with one shared Pager. Loads start on create, on
 * pull-to-refresh after paging.reset(), and from a scroll listener that delays and merges requests
 * near the end of the list. The loading flag stops scrolling from starting a second request while
 * one is still running. Each reply copies the paging values from the response headers, appends the
 * items and shows or hides the empty view, and tapping an item opens InsuranceDetailActivity with
 * that item's JSON.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.InsuranceAdapter;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the insurances offered in the current city
 */
public class InsuranceActivity extends BaseActivity {
    public Handler handler = new Handler();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_insurance;
    }

    InsuranceAdapter adapter;

    TextView emptyView;
    RecyclerView recyclerView;
    FeedbackApi insuranceLoader;
    Pager paging = new Pager();
    /**
     * True while a page is being requested, so scrolling does not ask for it again.
     */
    boolean loading = false;
    SwipeRefreshLayout refresher;
    String cityId;
    LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("购买保险");

        this.initViews();
        // The city id must be read before the first load because loadInsurances sends it with
        // every request; if none is stored, the fixed default is used.
        this.cityId = localStore.getString("city_id", "12597");
        this.paging.reset();
        this.insuranceLoader = new FeedbackApi(this.appContext);

        // Shows the spinner for the first load; the reply or the error handler turns it off.
        if(this.refresher != null)
            refresher.setRefreshing(true);

        this.loadInsurances();
    }

    public void initViews(){
        this.recyclerView = (RecyclerView) this.findViewById(R.id.rv_insurance);
        this.emptyView = (TextView) this.findViewById(R.id.tv_default);

        this.adapter = new InsuranceAdapter(this);
        this.refresher = (SwipeRefreshLayout) this.findViewById(R.id.refresher);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.setAdapter(adapter);
        this.recyclerView.addItemDecoration(new SpacingItemDecoration(this.appContext, 5.0F, LinearLayoutManager.VERTICAL));

        this.recyclerView.addOnItemTouchListener(new SimpleTouchListener(this, this.recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View itemView, int position) throws JSONException {
                // The whole item travels as a JSON string under the key insurance, which
                // InsuranceDetailActivity parses again.
                JSONObject insurance = adapter.getItem(position);           // currently selected insurance
                Intent intent = new Intent(InsuranceActivity.this, InsuranceDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("insurance", insurance.toString());
                intent.putExtras(bundle);
                startActivity(intent);
            }

            @Override
            public void onItemLongPress(View itemView, int position) {

            }
        }));

        // register scroll listener to listen move to the bottom event
        this.recyclerView.addOnScrollListener(createLoadMoreListener());

        // register pull to refresh listener
        if(this.refresher != null) {
            this.refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            this.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    paging.reset();                     // reset paging and reload the insurances
                    loadInsurances();
                }
            });
        }
    }

    /**
     * create a scroll listener to load more insurances while moving to the near bottom area
     */
    private ScrollListener createLoadMoreListener(){
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int visibleItemCount = recyclerView.getChildCount();
                int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                // Fires when the items not on screen are no more than the first visible position,
                // which means the last item is showing: with 20 items and 5 visible, it fires from
                // first position 15 on.
                if(layoutManager.getItemCount() - visibleItemCount <= firstVisiblePosition && paging.hasMore() && !loading){
                    refresher.setRefreshing(true);
                    // Removing any pending run before posting means a burst of scroll events
                    // within 400 ms leads to a single load.
                    handler.removeCallbacks(loadMoreRunnable);
                    handler.postDelayed(loadMoreRunnable, 400);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

    }

    // load the next page of insurances
    public Runnable loadMoreRunnable = new Runnable(){
        @Override
        public void run() {
            loadInsurances();
        }
    };


    /**
     * load insurances by cityId
     */
    public void loadInsurances(){
        // When paging reports no more pages, nothing is requested and loading stays false.
        if(paging.hasMore()) {
            loading = true;
            insuranceLoader.listInsurances(this.cityId, paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    loading = false;
                    refresher.setRefreshing(false);

                    // Old items are cleared only while paging.page is still 0, before the header
                    // values replace it, so such a reply replaces the list and later replies
                    // append to it.
                    if(paging.page == 0){
                        adapter.clearItems();                // clear exist items
                    }

                    // Missing headers fall back to total 0, size 20 and page 0, and a header value
                    // that does not parse becomes 0 through parseIntOrZero.
                    if(getHeader("x-api-total") != null)
                        paging.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                    else
                        paging.total = 0;

                    if(getHeader("x-api-size") != null)
                        paging.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                    else
                        paging.size = 20;

                    if(getHeader("x-api-page") != null)
                        paging.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                    else
                        paging.page = 0;

                    List<JSONObject> lists = new ArrayList<JSONObject>();
                    JSONArray contents = getJsonArray();
                    for(int index = 0; index < contents.length(); index++){
                        lists.add(contents.getJSONObject(index));
                    }

                    if(lists.size() > 0){
                        adapter.addItems(lists);
                    }

                    // The empty view depends on the adapter's total rather than this page, so an
                    // empty later page keeps the earlier items on screen.
                    if(adapter.getItemCount() < 1){
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else{
                        emptyView.setVisibility(View.GONE);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // Errors also clear loading and the spinner, so the next scroll or pull can
                    // try again.
                    loading = false;
                    refresher.setRefreshing(false);
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            });
        }
    }
}
