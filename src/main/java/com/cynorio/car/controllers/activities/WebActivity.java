/*
 * Shows one of three server-configured web pages, chosen by the "type" extra, and lets the user
 * share its address. loadContent fetches the site settings and picks a URL; for types 2 and 3 it
 * falls back to inline HTML when the URL is empty. It then calls setupWebView, which configures
 * the WebView and loads the page. Share targets picked in a bottom popup go to shareTo, and
 * onActivityResult forwards results to UMShareAPI.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.bridge.PluginBridge;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.widget.CustomPopup;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.cynorio.car.R;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity  extends BaseActivity {
    /**
     * Defaults to 1. The values 1, 2 and 3 choose the title and the settings keys. Any other value
     * leaves the title null, and url and content stay empty.
     */
    int type = 1;
    /**
     * Filled in by loadContent's callback. setupWebView loads url when it is non-empty and
     * otherwise renders content as HTML; shareTo sends url.
     */
    String url = "", content = "";
    private String title;
    WebView webView;
    private View scanView;
    private CustomPopup sharePopup;
    private UMShareListener shareListener;
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View share = findViewById(R.id.share);
        if (share != null) {
            share.setVisibility(View.VISIBLE);
        }
        webView = (WebView) findViewById(R.id.wv_content);
        scanView = findViewById(R.id.activity_wz_scan);
        if (getIntent().hasExtra("type")) {
            type = getIntent().getIntExtra("type", 1);
        }

        if (type == 1) {
            title = "违章查询";
        } else if (type == 2) {
            title = "加盟";
        } else if (type == 3) {
            title = "招聘";
        }
        setTitle(title);

        // The WebView is configured only after the settings response arrives, so it stays blank
        // until then.
        loadContent();
        shareListener = new UMShareListener() {
            @Override
            public void onResult(SHARE_MEDIA platform) {

            }

            @Override
            public void onError(SHARE_MEDIA platform, Throwable t) {

            }

            @Override
            public void onCancel(SHARE_MEDIA platform) {

            }
        };
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_wz_scan;
    }

    public void loadContent() {
        FeedbackApi api = new FeedbackApi(this);
        api.getWebsetSettings(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject json = getJsonObject();
                // Example: for type 2, an empty join_url loads join_content as HTML, while a
                // non-empty join_url is loaded and join_content is never read. Type 1 has no
                // content fallback. getString throws JSONException when a key is missing.
                switch (type) {
                    case 1:
                        WebActivity.this.url = json.getString("peccancy");
                        break;
                    case 2:
                        WebActivity.this.url = json.getString("join_url");
                        if ("".equals(WebActivity.this.url)) {
                            content = json.getString("join_content");
                        }
                        break;
                    case 3:
                        WebActivity.this.url = json.getString("recruit_url");
                        if ("".equals(WebActivity.this.url)) {
                            content = json.getString("recruit_content");
                        }
                        break;
                    default:
                        break;
                }
                setupWebView(webView);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    public void setupWebView(WebView wv) {
        WebSettings settings = wv.getSettings();
        settings.setJavaScriptEnabled(true);
        // File access and the plugin bridge are for the app's own pages and content only.
        boolean ownPage = url == null || "".equals(url) || PluginBridge.isOwnPage(url);
        // ownPage is true for inline content (no url) or when PluginBridge.isOwnPage accepts the
        // url. It is computed once at setup, so pages reached later by navigation keep these
        // settings.
        settings.setAllowFileAccess(ownPage);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        wv.setWebChromeClient(new ChromeClient(appContext));
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Own pages open in place, any other page in the system's browser.
                if (PluginBridge.isOwnPage(url)) {
                    view.loadUrl(url);
                } else {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Always returning true means the WebView never navigates by itself. Own pages are
                // loaded explicitly, and any other page is handed to an ACTION_VIEW Intent.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        // The "eltanixPlugin" JavaScript object is added only when ownPage was true at setup.
        if (ownPage) {
            wv.addJavascriptInterface(new PluginBridge(appContext, handler, wv), "eltanixPlugin");
        }
        if (url != null && !"".equals(url)) {
            wv.loadUrl(url);
        } else {
            wv.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        }
    }

    /**
     * Builds a new popup on every call and keeps it in sharePopup so the click listener can
     * dismiss it before sharing. share_wx, and any id not matched, shares to WeChat.
     */
    public void goShare(View view) {
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sharePopup.dismiss();
                SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
                switch (view.getId()) {
                    case R.id.share_wx_circle:
                        platform = SHARE_MEDIA.WEIXIN_CIRCLE;
                        break;
                    case R.id.share_qq:
                        platform = SHARE_MEDIA.QQ;
                        break;
                    case R.id.share_wb:
                        platform = SHARE_MEDIA.SINA;
                        break;
                    case R.id.share_wx:
                    default:
                        break;
                }
                shareTo(platform);
            }
        };

        sharePopup = new CustomPopup.Builder().setContext(appContext).setLayoutId(R.layout.share_pop)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT).setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setGravity(Gravity.BOTTOM).setAnimationStyle(R.style.pop_in_pop_anim)
                .setClickListener(R.id.share_wx, listener)
                .setClickListener(R.id.share_wx_circle, listener)
                .setClickListener(R.id.share_qq, listener)
                .setClickListener(R.id.share_wb, listener)
                .build();
        sharePopup.showAtGravity(scanView);
    }

    public void shareTo(SHARE_MEDIA platform) {
        // Every platform except Sina shares a title, a link and a text. For Sina the redirect URL
        // is set first. If the Sina app is installed, one text with the url appended is shared;
        // otherwise the same title, link and text share as the other platforms is used.
        if (platform != SHARE_MEDIA.SINA) {
            new ShareAction(this).setPlatform(platform)
                    .withTitle("示例汽服").withTargetUrl(url).withText("示例汽服 专业养车APP 你买保险 我送保养！！！")
                    .setCallback(createShareListener()).share();
        } else {
            Config.REDIRECT_URL = "http://share-redirect.example/";
            if (UMShareAPI.get(getApplicationContext()).isInstall(this, SHARE_MEDIA.SINA)) {
                new ShareAction(this).setPlatform(platform).withText("示例汽服#示例汽服 专业养车APP 你买保险 我送保养！！！#" + url)
                        .setCallback(createShareListener()).share();
            } else {
                new ShareAction(this).setPlatform(platform)
                        .withTitle("示例汽服").withTargetUrl(url).withText("示例汽服 专业养车APP 你买保险 我送保养！！！")
                        .setCallback(createShareListener()).share();
            }
        }
    }

    /**
     * Each share gets a new listener that reports success, failure or cancel with a toast.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Share results reach the listeners from createShareListener only through this forwarding.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
