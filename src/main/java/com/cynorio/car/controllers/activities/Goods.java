/*
 * Shows one goods item. It reads the goods id and mode flags from the launching Intent, then loads
 * the item through GoodsApi to fill the name, price, score, reference price, the HTML detail tab
 * and the image carousel, and loads a shared buy-explanation text into the second tab. A Cart
 * bound to the member id from localStore drives the cart badge, which is refreshed on create, on
 * resume and after cart results. Collecting, exchanging and buying first check login and a bound
 * member. Quantity is picked in a CartAdd screen whose result returns to onActivityResult carrying
 * the tapped view id. Sharing builds one popup and sends title, URL, image and text through the
 * UMeng share SDK.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.tabs.TabPagerAdapter;
import cc.eltanix.widget.CustomPopup;
import cc.eltanix.widget.MTextView;
import cc.eltanix.widget.TabLayoutIndicator;

import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ViewListener;
import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.cynorio.car.R;
import com.cynorio.car.api.Cart;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Product.CartAdd;
import com.cynorio.car.controllers.activities.Product.Exchange;
import com.cynorio.car.controllers.activities.Product.WindUp;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.controllers.fragments.html.HtmlDetailFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its layout id comes from getLayoutId, and onCreate resets favourite before initViews wires the
 * views and starts the loads.
 */
public class Goods extends BaseActivity {
    private final static int LAYOUT_ID = R.layout.activity_goods;
    /**
     * Both constants are 1000, but onActivityResult tests this one against the result code, so a
     * child that finishes with 1000 triggers a cart refresh whatever request launched it.
     */
    public final static int RESULT_REQUEST_CODE = 1000;
    /**
     * Request code for both the cart screen and CartAdd; a result under it with RESULT_OK and a
     * view_id extra is dispatched to addToCart or goBuy.
     */
    public final static int REQUEST_CODE = 1000;
    protected GoodsApi goodsApi;

    public int goodsId;
    /**
     * Follows the server's favourite flag: the goods load sets it from isFavourite, and goCollect
     * passes the current value to collect() before flipping it on a 200 reply.
     */
    public boolean favourite;
    /**
     * True only when the Intent extra "from" equals "mall"; it selects the Intent flags used when
     * opening the cart screen.
     */
    public boolean fromMall;
    /**
     * Set when the screen was opened from a list with collect=true; back() then reports to that
     * list whether the item is still favourited.
     */
    public boolean collectedFromList;
    protected ImageView collectIcon;
    public View cartView;
    public Cart cartManager;
    public View cartNotEmptyView;
    public int listPosition = 0;

    protected CarouselView carousel;
    protected MTextView goodsName;
    protected TextView categoryView;
    protected TextView priceView, referPriceView, scoresView;

    public Handler handler = new Handler();


    protected TabLayout tabs;
    public ViewPager pager;
    public TabPagerAdapter tabAdapter;
    public HtmlDetailFragment detailFragment;
    public HtmlDetailFragment buyExplainFragment;
    protected View normalTitle, exchangeBlock;
    protected LinearLayout shareLayout;
    ImageView firstBanner;


