/*
 * Builds the home screen: a strip of the member's car logos that snaps to one enlarged, selected
 * car, a banner carousel, a three-column grid of recommended goods under a scrolling header, and a
 * vertical headline list that scrolls itself. bindViews wires every view and then sets up the
 * data: initData registers the banner and goods callbacks before their loads start, then
 * refreshLoginState either shows the login prompt or fetches cars. Each API callback fills its
 * list or adapter and toggles section visibility. The shared handler drives the headline cycle
 * with messages 100 and 101, also runs posted logo-strip scrolls and is given to the brand
 * scroller; onStart restarts the cycle and onStop removes both messages.
 */
package com.cynorio.car.controllers.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.HorizontalScroll;

import com.bartoszlipinski.recyclerviewheader2.RecyclerViewHeader;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ViewListener;
import com.cynorio.car.R;
import com.cynorio.car.adapter.GoodsAdapter;
import com.cynorio.car.adapter.HeadlinesAdapter;
import com.cynorio.car.api.ArticleApi;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.activities.AdvbackActivity;
import com.cynorio.car.controllers.activities.BaoyangActivity;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Car.Modal;
import com.cynorio.car.controllers.activities.Car.Plan;
import com.cynorio.car.controllers.activities.ChexianActivity;
import com.cynorio.car.controllers.activities.Goods;
import com.cynorio.car.controllers.activities.Home;
import com.cynorio.car.controllers.activities.Insurance.InsuranceExplain;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.activities.WebActivity;
import com.cynorio.car.controllers.activities.WebPage;
import com.cynorio.car.controllers.activities.article.ArticleDetail;
import com.cynorio.car.views.HeadlineSmoothScroller;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;

public class HomeFragment extends BaseFragment implements View.OnClickListener{

    public View goLoginView;
    public View goAddCarView;
    public View myCarsView;
    public LinearLayout carBrandsBlock;
    public View goBuyView;
    public View protectDetailView;
    public Button buyProtectButton;
    public TextView totalCarNumberText;
    public TextView carIndexText;
    public TextView carModalText;
    public TextView carBrandText;
    public HorizontalScroll brandScroll;
    /**
     * Logo and gap sizes, all in pixels, are set in bindViews; brandStep is the distance between
     * the left edges of two neighbouring logos and drives all strip scrolling.
     */
    public int selectedBrandSize;
    public int brandSize;
    public int brandSpacing;
    public int brandStep;
    /**
     * Scroll x of the selected car, always kept at (currentCar - 1) * brandStep so a fling can be
     * measured against it.
     */
    public int scrollOffset;
    /**
     * Car total taken from the x-api-total response header, not from the array length.
     */
    public int carCount = 0;
    /**
     * Number of empty logo views placed before the first car, so car i (0-based) is child i +
     * placeholderCount of carBrandsBlock.
     */
    public int placeholderCount = 0;
    public RecyclerView goodsList;
    public GridLayoutManager goodsLayoutManager;
    public RecyclerViewHeader header;

