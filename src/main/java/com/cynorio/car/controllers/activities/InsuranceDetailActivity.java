/*
 * Shows one insurance passed as JSON in the insurance extra: the cover image, name and brief in
 * native views, and the HTML content in a WebView. Every field is optional, and a missing view or
 * field is simply skipped. Links tapped inside the content are handed to ACTION_VIEW instead of
 * opening in the WebView.
 */
package com.cynorio.car.controllers.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.bridge.PluginBridge;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceDetailActivity extends BaseActivity {
    public SimpleDraweeView coverImage;
    TextView titleView;
    TextView briefView;
    WebView webView;

    String content = "";

    private final Handler handler = new Handler();

    @Override
    protected int getLayoutId() { return R.layout.activity_insurance_detail; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("购买保险");
        initViews();
        loadDetail();
    }

    public void initViews(){
        this.coverImage = (SimpleDraweeView) this.findViewById(R.id.cover);
        this.titleView = (TextView) this.findViewById(R.id.title);
        this.briefView = (TextView) this.findViewById(R.id.tv_brief);
        this.webView = (WebView) this.findViewById(R.id.wv_content);
    }

    public void loadDetail(){
        Bundle parameters = this.getIntent().getExtras();

        try
        {
            // The extra holds the whole list item, and the displayed fields sit in its nested
            // insurance object; a parse error is only logged, leaving the views as laid out.
            JSONObject insurance = (new JSONObject(parameters.getString("insurance"))).getJSONObject("insurance");
            if(insurance.has("image") && this.coverImage != null) {
                // The image field is an integer id, turned into an address by
                // ImageApi.buildImageUrl with an h parameter of 450.
                this.coverImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(insurance.getInt("image"), ImageApi.newParams("h", 450f))));
            }

            if(this.titleView != null && insurance.has("name"))
                this.titleView.setText(insurance.getString("name"));

            if(this.briefView != null && insurance.has("brief"))
                this.briefView.setText(insurance.getString("brief"));


            if(this.webView != null){
                // setupWebView runs only when there is content, since it loads this.content
                // straight away.
                if(insurance.has("content")) {
                    this.content = insurance.getString("content");
                    setupWebView(this.webView);
                }
            }

        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    public void setupWebView(WebView webView){
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(false);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setDomStorageEnabled(true);

        webView.setWebChromeClient(new ChromeClient(appContext));
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public void onPageFinished(WebView webView, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // links leaving the insurance content open in the system browser
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
        // Pages loaded here can call the PluginBridge object through the JavaScript name
        // eltanixPlugin, which depends on JavaScript being enabled above.
        webView.addJavascriptInterface(new PluginBridge(appContext, handler, webView), "eltanixPlugin");
        // load the insurance content into the webView
        webView.loadDataWithBaseURL(null, this.content, "text/html", "utf-8", null);

    }
}
