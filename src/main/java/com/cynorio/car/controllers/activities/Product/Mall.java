/*
 * Shows the points mall: a banner carousel above a paged list of goods redeemable with points.
 * initViews wires the views, loads the banners once and requests the first goods page;
 * pull-to-refresh resets the Pager, and scrolling to the end schedules the next page. After each
 * page, the response headers rewrite the Pager's page, size and total. The loading flag keeps the
 * scroll listener from asking for a page while one is in flight. Tapping a row opens the goods
 * detail; tapping its redeem button opens the login, phone or Exchange screen, depending on the
 * user's state.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ViewListener;
import com.cynorio.car.R;
import com.cynorio.car.adapter.GoodsAdapter2;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.WebPage;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mall extends BaseActivity {

    protected static final int LAYOUT_RES = R.layout.activity_mall;

    protected SwipeRefreshLayout pullRefresher;
    protected LinearLayout bannerContainer;
    protected CarouselView bannerCarousel;
    protected RecyclerViewHeader recyclerHeader;
    protected RecyclerView goodsRecycler;
    protected LinearLayoutManager layoutManager;

    protected GoodsApi mallApi;

    /**
     * Filled by loadBanners and read by position in the carousel's view factory; nothing in this
     * class clears it.
     */
    protected List<JSONObject> bannerItems = new ArrayList<JSONObject>();
    protected GoodsAdapter2 goodsAdapter;
    /**
     * Shared by loadGoods and the scroll listener; hasMore decides whether another page is
     * requested.
     */
    protected Pager paging;
    /**
     * True while a goods page is being requested, so scrolling does not ask for it again.
     */
    protected boolean loading = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("积分商城");
        initViews();
    }

    protected void initViews() {
        pullRefresher = (SwipeRefreshLayout) findViewById(R.id.pull_refresher);
        pullRefresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);

        bannerContainer = (LinearLayout) findViewById(R.id.banner_block);
        bannerCarousel = (CarouselView) findViewById(R.id.mall_banners);
        goodsRecycler = (RecyclerView) findViewById(R.id.mall_goods);

        layoutManager = new LinearLayoutManager(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        mallApi = new GoodsApi(appContext);

        recyclerHeader = (RecyclerViewHeader) findViewById(R.id.header);

        goodsRecycler.setLayoutManager(layoutManager);
        recyclerHeader.attachTo(goodsRecycler);

        // Built before the adapter, because the adapter receives the listener.
        SimpleTouchListener touchListener = createItemListener(goodsRecycler);
        goodsAdapter = new GoodsAdapter2(appContext, touchListener);
        goodsRecycler.setAdapter(goodsAdapter);

        goodsRecycler.addItemDecoration(new SpaceItemDecoration(appContext, 5, 1));
        goodsRecycler.addOnScrollListener(new ScrollListener(createScrollListener()));

        setupBannerView();
        loadBanners();

        // Reset before the first request so paging starts from its initial state.
        paging = new Pager();
        paging.reset();

        // Turned on here because loadGoods does not show the spinner itself; both of its callbacks
        // turn it off.
        pullRefresher.setRefreshing(true);
        loadGoods(true);

        pullRefresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting the Pager restarts paging; the list is cleared when paging.page is 0
                // as the response arrives.
                paging.reset();
                loadGoods(false);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_RES;
    }

    public void setupBannerView() {
        bannerCarousel.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                // Inflates a fresh page for each position the carousel asks for; a position
                // outside bannerItems gets a page with no image and no click handler.
                View customView = getLayoutInflater().inflate(R.layout.item_mall_banner, null);

                SimpleDraweeView bannerView = (SimpleDraweeView) customView.findViewById(R.id.banner_image);
                if (position > -1 && position < bannerItems.size()) {
                    final JSONObject item = bannerItems.get(position);

                    try {
                        // Builds the image URL from the integer "image" field with a height
                        // parameter of 240. A missing or non-integer field is printed, and the
                        // page stays without a picture but can still get its link.
                        final String imageUrl = ImageApi.buildImageUrl(item.getInt("image"), ImageApi.newParams("h", 240f));
                        bannerView.setImageURI(Uri.parse(imageUrl));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }

                    // Banners without a url stay unclickable; the url is captured in a final local
                    // for the click listener.
                    if (item.has("url")) {
                        try {
                            final String url = item.getString("url");

                            customView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intentWebPage = new Intent(Mall.this, WebPage.class);
                                    intentWebPage.putExtra("url", url);
                                    Mall.this.startActivity(intentWebPage);
                                }
                            });
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return customView;
            }
        });
    }

    /**
     * **********************************************************************************************
     * <p>
     * 数据处理逻辑
     * <p>
     * **********************************************************************************************
     */
    public void loadBanners() {
        new ImageApi(appContext).loadBanners(2, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray banners = this.getJsonArray();
                // Appends each entry in response order.
                int i, len = banners.length();
                for (i = 0; i < len; i++) {
                    bannerItems.add(banners.getJSONObject(i));
                }

                if (bannerItems.size() > 0) {
                    bannerContainer.setVisibility(View.VISIBLE);
                    bannerCarousel.setVisibility(View.VISIBLE);
                    // Set after the items are added, so the view factory finds an entry for every
                    // position it is asked about.
                    bannerCarousel.setPageCount(bannerItems.size());

                    CirclePageIndicator indicator = (CirclePageIndicator) bannerCarousel.findViewById(R.id.indicator);
                    // A single banner hides the indicator. Otherwise the indicator gets a 5 dp
                    // bottom margin converted by screen density; for example, density 3.0 gives 15
                    // px.
                    if (bannerItems.size() < 2) {
                        indicator.setVisibility(View.GONE);
                    } else {
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                        params.setMargins(0, 0, 0, (int) (AppUtils.getDensity(appContext) * 5.0f));
                        indicator.setLayoutParams(params);
                    }
                } else {
                    // An empty response hides both the container and the carousel so no blank
                    // space is left.
                    bannerContainer.setVisibility(View.GONE);
                    bannerCarousel.setVisibility(View.GONE);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));
                Toaster.showToast(errorMessage, appContext);

                // An error is handled like an empty list, so the banner area disappears.
                bannerCarousel.setVisibility(View.GONE);
                bannerContainer.setVisibility(View.GONE);

                return null;
            }
        });
    }


    /**
     * Requests the next page only while paging.hasMore() is true and passes the flag more to
     * loadScoredGoods unchanged. loading is set before the request and cleared in both callbacks,
     * and the scroll listener checks it.
     */
    public void loadGoods(boolean more) {
        if (paging.hasMore()) {
            loading = true;
            mallApi.loadScoredGoods(paging, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    loading = false;
                    // Tested before the headers below overwrite paging.page; at page 0 the old
                    // items are dropped, so this page replaces them.
                    if (paging.page == 0) goodsAdapter.clearItems();

                    // Headers give the Pager its total, size and page. Missing headers fall back
                    // to 0, 20 and 0, and non-numeric values become 0 through parseIntOrZero; for
                    // example, total 45, size 20 and page 1 are stored as given for hasMore to
                    // use.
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
                    JSONArray goods = this.getJsonArray();
                    int i, len = goods.length();
                    List<JSONObject> items = new ArrayList<JSONObject>();

                    for (i = 0; i < len; i++) {
                        items.add(goods.getJSONObject(i));
                    }
                    // An empty page adds nothing but still stops the spinner below.
                    if (items.size() > 0) goodsAdapter.addItems(items);

                    pullRefresher.setRefreshing(false);
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // Cleared on error too, so the next scroll to the end can try again.
                    loading = false;
                    String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));
                    Toaster.showToast(errorMessage, appContext);
                    pullRefresher.setRefreshing(false);
                    return null;
                }
            }, more);
        }
    }


    /**
     * Created on the thread that builds the activity, so loadMoreTask runs on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private Runnable loadMoreTask = new Runnable() {

        @Override
        public void run() {
            // Always asks with more set to true.
            loadGoods(true);
        }
    };

    /**
     * Runs on scroll. When offset reaches pastVisibleItems, more pages exist and no page is
     * loading, the spinner starts and a load is scheduled.
     */
    private ApiResponse createScrollListener() {
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Example: with 20 items and 6 rows on screen, offset is 14, and the check below
                // passes once the first visible position reaches 14, which means the last item is
                // showing.
                int visibleItemCount = goodsRecycler.getChildCount();
                int pastVisibleItems = layoutManager.findFirstVisibleItemPosition();

                int offset = layoutManager.getItemCount() - visibleItemCount;

                if (offset <= pastVisibleItems) {
                    if (paging.hasMore() && !loading) {
                        // The spinner starts at once, even though the load itself begins 400 ms
                        // later.
                        pullRefresher.setRefreshing(true);

                        // Removing before posting collapses a burst of scroll events into one load
                        // that starts 400 ms after the last event.
                        handler.removeCallbacks(loadMoreTask);
                        handler.postDelayed(loadMoreTask, 400);
                    }
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        };
    }

    private SimpleTouchListener createItemListener(RecyclerView recyclerView) {
        return new SimpleTouchListener(appContext, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                // Rows whose item has no "goods" object, or whose goods has no "id", ignore the
                // tap.
                JSONObject item = Mall.this.goodsAdapter.getItem(position);
                if (item.has("goods")) {
                    JSONObject goods = item.getJSONObject("goods");
                    if (goods.has("id")) {
                        Intent intent;
                        // Only taps on the redeem button inside a row take this branch; a tap
                        // anywhere else opens the goods detail.
                        if (view.getId() == R.id.go_exchange) {
                            if (!isLoggedIn()) {
                                intent = new Intent(Mall.this, Login.class);

                            } else {
                                if (hasValidMember()) {
                                    intent = new Intent(Mall.this, Exchange.class);

                                } else {
                                    // A logged-in user without a valid member goes to the phone
                                    // screen with no extras, hence the early return.
                                    intent = new Intent(Mall.this, Phone.class);
                                    startActivity(intent);
                                    return;
                                }
                            }

                        } else {
                            intent = new Intent(Mall.this, Goods.class);
                        }

                        // The id arrives as a string and a non-numeric value becomes 0. The login,
                        // Exchange and goods screens all receive "id" and "mall" set to true.
                        intent.putExtra("id", ValidationUtils.parseIntOrZero(goods.getString("id")));
                        intent.putExtra("mall", true);
                        startActivity(intent);
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
                // doing nothing here
            }
        });
    }
}
