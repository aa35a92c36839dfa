/*
 * Lists maintenance plans in a two-column grid, loads them page by page from MaintenanceApi and
 * lets the user pick one. onPostCreate reads the incoming plan id and the "explor" flag, wires up
 * the list and calls initData. Pull-to-refresh and a scroll listener near the end of the list call
 * initData again. The adapter, pager and selectedPosition are shared by the load callback, the tap
 * listener and onActivityResult, and each of these moves the "selected" flag between items. A
 * chosen plan is either returned to the caller as a JSON string or, in exploring mode, passed on
 * to Maintenance before the screen closes.
 */
package com.cynorio.car.controllers.activities.Car;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.PlanAdapter;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plan extends BaseActivity {
    /**
     * Request code for PlanDetail; onActivityResult acts only on results that carry this code.
     */
    public static final int REQUEST_DETAIL = 1;
    public SwipeRefreshLayout refresher;
    public RecyclerView plansList;
    public PlanAdapter adapter;
    public GridLayoutManager gridLayoutManager;
    public MaintenanceApi planService;
    /**
     * Plan id from the "plan" extra; as pages arrive, the item whose "id" equals it is marked
     * selected.
     */
    public int selectedPlanId = 0;
    public Pager pager = new Pager();

    /**
     * Adapter index of the item that currently holds "selected": true. Every selection change
     * clears the flag at this index before moving it.
     */
    public int selectedPosition = 0;
    /**
     * True only when the "explor" extra is true; a pick then opens Maintenance instead of
     * returning a result.
     */
    boolean exploring = false;
    /**
     * Bound to the thread that constructs the activity, so refreshTask runs initData on that same
     * thread.
     */
    private Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            initData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plan;
    }

    @Override
    protected void onPostCreate() {
        // The id is read before any load starts, so the load callback can match it.
        if (getIntent() != null && getIntent().hasExtra("plan")) {
            selectedPlanId = getIntent().getIntExtra("plan", 0);
        }

        // An "explor" extra that is present but false leaves the title unchanged; a missing extra
        // sets the second title.
        if (getIntent().hasExtra("explor")) {
            if (getIntent().getBooleanExtra("explor", false)) {
                exploring = true;
                setTitle("选择套餐");
            }
        } else {
            setTitle("更换套餐");
        }
        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
        plansList = (RecyclerView) findViewById(R.id.plans);
        gridLayoutManager = new GridLayoutManager(appContext, 2);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        // The adapter receives the exploring flag along with the tap listener built on this same
        // list.
        adapter = new PlanAdapter(appContext, createItemListener(plansList), exploring);

        plansList.setLayoutManager(gridLayoutManager);
        plansList.setAdapter(adapter);
        plansList.addItemDecoration(new SpaceItemDecoration(appContext, 10, 2));
        plansList.addOnScrollListener(new ScrollListener(createScrollListener()));
        planService = new MaintenanceApi(appContext);
        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary,
                                              R.color.colorAccent);
            // A pull resets the pager and reloads through the same initData path as the first
            // load.
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    pager.reset();
                    initData();
                }
            });
        }
        pager.reset();
        initData();
    }

    /**
     * Fetches the next page only while pager.hasMore() allows it; otherwise it does nothing and
     * the spinner is not turned on. The success and error callbacks both turn the spinner off.
     */
    public void initData() {
        if (pager.hasMore()) {
            refresher.setRefreshing(true);
            planService.listPlans(pager, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    refresher.setRefreshing(false);
                    // pager.page still holds the requested page here, because the headers below
                    // overwrite it; a page-0 response replaces the list instead of appending to
                    // it.
                    if (pager.page == 0) {
                        adapter.clearItems();
                    }
                    // Paging state comes from response headers, with defaults when a header is
                    // absent: total 0, size 20, page 0.
                    if (getHeader("x-api-total") != null) {
                        pager.total = ValidationUtils
                                .parseIntOrZero(getHeader("x-api-total"));
                    } else {
                        pager.total = 0;
                    }
                    if (getHeader("x-api-size") != null) {
                        pager.size = ValidationUtils
                                .parseIntOrZero(getHeader("x-api-size"));
                    } else {
                        pager.size = 20;
                    }
                    if (getHeader("x-api-page") != null) {
                        pager.page = ValidationUtils
                                .parseIntOrZero(getHeader("x-api-page"));
                    } else {
                        pager.page = 0;
                    }
                    List<JSONObject> data = new ArrayList<>();
                    final JSONArray array = getJsonArray();
                    final int length = array.length();

                    for (int i = 0; i < length; i++) {
                        JSONObject object = array.getJSONObject(i);
                        if (object != null && object.has("id") &&
                            selectedPlanId == object.getInt("id")) {
                            // getItemCount is read before addItems, so it counts only earlier
                            // pages. For example, with 20 items already shown and a match at index
                            // 3 of this page, selectedPosition becomes 23.
                            selectedPosition = adapter.getItemCount() + i;
                            // Each non-null item gets an explicit boolean "selected", so the
                            // adapter sees the flag on every row of the page.
                            object.put("selected", true);
                        } else if (object != null) {
                            object.put("selected", false);
                        }
                        data.add(object);
                    }
                    adapter.addItems(data);
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    refresher.setRefreshing(false);
                    return null;
                }
            });
        }
    }

    /**
     * Tapping the view_detail child opens PlanDetail; a tap anywhere else selects that item and
     * closes the screen.
     */
    public SimpleTouchListener createItemListener(RecyclerView recyclerView) {
        return new SimpleTouchListener(appContext,
                                       recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View v, int position)
                    throws JSONException {
                if (v.getId() == R.id.view_detail) {
                    JSONObject temp = adapter.getItem(position);
                    Intent intent = new Intent(Plan.this, PlanDetail.class);
                    // The position is sent as a string, which PlanDetail parses back; PlanDetail
                    // returns it as an int extra.
                    intent.putExtra("plan", temp.toString());
                    intent.putExtra("position", "" + position);
                    startActivityForResult(intent, REQUEST_DETAIL);
                } else {
                    // The old item's flag is cleared before the tapped one is set, so the flag
                    // moves rather than being copied. replaceItem hands each change to the
                    // adapter.
                    JSONObject temp = adapter.getItem(selectedPosition);
                    temp.put("selected", false);
                    adapter.replaceItem(temp, selectedPosition);
                    selectedPosition = position;
                    JSONObject selected = adapter.getItem(selectedPosition);
                    selected.put("selected", true);
                    adapter.replaceItem(selected, selectedPosition);
                    // The caller gets the plan JSON as the result; in exploring mode it goes to
                    // Maintenance instead. In both cases finish closes this list.
                    if (!exploring) {
                        Intent result = new Intent();
                        result.putExtra("plan", selected.toString());
                        setResult(RESULT_OK, result);
                    } else {
                        Intent intent = new Intent(Plan.this, Maintenance.class);
                        intent.putExtra("plan", selected.toString());
                        startActivity(intent);
                    }
                    finish();
                }
            }

            @Override
            public void onItemLongPress(View v, int position) {

            }
        });
    }

    /**
     * Called by ScrollListener while the list scrolls. It starts a load when the rows left after
     * the first visible row are no more than the rows on screen.
     */
    private ApiResponse createScrollListener() {
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // counts are turned into rows of two items
                int childCount = (plansList.getChildCount() + 1) / 2;
                int firstVisibleRow =
                        (gridLayoutManager.findFirstVisibleItemPosition() + 1) / 2;
                int lastItem = (gridLayoutManager.getItemCount() + 1) / 2;
                // For example, 5 children on screen make 3 rows and 20 items make 10 rows. At
                // first visible position 11 the row is 6 and nothing happens. From position 13 the
                // row is (13+1)/2 = 7, which reaches 10 - 3, so loading starts.
                if (lastItem - childCount <= firstVisibleRow &&
                    pager.hasMore()) {
                    refresher.setRefreshing(true);
                    // load the next page once scrolling settles
                    handler.removeCallbacks(refreshTask);
                    // Removing any pending task first means a burst of scroll events leads to one
                    // initData, run 400 ms after the last event.
                    handler.postDelayed(refreshTask, 400);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only OK results that carry data are handled; a PlanDetail closed without OK leaves the
        // selection unchanged.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_DETAIL) {
                // Moves the "selected" flag to the position PlanDetail returned, the same way a
                // tap does; JSON errors here are only logged.
                if (data.hasExtra("position")) {
                    // PlanDetail puts the position as an int, so getIntExtra reads it; the
                    // hasExtra check guards against the default of 0.
                    int position = data.getIntExtra("position", 0);
                    JSONObject dataJSONObject = adapter.getItem(selectedPosition);
                    try {
                        dataJSONObject.put("selected", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.replaceItem(dataJSONObject, selectedPosition);

                    selectedPosition = position;
                    dataJSONObject = adapter.getItem(selectedPosition);

                    try {
                        dataJSONObject.put("selected", true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    adapter.replaceItem(dataJSONObject, selectedPosition);

                }
                // A returned plan closes this screen the same way a direct tap does: it becomes
                // the caller's result, or goes to Maintenance when exploring.
                if (data.hasExtra("plan")) {
                    if (!exploring) {
                        Intent result = new Intent();
                        result.putExtra("plan", data.getStringExtra("plan"));
                        setResult(RESULT_OK, result);
                    } else {
                        Intent intent = new Intent(this, Maintenance.class);
                        intent.putExtra("plan", data.getStringExtra("plan"));
                        startActivity(intent);
                    }
                    finish();
                }
            }
        }
    }
}