    String shareText = "示例车服";
    String shareTitle = "示例车服";
    String shareUrl = "";
    protected JSONObject goodsJson;
    /**
     * Comma-split entries of the goods "image" field. Each entry is parsed as an int image id for
     * ImageApi.buildImageUrl rather than used as a URL. It stays null until a goods load with an
     * image succeeds.
     */
    protected String[] imageUrls;
    public UMImage shareImage = null;
    /**
     * 0 when no member JSON with an int id is stored; goBuy treats values below 1 as logged out.
     */
    int memberId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        favourite = false;
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    public void initViews() {
        View collectButton = findViewById(R.id.go_collect);


        setTitle("详情");
        // memberId must be read before the Cart is built, since the Cart is bound to that id.
        loadMemberId();
        cartManager = new Cart(memberId);
        // cartNotEmptyView has not been looked up yet, so this call skips the query; the call
        // after the views are found does the real refresh.
        updateCartVisibility();
        cartNotEmptyView = findViewById(R.id.cart_not_empty);
        cartView = findViewById(R.id.shop_cart);
        tabs = (TabLayout) findViewById(R.id.tabs);
        pager = (ViewPager) findViewById(R.id.pager);

        //init a pager
        detailFragment = HtmlDetailFragment.newInstance(appContext, localStore);
        buyExplainFragment = HtmlDetailFragment.newInstance(appContext, localStore);
        if (pager != null) {
            tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
            tabAdapter.addTab("详情", detailFragment);
            tabAdapter.addTab("购买说明", buyExplainFragment);
            pager.setAdapter(tabAdapter);
        }

        if (tabs != null) {
            // Passing true makes the tabs follow later changes to the adapter; the first tab is
            // then selected explicitly.
            tabs.setupWithViewPager(pager, true);
            TabLayout.Tab tab = tabs.getTabAt(0);
            if (tab != null) {
                tab.select();
            }

            // Deferred with post so the indicator widths are applied after the tab strip has been
            // laid out.
            tabs.post(new Runnable() {
                @Override
                public void run() {
                    TabLayoutIndicator.setIndicator(tabs, 30, 30);
                }
            });
        }

        // hasExtra is checked first, so getStringExtra is not null when equals is called.
        if (getIntent() != null && getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("mall")) {
            fromMall = true;
        } else {
            fromMall = false;
        }


        carousel = (CarouselView) findViewById(R.id.images);

        DisplayMetrics dm = new DisplayMetrics();
        super.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Carries the screen width in pixels as the "w" parameter of every carousel image URL.
        final Map params = new HashMap();
        params.put("w", AppUtils.getWidthPixels(appContext));
        // Pages are built lazily by the carousel; the page count is set only in the goods
        // callback, after imageUrls has been assigned.
        carousel.setViewListener(new ViewListener() {
            @Override
            public View setViewForPosition(int position) {
                View customView = getLayoutInflater().inflate(R.layout.item_banner, null);
                SimpleDraweeView carouselImage = (SimpleDraweeView) customView.findViewById(R.id.banner_image);
                // Guards against a position outside imageUrls; such a page is returned with no
                // image.
                if (imageUrls.length > position && position > -1) {
                    carouselImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageUrls[position]), params)));
                    // Only the first page view built is kept, with its drawing cache enabled, in
                    // firstBanner.
                    if (position == 0 && firstBanner == null) {
                        firstBanner = carouselImage;
                        firstBanner.setDrawingCacheEnabled(true);
                    }
                }
                return customView;
            }
        });
        goodsApi = new GoodsApi(appContext);
        normalTitle = findViewById(R.id.normal_title);
        exchangeBlock = findViewById(R.id.exchange_block);
        priceView = (TextView) findViewById(R.id.goods_price);
        referPriceView = (TextView) findViewById(R.id.refer_price);
        scoresView = (TextView) findViewById(R.id.goods_scores);
        shareLayout = (LinearLayout) findViewById(R.id.go_share);
        categoryView = (TextView) findViewById(R.id.category_title);
        collectIcon = (ImageView) findViewById(R.id.collect_new_icon);

        // The share image is the app icon until the goods load brings a first image.
        shareImage = new UMImage(appContext, R.mipmap.ic_launcher);
        // The goods load starts only for a positive id; an id of 0 or a missing extra leaves the
        // page with its layout defaults.
        if (getIntent() != null && getIntent().hasExtra("id")) {
            Intent intent = getIntent();
            goodsId = intent.getIntExtra("id", 0);
            shareUrl = "https://shop.example/wechat/share/goods?id=" + goodsId;
            if (goodsId > 0) {
                initData(goodsId);
            }

            // The position is recorded only when both extras exist and collect is true; otherwise
            // back() never sets a result.
            if (intent.hasExtra("position") && intent.hasExtra("collect") && intent.getBooleanExtra("collect", true)) {
                listPosition = intent.getIntExtra("position", 0);
                collectedFromList = true;
            }
        }

        // Mall mode hides the normal title and collect button, shows the exchange block, and shows
        // the name in goods_name without indent. Other modes use goods_title. The share URL set
        // earlier is replaced here in both branches. goodsName is assigned after initData has
        // started, and initData checks it for null before writing the name.
        if (getIntent() != null && getIntent().hasExtra("mall") && getIntent().getBooleanExtra("mall", false)) {
            shareUrl = "https://shop.example/wechat/share/detail?id=" + goodsId;
            normalTitle.setVisibility(View.GONE);
            exchangeBlock.setVisibility(View.VISIBLE);
            if (collectButton != null) {
                collectButton.setVisibility(View.GONE);
            }
            goodsName = (MTextView) findViewById(R.id.goods_name);
            goodsName.setIndent(0);
        } else {
            shareUrl = "https://shop.example/wechat/share/goods?id=" + goodsId;
            normalTitle.setVisibility(View.VISIBLE);
            exchangeBlock.setVisibility(View.GONE);
            goodsName = (MTextView) findViewById(R.id.goods_title);
        }

        // A separate local GoodsApi, built without the context, that loads only the shared
        // settings.
        GoodsApi goodsApi = new GoodsApi();
        goodsApi.loadSettings(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject jsonObject = getJsonObject();
                // A missing key or a failed request both show the same centered fallback paragraph
                // in the buy-explanation tab.
                if(jsonObject.has("buy_explain")){
                    buyExplainFragment.content.setHtml(jsonObject.getString("buy_explain"));
                } else {
                    buyExplainFragment.content.setHtml("<p style='text-align:center;'>暂无购买说明</p>");
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                buyExplainFragment.content.setHtml("<p style='text-align:center;'>暂无购买说明</p>");
                return null;
            }
        });


        // The views are found now, so this call performs the first real cart query.
        updateCartVisibility();

        // Opens the cart tab (tab 1) of YiTuMall. Outside mall mode the Intent is marked
        // no-history and brought to front; in mall mode its flags are replaced outright.
        cartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //去购物车
                Intent intent = new Intent(Goods.this, YiTuMall.class);
                intent.putExtra("tab", 1);
                if (!fromMall) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                } else {
                    intent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
    }

    /**
     * Shows the not-empty badge when the cart load parses and hides it on an error. Nothing
     * happens while cartNotEmptyView is null.
     */
    protected void updateCartVisibility() {
        if (cartNotEmptyView != null) {
            cartManager.load(new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    cartNotEmptyView.setVisibility(View.VISIBLE);
                    return null;
                }

                @Override
                public ApiResponse parseError() {

                    cartNotEmptyView.setVisibility(View.GONE);
                    return null;
                }
            });
        }

    }

    /**
     * Fills the page from the "goods" object; each field is written only if its key exists and its
     * view is non-null. Missing keys leave the layout defaults, and a failed request changes
     * nothing.
     */
    public void initData(int goodsId) {
        goodsApi.loadGoodsById(goodsId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject data = getJsonObject();

                if (data.has("goods") && data.getJSONObject("goods") != null) {
                    // Kept for setNumber, addToCart and goBuy, which pass it on as the item's
                    // details.
                    goodsJson = data.getJSONObject("goods");
                    //商品名称
                    if (goodsJson.has("name") && goodsName != null) {
                        goodsName.setMText(goodsJson.getString("name"));
                    }
                    //商品价格
                    if (goodsJson.has("price") && priceView != null) {
                        priceView.setText(goodsJson.getString("price"));
                    }

                    // The brief becomes the share text, but in normal mode the category name
                    // overwrites it further down.
                    if (goodsJson.has("brief")) {
                        shareText = goodsJson.getString("brief");
                    }

                    //评分
                    if (goodsJson.has("score") && scoresView != null) {
                        // A score of 0 or less hides the score view instead of showing it.
                        if (goodsJson.getInt("score") > 0) {
                            scoresView.setText(goodsJson.getString("score"));
                        } else {
                            scoresView.setVisibility(View.GONE);

                        }
                    }
                    //参考价格
                    if (goodsJson.has("reference_price") && referPriceView != null) {
                        referPriceView.setText(goodsJson.getString("reference_price"));
                        // Strikes the reference price through so it reads as the old price next to
                        // the current one.
                        referPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    }


                    //html内容
                    if (goodsJson.has("content")) {
                        detailFragment.content.setHtml(goodsJson.getString("content"));
                    }


                    //初始化图片
                    if (goodsJson.has("image")) {
                        // For example, "12,34" gives two entries, a two-page carousel and a
                        // visible indicator.
                        imageUrls = goodsJson.getString("image").split(",");
                        if (imageUrls.length > 0) {
                            carousel.setVisibility(View.VISIBLE);
                            carousel.setPageCount(imageUrls.length);
                            CirclePageIndicator indicator = (CirclePageIndicator) carousel.findViewById(R.id.indicator);

                            // One image hides the indicator. With more images it gets a bottom
                            // margin of 7 density units, so a density of 2.0 gives 14 px.
                            if (imageUrls.length < 2) {
                                if (indicator != null) {
                                    indicator.setVisibility(View.GONE);
                                }
                            } else {
                                if (indicator != null) {
                                    FrameLayout.LayoutParams param = (FrameLayout.LayoutParams) indicator.getLayoutParams();

                                    param.setMargins(0, 0, 0, (int) (AppUtils.getDensity(appContext) * 7.0));
                                    indicator.setLayoutParams(param);
                                }
                            }
                            //初始化分享图片
                            if (imageUrls.length > 0) {
                                // The share image becomes the first image id scaled to 270 by 270,
                                // replacing the app icon set in initViews.
                                shareImage = new UMImage(appContext, ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageUrls[0]), ImageApi.putParam(ImageApi.newParams("w", 270.0F), "h", 270.0F)));          //分享图标
                            } else {
                                shareImage = new UMImage(appContext, R.mipmap.ic_launcher);          //分享图标
                            }
                        }
                    }
                }


                // The category is shown only in normal mode, where it also becomes the share text.
                if (normalTitle.getVisibility() == View.VISIBLE) {
                    if (data.has("category_name") && categoryView != null) {
                        categoryView.setText(data.getString("category_name"));
                        shareText = categoryView.getText().toString();
                    }
                }
                // A missing isFavourite key counts as not favourited, and the icon is reset to
                // match in both branches.
                if (data.has("isFavourite") && data.getBoolean("isFavourite")) {
                    favourite = true;
                    setIconDrawable(collectIcon, R.drawable.like_new_touch);
                } else {
                    favourite = false;
                    setIconDrawable(collectIcon, R.drawable.like_new);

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
     * Checks run in order: without login the Login screen opens (request 100); without a bound
     * member the Phone screen opens; only then is collect() called.
     */
    public void goCollect(View v) {
        if (!isLoggedIn()) {
            Toaster.showToast("需要先登录！", this);
            Intent intent = new Intent(this, Login.class);
            startActivityForResult(intent, 100);
            return;
        }

        if (!hasValidMember()) {
            Toaster.showToast("需要先绑定手机！", this);
            startActivity(new Intent(this, Phone.class));
            return;
        }

        goodsApi.collect(goodsId, favourite, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Any reply parsed without error but with a status other than 200 leaves favourite
                // unchanged and shows the status code.
                if (statusCode == 200) {
                    // The icon and message follow the value before the flip: false means the item
                    // was just collected.
                    if (!favourite) {
                        setIconDrawable(collectIcon, R.drawable.like_new_touch);
                        Toaster.showToast("商品收藏成功", appContext);
                    } else {
                        setIconDrawable(collectIcon, R.drawable.like_new);
                        Toaster.showToast("取消商品收藏成功", appContext);
                    }
                    favourite = !favourite;
                } else {
                    Toaster.showToast("(-2, " + statusCode + ") 操作失败", appContext);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // 401 and 403 send the user to Login. Other errors show the server's message from
                // the x-api-message header after AppUtils.decodeParam.
                if (statusCode == 401 || statusCode == 403) {
                    Intent i = new Intent(Goods.this, Login.class);
                    startActivity(i);
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                return null;
            }
        });
    }

    public void goShare(View v) {
        showShareDialog(v);
    }

    /**
     * Built on the first share tap and reused afterwards, so each later tap only shows it again.
     */
    CustomPopup sharePopup = null;

    public void showShareDialog(View v) {
        if (sharePopup != null) {
            sharePopup.showAtGravity(v);
        } else {
            sharePopup = new CustomPopup.Builder()
                    .setContext(appContext)
                    .setLayoutId(R.layout.share_pop)
                    .setHandler(handler)
                    .setTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            // Returning false leaves touches unconsumed, so they still reach the
                            // popup's own handling.
                            return false;
                        }
                    }).setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                    .setGravity(Gravity.BOTTOM)
                    .setAnimationStyle(R.style.pop_in_pop_anim)
                    .setClickListener(R.id.share_wx, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            //分享微信
                            shareTo(SHARE_MEDIA.WEIXIN);
                        }
                    })
                    .setClickListener(R.id.share_wx_circle, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareTo(SHARE_MEDIA.WEIXIN_CIRCLE);

                        }
                    })
                    .setClickListener(R.id.share_qq, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareTo(SHARE_MEDIA.QQ);
                        }
                    })
                    .setClickListener(R.id.share_wb, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareTo(SHARE_MEDIA.SINA);
                        }
                    }).build();
            sharePopup.showAtGravity(v);
        }
    }


    public void shareTo(SHARE_MEDIA platform) {
        // Every platform except Sina gets title, target URL, image and text as separate parts.
        if (platform != SHARE_MEDIA.SINA) {
            new ShareAction(this).setPlatform(platform)
                    .withTitle(shareTitle)
                    .withTargetUrl(shareUrl)
                    .withMedia(shareImage)
                    .withText(shareText)
                    .setCallback(createShareListener())
                    .share();
        } else {
            // Sets the SDK's static redirect URL before any Sina share, so it applies to later
            // Sina shares too.
            Config.REDIRECT_URL = "http://shop.example/";
            // With the Sina app installed, everything goes into one text joined by "#". For
            // example, title "A", text "B" and URL "u" give "A#B#u". Without the app, the full
            // share used for other platforms is sent.
            if (UMShareAPI.get(getApplicationContext()).isInstall(Goods.this, SHARE_MEDIA.SINA)) {
                new ShareAction(this).setPlatform(platform)
                        .withText(shareTitle + "#" + shareText + "#" + shareUrl)
                        .withMedia(shareImage)
                        .setCallback(createShareListener())
                        .share();
            }else{
                new ShareAction(this).setPlatform(platform)
                        .withTitle(shareTitle)
                        .withTargetUrl(shareUrl)
                        .withMedia(shareImage)
                        .withText(shareText)
                        .setCallback(createShareListener())
                        .share();
            }
        }
    }

    /**
     * Each share gets a new listener that only shows a toast for success, error or cancel.
     */
    public UMShareListener createShareListener() {
        return new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                Toaster.showToast("分享成功!", appContext);

            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {
                Toaster.showToast("分享失败!", appContext);

            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toaster.showToast("撤销分享!", appContext);

            }
        };
    }


    /**
     * Logged-out users go to Login; logged-in users without a bound member go to Phone. Only then
     * does Exchange open with the goods id.
     */
    public void goExchange(View v) {

        if (isLoggedIn()) {
            if (!hasValidMember()) {
                Toaster.showToast("需要先绑定手机！", this);
                startActivity(new Intent(this, Phone.class));
                return;
            }
            //去兑换
            Intent i = new Intent(this, Exchange.class);
            i.putExtra("id", goodsId);
            startActivity(i);
        } else {
            Intent intent = new Intent(this, Login.class);
            startActivity(intent);
        }


    }

    public void setIconDrawable(ImageView imageView, int resId) {
        // getDrawable with a Theme exists only from API 21, the level above KITKAT_WATCH; older
        // devices use the one-argument form.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            imageView.setImageDrawable(getResources().getDrawable(resId, getTheme()));
        } else {
            imageView.setImageDrawable(getResources().getDrawable(resId));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode == 1000 时刷新购物车状态
        if (resultCode == Goods.RESULT_REQUEST_CODE) {
            updateCartVisibility();
        } else if (resultCode == RESULT_OK && requestCode == REQUEST_CODE && data != null && data.hasExtra("view_id")) {
            switch (data.getIntExtra("view_id", 0)) {
                case R.id.add_to_cart:
                    addToCart(data);
                    break;
                case R.id.buy_now:
                    goBuy(data);
                    break;
            }

        }
        // Every result is also forwarded to the share SDK, which needs it to finish share flows
        // that leave the app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void back(View view) {
        // The list hears back only when it opened a collected item that is now unfavourited, so it
        // can act on listPosition.
        if (collectedFromList && !favourite) {
            Intent intent = new Intent();
            intent.putExtra("position", listPosition);
            intent.putExtra("isFavourite", favourite);
            setResult(RESULT_OK, intent);
        }
        super.back(view);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so cartManager is normally already set and the
        // cart is queried again. The member is read again, so a login made meanwhile gets its
        // own cart.
        int lastMemberId = memberId;
        loadMemberId();
        if (cartManager == null || memberId != lastMemberId) {
            cartManager = new Cart(memberId);
        }
        updateCartVisibility();

    }

    /**
     * Opens CartAdd to pick a quantity, passing the goods JSON and the id of the tapped view. That
     * id comes back in the result and chooses between adding to the cart and buying.
     */
    public void setNumber(View view) {
        Intent intent = new Intent(this, CartAdd.class);
        intent.putExtra("id", goodsId);
        intent.putExtra("member", memberId);
        if (categoryView != null) {
            intent.putExtra("category_title", categoryView.getText().toString());
        } else {
            intent.putExtra("category_title", "");
        }

        // Needs goodsJson from the goods load; it is null before that load succeeds, and then
        // nothing opens.
        if (goodsJson == null) {
            return;
        }
        intent.putExtra("item", goodsJson.toString());
        intent.putExtra("view_id", view.getId());

        startActivityForResult(intent, REQUEST_CODE);
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);

    }

    /**
     * Defaults to one unit. Success and failure both refresh the badge, and an exception thrown
     * while adding is printed without any message to the user.
     */
    public void addToCart(Intent data) {
        int count = 1;
        if (data != null && data.hasExtra("number")) {
            count = data.getIntExtra("number", 1);
        }
        try {
            cartManager.add(goodsId, count, goodsJson).save(new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    updateCartVisibility();
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    updateCartVisibility();
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Builds a one-item order keyed "cart-" plus the goods id, so goods 42 with number 3 gives
     * {"cart-42":{"id":42,"number":3,"detail":{...}}}. It then opens WindUp with fromCart false.
     * Without a member id it opens Login instead.
     */
    public void goBuy(Intent data) {
        int count = 1;
        if (data != null && data.hasExtra("number")) {
            count = data.getIntExtra("number", 1);
        }
        if (memberId < 1) {
            startActivity(new Intent(this, Login.class));
        } else {
            JSONObject order = new JSONObject();
            JSONObject cart = new JSONObject();
            try {
                cart.put("id", goodsId);
                cart.put("number", count);
                cart.put("detail", goodsJson);
                order.put("cart-" + goodsId, cart);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Intent intent = new Intent(this, WindUp.class);
            intent.putExtra("member", memberId);
            intent.putExtra("fromCart", false);
            intent.putExtra("data", order.toString());
            startActivity(intent);
        }
    }

    /**
     * A missing member object key, a missing id or an id that is not an int all raise
     * JSONException here and leave memberId at 0.
     */
    public void loadMemberId() {
        try {
            JSONObject member = localStore.getJson("member");
            memberId = member.getInt("id");
        } catch (JSONException e) {
            memberId = 0;
        }

    }
}
