/*
 * Shows a store's user comments as a paged list with pull-to-refresh and load-on-scroll.
 * loadComments asks StoreApi for the page described by the shared Pager. The response handler
 * rewrites that Pager from the x-api-total, x-api-size and x-api-page headers and appends the
 * items to StoreCommentAdapter. A fresh load resets the Pager first, and the adapter is cleared
 * while the page is 0. The scroll listener schedules the next load through a delayed Runnable on
 * the Handler.
 */
package com.cynorio.car.controllers.activities.Store;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.StoreCommentAdapter;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment extends BaseActivity {

    /**
     * Store id sent with every comment request; it is 0 when the launching intent has no "id"
     * extra.
     */
    public int itemId;
    public StoreApi commentLoader;
    public LinearLayoutManager layoutManager;
    public SwipeRefreshLayout refresher;
    public StoreCommentAdapter adapter;
    public RecyclerView recyclerView;
    /**
     * The scroll listener posts refreshTask here. Reusing the same Runnable instance is what lets
     * removeCallbacks cancel a pending load.
     */
    private Handler handler = new Handler();
    /**
     * Shared page state: loadComments checks hasMore before each request, and the response handler
     * overwrites total, size and page from the headers.
     */
    Pager paging = new Pager();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadComments();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("用户评价");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_comment;
    }

    @Override
    protected void onPostCreate() {
        commentLoader = new StoreApi(appContext);

        if (getIntent() != null && getIntent().hasExtra("id")) {
            itemId = getIntent().getIntExtra("id", 0);
        } else {
            itemId = 0;
        }

        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Paging is reset before a fresh load; the handler clears the adapter only
                    // while paging.page is 0.
                    paging.reset();
                    loadComments();
                }
            });
        }

        adapter = new StoreCommentAdapter(appContext);
        layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView = (RecyclerView) findViewById(R.id.comments);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addItemDecoration(new SpaceItemDecoration(appContext, 5, 1));
        // Shows the spinner for the first load; both parse and parseError hide it.
        refresher.setRefreshing(true);
        paging.reset();
        loadComments();
    }

    public void loadComments() {
        // Nothing is requested unless paging.hasMore() is true; the request carries the Pager and
        // itemId.
        if (paging.hasMore()) {
            commentLoader.listStoreComments(paging, new ApiResponse() {

                @Override
                public ApiResponse parse() throws JSONException {
                    refresher.setRefreshing(false);

                    // This check sees paging.page before this response's headers are applied, so
                    // clearing depends on the state the request was made with.
                    if (Comment.this.paging.page == 0) {
                        Comment.this.adapter.clearItems();
                    }
                    // Missing headers fall back to total 0, size 20 and page 0; present ones are
                    // read through ValidationUtils.parseIntOrZero. For example, headers total 45,
                    // size 20 and page 1 set those three values directly.
                    if (getHeader("x-api-total") != null) {
                        Comment.this.paging.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                    } else {
                        Comment.this.paging.total = 0;
                    }
                    if (getHeader("x-api-size") != null) {
                        Comment.this.paging.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                    } else {
                        Comment.this.paging.size = 20;
                    }

                    if (getHeader("x-api-page") != null) {
                        Comment.this.paging.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                    } else {
                        Comment.this.paging.page = 0;
                    }

                    // Each array element is copied into a list and appended to the adapter. An
                    // empty array adds nothing, so an empty first page only clears the list.
                    JSONArray arr = getJsonArray();
                    int count = arr.length();
                    List<JSONObject> itemList = new ArrayList<JSONObject>();
                    for (int i = 0; i < count; i++) {
                        itemList.add(arr.getJSONObject(i));
                    }
                    if (itemList.size() > 0) {
                        Comment.this.adapter.addItems(itemList);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    refresher.setRefreshing(false);
                    return null;
                }
            }, itemId);
        }
    }

    // Loads the next page once the list has been scrolled near its end
    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int visibleCount = recyclerView.getChildCount();
                int first = layoutManager.findFirstVisibleItemPosition();
                int total = layoutManager.getItemCount();
                // Triggers once the end is in view. For example, with total 30 and visibleCount 8 it
                // fires when first is 22 or more.
                if (total - visibleCount <= first) {
                    if (paging.hasMore()) {
                        // Removing and then reposting the same Runnable debounces scroll events: a
                        // burst of qualifying calls leads to one loadComments, 400 ms after the
                        // last call.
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

}
