/*
 * Lists insurance companies in a three-column grid, loaded page by page, and handles choosing one
 * of them. onPostCreate reads the intent extras, wires the refresh, tap and scroll listeners, and
 * starts the first load. loadCompanies appends each page and marks the item whose id matches
 * selectedId. A tap either returns the choice to the caller, when an "id" extra above 0 was given,
 * or opens ConfirmCar or Pick. A RESULT_OK from those screens closes this one with RESULT_OK as
 * well. The adapter's selectedIndex and each item's "checked" flag are kept in step by both the
 * tap handler and the loader.
 */
package com.cynorio.car.controllers.activities.Insurance;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.CompanyGridAdapter;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Pick;
import com.cynorio.car.controllers.activities.ConfirmCar;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceGrid extends BaseActivity {

    public static final int LAYOUT_ID = R.layout.activity_insurance_grid;
    /**
     * The same request code is used for both ConfirmCar and Pick, so onActivityResult treats a
     * result from either one the same way.
     */
    public static final int REQUEST_CODE = 1;

    RecyclerView recyclerView;
    SwipeRefreshLayout refresher;

    IoBookApi companyLoader;
    CompanyGridAdapter adapter;
    GridLayoutManager layoutManager;
    /**
     * When above 0, this screen acts as a picker that returns its choice. The item with this id is
     * also pre-marked as checked while pages load.
     */
    int selectedId;
    int carId;
    String carDetail;

    /**
     * paging is shared by the initial load, pull-to-refresh and the scroll listener. Its hasMore
     * gates every call to loadCompanies.
     */
    Pager paging = new Pager();
    private Handler handler = new Handler();
    /**
     * This is posted through handler so that load-more triggers can be delayed and collapsed into
     * one call.
     */
    private Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            loadCompanies();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    @Override
    public void onPostCreate() {
        setTitle("选择保险公司");
        companyLoader = new IoBookApi(appContext);
        // The reset comes before the extras are read, so a missing "id" leaves the screen in
        // browse mode rather than picker mode.
        selectedId = 0;

        if (getIntent() != null) {
            Intent intent=getIntent();
            if (intent.hasExtra("id")){
                selectedId=intent.getIntExtra("id",0);
            }
            if (intent.hasExtra("car")){
                carId=intent.getIntExtra("car",0);
            }
            if (intent.hasExtra("car_detail")){
                carDetail=intent.getStringExtra("car_detail");
            }

        }

        recyclerView = (RecyclerView) findViewById(R.id.company);
        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);

        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The page size goes back to 21 before reloading. loadCompanies clears the old
                    // list only when paging.page is 0.
                    paging.setSize(21);
                    loadCompanies();
                }
            });
        }

        if (recyclerView != null) {
            adapter = new CompanyGridAdapter(appContext);
            // Three columns, so a full page of 21 fills seven rows.
            layoutManager = new GridLayoutManager(appContext, 3);
            layoutManager.setOrientation(GridLayoutManager.VERTICAL);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new SpaceItemDecoration(appContext, 7, 3));
            recyclerView.addOnItemTouchListener(new SimpleTouchListener(appContext, recyclerView, new SimpleTouchListener.TapCallback() {
                @Override
                public void onItemClick(View view, int position) throws JSONException {
                    // In picker mode, tapping the company that is already selected cancels.
                    // Outside picker mode, tapping the selected position matches neither branch
                    // and does nothing.
                    if (selectedId > 0 && position == adapter.selectedIndex) {
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                    } else if (position != adapter.selectedIndex) {
                        JSONObject newObj = adapter.getItem(position);
                        // selectedIndex can be -1 when nothing is selected yet. The previous item
                        // is unchecked only when getItem returns an object for that index.
                        JSONObject oldObj = adapter.getItem(adapter.selectedIndex);
                        newObj.put("checked", true);
                        if (oldObj != null) {
                            oldObj.put("checked", false);
                            adapter.replaceItem(oldObj, adapter.selectedIndex);
                        }
                        adapter.replaceItem(newObj, position);
                        adapter.setSelectedIndex(position);
                        // The id is read as an int but passed on as a String, so receivers must
                        // read a string extra.
                        String insuranceId = newObj.getInt("id") + "";
                        // The order decides the flow: picker mode returns the choice at once;
                        // otherwise a known car (carId above 0) goes to ConfirmCar with carDetail;
                        // any other case goes to Pick so a car can be chosen.
                        if (selectedId > 0) {
                            Intent returnIntent = new Intent();
                            returnIntent.putExtra("id", insuranceId);
                            returnIntent.putExtra("name", newObj.getString("name"));
                            setResult(Activity.RESULT_OK, returnIntent);
                            finish();
                        } else if (carId>0){
                            Intent intent=new Intent(InsuranceGrid.this,ConfirmCar.class);
                            intent.putExtra("item",carDetail);
                            intent.putExtra("id", insuranceId);
                            intent.putExtra("name", newObj.getString("name"));
                            intent.putExtra("from","insurance_detail");
                            // The screen is started for a result so that its RESULT_OK can close
                            // this screen too, in onActivityResult.
                            startActivityForResult(intent,REQUEST_CODE);
                        }else {
                            Intent intent=new Intent(InsuranceGrid.this,Pick.class);
                            intent.putExtra("id", insuranceId);
                            intent.putExtra("name", newObj.getString("name"));
                            intent.putExtra("from","insurance_detail");
                            startActivityForResult(intent,REQUEST_CODE);
                        }

                    }
                }

                @Override
                public void onItemLongPress(View view, int position) {

                }
            }));

            recyclerView.addOnScrollListener(createLoadMoreListener());
        }
        paging.setSize(21);
        loadCompanies();
    }

    @Override
    public void back(View view) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private ScrollListener createLoadMoreListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int childCount = recyclerView.getChildCount();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                int totalItemCount = layoutManager.getItemCount();
                // The check asks whether the visible window has reached the end of the list. For
                // example, with 21 items, 12 child views and the first visible item at 9, 21 - 12
                // = 9 <= 9, so the next page is requested.
                if ((totalItemCount - childCount) <= firstVisibleItem && paging.hasMore()) {
                    refresher.setRefreshing(true);
                    // Removing before posting means repeated triggers within 400 ms collapse into
                    // a single loadCompanies call.
                    handler.removeCallbacks(loadRunnable);
                    handler.postDelayed(loadRunnable, 400);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    public void loadCompanies() {
        // Nothing is requested once paging reports no more pages.
        if (paging.hasMore()) {
            companyLoader.loadInsuranceCompanies(new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    refresher.setRefreshing(false);
                    // page is read before updateFrom, so it is the page number from before this
                    // response. A value of 0 means a first or refreshed load, and it replaces the
                    // list.
                    if (paging.page == 0 && adapter != null) {
                        adapter.clearItems();
                    }
                    paging.updateFrom(this);
                    JSONObject obj;
                    List<JSONObject> items = new ArrayList<>();
                    JSONArray arr = getJsonArray();
                    // Stays -1 when no item on this page has an id equal to selectedId; a later page
                    // without it then keeps the selection it has.
                    int checkedIndex = -1;
                    if (arr.length() > 0) {
                        for (int i = 0; i < arr.length(); i++) {
                            obj = arr.getJSONObject(i);
                            if (obj != null && obj.has("id") && obj.getInt("id") == selectedId) {
                                checkedIndex = i;
                                obj.put("checked", true);
                            } else if (obj != null) {
                                obj.put("checked", false);
                            }
                            items.add(obj);
                        }
                    }
                    if (adapter != null) {
                        // Items are appended after the existing ones, so the selection is stored
                        // as an absolute position. For example, 21 items already shown plus a
                        // match at index 4 gives 25. On an empty adapter with no match, it sets 0
                        // + (-1) = -1, meaning no selection.
                        if (checkedIndex > -1 || adapter.getItemCount() == 0) {
                            adapter.setSelectedIndex(adapter.getItemCount() + checkedIndex);
                        }
                        adapter.addItems(items);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    refresher.setRefreshing(false);
                    // The error text comes from the "x-api-message" response header, decoded
                    // before it is shown.
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            }, paging);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for REQUEST_CODE are handled, and only RESULT_OK closes this screen. A
        // cancel leaves the grid open.
        switch (requestCode){
            case REQUEST_CODE:
                if (resultCode==RESULT_OK){

                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
