/*
 * Lists articles page by page in a RecyclerView, with pull-to-refresh and loading triggered by
 * scrolling near the end. The refresh listener, the scroll listener and loadArticles share one
 * Pager. Each response overwrites its total, size and page from the x-api-* headers, and its
 * hasMore decides whether another request is made. The loading flag and a delayed autoLoadTask
 * keep scroll events from starting overlapping requests. Tapping a row opens ArticleDetail with
 * the row's "_id" and increments the row's local "read" counter.
 */
package com.cynorio.car.controllers.activities.article;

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
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.LifeArticleAdapter;
import com.cynorio.car.api.ArticleApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArticleList extends BaseActivity {
    public LinearLayoutManager layoutManager;
    public LifeArticleAdapter adapter;
    public ArticleApi articleApi;
    /**
     * Shared paging state. It is reset before a fresh load and rewritten from the response headers
     * after each page.
     */
    public Pager paging = new Pager();
    /**
     * True while a page is being requested, so scrolling does not ask for it again.
     */
    public boolean loading = false;
    public ArticleListViews views = new ArticleListViews();
    public Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("养车日常");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article_list;
    }

    @Override
    protected void onPostCreate() {
        // Views must be bound before the adapter, listeners and refresher below are configured.
        views.bindViews(this);
        articleApi = new ArticleApi(appContext);
        layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        adapter = new LifeArticleAdapter(appContext);
        views.list.setAdapter(adapter);
        views.list.setLayoutManager(layoutManager);
        views.list.addOnScrollListener(createScrollListener());
        views.list.addItemDecoration(new SpaceItemDecoration(appContext, 10, 1));

        // Pull-to-refresh resets paging and loads with blocking false; the initial and
        // scroll-triggered loads pass true.
        views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                paging.reset();
                loadArticles(false);
            }
        });
        views.list.addOnItemTouchListener(createItemListener());
        paging.reset();
        // The spinner is shown before the first request, and the response or error callback stops
        // it.
        views.startRefreshing();
        loadArticles(true);
    }

    /**
     * When paging reports no more pages, this only stops the spinner. Otherwise it sets loading
     * and requests the page paging describes, passing blocking through to loadPage.
     */
    public void loadArticles(boolean blocking) {
        if (paging.hasMore()) {
            loading = true;
            articleApi.loadPage(paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    loading = false;
                    views.stopRefreshing();
                    // Tested against the page value held before the headers below overwrite it, so
                    // a page 0 response replaces the list instead of appending to it.
                    if (paging.page == 0) {
                        adapter.clearItems();
                    }
                    // Missing headers fall back to total 0, size 20 and page 0. Present values are
                    // parsed with parseIntOrZero.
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

                    JSONArray jsonResults = getJsonArray();
                    int count = jsonResults.length();
                    List<JSONObject> results = new ArrayList<>();

                    for (int i = 0; i < count; i++) {
                        results.add(jsonResults.getJSONObject(i));
                    }
                    // An empty page leaves the adapter untouched.
                    if (results.size() > 0) {
                        adapter.addItems(results);
                    }

                    // The empty view shows only when total is below 1 and page is below 2. For
                    // example, total 0 with page 0 shows it, while total 0 with page 3 hides it.
                    if ((paging.total < 1) && (paging.page < 2)) {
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
                    // On error the spinner stops and items already in the adapter are kept. The
                    // empty view is shown only when page is below 1.
                    loading = false;
                    views.stopRefreshing();
                    if ((paging.page < 1)) {
                        if (views.emptyView != null) {
                            views.emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    return null;
                }
            }, blocking);
        } else {
            views.stopRefreshing();
        }
    }

    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                final int childCount = views.list.getChildCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();

                // This fires once the first visible position reaches itemCount minus the visible
                // children. Example: with 50 items and 8 on screen, it fires at position 42,
                // unless a page is still loading.
                if ((layoutManager.getItemCount() - childCount) <= firstVisible) {
                    if (paging.hasMore() && !loading) {
                        // Shows the spinner at once, then replaces any pending autoLoadTask with
                        // one due 400 ms later. A burst of scroll events before loading is set
                        // therefore starts one request.
                        views.refresher.setRefreshing(true);
                        handler.removeCallbacks(autoLoadTask);
                        handler.postDelayed(autoLoadTask, 400);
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

    public SimpleTouchListener createItemListener() {
        return new SimpleTouchListener(appContext, views.list, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                // getItem may yield null, and each use below checks for it.
                JSONObject item = adapter.getItem(position);
                if (item != null && item.has("_id")) {
                    Intent intent = new Intent(ArticleList.this, ArticleDetail.class);
                    intent.putExtra("_id", item.getString("_id"));
                    startActivity(intent);
                }
                // The read count is bumped even when the item has no "_id" and nothing opens. A
                // missing "read" gives 1, and a "read" of 4 gives 5.
                int read = 0;
                if (item != null && item.has("read")) {
                    read = item.getInt("read");
                }
                read = read + 1;

                if (item != null) {
                    item.put("read", read);
                    // Puts the changed item back at the same position so the adapter holds the new
                    // count.
                    adapter.replaceItem(item, position);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        });
    }

    /**
     * Posted through handler by the scroll listener. When it runs, it starts a blocking load of
     * the page that paging describes.
     */
    public Runnable autoLoadTask = new Runnable() {
        @Override
        public void run() {
            ArticleList.this.loadArticles(true);
        }
    };


    /**
     * Holds the three views found by id in the activity's layout. refresher and emptyView are
     * null-checked wherever they are used, while list is used without a check.
     */
    static class ArticleListViews {
        public RecyclerView list;
        public SwipeRefreshLayout refresher;
        public TextView emptyView;

        public void bindViews(BaseActivity activity) {
            list = (RecyclerView) activity.findViewById(R.id.items);
            refresher = (SwipeRefreshLayout) activity.findViewById(R.id.refresher);
            emptyView = (TextView) activity.findViewById(R.id.no_data);
            // The spinner colors are set once, at bind time.
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
        }

        public void stopRefreshing() {
            if (refresher != null) {
                refresher.setRefreshing(false);
            }
        }

        public void startRefreshing() {
            if (refresher != null) {
                refresher.setRefreshing(true);
            }
        }
    }
}
