/*
 * Shows a shop screen with a banner carousel, a grid of category titles and a single-column list
 * of goods that loads more pages as the user scrolls. After the view exists, onActivityCreated
 * binds the views and adapters first. It then fires three independent requests whose callbacks
 * fill the carousel, the category adapter and the goods adapter. The shared pager and
 * selectedCategory drive every goods request: picking a category resets the pager and reloads,
 * while scrolling near the end schedules the next page through a debounced handler task. Taps on a
 * banner, the search bar or a goods row open WebPage, Search or Goods.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ViewListener;
import com.cynorio.car.R;
import com.cynorio.car.adapter.CategoryAdapter;
import com.cynorio.car.adapter.MallAdapter;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Product.Search;
import com.cynorio.car.controllers.activities.WebPage;
import com.cynorio.car.views.SpaceItemDecoration;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MallFragment2 extends BaseFragment {
    /**
     * Goods loader built without a context and used for every goods page; setupCategories builds
     * its own context-bound GoodsApi instead.
     */
    GoodsApi loader = new GoodsApi();
    RecyclerView recyclerView;
    MallAdapter goodsAdapter;
    GridLayoutManager gridLayoutManager;
    View rootView;
    View toolbar;
    View bannerBlock;
    RelativeLayout searchBar;
    CarouselView carousel;
    TextView titleView;
    LinearLayout categoryBlock;
    RecyclerView categoryList;
    CategoryAdapter categoryAdapter;
    ImageView moreButton;
    /**
     * Paging state shared by loadGoods, its response callback and the scroll listener; the
     * response headers overwrite total, size and page after each load.
     */
    Pager pager = new Pager();
    /**
     * Bound to the looper of the thread that constructs the fragment; used only to delay
     * reloadTask.
     */
    public Handler handler = new Handler();
    /**
     * Id of the category whose goods are listed; 0 is also the id of the leading entry that
     * setupCategories inserts, so the first load and that entry ask for the same list.
     */
    int selectedCategory = 0;

    /**
     * Hands the context and preference store to the new fragment through BaseFragment setters; the
     * loaders and listeners below read that context.
     */
    public static MallFragment2 newInstance(Context context, PrefStore store) {
        MallFragment2 fragment = new MallFragment2();
        fragment.setContext(context);
        fragment.setLocalStore(store);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept so initViews can look up child views once the activity is
        // created.
        rootView = inflater.inflate(R.layout.fragment_yitu_mall, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Resetting first makes a recreated view start from the first page rather than continue
        // earlier paging.
        pager.reset();
        // initViews must run before the three loads, because their callbacks write into the
        // carousel, categoryAdapter and goodsAdapter that it creates.
        initViews();
        loadBanners();
        setupCategories();
        loadGoods();
    }

    /**
     * Fetches the category list and puts a local entry with id 0 in front of it, so the grid
     * starts with a selectable entry for the initial selectedCategory. Each entry carries its own
     * active flag and both colours for the adapter to draw with.
     */
    private void setupCategories() {
        GoodsApi api = new GoodsApi(context);
        final int normalColor = getColorCompat(R.color.black);
        final int activeColor = getColorCompat(R.color.colorPrimaryText);
        api.loadAllCategories(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray jsonArray = getJsonArray();
                JSONObject allCategoryJSON = new JSONObject();
                // The inserted entry uses id 0 to match the initial selectedCategory, and it
                // starts active so the grid highlights it.
                allCategoryJSON.put("id", 0);
                allCategoryJSON.put("title", "示例商店");
                allCategoryJSON.put("name", "全部");
                allCategoryJSON.put("active", true);
                allCategoryJSON.put("active_color", activeColor);
                allCategoryJSON.put("normal_color", normalColor);

                // Each successful category load resets the selection to the leading entry, both
                // here and in the adapter, so the two agree after a reload.
                selectedCategory = 0;
                categoryAdapter.selectedIndex = 0;

                List<JSONObject> jsonObjects = new ArrayList<>();
                jsonObjects.add(allCategoryJSON);

                // Server categories get the same two colours and start inactive. Example: a
                // response of three categories yields four items, with only index 0 active.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject j = jsonArray.getJSONObject(i);
                    j.put("active_color", activeColor);
                    j.put("normal_color", normalColor);
                    j.put("active", false);
                    jsonObjects.add(jsonArray.getJSONObject(i));
                }

                if (jsonObjects.size() > 0) {
                    categoryAdapter.setItems(jsonObjects);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                // On failure the grid keeps whatever items it had, and no leading entry is added.
                return null;
            }
        });
    }

    /**
     * Requests the next page for selectedCategory only while pager.hasMore() allows it; the
     * callback rewrites the pager from the response headers and appends the items.
     */
    private void loadGoods() {
        if (pager.hasMore()) {
            loader.loadGoodsByCategory(
                    selectedCategory,
                    pager,
                    new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            // This test runs before the headers overwrite pager.page, so it checks
                            // the page the request was sent for; a first page replaces the list
                            // instead of appending to it.
                            if (pager.page == 0) {
                                goodsAdapter.clearItems();
                            }

                            // Missing headers fall back to total 0, size 20 and page 0; values
                            // that are present are read through parseIntOrZero.
                            if (getHeader("x-api-total") != null) {
                                pager.total = ValidationUtils.parseIntOrZero(getHeader("x-api-total"));
                            } else {
                                pager.total = 0;
                            }

                            if (getHeader("x-api-size") != null) {
                                pager.size = ValidationUtils.parseIntOrZero(getHeader("x-api-size"));
                            } else {
                                pager.size = 20;
                            }

                            if (getHeader("x-api-page") != null) {
                                pager.page = ValidationUtils.parseIntOrZero(getHeader("x-api-page"));
                            } else {
                                pager.page = 0;
                            }

                            JSONArray jsonArray = getJsonArray();
                            List<JSONObject> jsonObjects = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                jsonObjects.add(jsonArray.getJSONObject(i));
                            }

                            // An empty page appends nothing, so rows already shown stay in place.
                            if (jsonObjects.size() > 0) {
                                goodsAdapter.addItems(jsonObjects);
                            }

                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            return null;
                        }
                    }
            );
        }
    }

    /**
     * Banners are read by carousel position. Each non-empty answer replaces the entries.
     */
    private List<JSONObject> banners = new ArrayList<>();

    /**
     * Loads banners with the argument 2, then either hides the carousel or sets its page count.
     * The images are built later by the carousel's view listener, which reads the banners list.
     */
    private void loadBanners() {
        ImageApi api = new ImageApi(context);
        api.loadBanners(2, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                if (statusCode == 200) {
                    // A 200 answer with an empty array hides the carousel and leaves the previous
                    // banners list as it was.
                    if (getJsonArray().length() < 1) {
                        carousel.setVisibility(View.GONE);
                    } else {
                        JSONArray bannerArray = getJsonArray();
                        int bannerCount = getJsonArray().length();
                        banners.clear();
                        for (int i = 0; i < bannerCount; i++) {
                            JSONObject banner = bannerArray.getJSONObject(i);
                            banners.add(banner);
                        }

                        carousel.setVisibility(View.VISIBLE);
                        // The count is set after banners is filled, because the carousel asks
                        // setViewForPosition for pages and that method reads banners by position.
                        carousel.setPageCount(banners.size());
                        CirclePageIndicator indicator = (CirclePageIndicator) carousel.findViewById(R.id.indicator);
                        // One banner gets no page dots. With two or more, the indicator is raised
                        // by 7.5 density units; at density 2.0 that is (int) 15.0 = 15 pixels of
                        // bottom margin.
                        if (banners.size() < 2) {
                            if (indicator != null) {
                                indicator.setVisibility(View.GONE);
                            }
                        } else {
                            int bottomMargin = (int) (AppUtils.getDensity(context) * 7.5);
                            FrameLayout.LayoutParams lp= (FrameLayout.LayoutParams) indicator.getLayoutParams();
                            lp.setMargins(0,0,0,bottomMargin);
                            indicator.setLayoutParams(lp);
                        }
                    }
                } else {
                    // Any non-200 status hides the carousel, and so does parseError below.
                    carousel.setVisibility(View.GONE);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                carousel.setVisibility(View.GONE);
                return null;
            }
        });
    }

    /**
     * Binds every view, wires the click, touch and scroll listeners, and creates both adapters. It
     * must run before any load, since the load callbacks use the objects created here.
     */
    private void initViews() {
        toolbar = rootView.findViewById(R.id.collapsing_toolbar);
        bannerBlock = rootView.findViewById(R.id.banner_block);
        carousel = (CarouselView) rootView.findViewById(R.id.adv);
        searchBar = (RelativeLayout) rootView.findViewById(R.id.rl_search);
        searchBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Search.class);
                startActivity(intent);
            }
        });

        moreButton = (ImageView) rootView.findViewById(R.id.iv_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The more button only toggles the category grid; the grid is also hidden after a
                // category is picked.
                if (categoryBlock.getVisibility() == View.VISIBLE) {
                    categoryBlock.setVisibility(View.GONE);
                } else {
                    categoryBlock.setVisibility(View.VISIBLE);
                }
            }
        });

        titleView = (TextView) rootView.findViewById(R.id.partial_title);
        titleView.setText("示例商店");
        categoryBlock = (LinearLayout) rootView.findViewById(R.id.category_titles_block);
        categoryList = (RecyclerView) rootView.findViewById(R.id.category_titles);
        // Categories are laid out three per row, with spacing from SpaceItemDecoration.
        GridLayoutManager categoryGrid = new GridLayoutManager(context, 3);
        categoryGrid.setOrientation(GridLayoutManager.VERTICAL);
        categoryList.setLayoutManager(categoryGrid);
        categoryAdapter = new CategoryAdapter(context, CategoryAdapter.TYPE_TABLE);
        categoryList.addItemDecoration(new SpaceItemDecoration(context, 5, 3));
        categoryList.addOnItemTouchListener(new SimpleTouchListener(context, categoryList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                // Tapping the category that is already selected does nothing, so the list is not
                // reset and reloaded for the same category.
                if (position == categoryAdapter.selectedIndex) {
                    return;
                }

                JSONObject category = categoryAdapter.getItem(position);

                // Entries without an id are ignored. The title prefers title, then name; the
                // leading entry has both, so its title is used.
                if (category.has("id")) {
                    String title = null;
                    if (category.has("title")) {
                        title = category.getString("title");
                    } else if (category.has("name")) {
                        title = category.getString("name");
                    }

                    if (titleView != null && title != null && title.length() > 0) {
                        titleView.setText(title);
                    }
                    // The new id and the reset pager must be in place before loadGoods, which
                    // reads both. The reset also sends the response down the first-page path that
                    // clears the previous category's rows.
                    selectedCategory = category.getInt("id");
                    pager.reset();
                    loadGoods();
                    // The entry is flagged active and handed to selectItem with its position; the
                    // early-return check above compares later taps against selectedIndex.
                    category.put("active", true);
                    categoryAdapter.selectItem(category, position);
                    categoryList.smoothScrollToPosition(position);

                    if (categoryBlock.getVisibility() == View.VISIBLE) {
                        categoryBlock.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) { }
        }));
        categoryList.setAdapter(categoryAdapter);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);

        goodsAdapter = new MallAdapter(context);
        // A one-column grid, so item positions and rows coincide, which the scroll threshold
        // relies on.
        gridLayoutManager = new GridLayoutManager(context, 1);
        gridLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.addOnScrollListener(createScrollListener());
        recyclerView.addOnItemTouchListener(createGoodsItemListener());
        recyclerView.addItemDecoration(new SpaceItemDecoration(context, 0.5f, 2));
        recyclerView.setAdapter(goodsAdapter);

        // Builds each banner page on demand from banners. A position outside the list gets no
        // image, and its click does nothing.
        carousel.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(final int position) {
                View bannerView = getActivity().getLayoutInflater().inflate(R.layout.item_banner, null);
                SimpleDraweeView bannerImage = (SimpleDraweeView) bannerView.findViewById(R.id.banner_image);

                if (position > -1 && position < banners.size()) {
                    try {
                        GenericDraweeHierarchyBuilder builder =
                                new GenericDraweeHierarchyBuilder(getResources());
                        GenericDraweeHierarchy hierarchy = builder
                                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                                .build();
                        bannerImage.setHierarchy(hierarchy);

                        // The URL is built from the banner's integer image id, with a height of
                        // 130 density units and the full screen width; at density 3.0 on a
                        // 1080-pixel screen that is h 390.0 and w 1080.
                        bannerImage.setImageURI(
                                Uri.parse(
                                        ImageApi.buildImageUrl(
                                                banners.get(position).getInt("image"),
                                                ImageApi.putParam(
                                                        ImageApi.newParams(
                                                                "h",
                                                                130.0F * AppUtils.getDensity(context)
                                                        ),
                                                        "w",
                                                        AppUtils.getWidthPixels(context)
                                                )
                                        )
                                )
                        );
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The bounds are checked again at click time because banners can be replaced after
                // the page was built. Only a banner with a url opens WebPage.
                bannerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (position > -1 && position < banners.size()) {
                            JSONObject banner = banners.get(position);

                            if (banner != null && banner.has("url")) {
                                Intent intent = new Intent(context, WebPage.class);
                                try {
                                    intent.putExtra("url", banner.getString("url"));
                                    context.startActivity(intent);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });

                return bannerView;
            }
        });
    }

    /**
     * Opens Goods for a tapped row that holds a goods object with an id, then raises that row's
     * local view count.
     */
    public SimpleTouchListener createGoodsItemListener() {
        return new SimpleTouchListener(context, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject item = goodsAdapter.getItem(position);

                if (item.has("goods")) {
                    JSONObject goods = item.getJSONObject("goods");

                    if (goods != null && goods.has("id")) {
                        Intent intent = new Intent(context, Goods.class);
                        intent.putExtra("from", "mall");
                        // getString also accepts a numeric id, which parseIntOrZero then turns
                        // back into an int.
                        intent.putExtra("id", ValidationUtils.parseIntOrZero(goods.getString("id")));

                        context.startActivity(intent);

                        // The count is raised locally so the row shows the new figure without a
                        // reload; 5 becomes 6, and a missing count becomes 1.
                        if (goods.has("view_number")) {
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
            public void onItemLongPress(View view, int position) { }
        });
    }

    /**
     * On each callback from the ScrollListener, checks whether the list is near its end and, if
     * more pages exist, schedules one load.
     */
    public ScrollListener createScrollListener() {
        return new ScrollListener(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int visibleItemCount = recyclerView.getChildCount();
                // Example: 20 items, 6 visible children and first visible position 12 give 20 - 6
                // - 2 = 12 <= 12, so a load is scheduled; at position 11 it is not.
                int firstVisibleItems = gridLayoutManager.findFirstVisibleItemPosition();

                // Schedule the next page once the list scrolls near its end
                if (gridLayoutManager.getItemCount() - visibleItemCount - 2 <= firstVisibleItems) {
                    if (pager.hasMore()) {
                        // Removing the pending task before posting collapses a burst of scroll
                        // events into a single load, run 400 ms after the last one.
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 400);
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
     * Runs loadGoods from the handler, and the hasMore check inside loadGoods still applies when
     * it fires.
     */
    private Runnable reloadTask = new Runnable() {
        public void run() {
            loadGoods();
        }
    };
}
