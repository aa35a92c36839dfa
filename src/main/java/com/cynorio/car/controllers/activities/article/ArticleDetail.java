/*
 * Shows one article, identified by the "_id" intent extra. onPostCreate wires the views and calls
 * initData, whose callback binds the article JSON to the view holder, renders its "content" HTML
 * in the WebView and fills the share image, text and link. The share button opens a popup that is
 * built once and reused, and each option calls shareTo with a SHARE_MEDIA platform, which hands
 * the share fields to a ShareAction. A receiver listening for "wx_share_success" calls
 * incrementShareCount, which reports the share to the server and, on HTTP 200, bumps the shown
 * count and reloads the article. onDestroy unregisters the receiver, and activity results are
 * forwarded to UMShareAPI.
 */
package com.cynorio.car.controllers.activities.article;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.cynorio.car.R;
import com.cynorio.car.api.ArticleApi;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.ArticleViewHolder;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleDetail extends BaseActivity {
    public String articleId;
    public WebView webView;
    public ArticleApi articleApi;
    public ArticleViewHolder articleView;
    public JSONObject article;
    /**
     * Count shown for shares. It starts from the article's "share" field and is increased locally
     * after a share is reported.
     */
    public int shareCount = 0;
    protected LinearLayout shareBar;

    public IntentFilter wxShareFilter;
    public BroadcastListener wxShareListener;

    /**
     * Created on the first showShareDialog call and reused afterwards, so the builder runs once
     * per activity instance.
     */
    CustomPopup sharePopup = null;

    /**
     * Default share title and text. Only shareText is replaced, by the article title, once the
     * article loads.
     */
    String shareTitle = "示例车服";
    String shareText = "示例车服";
    /**
     * Stays empty until the loaded article has an "_id". It then becomes the share link carrying
     * that id with type=1.
     */
    String shareUrl =  "";
    /**
     * Null until the article has an "image" field, so a share started before loading passes null
     * to withMedia.
     */
    UMImage shareImage = null;
    Handler uiHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("详情");
        // Obtains the UMShareAPI instance for this activity early; the returned value is not kept.
        UMShareAPI.get(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_article;
    }

    @Override
    protected void onPostCreate() {
        // Without the extra, articleId stays null and is passed to loadById as is.
        if (getIntent() != null) {
            articleId = getIntent().getStringExtra("_id");
        }
        // Everything initData's callback touches (articleApi, articleView, webView) is assigned
        // before initData runs, so this order matters.
        articleApi = new ArticleApi(appContext);
        articleView = new ArticleViewHolder(findViewById(R.id.root));
        webView = (WebView) findViewById(R.id.content);
        shareBar = (LinearLayout)findViewById(R.id.share);
        shareBar.setVisibility(View.VISIBLE);
        initData();
        // Registered after initData. onDestroy unregisters this same listener.
        registerWxReceiver();
    }

    /**
     * Requests the article by articleId. Because the callback rewrites every article-derived
     * field, calling it again (as incrementShareCount does) refreshes both the display and the
     * share data. Each key is checked with has before it is read, so a missing key leaves the
     * previous value in place.
     */
    protected void initData() {
        articleApi.loadById(articleId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                article = getJsonObject();
                if (article != null) {
                    articleView.bind(article);
                    if (article.has("share")) {
                        // Replaces the local count with the server value, which also overrides any
                        // earlier increment made by incrementShareCount.
                        shareCount = article.getInt("share");
                    }
                    if (article.has("content") && webView != null) {
                        // The asset base URL makes relative links and resources in the article
                        // HTML resolve against the app's assets folder. The null last argument
                        // gives no history URL.
                        webView.loadDataWithBaseURL("file:///android_asset/base.html", article.getString("content"), "text/html", "UTF-8", null);
                    }
                    if(article.has("image")){
                        String id = article.getString("image");
                        // The image field is a string id, converted to an int and turned into a
                        // 270 by 270 image URL through ImageApi.
                        String sharePictureUrl = ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(id),
                                ImageApi.putParam(ImageApi.newParams("w",270f), "h",270f));
                        shareImage = new UMImage(appContext,sharePictureUrl);
                    }

                    if(article.has("title")){
                        shareText = article.getString("title");
                    }

                    if(article.has("_id")){
                        String id = article.getString("_id");
                        shareUrl = "https://app.example/wechat/share/life?id=" + id + "&type=1";
                    }
                }
                // Nothing shown uses the return value; null is returned on every path.
                return null;

            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    public void goShare(View view){
        showShareDialog(view);
    }

    /**
     * The filter and the listener are paired. The filter admits only "wx_share_success"
     * broadcasts, and the listener maps that same action name to a callback that calls
     * incrementShareCount.
     */
    public void registerWxReceiver(){
        wxShareFilter = new IntentFilter();
        wxShareFilter.addAction("wx_share_success");


        wxShareListener = new BroadcastListener();
        this.registerReceiver(wxShareListener,wxShareFilter);

        wxShareListener.registerListener("wx_share_success", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                incrementShareCount();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * 点击分享，显示弹出菜单
     */
    public void showShareDialog(View view){
        // Reuses the existing popup, so the click listeners are not rebuilt on every tap.
        if(sharePopup != null){
            sharePopup.showAtGravity(view);
        }else{
            // The popup fills the screen, is aligned to the bottom, and maps each of the four
            // buttons to one SHARE_MEDIA platform. The touch listener returns false, so it
            // consumes no touches.
            sharePopup = new CustomPopup
                    .Builder()
                    .setContext(appContext)
                    .setLayoutId(R.layout.share_pop)
                    .setHandler(uiHandler)
                    .setTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            return false;
                        }
                    })
                    .setWidth(LinearLayout.LayoutParams.MATCH_PARENT)
                    .setHeight(LinearLayout.LayoutParams.MATCH_PARENT)
                    .setGravity(Gravity.BOTTOM)
                    .setAnimationStyle(R.style.pop_in_pop_anim)
                    .setClickListener(R.id.share_wx, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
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
                    })
                    .build();
            sharePopup.showAtGravity(view);
        }
    }

    /**
     * SINA is the only platform with special handling. All others take the default branch, with
     * title, link, image and text passed as separate fields.
     */
    private void shareTo(SHARE_MEDIA type) {
        switch (type) {
            case SINA:
                //新浪微博分享：按是否安装了微博客户端选择分享内容
                Config.REDIRECT_URL = "http://app.example/";
                // With the client installed, everything is packed into one text string. For
                // example, title "A", text "B" and link "U" give "A#B#U".
                if (UMShareAPI.get(getApplicationContext()).isInstall(this, SHARE_MEDIA.SINA)) {
                    new ShareAction(this).setPlatform(type)
                            .withText(shareTitle + "#" + shareText + "#" + shareUrl)
                            .withMedia(shareImage)
                            .setCallback(createShareListener())
                            .share();
                } else {
                    new ShareAction(this).setPlatform(type)
                            .withTitle(shareTitle)
                            .withTargetUrl(shareUrl)
                            .withMedia(shareImage)
                            .withText(shareText)
                            .setCallback(createShareListener())
                            .share();
                }

                break;

            default:
                new ShareAction(this).setPlatform(type)
                        .withTitle(shareTitle)
                        .withTargetUrl(shareUrl)
                        .withMedia(shareImage)
                        .withText(shareText)
                        .setCallback(createShareListener())
                        .share();
                break;
        }

    }

    /**
     * A fresh listener is made per share. Each outcome (success, error, cancel) only shows a toast
     * and leaves shareCount alone; that count changes only through the broadcast path.
     */
    public UMShareListener createShareListener() {
        return new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {
                Toaster.showToast("分享成功!", appContext);
            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable throwable) {
                Toaster.showToast("分享失败!", appContext);
            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {
                Toaster.showToast("撤销分享!", appContext);
            }
        };
    }

    public void incrementShareCount() {
        // Builds a new ArticleApi from the activity instead of using the articleApi field.
        ArticleApi articleApi = new ArticleApi(this);
        articleApi.shareArticle(articleId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Only an HTTP 200 response counts. For example, a count of 5 shows "6"; initData
                // then reloads the article, and its "share" value replaces the local one.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    shareCount = shareCount + 1;
                    articleView.shareCountText.setText(String.format(Locale.CHINA, "%d", shareCount));
                    initData();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in registerWxReceiver.
        unregisterReceiver(wxShareListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results returning from platform screens on to UMShareAPI.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
