/*
 * Shows an insurance explanation page and lets the user move on to choosing an insurer.
 * onPostCreate requests web settings, keeps the HTML stored under "insurance_explain" in content
 * (an empty string when the key is absent or the call fails), and then loadWebContent renders it
 * in the WebView. goBuy passes the car data this screen received on to InsuranceGrid.
 */
package com.cynorio.car.controllers.activities.Insurance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.core.ApiResponse;

import com.cynorio.car.R;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceExplain extends BaseActivity {

    public static final int LAYOUT_ID = R.layout.activity_insurance_explain;
    String title;
    String url;
    String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    @Override
    public void onPostCreate() {
        title = "购买保险";
        setTitle(title);



        final WebView webView = (WebView) findViewById(R.id.wv_content);
        // Rendering waits for this response. Both parse and parseError call loadWebContent, so the
        // WebView is filled once either way, with empty HTML when the key is missing or the
        // request fails.
        new FeedbackApi(appContext).fetchWebsetSettings(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject json = getJsonObject();
                if (json != null && json.has("insurance_explain")) {
                    content = json.getString("insurance_explain");
                }else{
                    content="";
                }
                loadWebContent(webView);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                content="";
                loadWebContent(webView);
                return null;
            }
        });




    }


    /**
     * The "item" extra is copied under the new key "car_detail", which is the key InsuranceGrid
     * reads. When "car" is absent, InsuranceGrid's carId stays 0 and a tap there opens Pick
     * instead of ConfirmCar.
     */
    public void goBuy(View view) {
        Intent intent = getIntent();

        Intent gridIntent = new Intent(this, InsuranceGrid.class);
        if (intent != null && intent.hasExtra("item")) {
            gridIntent.putExtra("car_detail",intent.getStringExtra("item"));
        }
        if (intent != null && intent.hasExtra("car")) {
            gridIntent.putExtra("car",intent.getIntExtra("car",0));
        }
        startActivity(gridIntent);
    }

    public void loadWebContent(WebView wv) {
        WebSettings webSettings = wv.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);
        wv.setWebChromeClient(new ChromeClient(appContext));
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, String u) {
                wv.loadUrl(u);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page's own title is used only while title is null or empty.
                if (title == null || title.length() < 1) {
                    setTitle(view.getTitle());
                }
            }
        });
        // A non-empty url takes priority over content. Otherwise content is loaded as HTML with no
        // base URL.
        if (url != null && !"".equals(url)) {
            wv.loadUrl(url);
        } else {
            wv.loadDataWithBaseURL(null,content, "text/html", "utf-8",null);
        }
    }


}
