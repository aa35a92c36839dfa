/*
 * Hosts a web page whose URL comes from the "url" intent extra and lets the user share it through
 * the Umeng social SDK. initViews reads the URL before calling setupWebView, which uses it to
 * decide on file access and the eltanixPlugin bridge and then to load the page. goShare shows a
 * popup whose buttons call shareTo. onActivityResult passes results back to UMShareAPI.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.umeng.socialize.Config;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.bridge.PluginBridge;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.widget.CustomPopup;

import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

public class WebPage extends BaseActivity {

  private static final int layoutId = R.layout.activity_web_page;
  private final Handler handler = new Handler();

  /**
   * Starts as the fixed title set in initViews and is replaced by the page title each time a page
   * finishes loading.
   */
  private String title;
  private String url;

  private UMShareListener shareListener;
  private View rootView;
  private CustomPopup sharePopup;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initViews();
  }

  @Override
  protected int getLayoutId() {
    return layoutId;
  }

  public void initViews() {
    setTitle(title = "活动");
    rootView = findViewById(R.id.roots);
    View shareButton = findViewById(R.id.share);
    if (shareButton != null) shareButton.setVisibility(View.VISIBLE);
    // Without this extra, url stays null: no page loads, ownPage is false, and shares pass null as
    // the URL.
    if (getIntent() != null && getIntent().hasExtra("url")) {
      url = getIntent().getStringExtra("url");
    }
    setupWebView((WebView) findViewById(R.id.webview));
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

  public void setupWebView(WebView webView) {
    WebSettings settings = webView.getSettings();
    settings.setJavaScriptEnabled(true);
    // File access and the plugin bridge are for the app's own pages only.
    boolean ownPage = url != null && PluginBridge.isOwnPage(url);
    settings.setAllowFileAccess(ownPage);
    settings.setJavaScriptCanOpenWindowsAutomatically(true);
    settings.setSupportZoom(false);
    settings.setBuiltInZoomControls(false);
    settings.setLoadsImagesAutomatically(true);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    settings.setDomStorageEnabled(true);
    webView.setWebChromeClient(new ChromeClient(appContext));
    webView.setWebViewClient(new WebViewClient() {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Own pages open in place, any other page in the system's browser.
        if (PluginBridge.isOwnPage(url)) {
          view.loadUrl(url);
        } else {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        // Returning true tells the WebView that this method has handled the navigation, whichever
        // branch ran.
        return true;

      }

      @Override
      public void onPageFinished(WebView view, String url) {

        title = view.getTitle();
        setTitle(title);

      }
    });
    // The bridge is added only when the starting URL passes isOwnPage. Links to other pages leave
    // the WebView through the ACTION_VIEW branch above.
    if (ownPage) {
      PluginBridge bridge = new PluginBridge(appContext, handler, webView);
      webView.addJavascriptInterface(bridge, "eltanixPlugin");
    }
    // The page loads last, so the settings, clients and bridge are in place before it opens.
    if (url != null) webView.loadUrl(url);

  }


  public void goShare(View view) {
    // One listener serves all four buttons. It dismisses the popup, then maps the tapped id to a
    // platform; share_wx falls through to the WEIXIN default.
    View.OnClickListener listener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sharePopup.dismiss();
        SHARE_MEDIA platform;
        switch (v.getId()) {
          case R.id.share_qq:
            platform = SHARE_MEDIA.QQ;
            break;
          case R.id.share_wb:
            platform = SHARE_MEDIA.SINA;
            break;
          case R.id.share_wx_circle:
            platform = SHARE_MEDIA.WEIXIN_CIRCLE;
            break;
          default:
            platform = SHARE_MEDIA.WEIXIN;
        }
        shareTo(platform);
      }
    };
    // A new full-screen popup is built on every call and shown at the bottom of rootView.
    sharePopup = new CustomPopup.Builder()
        .setContext(appContext)
        .setLayoutId(R.layout.share_pop)
        .setWidth(WindowManager.LayoutParams.MATCH_PARENT)
        .setHeight(WindowManager.LayoutParams.MATCH_PARENT)
        .setGravity(Gravity.BOTTOM)
        .setAnimationStyle(R.style.pop_in_pop_anim)
        .setClickListener(R.id.share_wx, listener)
        .setClickListener(R.id.share_wx_circle, listener)
        .setClickListener(R.id.share_qq, listener)
        .setClickListener(R.id.share_wb, listener)
        .build();
    sharePopup.showAtGravity(rootView);
  }


  public void shareTo(SHARE_MEDIA platform) {
    // Sina is handled separately: REDIRECT_URL is set first. If the Sina app is installed, the URL
    // goes inside the text; otherwise the title and target URL are sent separately, as for the
    // other platforms.
    if (platform != SHARE_MEDIA.SINA) {

      new ShareAction(this).setPlatform(platform)
          .withTitle("驰安汽服")
          .withTargetUrl(url)
          .withText("驰安汽服 专业养车APP 你买保险 我送保养！！！")
          .setCallback(createShareListener())
          .share();
    } else {
      Config.REDIRECT_URL = "http://carcare.example/";
      if (UMShareAPI.get(getApplicationContext()).isInstall(this, SHARE_MEDIA.SINA)) {
        new ShareAction(this).setPlatform(platform)
            .withText("驰安汽服#驰安汽服 专业养车APP 你买保险 我送保养！！！#" + url)
            .setCallback(createShareListener())
            .share();
      } else {
        new ShareAction(this).setPlatform(platform)
            .withTitle("驰安汽服")
            .withTargetUrl(url)
            .withText("驰安汽服 专业养车APP 你买保险 我送保养！！！")
            .setCallback(createShareListener())
            .share();
      }

    }

  }

  /**
   * Each share gets a new listener that shows success, failure or cancellation as a toast.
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
    // Passing the result on lets UMShareAPI finish a share that returned from another app's
    // activity and call the share listener.
    UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
  }
}