    private ImageApi imageApi = new ImageApi();
    private GoodsApi goodsApi = new GoodsApi();
    private CarouselView carousel;
    private GoodsAdapter goodsAdapter;
    private HeadlinesAdapter headlinesAdapter;
    /**
     * Car objects in response order; car n (1-based, as in currentCar) is cars.get(n - 1).
     */
    private List<JSONObject> cars = new ArrayList<>();
    private List<JSONObject> banners = new ArrayList<>();
    /**
     * 1-based index of the selected car; 0 until loadCars has cars, and loadCars then sets it to
     * the middle one.
     */
    public int currentCar;
    /**
     * Index of the headline the cycle last scrolled to, wrapped by the handler into 0 .. item
     * count - 1.
     */
    int headlinePosition = 0;
    LinearLayoutManager headlinesLayoutManager;
    // 100 scrolls to the next headline, 101 jumps back to the first one
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // While headlinesAdapter.getItemCount() is 0 no message is acted on and none is
            // rescheduled, so the cycle stops until it is restarted.
            if (headlinesAdapter.getItemCount() != 0) {
                if (msg.what == 100) {
                    // Pre-increment then wrap, so the position stays in 0 ..
                    // headlinesAdapter.getItemCount() - 1.
                    headlinePosition = ++headlinePosition % headlinesAdapter.getItemCount();
                    // With 3 headlines plus the repeated first one (4 items), positions 1 and 2
                    // wait 3000 ms, while position 3, the copy, sends 101 after 1500 ms. With a
                    // single item, ++0 % 1 is 0, which is the last index, so the cycle alternates
                    // 101 and 100 every 1500 ms without moving.
                    HeadlineSmoothScroller smoothScroller = new HeadlineSmoothScroller(context);
                    if (headlinePosition != headlinesAdapter.getItemCount() - 1) {
                        smoothScroller.setTargetPosition(headlinePosition);
                        headlinesLayoutManager.startSmoothScroll(smoothScroller);
                        handler.sendEmptyMessageDelayed(100, 3000);
                    } else {
                        smoothScroller.setTargetPosition(headlinePosition);
                        headlinesLayoutManager.startSmoothScroll(smoothScroller);
                        handler.sendEmptyMessageDelayed(101, 1500);
                    }
                } else if (msg.what == 101) {
                    // Position 0 is passed to headlinesList.scrollToPosition() rather than to a
                    // smooth scroller, and 100 resumes 1500 ms later; with the first headline
                    // repeated at the end by initData, the list ends on the headline it starts with.
                    headlinePosition = 0;
                    headlinesList.scrollToPosition(headlinePosition);
                    handler.sendEmptyMessageDelayed(100, 1500);
                }
            }
        }
    };
    RecyclerView headlinesList;

    /**
     * Context and store are injected here, before any view exists; onCreateView fills either one
     * in if the fragment was created another way.
     */
    public static HomeFragment newInstance(Context context, PrefStore store) {
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setContext(context);
        homeFragment.setLocalStore(store);
        return homeFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Falls back to the container's context, which the store and all later intents and API
        // objects need.
        if (context == null) {
            setContext(container.getContext());
        }
        if (localStore == null && context != null) {
            setLocalStore(new PrefStore(context));
        }
        // All wiring and the first data loads happen during view creation, so a recreated view
        // reloads everything.
        bindViews(view);
        return view;
    }

    /**
     * The order inside matters: setupBrandScroll needs brandScroll and the handler; initData must
     * register callbacks before loadBannersWithToken and loadRecommendedGoods start; brand sizes
     * are computed before refreshLoginState so loadCars can use brandStep.
     */
    public void bindViews(View view) {
        goLoginView = view.findViewById(R.id.go_login);
        myCarsView = view.findViewById(R.id.my_cars);
        goAddCarView = view.findViewById(R.id.go_add_car);
        headlinesList = (RecyclerView) view.findViewById(R.id.headlines);
        carBrandsBlock = (LinearLayout) view.findViewById(R.id.car_brands_block);

        LinearLayout wei=(LinearLayout) view.findViewById(R.id.ll_wei);
        LinearLayout baoyang=(LinearLayout) view.findViewById(R.id.ll_baoyang);
        LinearLayout chexian=(LinearLayout) view.findViewById(R.id.ll_chexian);
        LinearLayout fank=(LinearLayout) view.findViewById(R.id.ll_fankui);
        LinearLayout join=(LinearLayout) view.findViewById(R.id.ll_join);
        LinearLayout recruit=(LinearLayout) view.findViewById(R.id.ll_recruit);
        wei.setOnClickListener(this);
        baoyang.setOnClickListener(this);
        chexian.setOnClickListener(this);
        fank.setOnClickListener(this);
        join.setOnClickListener(this);
        recruit.setOnClickListener(this);


        goBuyView = view.findViewById(R.id.go_buy);
        protectDetailView = view.findViewById(R.id.protect_detail);
        buyProtectButton = (Button) view.findViewById(R.id.buy_protect);
        totalCarNumberText = (TextView) view.findViewById(R.id.total_car_number);
        carIndexText = (TextView) view.findViewById(R.id.now_car_index);
        carModalText = (TextView) view.findViewById(R.id.now_car_modal);
        carBrandText = (TextView) view.findViewById(R.id.now_car_brand);
        brandScroll = (HorizontalScroll) view.findViewById(R.id.car_brands);
        setupBrandScroll();
        Button login = (Button) view.findViewById(R.id.login_button);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, Login.class);
                context.startActivity(intent);
            }
        });
        Button add = (Button) view.findViewById(R.id.add_car);
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // A car can be added only when the stored member has a mobile value that
                    // passes isPhoneNumber; otherwise a toast asks the user to bind a phone first,
                    // and a JSON error just logs.
                    JSONObject member = localStore.getJson("member");
                    if(member.has("mobile") && ValidationUtils.isPhoneNumber(member.getString("mobile"))) {
                        Intent intent = new Intent(context, Modal.class);
                        context.startActivity(intent);
                    }else {
                        Toaster.showToast("未绑定手机不能添加车辆",getActivity());
                    }
                }catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        });
        ImageButton rightBtn = (ImageButton)view.findViewById(R.id.home_right);
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, InsuranceExplain.class);
                context.startActivity(intent);
            }
        });

        ImageButton rightBtn2 = (ImageButton)view.findViewById(R.id.home_right2);
        rightBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the plan screen needs a valid member; otherwise the user is sent to the
                // phone-binding screen after a toast.
                if (hasValidMember()) {
                    Intent intent = new Intent(context, Plan.class);
                    intent.putExtra("explor", true);
                    context.startActivity(intent);
                } else {
                    Toaster.showToast("需要先绑定手机！",getActivity());
                    Intent intent = new Intent(getActivity(), Phone.class);
                    startActivity(intent);
                }
            }
        });

        if (buyProtectButton != null) {
            buyProtectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // currentCar is 1-based, so the selected car is at currentCar - 1; the size
                    // check keeps this from running before any car has loaded.
                    if (cars.size() > 0) {
                        Intent intent = new Intent(context, Maintenance.class);
                        intent.putExtra("car", cars.get(currentCar - 1).toString());
                        context.startActivity(intent);
                    }
                }
            });
        }
        ImageButton btn = (ImageButton) view.findViewById(R.id.home_left);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, YiTuMall.class);
                context.startActivity(intent);
            }
        });

        header = (RecyclerViewHeader) view.findViewById(R.id.header);
        carousel = (CarouselView) view.findViewById(R.id.adv);
        goodsList = (RecyclerView) view.findViewById(R.id.goods);
        // Three columns; attaching the header makes it scroll together with the goods grid.
        goodsLayoutManager = new GridLayoutManager(context, 3);
        goodsLayoutManager.setOrientation(GridLayoutManager.VERTICAL);
        goodsList.setLayoutManager(goodsLayoutManager);
        header.attachTo(goodsList);
        goodsAdapter = new GoodsAdapter(context);
        headlinesAdapter = new HeadlinesAdapter(context);
        goodsList.setAdapter(goodsAdapter);
        goodsList.addOnItemTouchListener(createGoodsListener(goodsList));
        initData();
        headlinesLayoutManager = new LinearLayoutManager(context);
        headlinesLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        headlinesList.setLayoutManager(headlinesLayoutManager);
        headlinesList.setAdapter(headlinesAdapter);
        // Example at density 3 on a 1080 px screen: selected 150, normal 120, spacing (1080 - 645)
        // / 4 = 108.75 cast to 108, step 228.
        float screenWidth = AppUtils.getWidthPixels(context);
        selectedBrandSize = (int) (AppUtils.getDensity(context) * 50);
        brandSize = (int) (AppUtils.getDensity(context) * 40);
        brandSpacing = (int) ((screenWidth - AppUtils.getDensity(context) * 215) / 4);
        brandStep = brandSize + brandSpacing;
        scrollOffset = 0;
        // Reset so no logo counts as selected until loadCars picks the middle car.
        currentCar = 0;

        imageApi.withContext(context).loadBannersWithToken(1);
        goodsApi.withContext(context).loadRecommendedGoods();
        refreshLoginState();
        TextView viewMore = (TextView) view.findViewById(R.id.view_more);
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((Home) getActivity()).switchTab(3, false);
            }
        });
        headlinesList.addOnItemTouchListener(createHeadlinesListener(headlinesList));

        carousel.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(final int position) {
                // Pages are inflated on demand; a position outside banners still returns a blank,
                // clickable page.
                View customView = getActivity().getLayoutInflater().inflate(R.layout.item_banner, null);
                //set view attributes here
                SimpleDraweeView bannerImage = (SimpleDraweeView) customView.findViewById(R.id.banner_image);
                if (position > -1 && position < banners.size()) {
                    try {
                        GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                                .setActualImageScaleType(com.facebook.drawee.drawable.ScalingUtils.ScaleType.CENTER_CROP).build();
                        bannerImage.setHierarchy(hierarchy);
                        // Image height requested is 80 times the density, but never below 240:
                        // density 2 gives 240, density 3.5 gives 280.
                        bannerImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(banners.get(position).getInt("image"), ImageApi.newParams("h", 80f * Math.max(AppUtils.getDensity(context), 3f)))));
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }
                customView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked again at tap time because a later banner response can replace
                        // the list after the page was built.
                        if (position > -1 && position < banners.size()) {
                            JSONObject item = banners.get(position);
                            if (item != null && item.has("url")) {
                                Intent intent = new Intent(context, WebPage.class);
                                try {
                                    intent.putExtra("url", item.getString("url"));
                                    context.startActivity(intent);
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                });
                return customView;
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Drops any pending headline step so the cycle does not run while the fragment is stopped.
        handler.removeMessages(100);
        handler.removeMessages(101);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clears old messages first so a restart never runs two cycles at once, then rewinds to
        // the first headline and waits 3000 ms before the first step.
        handler.removeMessages(100);
        handler.removeMessages(101);
        if (headlinesAdapter.getItemCount() != 0) {
            headlinePosition = 0;
            headlinesList.scrollToPosition(headlinePosition);
            handler.sendEmptyMessageDelayed(100, 3000);
        }
    }

    /**
     * On a fling the strip snaps to a whole car: a move under half a selected logo snaps back, and
     * a longer one advances by ceil((|delta| - selectedBrandSize) / brandStep) cars. Example with
     * sizes 150 and 228: delta 400 gives 250 / 228 = 1 plus a remainder, so 2 cars; delta 100
     * gives -50 / 228 = 0 and -50 % 228 = -50, so 0 cars and it snaps back.
     */
    public void setupBrandScroll() {
        brandScroll.setHandler(handler);
        brandScroll.setOnScrollStateChangedListener(new HorizontalScroll.OnScrollStateChangedListener() {
            @Override
            public void onScrollStateChanged(HorizontalScroll.ScrollState event, int l, int t) {
                if (event == HorizontalScroll.ScrollState.FLING) {
                    int scrollDelta = l - scrollOffset;
                    if (Math.abs(scrollDelta) < selectedBrandSize / 2) {
                        brandScroll.scrollTo(scrollOffset, 0);
                    }else if (scrollDelta == 0) {
                        return;
                    }else {
                        int lastPosition = currentCar - 1;
                        // Read before currentCar changes, since the child index is derived from
                        // it.
                        SimpleDraweeView oldLogo = (SimpleDraweeView) carBrandsBlock.getChildAt(currentCar - 1 + placeholderCount).findViewById(R.id.home_brand_image);
                        int scrollStep = (Math.abs(scrollDelta) - selectedBrandSize) / brandStep;
                        if ((Math.abs(scrollDelta) - selectedBrandSize) % brandStep > 0) {
                            scrollStep++;
                        }
                        if (scrollDelta > 0) {
                            currentCar+= scrollStep;
                        }else if (scrollDelta < 0) {
                            currentCar-= scrollStep;
                        }
                        // Clamped to 1 .. carCount: from car 2 a step of 3 back gives 1, and from
                        // car 4 of 5 a step of 3 forward gives 5.
                        currentCar = currentCar >= 1 ? currentCar > carCount ? carCount : currentCar : 1;
                        scrollOffset = (currentCar - 1) * brandStep;
                        SimpleDraweeView newLogo = (SimpleDraweeView) carBrandsBlock.getChildAt(currentCar - 1 + placeholderCount).findViewById(R.id.home_brand_image);
                        // brandLayoutParams compares against the new currentCar, so the old logo
                        // shrinks to brandSize and the new one grows to selectedBrandSize.
                        oldLogo.setLayoutParams(brandLayoutParams(oldLogo, lastPosition));
                        newLogo.setLayoutParams(brandLayoutParams(newLogo, (currentCar - 1)));
                        try {
                            showCar(cars.get((currentCar - 1)));
                        }catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                        brandScroll.scrollTo(scrollOffset, 0);
                    }
                }
            }
        });
    }

    /**
     * Returns false on every path; the car strip is built later, in the listCars callback, not by
     * the return value.
     */
    public boolean loadCars() {
        if (!hasValidMember()) {
            goAddCarView.setVisibility(View.VISIBLE);
            myCarsView.setVisibility(View.GONE);
        }else {
            final MemberApi api = new MemberApi(context);
            api.listCars(new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // Everything is reset before rebuilding, so a repeated load replaces the strip
                    // instead of adding a second copy.
                    carCount = 0;
                    cars.clear();
                    if (carBrandsBlock.getChildCount() > 0) {
                        carBrandsBlock.removeAllViews();
                    }
                    if (getHeader("x-api-total") != null) {
                        // The loop below reads carCount entries, so the array must hold at least
                        // as many objects as the header reports or getJSONObject throws.
                        carCount = Integer.valueOf(getHeader("x-api-total"));
                    }
                    if (carCount > 0) {
                        myCarsView.setVisibility(View.VISIBLE);
                        goAddCarView.setVisibility(View.GONE);
                        JSONArray result = getJsonArray();
                        // Middle car, 1-based: 5 cars give 3, 4 give 2, 1 gives 1; with brandStep
                        // 228, car 3 gives scrollOffset 456.
                        currentCar = (carCount + 1) / 2;
                        scrollOffset = (currentCar - 1) * brandStep;
                        // two empty placeholder items before and after the car logos
                        addBrandView(null, -1);
                        addBrandView(null, -1);
                        placeholderCount = 2;
                        JSONObject item;
                        for (int i = 0; i < carCount; i++) {
                            item = result.getJSONObject(i);
                            cars.add(item);
                            addBrandView(item, i);
                        }
                        addBrandView(null, -1);
                        addBrandView(null, -1);
                        showCar(cars.get((currentCar - 1)));
                        // Shows the total after the index text, as in "/5".
                        totalCarNumberText.setText(String.format(Locale.CHINA, "/%d", carCount));
                        // Initial scroll is posted so it runs after parse() returns and the new
                        // logo views are added. More than 4 cars scrolls to scrollOffset, the
                        // middle car's place, 3 or 4 cars one step, 1 or 2 none.
                        if (carCount > 4) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    brandScroll.scrollTo(scrollOffset, 0);
                                }
                            });
                        }else if (carCount < 5 && carCount > 2) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    brandScroll.scrollTo(brandStep * 1, 0);
                                }
                            });
                        }
                    }else {
                        goAddCarView.setVisibility(View.VISIBLE);
                        myCarsView.setVisibility(View.GONE);
                    }
                    return null;
                }
                @Override
                public ApiResponse parseError() {
                    // Only 401 and 403 hide both car sections and open the login screen; other
                    // errors leave the screen unchanged.
                    if (statusCode == 401  || statusCode == 403) {
                        goAddCarView.setVisibility(View.GONE);
                        myCarsView.setVisibility(View.GONE);
                        goLoginView.setVisibility(View.VISIBLE);

                        Intent intent = new Intent(context, Login.class);
                        context.startActivity(intent);
                    }
                    return null;
                }
            });
            return false;
        }
        return false;
    }

    /**
     * Expects a nested "car" object plus one_name and two_name, and throws JSONException when they
     * are absent. A plate longer than 2 characters gets a space after the second, "AB12345"
     * becoming "AB 12345".
     */
    public void showCar(JSONObject car) throws JSONException {
        JSONObject options = car.getJSONObject("car");
        if (options != null && options.has("car_no")) {
            String number = options.getString("car_no");
            if (number != null && number.length() > 2) {
                number = number.substring(0, 2) + " " + number.substring(2);
            }
            carBrandText.setText(number);
        }
        carModalText.setText(String.format(Locale.CHINA, "%s %s", car.getString("one_name"), car.getString("two_name")));
        goBuyView.setVisibility(View.VISIBLE);
        protectDetailView.setVisibility(View.GONE);
        // Shows the current value of currentCar, so callers set it before calling this.
        carIndexText.setText(String.format(Locale.CHINA, "%d", currentCar));
    }

    /**
     * position is the 0-based car index, or -1 for a placeholder; a placeholder gets no image and
     * always the normal size, because currentCar - 1 is never -1 once cars exist.
     */
    public void addBrandView(JSONObject brand, int position) throws JSONException {
        View item = LayoutInflater.from(context).inflate(R.layout.item_home_brand, null);
        SimpleDraweeView view = (SimpleDraweeView)item.findViewById(R.id.home_brand_image);
        RelativeLayout root = (RelativeLayout)item.findViewById(R.id.home_brand_block);
        if (brand != null && brand.has("car_logo")) {
            view.setImageURI(Uri.parse(ImageApi.carImageUrl(brand.getString("car_logo"))));
        }
        view.setLayoutParams(brandLayoutParams(view, position));
        // Every view but the last car gets right padding of brandSpacing; placeholders at -1 get
        // it too.
        if (position < carCount - 1) {
            root.setPadding(0, 0, brandSpacing, 0);
        }
        carBrandsBlock.addView(item);
    }

    /**
     * Changes and returns the view's own params object; it takes effect only when the caller
     * passes it to setLayoutParams, as both call sites do.
     */
    public RelativeLayout.LayoutParams brandLayoutParams(SimpleDraweeView view, int position) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        if (position == currentCar - 1) {
            params.width = selectedBrandSize;
            params.height = selectedBrandSize;
        }else {
            params.width = brandSize;
            params.height = brandSize;
        }

        return params;
    }

    public void refreshLoginState() {
        if (!isLoggedIn()) {
            goAddCarView.setVisibility(View.GONE);
            myCarsView.setVisibility(View.GONE);
            goLoginView.setVisibility(View.VISIBLE);
        }else {
            goLoginView.setVisibility(View.GONE);
            // Only a logged-in user gets a car request; loadCars still checks hasValidMember
            // before calling the API.
            loadCars();
        }
    }

    /**
     * Sets the banner and goods callbacks, which loadBannersWithToken and loadRecommendedGoods in
     * bindViews then run, and starts the headline request; each response fills its own section and
     * hides it on an empty or failed result.
     */
    public void initData() {
        final ApiResponse response = new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Any status other than 200, an empty array or an error hides the carousel;
                // earlier banners stay in the list but are no longer shown.
                if (statusCode == 200) {
                    if (getJsonArray().length() < 1) {
                        carousel.setVisibility(View.GONE);
                    }else {
                        int length = getJsonArray().length();
                        banners.clear();
                        for (int i = 0;i < length; i++) {
                            banners.add(getJsonArray().getJSONObject(i));
                        }
                        carousel.setVisibility(View.VISIBLE);
                        carousel.setPageCount(banners.size());
                        CirclePageIndicator indicator = (CirclePageIndicator) carousel.findViewById(R.id.indicator);
                        // A single banner gets no page indicator; two or more lift it 7.5 dp from
                        // the bottom, 15 px at density 2.
                        if (banners.size() < 2) {
                            if (indicator != null) {
                                indicator.setVisibility(View.GONE);
                            }
                        }else {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicator.getLayoutParams();
                            params.setMargins(0, 0, 0, (int)(AppUtils.getDensity(context) * 7.5));
                            indicator.setLayoutParams(params);
                        }
                    }
                }else {
                    carousel.setVisibility(View.GONE);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                carousel.setVisibility(View.GONE);
                return null;
            }
        };
        imageApi.setCallback(response);

        goodsApi.setCallback(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Replaces the whole grid with the response; an error leaves the current items.
                List<JSONObject> items = new ArrayList<>();
                int length = getJsonArray().length();
                for (int i = 0;i < length; i++) {
                    items.add(getJsonArray().getJSONObject(i));
                }
                goodsAdapter.setItems(items);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
        final ApiResponse headlinesResponse = new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                List<JSONObject> items = new ArrayList<>();
                int length = getJsonArray().length();
                if (length == 0) {
                    headlinesList.setVisibility(View.GONE);
                }else {
                    for (int i = 0;i < length; i++) {
                        items.add(getJsonArray().getJSONObject(i));
                    }
                    // Appending the first headline lets the handler scroll onto an identical last
                    // row and then jump to row 0 without a visible reset.
                    if (items.size() > 1) {
                        items.add(getJsonArray().getJSONObject(0));
                    }
                    headlinesAdapter.setItems(items);
                    // Restarting clears pending steps, so a repeated headline load never runs two
                    // cycles; the first step follows 3000 ms later.
                    handler.removeMessages(100);
                    handler.removeMessages(101);
                    handler.sendEmptyMessageDelayed(100, 3000);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        };
        final ArticleApi api = new ArticleApi(context);
        api.loadByCategory(4, headlinesResponse);
    }

    /**
     * A tap opens the goods page with the id parsed by parseIntOrZero, then raises the local
     * view_number by 1 (starting at 1 if absent) and replaces the row, so the grid shows the new
     * count without a reload.
     */
    public SimpleTouchListener createGoodsListener(RecyclerView recycler) {
        return new SimpleTouchListener(context, recycler, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject item = goodsAdapter.getItem(position);
                if (item.has("goods")) {
                    JSONObject goods = item.getJSONObject("goods");
                    if (goods != null && goods.has("id")) {
                        Intent intent = new Intent(context, Goods.class);
                        intent.putExtra("id", ValidationUtils.parseIntOrZero(goods.getString("id")));
                        context.startActivity(intent);
                        if (goods.has("view_number")) {
                            goods.put("view_number", goods.getInt("view_number") + 1);
                        }else {
                            goods.put("view_number", 1);
                        }
                        item.put("goods", goods);
                        goodsAdapter.replaceItem(item, position);
                    }
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        });
    }

    public SimpleTouchListener createHeadlinesListener(RecyclerView recycler) {
        return new SimpleTouchListener(context, recycler, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                // Items without _id do nothing; the appended copy at the end opens the same
                // article as the first row.
                JSONObject item = headlinesAdapter.getItem(position);
                if (item.has("_id")) {
                    Intent intent = new Intent(context, ArticleDetail.class);
                    try {
                        intent.putExtra("_id", item.getString("_id"));
                    }catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    context.startActivity(intent);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // wei, join and recruit open WebActivity with type 1, 2 and 3; feedback needs both a login
        // and a valid member, otherwise it sends the user to the login screen (request code 100)
        // or to phone binding.
        switch (v.getId()) {
            case R.id.ll_wei:
                intent=new Intent(getActivity(), WebActivity.class);
                intent.putExtra("type",1);
                startActivity(intent);
                break;
            case R.id.ll_baoyang:
                intent=new Intent(getActivity(), BaoyangActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_chexian:
                //车险
                intent=new Intent(getActivity(), ChexianActivity.class);
                startActivity(intent);
                break;
            case R.id.ll_fankui:
                //反馈
                if(!isLoggedIn()){
                    Toaster.showToast("需要先登录！",getActivity());
                    intent=new Intent(getActivity(), Login.class);
                    startActivityForResult(intent,100);
                }else {
                    if(!hasValidMember()){//未绑定手机
                        Toaster.showToast("需要先绑定手机！",getActivity());
                        intent=new Intent(getActivity(), Phone.class);
                        startActivity(intent);
                    }else{
                        intent=new Intent(getActivity(), AdvbackActivity.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.ll_join:
                intent=new Intent(getActivity(), WebActivity.class);
                intent.putExtra("type",2);
                startActivity(intent);
                break;
            case R.id.ll_recruit:
                intent=new Intent(getActivity(), WebActivity.class);
                intent.putExtra("type",3);
                startActivity(intent);
                break;
        }
    }
}
