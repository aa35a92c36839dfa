/*
 * Runs a keyword search over goods and shows the results as a paged, single-column list. The Go
 * button stores the keyword, resets the shared Pager and adapter, and calls loadData. The
 * swipe-refresh gesture and the scroll listener instead post refreshTask on the handler after 400
 * ms, and that task calls loadData in turn. Each response rewrites the Pager from its paging
 * headers and appends its items. The loading flag keeps the scroll listener from queuing another
 * page while a request is open. Tapping a row opens the goods detail screen and bumps that row's
 * view count in memory.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.MallAdapter;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search extends BaseActivity implements View.OnClickListener {

    ImageView clearButton;
    EditText inputBlock;
    Button cancelButton, goButton;
    GridLayoutManager layoutManager;
    SwipeRefreshLayout refresher;
    TextView noResultView;
    /**
     * Shared by loadData, the refresh listener, the Go button and the scroll listener; reset
     * before each new search and overwritten from response headers.
     */
    Pager paging = new Pager();
    RecyclerView resultList;
    MallAdapter adapter;
    /**
     * Last keyword submitted with Go; refresh and paging keep searching this value even after the
     * input text changes.
     */
    String keyword;
    GoodsApi searchService;
    /**
     * True while a result page is being requested, so scrolling does not ask for it again.
     */
    boolean loading = false;
    /**
     * Created with the activity, so it posts to the main thread's looper and refreshTask can touch
     * views.
     */
    public Handler handler = new Handler();
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadData();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void onPostCreate() {
        bindViews();
    }

    protected void bindViews() {
        inputBlock = findViewById(R.id.input_block);
        clearButton = findViewById(R.id.closeButton);
        cancelButton = findViewById(R.id.cancel);
        goButton = findViewById(R.id.goQuery);
        noResultView = findViewById(R.id.no_result);

        if (inputBlock != null) {
            inputBlock.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // The clear icon is shown only while the box holds text, so clearing the text
                    // (including through the clear button) hides it again.
                    if (inputBlock.getText().toString().length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }
            });
        }

        refresher = findViewById(R.id.refresher);
        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull with no submitted keyword has nothing to reload, so the spinner is
                    // stopped at once.
                    if (keyword == null || keyword.length() <= 0) {
                        refresher.setRefreshing(false);
                    } else {
                        paging.reset();
                        adapter.clearItems();
                        // The reload is delayed 400 ms through refreshTask, the same task the
                        // scroll listener posts, rather than run inline.
                        handler.postDelayed(refreshTask, 400);
                    }
                }
            });
        }

        cancelButton.setOnClickListener(this);
        goButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);

        // mutate() gives this drawable its own state, so tinting it does not recolor other users
        // of the same resource.
        Drawable clearDrawable = clearButton.getDrawable().mutate();
        searchService = new GoodsApi();

        int color;
        // getColor(int, Theme) exists from API 23, which is the first level above LOLLIPOP_MR1
        // (22); older devices use the deprecated overload.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            color = getResources().getColor(android.R.color.white, getTheme());
        } else {
            color = getResources().getColor(android.R.color.white);
        }

        clearButton.setImageDrawable(tintDrawable(clearDrawable, ColorStateList.valueOf(color)));

        resultList = findViewById(R.id.result);
        adapter = new MallAdapter(appContext);

        // A span count of 1 makes the grid a plain vertical list; the scroll check below relies on
        // this manager's positions.
        layoutManager = new GridLayoutManager(appContext, 1);
        layoutManager.setOrientation(GridLayoutManager.VERTICAL);

        resultList.setLayoutManager(layoutManager);
        resultList.addOnScrollListener(createScrollListener());
        resultList.addOnItemTouchListener(createItemClickListener());
        resultList.addItemDecoration(new SpaceItemDecoration(appContext, 0.5f, 1));
        resultList.setAdapter(adapter);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.goQuery:
                // If the input view is missing, keyword keeps its previous value and that search
                // is repeated.
                if (inputBlock != null) {
                    keyword = inputBlock.getText().toString();
                }
                if (keyword != null && keyword.length() > 0) {
                    // Hides any earlier "no result" state; only a response with a total below 1,
                    // or an error on page 0, shows it again.
                    noResultView.setVisibility(View.GONE);
                    paging.reset();
                    adapter.clearItems();
                    refresher.setRefreshing(true);
                    loadData();
                }
                break;
            case R.id.closeButton:
                if (inputBlock != null) {
                    // Clearing the text also fires afterTextChanged, which hides the icon; the
                    // explicit hide below covers a missing input view.
                    inputBlock.setText("");
                }
                clearButton.setVisibility(View.GONE);
                break;
            case R.id.cancel:
                finish();
                break;
        }
    }


    private void loadData() {
        if (paging.hasMore()) {
            // Nothing is requested when the Pager reports no more pages, and in that case loading
            // stays false.
            loading = true;
            searchService.searchGoods(keyword, paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // Loading and the spinner are reset first, so a parse failure further down
                    // cannot leave the list locked against more pages.
                    loading = false;
                    refresher.setRefreshing(false);
                    if (inputBlock != null) {
                        inputBlock.clearFocus();
                    }

                    // This reads the page value from before the response headers overwrite it
                    // below.
                    if (paging.page == 0) {
                        adapter.clearItems();
                    }

                    // Missing headers fall back to total 0, size 20 and page 0. For example, no
                    // x-api-total gives total 0, which shows the no-result view.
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

                    if (paging.total < 1) {
                        noResultView.setVisibility(View.VISIBLE);
                    }

                    List<JSONObject> results = new ArrayList<>();
                    // Each array element becomes one adapter item; an empty array adds nothing but
                    // still updates the Pager.
                    JSONArray payload = this.getJsonArray();
                    for (int i = 0; i < payload.length(); i++) {
                        results.add(payload.getJSONObject(i));
                    }

                    if (results.size() > 0) {
                        adapter.addItems(results);
                    }

                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    loading = false;
                    if (inputBlock != null) {
                        inputBlock.clearFocus();
                    }

                    refresher.setRefreshing(false);

                    // An error on the first page shows the empty state; an error on a later page
                    // keeps the rows already shown.
                    if (paging.page == 0) {
                        noResultView.setVisibility(View.VISIBLE);
                    }
                    return null;
                }
            });
        }
    }

    public SimpleTouchListener createItemClickListener() {
        return new SimpleTouchListener(appContext, resultList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View child, int position) throws JSONException {
                // A row opens details only when it holds a "goods" object with an "id"; the id is
                // read as a string and parsed to an int for the extra.
                JSONObject offer = adapter.getItem(position);
                if (offer.has("goods")) {
                    JSONObject good = offer.getJSONObject("goods");
                    if (good != null && good.has("id")) {
                        Intent intent = new Intent(appContext, Goods.class);
                        intent.putExtra("id", ValidationUtils.parseIntOrZero(good.getString("id")));
                        appContext.startActivity(intent);
                        // Count the visit locally so the list shows it without reloading
                        if (good.has("view_number")) {
                            good.put("view_number", good.getInt("view_number") + 1);
                        } else {
                            good.put("view_number", 1);
                        }
                        // The changed object is written back and replaced at the same position, so
                        // only that row is rebound.
                        offer.put("goods", good);
                        adapter.replaceItem(offer, position);
                    }
                }
            }

            @Override
            public void onItemLongPress(View child, int position) {

            }
        });
    }


    /**
     * Items load once the first visible position is within two rows of the last on-screen batch.
     * For example, with 40 items, 8 child views and first visible position 30: 40 - 8 - 2 = 30 ≤
     * 30, so the next page is queued, unless a page is still loading.
     */
    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int childCount = resultList.getChildCount();
                int firstVisible = layoutManager.findFirstVisibleItemPosition();
                int total = layoutManager.getItemCount();
                // Load the next page once the list is scrolled close to its end
                if (total - childCount - 2 <= firstVisible) {
                    if (paging.hasMore() && !loading) {
                        refresher.setRefreshing(true);
                        // Scroll events arrive many times per gesture, so the pending task is
                        // removed before a new one is posted, and a burst of events triggers one
                        // load.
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
