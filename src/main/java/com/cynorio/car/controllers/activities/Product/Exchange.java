/*
 * Shows a points-redemption screen for one goods item. It loads the member's score, the item's
 * required score and the first saved address in parallel, then lets the user redeem the item or
 * change the address. The three requests share the pendingRequests counter: each callback
 * decrements it and calls updateRefreshState, which stops the spinner once the count drops below
 * one. Score values live in exchangeInfo, and both score callbacks recompute the remaining score,
 * so the shown value is right whichever response arrives last. A successful redemption opens
 * ExchangeOver and closes this screen.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.api.Address2;
import com.cynorio.car.api.GoodsApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Profile.Address;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Exchange extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the address editor; onActivityResult reloads the address only when the
     * result carries this code together with RESULT_OK.
     */
    public static final int ADDRESS_REQUEST_CODE = 0;

    public TextView allScoreView, needScoreView, lastScoreView;
    public TextView nameView, mobileView, regionView, addressView;
    public TextView editAddressButton;
    public Button exchangeButton;

    /**
     * Holds the values the callbacks fill in and onClick reads; every field is zero until the
     * matching response or intent extra sets it.
     */
    public static class ExchangeData {
        public float score = 0;
        public float goodsScore = 0;
        public float remainingScore = 0;
        /**
         * Taken from the first entry of the address list; stays 0 while the user has no address.
         */
        public int addressId = 0;
        /**
         * Set from the intent extra "id" in onPostCreate; stays 0 when the extra is absent.
         */
        public int goodsId = 0;
    }

    public GoodsApi goodsApi;
    public Address2 addressApi;
    public MemberApi memberApi;
    public SwipeRefreshLayout refresher;
    /**
     * Number of outstanding requests from initData (member, address, goods); set back to 3 before
     * each full reload and to 1 before an address-only reload.
     */
    public int pendingRequests = 3;

    public ExchangeData exchangeInfo = new ExchangeData();

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setTitle("立即兑换");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_exchange;
    }

    @Override
    protected void onPostCreate() {
        bindViews();
        goodsApi = new GoodsApi(appContext);
        memberApi = new MemberApi(appContext);
        addressApi = new Address2(appContext);

        // Must be read before initData, which passes goodsId to loadGoodsById.
        if (getIntent() != null && getIntent().hasExtra("id")) {
            exchangeInfo.goodsId = getIntent().getIntExtra("id", 0);
        }

        if (refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Reset before initData because the previous round left the counter at zero,
                    // and without this the first new response would already hide the spinner.
                    pendingRequests = 3;
                    initData();
                }
            });
        }

        initData();
    }

    public void bindViews() {
        refresher = (SwipeRefreshLayout) findViewById(R.id.refresher);
        allScoreView = (TextView) findViewById(R.id.all_score);
        needScoreView = (TextView) findViewById(R.id.need_score);
        lastScoreView = (TextView) findViewById(R.id.last_score);

        nameView = (TextView) findViewById(R.id.name);
        mobileView = (TextView) findViewById(R.id.mobile);
        regionView = (TextView) findViewById(R.id.region);
        addressView = (TextView) findViewById(R.id.address);

        editAddressButton = (TextView) findViewById(R.id.go_edit);
        exchangeButton = (Button) findViewById(R.id.exchange);

        // Both views share onClick, which switches on the view id.
        exchangeButton.setOnClickListener(this);
        editAddressButton.setOnClickListener(this);
    }

    public void initData() {
        // Turned on here and cleared only by updateRefreshState once all pending responses have
        // come back.
        refresher.setRefreshing(true);

        memberApi.autoLogin(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                // Decremented before parsing, so the counter still falls if reading the JSON below
                // throws.
                pendingRequests--;
                updateRefreshState();

                JSONObject member = this.getJsonObject();
                // The score changes only when the view exists and the response has a score field;
                // otherwise the earlier value is kept.
                if (allScoreView != null && member.has("score")) {
                    exchangeInfo.score = (float) member.getDouble("score");
                    allScoreView.setText(String.format("%.2f", exchangeInfo.score));
                }

                if (lastScoreView != null) {
                    // Computed here and in the goods callback because either response may arrive
                    // second. Negative results clamp to 0: for example, score 120 and goodsScore
                    // 150 give -30, which is shown as 0.00.
                    exchangeInfo.remainingScore = exchangeInfo.score - exchangeInfo.goodsScore;
                    exchangeInfo.remainingScore = exchangeInfo.remainingScore > 0 ? exchangeInfo.remainingScore : 0;

                    lastScoreView.setText(String.format("%.2f", exchangeInfo.remainingScore));
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {

                pendingRequests--;
                updateRefreshState();

                // The server's error text comes from the x-api-message header, decoded by
                // AppUtils.decodeParam before it is toasted.
                String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));

                Toaster.showToast(errorMessage, appContext);
                return null;
            }
        });

        // loadAddress decrements the same counter, so it counts as the third of the three
        // requests.
        loadAddress();

        goodsApi.loadGoodsById(exchangeInfo.goodsId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                pendingRequests--;
                updateRefreshState();

                JSONObject info = getJsonObject();
                // The goods data is nested under "goods"; when that key is missing, goodsScore and
                // the score views keep their earlier values.
                if (info.has("goods")) {
                    JSONObject goods = info.getJSONObject("goods");
                    if (goods != null) {

                        if (needScoreView != null && goods.has("score")) {
                            exchangeInfo.goodsScore = (float) goods.getDouble("score");
                            needScoreView.setText(String.format(Locale.CHINA, "%.2f", exchangeInfo.goodsScore));
                        }

                        if (lastScoreView != null) {
                            exchangeInfo.remainingScore = exchangeInfo.score - exchangeInfo.goodsScore;
                            exchangeInfo.remainingScore = exchangeInfo.remainingScore > 0 ? exchangeInfo.remainingScore : 0;
                            lastScoreView.setText(String.format(Locale.CHINA, "%.2f", exchangeInfo.remainingScore));
                        }
                    }
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {

                pendingRequests--;
                updateRefreshState();

                String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));
                Toaster.showToast(errorMessage, appContext);

                return null;
            }
        });
    }

    /**
     * Fills in the recipient from the first entry of the address list. It is also called alone
     * from onActivityResult, where pendingRequests was set to 1 so that this single response
     * clears the spinner.
     */
    public void loadAddress() {
        addressApi.loadAddresses(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                pendingRequests--;
                updateRefreshState();

                JSONArray data = this.getJsonArray();
                // An empty list leaves addressId and the address views unchanged.
                if (data.length() > 0) {
                    JSONObject addressRel = data.getJSONObject(0);

                    // Name, phone and street come from the nested "address" object, while the
                    // region names sit on the outer entry.
                    if (addressRel.has("address")) {
                        JSONObject addressObj = addressRel.getJSONObject("address");
                        if (addressObj.has("id")) exchangeInfo.addressId = addressObj.getInt("id");

                        if (nameView != null) {
                            if (addressObj.has("name")) nameView.setText(addressObj.getString("name"));
                        }

                        if (mobileView != null) {
                            if (addressObj.has("phone")) mobileView.setText(addressObj.getString("phone"));
                        }

                        if (addressView != null) {
                            if (addressObj.has("address")) addressView.setText(addressObj.getString("address"));
                        }
                    }

                    List<String> regionItems = new ArrayList<>();

                    if (addressRel.has("province_name")) regionItems.add(addressRel.getString("province_name"));
                    if (addressRel.has("city_name")) regionItems.add(addressRel.getString("city_name"));
                    if (addressRel.has("district_name")) regionItems.add(addressRel.getString("district_name"));

                    // Joins whichever region parts exist with spaces; for example, a province and
                    // a city alone give "province city". When none exist, the view keeps its text.
                    if (regionItems.size() > 0) {
                        if (regionView != null) {
                            regionView.setText(TextUtils.join(" ", regionItems));
                        }
                    }

                    regionItems.clear();
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {

                pendingRequests--;
                updateRefreshState();

                String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));
                Toaster.showToast(errorMessage, appContext);
                return null;
            }
        });
    }



    /**
     * The test is below one rather than equal to zero, so the spinner also stops if the counter
     * has gone past zero.
     */
    public void updateRefreshState() {
        if (pendingRequests < 1) {
            if (refresher != null) refresher.setRefreshing(false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == ADDRESS_REQUEST_CODE) {
            // Only the address is reloaded, so its one response must bring the counter to zero.
            pendingRequests = 1;
            loadAddress();
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.go_edit:
                Intent editAddress = new Intent(Exchange.this, Address.class);
                startActivityForResult(editAddress, ADDRESS_REQUEST_CODE);
                break;
            case R.id.exchange:

                // Equal scores pass. With score 100 and goodsScore 100 the request is sent; with
                // 80 and 100 a toast is shown and nothing is sent.
                if (exchangeInfo.score < exchangeInfo.goodsScore) {
                    Toaster.showToast("对不起，您的积分不足，不能兑换", appContext);
                    break;
                }

                goodsApi.exchange(exchangeInfo.goodsId, exchangeInfo.addressId, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        Intent over = new Intent(Exchange.this, ExchangeOver.class);
                        startActivity(over);
                        // Closing this screen means going back from the success page does not
                        // return to the redemption form.
                        finish();

                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        // A 401 or 403 status opens the login screen and keeps this screen open
                        // underneath; any other status toasts the server's message.
                        if (statusCode == 401 || statusCode == 403) {
                            Intent intentLogin = new Intent(Exchange.this, Login.class);
                            startActivity(intentLogin);

                        } else {
                            String errorMessage = AppUtils.decodeParam(this.getHeader("x-api-message"));
                            Toaster.showToast(errorMessage, appContext);
                        }

                        return null;
                    }
                });
                break;
            default:
                break;
        }
    }

}
