/*
 * Shows one insurance product passed in as a JSON string under the "insurance" extra, and lets a
 * logged-in user go on to pick or confirm a car for it. onCreate binds the views first; then
 * loadInsurance parses the extra and fills the cover image, title, brief and an HTML WebView. The
 * offer button parses the same extra again to read the product id. It opens ConfirmCar when a
 * non-empty "from" extra was passed, or Pick otherwise. Both child screens start with
 * REQUEST_CODE, and an OK result from either one also closes this screen.
 */
package com.cynorio.car.controllers.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import cc.eltanix.bridge.ChromeClient;
import cc.eltanix.bridge.PluginBridge;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Pick;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceDetailNewActivity extends BaseActivity {
    /**
     * A non-empty value switches the offer button to ConfirmCar; item is only forwarded unchanged
     * to that screen.
     */
    private String from;
    private String item;
    /**
     * Kept from loadInsurance so the click handler can parse the "insurance" JSON again without
     * asking for the intent a second time.
     */
    Bundle extras;
    public SimpleDraweeView cover;
    TextView title;
    TextView brief;
    WebView contentWebView;
    /**
     * HTML body, an empty string until loadInsurance finds a "content" key; setupWebView loads
     * whatever this field holds at that moment.
     */
    String content = "";
    private Button offerButton;
    /**
     * Shared by both child launches; onActivityResult reacts only to this code.
     */
    public static final int REQUEST_CODE=1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("购买保险");
        // Must run before loadInsurance, which skips any view field that is still null, so
        // reversing the order would leave every view blank.
        bindViews();
        loadInsurance();
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_insurance_detail_new;
    }
    private void loadInsurance(){
        Intent intent = getIntent();
         extras= intent.getExtras();
        from=intent.getStringExtra("from");
        item=intent.getStringExtra("item");
        try {
            // Expects a wrapper of the form {"insurance": {...}}, the same object the list screen
            // serializes with payload.toString().
            JSONObject payload = new JSONObject(extras.getString("insurance"));
            JSONObject insurance=payload.getJSONObject("insurance");
            // Every key is optional and a missing one leaves its view as laid out. Because all
            // fields share one try, a present value of the wrong type throws, and the fields after
            // it are then not filled.
            if(insurance.has("image")&&cover!=null){
                // The image is an integer id, turned into a URL by ImageApi with an "h" parameter
                // of 450.
                cover.setImageURI(Uri.parse(ImageApi.buildImageUrl(insurance.getInt("image"), ImageApi.newParams("h", 450f))));
            }
            if(title!=null &&insurance.has("name")){
                title.setText(insurance.getString("name"));
            }
            if(brief!=null &&insurance.has("brief")){
                brief.setText(insurance.getString("brief"));
            }
            if(contentWebView!=null&&insurance.has("content")){
                // Assigned before setupWebView because that method reads the field instead of
                // taking the HTML as an argument.
                content=insurance.getString("content");
                setupWebView(contentWebView);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Created with the activity and handed to PluginBridge together with the WebView.
     */
    private final Handler handler=new Handler();
    private void setupWebView(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(false); // 不支持缩放
        settings.setBuiltInZoomControls(false);
        settings.setLoadsImagesAutomatically(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setDomStorageEnabled(true);
        ChromeClient webchromeclient = new ChromeClient(appContext);
        webView.setWebChromeClient(webchromeclient);


        // Every link tapped in the page goes to an outside app through ACTION_VIEW and the method
        // returns true, so the WebView never moves away from the loaded HTML. If no app can open
        // the URL, the exception is only printed.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });
        PluginBridge pluginBridge=new PluginBridge(appContext,handler,webView);
        // Page scripts reach the bridge under the name "eltanixPlugin"; this needs the JavaScript
        // setting enabled above.
        webView.addJavascriptInterface(pluginBridge,"eltanixPlugin");
        // The HTML string is loaded with a null base URL and a null history URL, decoded as UTF-8.
        webView.loadDataWithBaseURL(null, content, "text/html","utf-8", null);

    }

    private void bindViews(){
        cover = (SimpleDraweeView) findViewById(R.id.cover);
        title = (TextView) findViewById(R.id.title);
        brief = (TextView) findViewById(R.id.tv_brief);
        contentWebView=(WebView)findViewById(R.id.wv_content);
        offerButton = (Button) findViewById(R.id.btn_get_offer);
        offerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login opens without a request code, so coming back from it does not close this
                // screen; the user taps the button again once logged in.
                if (!isLoggedIn()) {
                    Intent intent = new Intent(InsuranceDetailNewActivity.this, Login.class);
                    startActivity(intent);

                } else {//pick car
                    // A null or empty "from" both fall through to the Pick branch.
                    if(from!=null&&!TextUtils.isEmpty(from)) {

                        if (extras != null) {
                            try {
                                JSONObject payload = new JSONObject(extras.getString("insurance"));
                                JSONObject insurance = payload.getJSONObject("insurance");

                                // getString throws if "id" is missing; the exception is printed
                                // and no screen opens.
                                String id = insurance.getString("id");
                                Intent intent = new Intent(InsuranceDetailNewActivity.this, ConfirmCar.class);
                                intent.putExtra("item",item);
                                intent.putExtra("id",id);
                                startActivityForResult(intent,REQUEST_CODE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }else {
                        if(extras != null){
                            try {
                                    JSONObject payload = new JSONObject(extras.getString("insurance"));
                                    JSONObject insurance = payload.getJSONObject("insurance");
                                    String id=insurance.getString("id");

                                Intent intent = new Intent(InsuranceDetailNewActivity.this, Pick.class);
                                // Pick gets a fixed origin marker and the id; item is not
                                // forwarded in this branch.
                                intent.putExtra("from","insurance_detail");
                                intent.putExtra("id",id);
                                startActivityForResult(intent,REQUEST_CODE);
                            }catch(JSONException e){
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);
        switch(requestCode){
            case REQUEST_CODE:
                // Only RESULT_OK closes this screen; a cancel from the child leaves the detail
                // visible.
                if(resultCode==RESULT_OK){
                    finish();
                }
                break;
            default:
        }
    }



}
