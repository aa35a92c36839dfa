/*
 * Lists insurance products for the stored city in a paged RecyclerView with pull-to-refresh and
 * load-more. A shared Pager tracks page, size and total. loadInsurances asks FeedbackApi for
 * another page only while paging.hasMore(), and the response handler overwrites the pager from
 * x-api-* headers and appends the rows. Scrolling near the end posts refreshTask after a 400 ms
 * delay, while pull-to-refresh resets the pager and reloads; a page-0 response clears the adapter
 * first. Tapping the price button opens login, ConfirmCar or Pick, a tap elsewhere opens the
 * detail screen with the row's JSON, and an OK result from any of them closes this list.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.Listener.NestedTouchListener;
import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.InsuranceNewAdapter;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Pick;
import com.cynorio.car.views.BottomSpaceDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceNewActivity extends BaseActivity {
    private String from;
    private String item;
    private RecyclerView recyclerView;
    private InsuranceNewAdapter adapter;
    FeedbackApi dataLoader;
    LinearLayoutManager layoutManager;
    SwipeRefreshLayout refresher;
    private TextView emptyView;
    String cityId;
    /**
     * Shared by loadInsurances, the refresh listener and the scroll listener; its page, size and
     * total are overwritten from each response's headers.
     */
    Pager paging = new Pager();
    public Handler handler = new Handler();
    /**
     * Posted through handler by the scroll listener, which removes any pending copy first, so a
     * burst of scroll events ends up as one load 400 ms after the last one.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadInsurances();
        }
    };
    public static final int REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("购买保险");
        // The city comes from localStore, with a fixed default when none has been stored.
        cityId = localStore.getString("city_id", "12597");
        // The first load starts from the same reset pager state that pull-to-refresh uses.
        paging.reset();
        dataLoader = new FeedbackApi(appContext);
        // Must come before loadInsurances, because the response handler uses adapter, refresher
        // and emptyView.
        bindViews();
        loadInsurances();

    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_insurance_new;
    }

    private void loadInsurances() {
        // When the pager reports no more pages, nothing is requested and no callback runs.
        if (paging.hasMore()) {
            dataLoader.listInsurances(cityId, paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // The spinner is stopped first in both the success and the error path.
                    refresher.setRefreshing(false);
                    // Checked before the headers overwrite page. Page 0 means an initial load or a
                    // load after reset, so the old rows are cleared; later pages append.
                    if (paging.page == 0) {
                        adapter.clearItems();
                    }
                    //@page@size@total
                    if (getHeader("x-api-total") != null) {
                        // A missing header sets total to 0, and an unparsable one also gives 0
                        // through parseIntOrZero. Example: headers total=45, size=20, page=1 leave
                        // the pager at those values, which hasMore() reads on the next call.
                        paging.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                    } else {
                        paging.total = 0;
                    }

                    if (getHeader("x-api-size") != null) {
                        paging.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                    } else {
                        // Without a size header the pager assumes 20 rows per page.
                        paging.size = 20;
                    }
                    if (getHeader("x-api-page") != null) {
                        paging.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                    } else {
                        // Without a page header the page falls back to 0, so the next response is
                        // again treated as a fresh list and clears the rows.
                        paging.page = 0;
                    }

                    List<JSONObject> items = new ArrayList<>();
                    // Each array element becomes one row; a non-object element throws
                    // JSONException out of parse, and no rows from this page are added.
                    JSONArray jsonArray = getJsonArray();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        items.add(jsonArray.getJSONObject(i));
                    }
                    if (items.size() > 0) {
                        adapter.addItems(items);
                    }
                    // Visibility depends on the total adapter count after appending, so an empty
                    // later page keeps the existing list visible.
                    if (adapter.getItemCount() < 1) {
                        emptyView.setVisibility(View.VISIBLE);
                    } else {
                        emptyView.setVisibility(View.GONE);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    refresher.setRefreshing(false);
                    // The server's message header is decoded through AppUtils.decodeParam before
                    // it is shown.
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            });
        }

    }

    private void bindViews() {
        Intent intent = getIntent();
        from = intent.getStringExtra("from");
        item = intent.getStringExtra("item");
        emptyView = (TextView) findViewById(R.id.tv_default);
        recyclerView = (RecyclerView) findViewById(R.id.rv_insurance);
        layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new InsuranceNewAdapter(appContext);
        recyclerView.setAdapter(adapter);
        BottomSpaceDecoration itemDecoration = new BottomSpaceDecoration(appContext, 10.0F, 1);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.addOnScrollListener(createLoadMoreListener());
        recyclerView.addOnItemTouchListener(new NestedTouchListener(this, recyclerView, new NestedTouchListener.NestedTapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                // The listener reports which child view was tapped: the price button takes the
                // first branch, and any other part of the row opens the detail.
                switch (view.getId()) {
                    case R.id.tv_get_price:
                        if (!isLoggedIn()) {
                            Intent intent = new Intent(InsuranceNewActivity.this, Login.class);
                            startActivity(intent);

                        } else {//pick car
                            // Each adapter item is a wrapper whose "insurance" object holds "id";
                            // a missing key throws JSONException out of onItemClick.
                            JSONObject payload = adapter.getItem(position);
                            JSONObject insurance = payload.getJSONObject("insurance");

                            String id = insurance.getString("id");
                            // Same routing rule as the detail screen: a non-empty "from" goes to
                            // ConfirmCar with item, otherwise to Pick with a fixed origin marker.
                            if (from != null && !TextUtils.isEmpty(from)) {
                                Intent intent = new Intent(InsuranceNewActivity.this, ConfirmCar.class);
                                intent.putExtra("item", item);
                                intent.putExtra("id", id);
                                startActivityForResult(intent, REQUEST_CODE);

                            } else {
                                Intent intent = new Intent(InsuranceNewActivity.this, Pick.class);
                                intent.putExtra("from", "insurance_detail");
                                intent.putExtra("id", id);
                                startActivityForResult(intent, REQUEST_CODE);
                            }
                        }
                        break;
                    default:
                        JSONObject payload = adapter.getItem(position);
                        Intent intent = new Intent(InsuranceNewActivity.this, InsuranceDetailNewActivity.class);
                        Bundle extras = new Bundle();
                        // The whole row is serialized under "insurance", and
                        // InsuranceDetailNewActivity parses this same shape back.
                        extras.putString("insurance", payload.toString());
                        intent.putExtras(extras);
                        // Forwarded only when present, so the detail screen makes the same
                        // ConfirmCar-or-Pick choice this list would have made.
                        if (from != null && !TextUtils.isEmpty(from)) {
                            intent.putExtra("from", from);
                            intent.putExtra("item", item);
                        }
                        // Started for result so that an OK from the detail, which already closes
                        // the detail, also closes this list.
                        startActivityForResult(intent, REQUEST_CODE);
                        break;
                }

            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));

        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
        // The refresher is optional in the layout; without it there is no pull-to-refresh.
        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reset before reloading so the next response counts as page 0 and replaces
                    // the list.
                    paging.reset();
                    loadInsurances();
                }
            });
        }

    }

    private ScrollListener createLoadMoreListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The end-of-list check runs in parse; parseError does nothing.
                int visibleItemCount = recyclerView.getChildCount();
                int firstPos = layoutManager.findFirstVisibleItemPosition();
                // load the next page once the list is scrolled near its end
                if (layoutManager.getItemCount() - visibleItemCount <= firstPos) {
                    if (paging.hasMore()) {
                        // The spinner is switched on before the delayed load; the response handler
                        // switches it off again.
                        refresher.setRefreshing(true);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE:
                // Any OK result from the detail, ConfirmCar or Pick screen closes the list as
                // well.
                if (resultCode == RESULT_OK) {
                    finish();
                }
                break;
            default:
        }
    }
}
