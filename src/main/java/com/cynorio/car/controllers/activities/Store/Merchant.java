/*
 * Shows one store's detail page from a JSON string passed in the launching intent, then refreshes
 * it through StoreApi. onCreate calls parseIntent, which fills the id, coordinates and
 * collection-origin fields and then calls initViews. initViews binds the views, the banner
 * carousel, the fading header, the score and the counts, and ends by calling initData for the
 * server fetch. The JSON objects storeResponse and storeDetails are shared by the click handlers,
 * and isFavourite is the state that collect toggles and back reports. Clicks open comments, the
 * map, route navigation, a phone call, maintenance or the collect request.
 */
package com.cynorio.car.controllers.activities.Store;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.MapNavigator;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.StaticScrollView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.CirclePageIndicator;
import com.synnapps.carouselview.ViewListener;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Maintenance;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Map;
import com.cynorio.car.controllers.activities.Profile.Phone;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Merchant extends BaseActivity implements View.OnClickListener {
    public TextView storeName;
    public TextView mallTime;
    public TextView serviceCount;
    public TextView address;
    public TextView storeDistance;
    public TextView storeScore;
    public TextView commentNumber;
    public WebView  storeDetail;
    public LinearLayout starsLayout;
    public ImageButton backButton;
    public ImageButton collectButton;
    public View callButton;
    public View seeCommentsView;
    public StaticScrollView scrollPage;

    /**
     * These two icons sit in the scroll header; they are hidden at first and are shown only once
     * the page has scrolled past headerHeight.
     */
    private ImageView backButtonIcon;
    private ImageView collectButtonIcon;
    private View baseHeader;
    private View scrollHeader;
    /**
     * Scroll distance in pixels over which the base header fades out and the scroll header fades
     * in, set in initViews to 44 times the screen density.
     */
    private float headerHeight;

    /**
     * storeId, storeX and storeY are read only from the intent JSON in parseIntent; the later
     * server refresh replaces storeDetails but does not update these fields.
     */
    public int storeId = 0;
    public boolean isFavourite = false;
    /**
     * fromCollect and collectPosition are set only when the intent carries a true "collect" extra,
     * and are used by back to return a result.
     */
    public boolean fromCollect = false;
    public int collectPosition = 0;
    public double storeX = 0;
    public double storeY = 0;

    private CarouselView banners;
    /**
     * Comma-split entries of the store's "image" field, read lazily by the carousel's view
     * listener when each page is built.
     */
    private String[] imageUrls;

    /**
     * storeResponse is the whole intent JSON (counts, distance, level); storeDetails is its nested
     * "store" object until initData replaces it with the server response.
     */
    private JSONObject storeResponse;
    private JSONObject storeDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("门店详情");
        // A JSONException anywhere in parsing or view setup is only printed; if it is thrown
        // before initViews is reached, the views stay unbound and no data is fetched.
        try {
            parseIntent();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_merchant;
    }

    protected void parseIntent() throws JSONException {
        // Without a "store" extra, both JSON fields stay null and initViews still runs, leaving
        // the ids at 0 and the score at the 5-star default.
        if(getIntent() != null && getIntent().hasExtra("store")) {
            storeResponse = new JSONObject(getIntent().getStringExtra("store"));
            if(storeResponse.has("store")) {
                storeDetails = storeResponse.getJSONObject("store");
            }
            // Each key is read only if present, so a partial store object leaves the matching
            // field at its default of 0.
            if(storeDetails != null && storeDetails.has("id")) {
                storeId = storeDetails.getInt("id");
            }
            if(storeDetails != null && storeDetails.has("x")) {
                storeX = storeDetails.getDouble("x");
            }
            if(storeDetails != null && storeDetails.has("y")) {
                storeY = storeDetails.getDouble("y");
            }
            if(getIntent().hasExtra("collect") && getIntent().getBooleanExtra("collect", false)) {
                fromCollect = true;
                // A missing "position" extra gives -1, which back would then send to the caller.
                collectPosition = getIntent().getIntExtra("position", -1);
            }
        }
        initViews();
    }

    protected void initViews() throws JSONException {
        // Reset before initData resolves, so the collect state shown until the server answers is
        // "not favourite".
        isFavourite = false;
        // Example: at density 3.0 this threshold is 132 pixels of scroll.
        headerHeight = 44 * AppUtils.getDensity(appContext);

        storeName = (TextView) findViewById(R.id.store_name);
        mallTime = (TextView) findViewById(R.id.mall_time);
        banners = (CarouselView) findViewById(R.id.banners);
        backButton = (ImageButton) findViewById(R.id.back_button);
        collectButton = (ImageButton) findViewById(R.id.collect_button);
        serviceCount = (TextView) findViewById(R.id.service_people);
        address = (TextView) findViewById(R.id.address);
        storeDistance = (TextView) findViewById(R.id.store_distance);
        storeScore = (TextView) findViewById(R.id.store_score);
        commentNumber = (TextView) findViewById(R.id.comment_number);
        storeDetail = (WebView) findViewById(R.id.store_detail);
        starsLayout = (LinearLayout) findViewById(R.id.stars);
        callButton = findViewById(R.id.call);
        seeCommentsView = findViewById(R.id.see_comments);
        backButtonIcon = (ImageView) findViewById(R.id.back_button_icon);
        collectButtonIcon = (ImageView) findViewById(R.id.collect_button_icon);

        backButtonIcon.setVisibility(View.GONE);
        collectButtonIcon.setVisibility(View.GONE);

        baseHeader = findViewById(R.id.base_header);
        scrollHeader = findViewById(R.id.scroll_header);

        scrollPage = (StaticScrollView) findViewById(R.id.scroll_page);
        // Cross-fades the two headers by scroll offset: with headerHeight 132 and offsetY 66 the
        // ratio is 0.5, so each header gets alpha 0.5 and the icons stay hidden.
        scrollPage.setListener(new StaticScrollView.ScrollListener() {
            @Override
            public void onScrolled(int offsetX, int offsetY, int oldOffsetX, int oldOffsetY) {
                float ratio = (float)offsetY / headerHeight;

                // At or past the threshold the alphas are pinned to 1 and 0, and the visibility
                // and alpha checks skip the setters when nothing would change.
                if(ratio >= 1.f) {
                    if(scrollHeader.getAlpha() < 1.f) {
                        scrollHeader.setAlpha(1.f);
                    }
                    if(baseHeader.getAlpha() > 0.f) {
                        baseHeader.setAlpha(0.f);
                    }
                    if(collectButtonIcon.getVisibility() == View.GONE) {
                        collectButtonIcon.setVisibility(View.VISIBLE);
                    }
                    if(backButtonIcon.getVisibility() == View.GONE) {
                        backButtonIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    baseHeader.setAlpha(1.f - ratio);
                    scrollHeader.setAlpha(ratio);
                    if(collectButtonIcon.getVisibility() == View.VISIBLE) {
                        collectButtonIcon.setVisibility(View.GONE);
                    }
                    if(backButtonIcon.getVisibility() == View.VISIBLE) {
                        backButtonIcon.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollDown(int offsetX, int offsetY) {

            }

            @Override
            public void onScrollUp(int offsetX, int offsetY) {

            }
        });

        // Must run after the view lookups, since it needs banners, and it reads storeDetails,
        // which parseIntent has already filled.
        initBanners();

        // Start with the plain white collect icon; initData switches it to the active one if the
        // server marks the store as a favourite.
        if(backButton != null) {
            backButton.setImageDrawable(getTintedDrawable(R.drawable.back, R.color.white));
        }
        if(collectButton != null) {
            collectButton.setImageDrawable(getTintedDrawable(R.drawable.collect, R.color.white));
        }

        if(storeResponse != null && storeDetails != null) {
            if (storeName != null && storeDetails.has("name")) {
                storeName.setText(storeDetails.getString("name"));
            }
            if (mallTime != null && storeDetails.has("start_time") && storeDetails.has("end_time")) {
                // Both times are multiplied by 1000 before formatting as HH:mm, and the result is
                // joined by a dash into one range string.
                String time = DateUtils.formatTime(storeDetails.getLong("start_time")*1000, "HH:mm") + "—";
                time += DateUtils.formatTime(storeDetails.getLong("end_time")*1000, "HH:mm");
                mallTime.setText(time);
            }
            if (address != null && storeDetails.has("address")) {
                address.setText(storeDetails.getString("address"));
            }
            if(serviceCount != null && storeResponse.has("main_count")) {
                // A count of zero or less hides the label instead of showing a zero.
                if(storeResponse.getInt("main_count") > 0) {
                    serviceCount.setText("已有" + storeResponse.getInt("main_count") + "人保养");
                } else {
                    serviceCount.setVisibility(View.GONE);
                }
            }
            if (storeDistance != null && storeResponse.has("distance")) {
                double distance = storeResponse.getDouble("distance");
                // Distances above 1000 show in kilometres with two decimals (1534 becomes
                // "1.53km"); 1000 or less shows whole metres (1000 becomes "1000m").
                if (distance > 1000) {
                    storeDistance.setText(String.format(Locale.CHINA, "%.2fkm", distance/1000));
                } else {
                    storeDistance.setText(String.format(Locale.CHINA, "%.0fm", distance));
                }
            } else if (storeDistance != null) {
                storeDistance.setText("0.0km");
            }
        }

        // A JSON null level comes back from getString as the text "null", so that case and a
        // missing level both fall to the 5.0 default; a level of 4.7 shows its rounded score and 4
        // stars, since the cast truncates.
        if(storeScore != null && storeResponse != null && storeResponse.has("level") && !storeResponse.getString("level").equals("null")) {
            storeScore.setText(ValidationUtils.roundDouble(storeResponse.getDouble("level"), 2) + "分");
            fillStars((int)storeResponse.getDouble("level"));
        }else {
            if(storeScore != null) storeScore.setText("5.0分");
            fillStars(5);
        }
        if(commentNumber != null && storeResponse != null && storeResponse.has("comment_number")) {
            // The count label is hidden when there are no comments, matching onClick, which opens
            // the comment list only for a positive count.
            if(storeResponse.getInt("comment_number") > 0) {
                commentNumber.setText("(" + storeResponse.getString("comment_number") + ")"); }
            else{
                commentNumber.setVisibility(View.GONE);
            }
        }

        // Only the call and comments views get this listener here; the other ids in onClick
        // receive clicks only if they are wired elsewhere.
        if(callButton != null) {
            callButton.setOnClickListener(this);
        }
        if(seeCommentsView != null) {
            seeCommentsView.setOnClickListener(this);
        }

        initData();
    }

    public void initData() throws JSONException {
        if(storeDetails != null && storeDetails.has("id")) {
            // Fetches the store by id; parse replaces storeDetails with the response, so later
            // phone and coordinate lookups in onClick use the refreshed object.
            new StoreApi(appContext).getStore(storeDetails.getString("id"), new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    storeDetails = getJsonObject();
                    if(storeDetail != null && storeDetails.has("content")) {
                        // The HTML in "content" is loaded with the asset base.html as base URL, so
                        // relative references in it resolve against the app's assets.
                        storeDetail.loadDataWithBaseURL("file:///android_asset/base.html", storeDetails.getString("content"), "text/html", "UTF-8", null);
                    }

                    // Sets isFavourite and both collect icons from the server flag; a missing flag
                    // counts as not favourite.
                    if(storeDetails.has("isFavourite") && storeDetails.getBoolean("isFavourite")) {
                        Merchant.this.isFavourite = true;
                        Merchant.this.setIconRes(collectButtonIcon, R.drawable.collect_active);
                        collectButton.setImageDrawable(getTintedDrawable(R.drawable.collect_active, R.color.white));
                    }else{
                        Merchant.this.isFavourite = false;
                        Merchant.this.setIconRes(collectButtonIcon, R.drawable.collect);
                        collectButton.setImageDrawable(getTintedDrawable(R.drawable.collect, R.color.white));
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // On a failed fetch nothing changes, and the page keeps the values from the
                    // intent.
                    return null;
                }
            });
        }
    }

    protected void initBanners() throws JSONException {
        if (banners != null) {
            // The listener inflates a fresh banner view for each page and reads imageUrls when the
            // page is built, so it can be set before imageUrls is filled below.
            banners.setViewListener(new ViewListener() {
                @Override
                public View setViewForPosition(int position) {
                    View imageBanners = LayoutInflater.from(appContext).inflate(R.layout.item_banner, null);
                    SimpleDraweeView bannerImage = (SimpleDraweeView) imageBanners.findViewById(R.id.banner_image);

                    // A position outside the array, or a null array, returns the banner without an
                    // image.
                    if (imageUrls != null && position > -1 && position < imageUrls.length) {
                        bannerImage.setHierarchy(new com.facebook.drawee.generic.GenericDraweeHierarchyBuilder(getResources())
                                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                                .build());

                        // Logs the same URL that is loaded below: each entry is parsed as an
                        // integer id and sized to the screen width by 230 times density in height.
                        ConsoleLog.log(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageUrls[position]), ImageApi.putParam(ImageApi.newParams("w", AppUtils.getWidthPixels(appContext)), "h", 230*AppUtils.getDensity(appContext))));

                        bannerImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageUrls[position]), ImageApi.putParam(ImageApi.newParams("w", AppUtils.getWidthPixels(appContext)), "h", 230*AppUtils.getDensity(appContext)))));
                    }
                    return imageBanners;
                }
            });
        }
        if (banners != null && storeDetails != null && storeDetails.has("image")) {
            // Each comma-separated entry becomes one carousel page, so "12,34" gives two pages.
            imageUrls = storeDetails.getString("image").split(",");
            banners.setPageCount(imageUrls.length);

            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) banners.findViewById(R.id.indicator);
            // The page indicator is hidden for a single image and shown, lifted 10 dp from the
            // bottom, for two or more.
            if(imageUrls.length < 2) {
                circlePageIndicator.setVisibility(View.GONE);
            }else{
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) circlePageIndicator.getLayoutParams();
                params.bottomMargin = (int) (10 * AppUtils.getDensity(appContext));
                circlePageIndicator.setLayoutParams(params);

                circlePageIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public void collect(View view){
        // Collecting requires a valid member; otherwise the user is sent to phone binding and no
        // request is made.
        if (!hasValidMember()) {
            Toaster.showToast("必须绑定手机!", appContext);
            startActivity(new Intent(this, Phone.class));
        } else {
            // The current isFavourite is sent so the API knows which way to change it; the local
            // flag is flipped only after a successful response.
            new StoreApi(appContext).collect(storeId, isFavourite, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // The toast and icons follow the old value: if it was a favourite, the store
                    // has just been removed, and the other branch handles the add.
                    if(Merchant.this.isFavourite) {
                        Toaster.showToast("门店收藏取消成功", appContext);
                        setIconRes(collectButtonIcon, R.drawable.collect);
                        collectButton.setImageDrawable(getTintedDrawable(R.drawable.collect, R.color.white));
                    } else {
                        Toaster.showToast("门店收藏成功", appContext);
                        setIconRes(collectButtonIcon, R.drawable.collect_active);
                        collectButton.setImageDrawable(getTintedDrawable(R.drawable.collect_active, R.color.white));
                    }
                    Merchant.this.isFavourite = !Merchant.this.isFavourite;
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // A 401 or 403 sends the user to Login; any other failure shows the decoded
                    // "x-api-message" response header as a toast.
                    if(statusCode == 401 || statusCode == 403) {
                        Intent intent = new Intent(Merchant.this, Login.class);
                        startActivity(intent);
                    } else {
                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.see_comments:
                try {
                    // The comments screen opens only for a positive count, with storeId passed as
                    // "id".
                    if(storeResponse != null && storeResponse.has("comment_number") && storeResponse.getInt("comment_number") > 0) {
                        Intent commentIntent = new Intent(this, Comment.class);
                        commentIntent.putExtra("id", storeId);
                        startActivity(commentIntent);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.address_block:
                // Uses storeX and storeY from the intent, not the refreshed storeDetails.
                Intent mapIntent = new Intent(this, Map.class);
                mapIntent.putExtra("x", storeX);
                mapIntent.putExtra("y", storeY);

                startActivity(mapIntent);
                break;
            case R.id.guider_button:
                try {
                    if (storeDetails != null && storeDetails.has("x") && storeDetails.has("y")) {
                        double x = storeDetails.getDouble("x");
                        double y = storeDetails.getDouble("y");

                        // Navigation starts from the coordinates and city saved in localStore,
                        // with "0.0" used when no start point is stored, and targets the store's x
                        // and y under its name or a fixed fallback.
                        String name = (storeDetails.has("name"))? storeDetails.getString("name") : "示例门店";
                        String cityName = localStore.getString("city_name", "");
                        double startX = Double.valueOf(localStore.getString("x", "0.0"));
                        double startY = Double.valueOf(localStore.getString("y", "0.0"));
                        MapNavigator.navigateToMap(appContext, startX, startY, x, y, name, cityName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.call:
                // No dialog is shown when the store has no "phone" key.
                if (storeDetails != null && storeDetails.has("phone")) {
                    new android.support.v7.app.AlertDialog.Builder(this).setTitle("您确定要拨打电话吗").setPositiveButton("拨打电话", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            dialPhone();
                        }
                    }).setNegativeButton("不拨打", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).create().show();
                }
                break;
        }
    }

    private void dialPhone() {
        try {
            String mobile = storeDetails.getString("phone");
            // With CALL_PHONE granted the number is called directly; without it ACTION_DIAL only
            // opens the dialer with the number filled in.
            if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mobile)));
            } else {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mobile));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 评分星级
     * @param points 星星数量
     */
    protected void fillStars(int points) {
        // Clearing first keeps repeated calls from stacking stars; a count of zero or below leaves
        // the row empty.
        starsLayout.removeAllViews();
        for(int i = 0; i < points; i++) {
            View star = LayoutInflater.from(appContext).inflate(R.layout.item_star, null);
            SimpleDraweeView item = (SimpleDraweeView) star.findViewById(R.id.item_star);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) item.getLayoutParams();
            // Only the last star loses its right margin, so the row has no trailing gap.
            if (i == points-1) layoutParams.rightMargin = 0;
            item.setLayoutParams(layoutParams);
            starsLayout.addView(star);
        }
    }

    public void goMaintenance(View view) {
        Intent intent = new Intent(this, Maintenance.class);
        // The store id is passed as a string, and only when this screen was opened with a "store"
        // extra.
        if(getIntent() != null && getIntent().hasExtra("store")) {
            intent.putExtra("store", storeId + "");
        }
        startActivity(intent);
    }

    public void setIconRes(ImageView imageView, int resId) {
        imageView.setImageDrawable(getDrawableCompat(resId));
    }

    @Override
    public void back(View view) {
        // A result is set only when opened from the collection list and the store is no longer a
        // favourite, returning its list position and false; otherwise the caller gets no result
        // data.
        if(fromCollect && !isFavourite) {
            Intent intent = new Intent();
            intent.putExtra("position", collectPosition);
            intent.putExtra("isFavourite", isFavourite);
            setResult(RESULT_OK, intent);
        }
        super.back(view);
    }
}
