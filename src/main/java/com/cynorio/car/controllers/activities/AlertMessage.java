/*
 * Shows a paged list of alert messages with pull-to-refresh and load-on-scroll. onPostCreate binds
 * the views through ListHolder and wires the adapter, spacing, scroll listener and refresh
 * listener. It then resets the Pager and requests the first page. loadMessages is the one place
 * requests start: it sets loading, and its callbacks clear it. The parse callback updates the
 * Pager from the x-api-total, x-api-size and x-api-page headers and appends the rows. Scrolling
 * near the end posts refreshTask through handler, which calls loadMessages again.
 */
package com.cynorio.car.controllers.activities;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.MessageAdapter;
import com.cynorio.car.api.AlertMessageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertMessage extends BaseActivity {

    public ListHolder listHolder = new ListHolder();
    public MessageAdapter messageAdapter;
    public AlertMessageApi messageApi;
    /**
     * Shared paging state. It is reset before the first request and before each pull-to-refresh,
     * passed to listAlertMessages, and overwritten from the response headers; hasMore gates every
     * request.
     */
    public Pager paging = new Pager();
    /**
     * True while a page is being requested, so scrolling does not ask for it again.
     */
    public boolean loading = false;
    /**
     * handler and refreshTask let the scroll listener delay the next load and cancel one still
     * pending, so a burst of scroll events leads to a single request.
     */
    public Handler handler = new Handler();
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("系统消息");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_alert_message;
    }

    @Override
    protected void onPostCreate() {
        // bindViews must run before attachLayoutManager, which needs recyclerView. The result is
        // null if the layout has no items view; in that case the adapter, decoration and scroll
        // listener are never attached.
        RecyclerView recyclerView = listHolder.bindViews(this).attachLayoutManager(appContext);
        messageAdapter = new MessageAdapter(appContext);
        messageApi = new AlertMessageApi(appContext);

        if (recyclerView != null) {
            recyclerView.setAdapter(messageAdapter);
            recyclerView.addItemDecoration(new SpaceItemDecoration(appContext, 5, LinearLayoutManager.VERTICAL));
            recyclerView.addOnScrollListener(createScrollListener());
        }

        if (listHolder.refresher != null) {
            listHolder.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting before loading restarts paging from the Pager's initial state
                    // instead of continuing from the last page loaded.
                    paging.reset();
                    loadMessages();
                }
            });
        }
        paging.reset();
        loadMessages();

    }

    public void loadMessages() {
        // If the Pager reports no more pages, nothing is sent and loading is left as it was.
        if (paging.hasMore()) {
            loading = true;
            messageApi.listAlertMessages(paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    loading = false;
                    listHolder.refresher.setRefreshing(false);
                    // This is checked before the headers overwrite page, so it tests the page
                    // value the request was sent with. Page 0 means a fresh start, and the old
                    // rows are dropped.
                    if (paging.page == 0) {
                        messageAdapter.clearItems();
                    }
                    // Missing headers fall back to total 0, size 20 and page 0. A header that does
                    // not parse gives 0 through parseIntOrZero.
                    if (getHeader("x-api-total") != null) {
                        paging.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                    } else {
                        paging.total = 0;
                    }
                    if (getHeader("x-api-size") != null) {
                        paging.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                    } else {
                        paging.size = 20;
                    }
                    if (getHeader("x-api-page") != null) {
                        paging.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                    } else {
                        paging.page = 0;
                    }
                    JSONArray data = getJsonArray();
                    int len = data.length();
                    List<JSONObject> items = new ArrayList<>();
                    for (int i = 0; i < len; i++) {
                        items.add(data.getJSONObject(i));
                    }
                    // Rows are appended, so later pages extend the list built from earlier ones.
                    messageAdapter.addItems(items);
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    loading = false;
                    listHolder.refresher.setRefreshing(false);
                    // The server's error text comes in the x-api-message header and is decoded
                    // before it is shown.
                    String errMessage = getHeader("x-api-message");
                    Toaster.showToast(AppUtils.decodeParam(errMessage), appContext);
                    return null;
                }
            });
        }
    }

    /**
     * Builds the ScrollListener whose parse callback decides whether to schedule the next page;
     * parseError does nothing.
     */
    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int childCount = listHolder.recyclerView.getChildCount();
                // Example: with 20 items, 6 children on screen and first visible 14, 20 - 6 = 14
                // <= 14 and a load is scheduled. At first visible 13 it is not.
                int firstVisibleItemPosition = listHolder.layoutManager.findFirstVisibleItemPosition();
                // Loads more only when the layout manager's item count minus the visible child count
                // is at or below firstVisibleItemPosition, Pager still has more and no page is
                // loading.
                if (listHolder.layoutManager.getItemCount() - childCount <= firstVisibleItemPosition) {
                    if (paging.hasMore() && !loading) {
                        listHolder.refresher.setRefreshing(true);
                        // Removing the pending task before posting restarts the 400 ms delay, so
                        // only the last of several quick scroll events calls loadMessages.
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

    /**
     * Holds the views found in the activity layout. Each may be null if the layout lacks its id,
     * and bindViews and attachLayoutManager check for that.
     */
    static class ListHolder {
        public RecyclerView recyclerView;
        public SwipeRefreshLayout refresher;
        public LinearLayoutManager layoutManager;
        public View emptyView;

        public ListHolder bindViews(AlertMessage activity) {
            recyclerView = (RecyclerView) activity.findViewById(R.id.items);
            refresher = (SwipeRefreshLayout) activity.findViewById(R.id.refresher);
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
            return this;
        }

        /**
         * Creates and stores the vertical layout manager that the scroll listener later reads.
         * Returns null, without creating one, when recyclerView was not found.
         */
        public RecyclerView attachLayoutManager(Context context) {
            if (recyclerView != null) {
                layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                recyclerView.setLayoutManager(layoutManager);
                return recyclerView;
            }
            return null;
        }
    }
}
