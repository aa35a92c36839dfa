/*
 * Builds a shopping page as an Android fragment: a horizontal category strip with a toggled grid
 * copy of the same categories, a row of recommended articles, and a two-column, paged grid of
 * goods for the selected category. onCreateView binds every view through the Views holder, then
 * initViews wires adapters and listeners and starts the category and article requests; the first
 * category's id triggers the first goods load. categoryId and paging are shared state: loadGoods
 * reads them, and category taps, pull-to-refresh and response headers change them. Scrolling near
 * the end of the goods grid posts refreshTask to fetch the next page, and the outer scroller's
 * listener pins the category block to the top once the header is scrolled past.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.StaticScrollView;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.adapter.CategoryAdapter;
import com.cynorio.car.adapter.GoodsAdapter;
import com.cynorio.car.api.ArticleApi;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.article.ArticleDetail;
import com.cynorio.car.controllers.activities.article.ArticleList;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifeFragment extends BaseFragment {
    public Views views = new Views();
    public GoodsAdapter goodsAdapter;
    public GoodsApi goodsService;
    public ArticleApi articleService;
    public CategoryAdapter titleAdapter;
    public CategoryAdapter maskAdapter;
    public GridLayoutManager categoryLayoutManager;
    public GridLayoutManager goodsLayoutManager;
    public LinearLayoutManager titleLayoutManager;
    /**
     * Id of the category whose goods are shown; set from the first loaded category, then from taps
     * on the category strip.
     */
    public int categoryId;
    /**
     * Created in initViews before any request can read it; reset on refresh and category change,
     * and overwritten from response headers in loadGoods, where hasMore decides whether another
     * page is requested.
     */
    public Pager paging;

    /**
     * Scroll offset in pixels past which the category block is pinned; recomputed each time
     * articles load, since their presence changes it.
     */
    public int headerHeight = 0;
    public Handler handler = new Handler();

    /**
     * Posted with a delay by the goods scroll callback, which removes any pending copy first so a
     * burst of scroll events yields one load.
     */
    public Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            loadGoods();
        }
    };

    /**
     * The context and store are set through setters rather than arguments, and context must be set
     * before onCreateView because bind, the APIs and the adapters all use it.
     */
    public static LifeFragment newInstance(Context context, PrefStore store) {
        LifeFragment fragment = new LifeFragment();
        fragment.setContext(context);
        fragment.setLocalStore(store);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_life, container, false);

        views.bind(context, root);
        // mutate() gives this view its own drawable state, so tinting it does not recolor other
        // users of the same resource.
        Drawable d = views.arrow.getDrawable().mutate();
        views.arrow.setImageDrawable(BaseActivity.tintDrawable(d, ColorStateList.valueOf(getColorCompat(R.color.colorPrimaryVeryDark))));
        initViews();

        return root;
    }

    /**
     * Keeps onResume from adding a second scroller listener on each resume.
     */
    public boolean listenerAttached = false;

    /**
     * Order matters here: paging is created before loadCategories, because its response may call
     * loadGoods, which reads paging.hasMore. The spinner started here is stopped by the categories
     * response when no goods load follows, or by the goods response or error.
     */
    public void initViews() {
        articleService = new ArticleApi(context);
        goodsService = new GoodsApi(context);
        categoryLayoutManager = new GridLayoutManager(context, 3);
        categoryLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        titleLayoutManager = new LinearLayoutManager(context);
        titleLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        titleAdapter = new CategoryAdapter(context, CategoryAdapter.TYPE_CATEGORY);
        maskAdapter = new CategoryAdapter(context, CategoryAdapter.TYPE_MASK_CATEGORY);
        goodsAdapter = new GoodsAdapter(context);

        views.titleList.setLayoutManager(titleLayoutManager);
        views.titleList.setAdapter(titleAdapter);
        views.titleList.setItemAnimator(null); // disable animation.
        // Both category lists get their own listener instance.
        views.titleList.addOnItemTouchListener(categoryClickListener());

        views.maskList.setLayoutManager(categoryLayoutManager);
        views.maskList.setAdapter(maskAdapter);
        views.maskList.setItemAnimator(null); // disable animation.
        views.maskList.addOnItemTouchListener(categoryClickListener());

        goodsLayoutManager = new GridLayoutManager(context, 2);
        goodsLayoutManager.setOrientation(GridLayoutManager.VERTICAL);

        views.goodsList.setLayoutManager(goodsLayoutManager);
        views.header.attachTo(views.goodsList);
        views.goodsList.setAdapter(goodsAdapter);
        views.goodsList.addOnScrollListener(goodsScrollListener());
        views.goodsList.addItemDecoration(new SpaceItemDecoration(context, 5, 2));

        views.refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting first makes loadGoods request from the start, and its parse clears the
                // old items when paging.page is 0.
                paging.reset();
                loadArticles();
                loadGoods();
            }
        });

        views.goodsList.addOnItemTouchListener(goodsClickListener());
        views.startRefreshing();
        paging = new Pager();
        paging.reset();

        loadCategories();
        loadArticles();
    }

    /**
     * Requests recommended articles; a non-empty result rebuilds the article row, an empty one
     * hides it. Errors are ignored, so the row and the spinner are left as they were.
     */
    public void loadArticles() {
        articleService.loadRecommended(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray articleList = getJsonArray();
                int articleCount = articleList.length();

                if(articleCount < 1) {
                    views.hideArticles();
                } else {
                    // Without clearing, a pull-to-refresh would append a second copy of every
                    // article. On an empty result the old children stay but the container is
                    // hidden.
                    if(views.articleContainer.getChildCount() > 0) {
                        views.articleContainer.removeAllViews();
                    }
                    views.showArticles();
                }

                // Set before getHeaderHeight, which reads it: with density 2, three articles give
                // 500 px and none give 100 px.
                views.articleCount = articleCount;
                headerHeight = views.getHeaderHeight();
                for(int idx = 0; idx < articleCount; idx++) {
                    // The index is passed so the first card gets right padding and the rest left
                    // padding.
                    views.addArticle(articleList.getJSONObject(idx), idx);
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
     * Loads all categories, adds color values into each item for the adapters, and marks the first
     * one active and selected in both adapters. If the first item has an id it becomes categoryId
     * and starts the first goods load. Both adapters receive the same list, so they share the
     * JSONObject instances and stay in the same order.
     */
    public void loadCategories() {
        GoodsApi service = new GoodsApi(context);
        final int activeColor = getColorCompat(R.color.colorPrimaryText);
        final int normalColor = getColorCompat(R.color.category_default);

        service.loadAllCategories(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                final JSONArray catList = getJsonArray();
                final int catCount = catList.length();
                final List<JSONObject> customCatList = new ArrayList<>();

                for(int idx = 0; idx < catCount; idx++) {
                    JSONObject item = catList.getJSONObject(idx);

                    item.put("active_color", activeColor);
                    item.put("normal_color", normalColor);
                    if(idx == 0) {
                        item.put("active", true);
                        if(item.has("id")) {
                            categoryId = item.getInt("id");
                            titleAdapter.selectedIndex = 0;
                            maskAdapter.selectedIndex = 0;
                            loadGoods();
                        }
                    } else {
                        item.put("active", false);
                    }
                    // This is the same object as item, so the color and active values just written
                    // are kept.
                    customCatList.add(catList.getJSONObject(idx));
                }

                if(catCount > 0) {
                    titleAdapter.setItems(customCatList);
                    maskAdapter.setItems(customCatList);
                }
                // No goods load was started, so nothing else stops the spinner.
                if(catCount < 1 || !catList.getJSONObject(0).has("id")) {
                    views.stopRefreshing();
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                // No goods load follows a failed category request, so the spinner is stopped here.
                views.stopRefreshing();
                return null;
            }
        });
    }

    /**
     * Fetches the next page of goods for categoryId when paging.hasMore() is true, and otherwise
     * just stops the spinner. On success the first page replaces the grid and later pages are
     * appended.
     */
    public void loadGoods() {
        if(paging.hasMore()) {
            goodsService.loadGoodsByCategory(categoryId, paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    views.stopRefreshing();
                    // This reads paging.page before the headers below overwrite it, so it reflects
                    // the request's own starting state; a value of 0 means the list is replaced
                    // rather than appended to.
                    if(paging.page == 0) {
                        goodsAdapter.clearItems();
                    }

                    // Missing headers fall back to a total of 0, a size of 20 and a page of 0.
                    paging.total = getHeader("x-api-total") != null ? ValidationUtils.parseIntOrZero(getHeader("x-api-total")) : 0;
                    paging.size = getHeader("x-api-size") != null ? ValidationUtils.parseIntOrZero(getHeader("x-api-size")) : 20;
                    paging.page = getHeader("x-api-page") != null ? ValidationUtils.parseIntOrZero(getHeader("x-api-page")) : 0;

                    final JSONArray goodsList = getJsonArray();
                    final int goodsCount = goodsList.length();
                    final List<JSONObject> newItems = new ArrayList<>();

                    for(int idx = 0; idx < goodsCount; idx++) {
                        JSONObject item = goodsList.getJSONObject(idx);
                        newItems.add(item);
                    }

                    if(newItems.size() > 0) {
                        // For example, 2 items with a header page of 1 scroll the outer scroller
                        // to the top, while 5 items, or any count on page 2, leave it where it is.
                        if(newItems.size() < 3 && paging.page < 2) {
                            views.scroller.scrollTo(0, 0);
                        }
                        goodsAdapter.addItems(newItems);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    views.stopRefreshing();
                    return null;
                }
            });
        } else {
            views.stopRefreshing();
        }
    }

    /**
     * The parse body acts as the scroll callback; it decides whether the user is near the end of
     * the goods grid and, if more pages exist, shows the spinner and schedules refreshTask.
     */
    public ScrollListener goodsScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Counts are turned into rows of the two-column grid, rounding up: 7 children give
                // 4 rows, and first visible position 5 gives row 3.
                int visibleCount = (views.goodsList.getChildCount() + 1) / 2;
                int firstDisplayed = (goodsLayoutManager.findFirstVisibleItemPosition() + 1) / 2;
                int lastDisplayed = (goodsLayoutManager.getItemCount() + 1) / 2;

                // For example, lastDisplayed 10 and visibleCount 4 give threshold 6, which triggers
                // a load once firstDisplayed is 6 or more.
                int threshold = lastDisplayed - visibleCount;
                // close to the end of the list: load the next page after a short delay
                if(threshold <= firstDisplayed && paging.hasMore()) {
                    views.refresher.setRefreshing(true);
                    // Drops any pending load, so repeated scroll events within 400 ms collapse
                    // into a single request.
                    handler.removeCallbacks(refreshTask);
                    handler.postDelayed(refreshTask, 400);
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
     * A tap on a goods item opens the Goods screen with the item's id, then adds one to the local
     * view_number and replaces the item so its cell redraws. The count is changed only in the
     * adapter's data.
     */
    public SimpleTouchListener goodsClickListener() {
        return new SimpleTouchListener(context, views.goodsList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View childView, int position) throws JSONException {
                JSONObject item = goodsAdapter.getItem(position);
                if(item.has("goods")) {
                    JSONObject goods = item.getJSONObject("goods");
                    if(goods != null && goods.has("id")) {
                        Intent detailsIntent = new Intent(context, com.cynorio.car.controllers.activities.Goods.class);
                        // getString also returns a numeric id in text form, so both numeric and
                        // string ids reach parseIntOrZero.
                        detailsIntent.putExtra("id", ValidationUtils.parseIntOrZero(goods.getString("id")));
                        context.startActivity(detailsIntent);
                        if(goods.has("view_number")) {
                            goods.put("view_number", goods.getInt("view_number") + 1);
                        } else {
                            goods.put("view_number", 1);
                        }
                        item.put("goods", goods);
                        goodsAdapter.replaceItem(item, position);
                    }
                }
            }

            @Override
            public void onItemLongPress(View childView, int position) {

            }
        });
    }

    /**
     * A tap on a different category switches categoryId, resets paging, shows the spinner and
     * loads goods, then marks the same position in both adapters and hides the mask grid if it is
     * open. Reading the item from titleAdapter works for both lists because both hold the same
     * list in the same order.
     */
    public SimpleTouchListener categoryClickListener() {
        return new SimpleTouchListener(context, views.titleList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View childView, int position) throws JSONException {
                // Tapping the already selected category does nothing, so it does not reload.
                if(position != titleAdapter.selectedIndex) {
                    JSONObject catItem = titleAdapter.getItem(position);

                    if(catItem.has("id")) {
                        categoryId = catItem.getInt("id");
                        paging.reset();
                        views.startRefreshing();
                        loadGoods();

                        catItem.put("active", true);
                        titleAdapter.selectItem(catItem, position);
                        views.titleList.smoothScrollToPosition(position);

                        maskAdapter.selectItem(catItem, position);
                        if(views.maskList != null && views.maskList.getVisibility() == View.VISIBLE) {
                            views.maskList.setVisibility(View.GONE);
                        }
                    }
                }
            }

            @Override
            public void onItemLongPress(View childView, int position) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if(!listenerAttached) {
            attachScrollListener();
        }
    }

    /**
     * Watches the outer scroller and moves the category block in and out of a pinned position as
     * the scroll crosses headerHeight.
     */
    public void attachScrollListener() {
        views.scroller.setAbortfling(true);
        views.scroller.setListener(new StaticScrollView.ScrollListener() {
            // Tracks whether the block is pinned, so attach and detach each run once per crossing:
            // with headerHeight 500, scrolling up to 501 pins it and scrolling down to 499 unpins
            // it.
            private boolean categoryAttached = false;

            @Override
            public void onScrolled(int newX, int newY, int oldX, int oldY) {

            }

            @Override
            public void onScrollUp(int currentY, int oldY) {
                if(currentY > headerHeight && !categoryAttached) {
                    views.attachCategoryBlock();
                    categoryAttached = true;
                }
            }

            @Override
            public void onScrollDown(int currentY, int oldY) {
                if(currentY < headerHeight && categoryAttached) {
                    categoryAttached = false;
                    views.detachCategoryBlock();
                }
            }
        });
        listenerAttached = true;
    }

    /**
     * Holds the fragment's view references, builds the article cards and handles clicks on the
     * more button and the arrow.
     */
    static class Views implements View.OnClickListener {
        public Context context;
        public View root;
        public View categoryBlock;
        public RelativeLayout contentBlock;
        public RelativeLayout baseRoot;
        public RecyclerViewHeader header;
        public StaticScrollView scroller;
        public RecyclerView titleList;
        public RecyclerView maskList;
        public RecyclerView goodsList;
        public SwipeRefreshLayout refresher;

        public LinearLayout articleContainer;
        public LinearLayout moreButton;

        public ImageView arrow;
        public float density;
        public float screenWidth;
        /**
         * Read by getHeaderHeight; updated by loadArticles before the cards are added.
         */
        public int articleCount = 0;

        public void bind(Context context, View root) {
            this.root = root;
            this.context = context;
            this.density = AppUtils.getDensity(context);
            this.screenWidth = AppUtils.getWidthPixels(context);

            articleContainer = (LinearLayout) root.findViewById(R.id.articles);
            moreButton = (LinearLayout) root.findViewById(R.id.more);
            titleList = (RecyclerView) root.findViewById(R.id.category_title);
            maskList = (RecyclerView) root.findViewById(R.id.mask_category);
            goodsList = (RecyclerView) root.findViewById(R.id.goods);
            refresher = (SwipeRefreshLayout) root.findViewById(R.id.refresher);
            arrow = (ImageView) root.findViewById(R.id.arrow);
            header = (RecyclerViewHeader) root.findViewById(R.id.header);
            categoryBlock = root.findViewById(R.id.category_block);
            scroller = (StaticScrollView) root.findViewById(R.id.scroller);
            baseRoot = (RelativeLayout) root.findViewById(R.id.base_root);
            contentBlock = (RelativeLayout) root.findViewById(R.id.content_block);

            // Unlike refresher and arrow, moreButton is used without a null check, so the layout
            // must contain R.id.more.
            moreButton.setOnClickListener(this);
            if(refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
            if (arrow != null) {
                arrow.setOnClickListener(this);
            }
        }

        public void hideArticles() {
            if(articleContainer != null) {
                articleContainer.setVisibility(View.GONE);
            }
        }

        public void showArticles() {
            if(articleContainer != null) {
                articleContainer.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Inflates one article card without a parent, so its size comes from the explicit layout
         * params given to addView. The image is requested at 105 dp tall, which is 315 px at
         * density 3.
         */
        public void addArticle(final JSONObject article, int index) throws JSONException {
            if (articleContainer != null) {
                final View articleView = LayoutInflater.from(context).inflate(R.layout.item_article, null);
                final LinearLayout articleRoot = (LinearLayout) articleView.findViewById(R.id.root);
                final SimpleDraweeView articleImage = (SimpleDraweeView) articleView.findViewById(R.id.image);
                final TextView articleName = (TextView) articleView.findViewById(R.id.name);
                final TextView shareNumber = (TextView) articleView.findViewById(R.id.share_number);
                final TextView viewNumber = (TextView) articleView.findViewById(R.id.view_number);

                if (articleImage != null && article.has("image")) {
                    articleImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(article.getInt("image"), ImageApi.newParams("h", 105 * density))));
                }

                if (articleName != null && article.has("title")) {
                    articleName.setText(article.getString("title"));
                }

                if (shareNumber != null && article.has("share")) {
                    shareNumber.setText(article.getInt("share") + " 分享");
                }
                if (viewNumber != null && article.has("read")) {
                    viewNumber.setText(article.getInt("read") + " 浏览");
                }

                // Padding on opposite sides leaves a 5 dp gap on each side of the seam between the
                // first card and the next.
                if (index < 1) {
                    articleRoot.setPadding(0, 0, (int) (5 * density), 0);
                } else {
                    articleRoot.setPadding((int) (5 * density), 0, 0, 0);
                }

                // Each card is half the screen wide, so a 1080 px screen gives 540 px cards and
                // two cards fill the width.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) (screenWidth / 2.0f), LinearLayout.LayoutParams.MATCH_PARENT);
                articleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the article detail, then adds one to the local read count and its
                        // label. If reading _id fails, the detail screen still starts, without the
                        // extra.
                        if (article.has("_id")) {
                            Intent detailIntent = new Intent(context, ArticleDetail.class);

                            try {
                                detailIntent.putExtra("_id", article.getString("_id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            context.startActivity(detailIntent);

                            if (viewNumber != null) {
                                int readCount = 0;
                                if (article.has("read")) {
                                    try {
                                        readCount = article.getInt("read");
                                        article.put("read", readCount + 1);
                                    } catch (JSONException e) {
                                        //ignore any error occured.
                                    }
                                }

                                // readCount holds the value from before the increment, or 0 if
                                // read was missing or unreadable, so the label shows the stored
                                // value of read + 1, or 1.
                                viewNumber.setText((readCount + 1) + " 浏览");
                            }
                        }
                    }
                });
                articleContainer.addView(articleView, lp);
            }
        }

        @Override
        public void onClick(View v) {
            // The more button opens the article list; the arrow switches the mask grid between
            // GONE and VISIBLE and leaves it unchanged if it is INVISIBLE.
            switch (v.getId()) {
                case R.id.more:
                    Intent intent = new Intent(context, ArticleList.class);
                    context.startActivity(intent);
                    break;
                case R.id.arrow:
                    if (maskList != null && maskList.getVisibility() == View.GONE) {
                        maskList.setVisibility(View.VISIBLE);
                    } else if(maskList != null && maskList.getVisibility() == View.VISIBLE) {
                        maskList.setVisibility(View.GONE);
                    }
                    break;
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

        /**
         * Pins the block by moving it from contentBlock into baseRoot aligned to the top; addRule
         * with 0 clears the BELOW anchor. The goods list is stretched to MATCH_PARENT. Both casts
         * require categoryBlock to sit in a RelativeLayout and goodsList in a LinearLayout.
         */
        public void attachCategoryBlock() {
            final RelativeLayout.LayoutParams cbLP = (RelativeLayout.LayoutParams) categoryBlock.getLayoutParams();
            cbLP.alignWithParent = true;
            cbLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            cbLP.addRule(RelativeLayout.BELOW, 0);
            contentBlock.removeView(categoryBlock);
            baseRoot.addView(categoryBlock);

            LinearLayout.LayoutParams goodsLP = (LinearLayout.LayoutParams) goodsList.getLayoutParams();
            goodsLP.height = LinearLayout.LayoutParams.MATCH_PARENT;
            goodsList.setLayoutParams(goodsLP);
            categoryBlock.setLayoutParams(cbLP);
        }

        /**
         * Reverses attachCategoryBlock: clears the top alignment and margin, anchors the block
         * below top_block, returns it to contentBlock and sets the goods list back to
         * WRAP_CONTENT.
         */
        public void detachCategoryBlock() {
            final RelativeLayout.LayoutParams cbLP = (RelativeLayout.LayoutParams) categoryBlock.getLayoutParams();
            cbLP.topMargin = 0;
            cbLP.alignWithParent = false;
            // removeRule exists from API 17; on older versions addRule with 0 clears the rule
            // instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                cbLP.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
            } else {
                cbLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }
            cbLP.addRule(RelativeLayout.BELOW, R.id.top_block);
            baseRoot.removeView(categoryBlock);
            contentBlock.addView(categoryBlock);

            LinearLayout.LayoutParams goodsLP = (LinearLayout.LayoutParams) goodsList.getLayoutParams();
            goodsLP.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            goodsList.setLayoutParams(goodsLP);
            categoryBlock.setLayoutParams(cbLP);
        }

        /**
         * Gives 250 dp when articles are present and 50 dp otherwise, or 0 without a category
         * block: density 2.5 gives 625 or 125 px.
         */
        public int getHeaderHeight() {
            return categoryBlock != null ? (articleCount > 0 ? (int) (250 * this.density) : (int) (50 * this.density)) : 0;
        }
    }
}
