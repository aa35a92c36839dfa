/*
 * Shows one insurance quote, or one policy when tab is 2, driven by the id, position, tab and from
 * extras of the launching Intent. onCreate reads those extras and binds the views. It then builds
 * the refusal popup and, unless opened from SelectInsurance, fetches the quote through IoBookApi
 * and the latest order through FeedbackApi. showOffer fills the price, car and company views and
 * keeps the row in offer for the refusal popup. It may also fetch the commercial coverage list,
 * which showCommercialOffers merges with the row's own items into the adapter. Refusing a quote,
 * or paying for it successfully, reports the caller's list position back through setResult before
 * finishing.
 */
package com.cynorio.car.controllers.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.OfferDetailAdapter;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.BottomSpaceDecoration;
import com.cynorio.car.views.InsuranceViewHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报价获取列表详情
 */
public class GetOfferDetail extends BaseActivity {


    /**
     * Request code used when opening PlanPay; onActivityResult matches it to pass a successful
     * payment back.
     */
    public static final int RESULT_NONE = 0;
    /**
     * Result code set after a quote is refused, sent together with the position extra.
     */
    public static final int RESULT_CHANGED = 88;
    /**
     * Quote id parsed from the id string extra in loadOfferData; it is sent with both the refusal
     * and the payment request.
     */
    private int insuranceId;
    TextView phoneNumberText;
    private TextView payButton;

    private RecyclerView offerList;
    private LinearLayoutManager layoutManager;
    private OfferDetailAdapter offerAdapter;

    private LinearLayout emptyLayout;
    private FrameLayout fullLayout;
    private View deadlineBlock;
    private View payBlock;
    private View orderBlock;
    private TextView companyText;
    private TextView priceText;
    private TextView sumText;
    private TextView nameText;
    private TextView commercialText;
    private TextView carText;
    /**
     * A value of 1 shows the pay block, any value above 1 shows the order number and deadline
     * blocks instead, and 2 also sets the policy title.
     */
    private int tab = 1;
    private TextView orderNumberText;
    private TextView deadlineText;
    private TextView coinText;
    private PopupWindow refusePopup;
    /**
     * Row last shown by showOffer. The refusal popup reads its insurance and car_id, and the post
     * button does nothing while this is null.
     */
    private JSONObject offer;
    /**
     * Commercial items taken from the row's commercial array. showOffer appends to this list, and
     * showCommercialOffers matches its entries by com_name.
     */
    private List<JSONObject> commercialOffers = new ArrayList<>();
    private Intent intent;
    /**
     * Index of this item in the caller's list, or -1 when no position extra was given; it is
     * returned with every result.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        intent = getIntent();
        if (intent != null && intent.hasExtra("position")){
            position = intent.getIntExtra("position", -1);
        } else {
            position = -1;
        }
        if (intent != null && intent.hasExtra("tab")){
            tab = intent.getIntExtra("tab", 1);
        }
        // If reading the extra as an int left tab at 1, the extra is read again as a string and
        // parsed, so a caller that stored tab as a String still selects the matching layout.
        if (tab == 1 && intent != null && intent.hasExtra("tab")){
            tab = ValidationUtils.parseIntOrZero(intent.getStringExtra("tab"));
        }
        if (tab == 2) {
            setTitle("保单详情");
        } else {
            setTitle("报价获取详情");
        }

        // initViews uses tab to choose which blocks to show, so tab must be settled first; the
        // loaders below then write into the views that initViews binds.
        initViews();

        setupRefusePopup();

        String from = intent.getStringExtra("from");
        // When opened from SelectInsurance, nothing is fetched and only the empty layout is shown.
        if ( from != null && from.length() > 0 && from.equals(SelectInsurance.class.getSimpleName())) {
            emptyLayout.setVisibility(View.VISIBLE);

        } else {
            loadOfferData();
            loadOrderInfo();
        }

    }

    /**
     * Builds the full-screen refusal popup once. The not-accept text shows it, and it is dismissed
     * by the back key, a tap on its background or the close button.
     */
    private void setupRefusePopup()
    {
        refusePopup = new PopupWindow(appContext);
        View contentView = LayoutInflater.from(appContext).inflate(R.layout.pop_refuse, null, false);
        refusePopup.setContentView(contentView);
        refusePopup.setFocusable(true);
        refusePopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        refusePopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        ColorDrawable dw = new ColorDrawable(0x55000000);
        refusePopup.setBackgroundDrawable(dw);

        contentView.setFocusable(true);
        contentView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (refusePopup != null && refusePopup.isShowing()) {
                        refusePopup.dismiss();
                    }
                }
                // Returning false leaves the back key unconsumed after the popup is dismissed.
                return false;
            }
        });

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refusePopup != null && refusePopup.isShowing()) {
                    refusePopup.dismiss();
                }
            }
        });

        // 关闭按钮
        contentView.findViewById(R.id.rl_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refusePopup != null && refusePopup.isShowing()) {
                    refusePopup.dismiss();
                }
            }
        });

        final EditText reasonText = (EditText) contentView.findViewById(R.id.et_reason);
        Button postButton = (Button) contentView.findViewById(R.id.btn_post);
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The post button does nothing until showOffer has stored a row.
                if (offer != null) {
                    try {
                        final String insurance = offer.getString("insurance");
                        final String carId = offer.getString("car_id");

                        IoBookApi ioBookApi = new IoBookApi(appContext);
                        // On success the item at position is removed from the adapter, ConfirmCar
                        // is opened with the offer's insurance and car_id, and RESULT_CHANGED with
                        // position is returned before this screen finishes. On failure the popup
                        // closes and the server message is shown.
                        ioBookApi.editIoBook(""+insuranceId, reasonText.getText().toString(), new ApiResponse() {
                            @Override
                            public ApiResponse parse() throws JSONException {
                                refusePopup.dismiss();
                                offerAdapter.removeItem(position);
                                Intent intent = new Intent(appContext, ConfirmCar.class);
                                intent.putExtra("insurance", insurance);
                                intent.putExtra("car_id", carId);
                                startActivity(intent);

                                Intent data = new Intent();
                                data.putExtra("position", position);
                                setResult(RESULT_CHANGED, data);

                                finish();
                                return null;
                            }

                            @Override
                            public ApiResponse parseError() {
                                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                                refusePopup.dismiss();

                                return null;
                            }
                        });

                    } catch (JSONException e) {
                        // If insurance or car_id is missing from the offer, no request is sent and
                        // the popup just closes.
                        refusePopup.dismiss();
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Fetches the first page of insurance orders and reads only the insuranceorder object of the
     * first row. An empty list leaves the order views unchanged, and errors are ignored.
     */
    private void loadOrderInfo() {
        FeedbackApi feedbackApi = new FeedbackApi(appContext);
        Pager pager = new Pager();
        pager.reset();
        feedbackApi.listInsuranceOrders(pager, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray data = getJsonArray();
                if (data != null && data.length() > 0) {
                    JSONObject row = data.getJSONObject(0);
                    JSONObject order = row.getJSONObject("insuranceorder");
                      // A missing or empty order_no shows the in-progress placeholder instead.
                      if (order != null && order.has("order_no")){
                          String orderNo = order.getString("order_no");
                          if (orderNo != null && orderNo.length() > 0) {
                              orderNumberText.setText(orderNo);
                          } else {
                              orderNumberText.setText("订单生成中...");
                          }
                      } else {
                          orderNumberText.setText("订单生成中...");
                      }

                    if (order != null && order.has("effective_time")) {
                        int timestamp = order.getInt("effective_time");
                        // A zero or negative effective_time is treated the same as a missing one
                        // and shows the placeholder.
                        if (timestamp > 0) {
                            String start = InsuranceViewHolder.formatTimestamp("" + timestamp);
                            int days = order.getInt("expires");
                            // expires is a day count converted into half-year units of 182 days.
                            // For example, 365 days gives 2 units, which is 1 whole year and no
                            // half, and 547 days gives 3 units, which is 1 year plus a half. Any
                            // remainder under 182 days is dropped.
                            int years = days / 182;
                            int wholeYears = years / 2;
                            int halfYear = years % 2;
                            String half = halfYear == 0 ? "" : "半";
                            deadlineText.setText(start + "起" + wholeYears + "年" + half);
                        } else if (deadlineText != null) {
                            deadlineText.setText("订单生成中...");
                        }
                    } else if (deadlineText != null) {
                        deadlineText.setText("订单生成中...");
                    }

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
     * Searches iobooks by iobook.id and passes each returned row whose id string equals
     * insuranceId to showOffer. Non-200 replies and errors leave the screen as it is.
     */
    private void loadOfferData() {
        if (intent != null) {
            insuranceId = ValidationUtils.parseIntOrZero(intent.getStringExtra("id"));
            IoBookApi ioBookApi = new IoBookApi(appContext);
            JSONObject param = new JSONObject();
            try {
                param.put("iobook.id", insuranceId);

                ioBookApi.searchIoBooks(param.toString(), new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        if (statusCode == 200){
                            JSONArray data = getJsonArray();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = data.getJSONObject(i);
                                // The row id is read as a string, so insuranceId is turned into
                                // text for the comparison.
                                if (row.has("id") && row.getString("id").equals(""+insuranceId)) {
                                    showOffer(row);
                                }
                            }

                        }
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        return null;
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fills the quote views from a row. A missing price shows the empty layout instead of the full
     * one.
     */
    private void showOffer(JSONObject row) {
        offer = row;

        try {
            if (row.has("price")) {
                String price = row.getString("price");
                priceText.setText(price);
                sumText.setText("¥" + price);
                emptyLayout.setVisibility(View.GONE);
                fullLayout.setVisibility(View.VISIBLE);
                // Only the exact text "0.00" counts as no price; in that case the empty layout
                // replaces the one just made visible.
                if (price.equals("0.00")) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    fullLayout.setVisibility(View.GONE);
                } else {
                    if ( row.has("commercial_price")) {
                        String commercialPrice = row.getString("commercial_price");
                        commercialText.setText("¥" + commercialPrice);
                    }
                    if (row.has("coin")) {
                        double coin = row.getDouble("coin");
                        // The coin value is always shown with two decimals; for example, 3.5 is
                        // shown as 3.50.
                        coinText.setText(String.format(Locale.CHINA, "%.2f", coin));
                    }

                    // Items are appended to the field, so calling showOffer more than once
                    // accumulates them.
                    if (row.has("commercial")) {
                        JSONArray data = row.getJSONArray("commercial");
                        for (int j = 0; j < data.length(); j++) {
                            JSONObject offer = data.getJSONObject(j);
                            commercialOffers.add(offer);
                        }
                    }

                    if (row.has("car_no")) {
                        carText.setText(row.getString("car_no"));
                    }

                    if (row.has("insurance_name")) {
                        nameText.setText(row.getString("insurance_name"));
                    }

                    if (row.has("company_name")) {
                        companyText.setText(row.getString("company_name"));
                    }

                    // Only when like_last is "0" is the full commercial list fetched and merged
                    // with this row's items; otherwise the adapter is not filled here.
                    if (row.has("like_last") && row.getString("like_last").equals("0")){
                        IoBookApi ioBookApi = new IoBookApi(appContext);
                        ioBookApi.loadCommercials(new ApiResponse() {
                            @Override
                            public ApiResponse parse() throws JSONException {
                                JSONArray data = getJsonArray();
                                List<JSONObject> offers = new ArrayList<>();
                                for (int j = 0; j < data.length(); j++) {
                                    JSONObject offer = data.getJSONObject(j);
                                    offers.add(offer);
                                }
                                showCommercialOffers(offers);

                                return null;
                            }

                            @Override
                            public ApiResponse parseError() {
                                return null;
                            }
                        });
                    }
                }

            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                fullLayout.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * When launched from SelectInsurance, MyInsuranceActivity is started before this screen
     * finishes.
     */
    @Override
    public void back(View view) {


        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("from") && intent.getStringExtra("from").equals("SelectInsurance")){
            startActivity(new Intent(this, MyInsuranceActivity.class));
        }
        finish();
    }

    /**
     * Reorders the fetched commercial items. Items whose name matches a com_name in the field list
     * come first, each given com_id, com_price and child_name, followed by the unmatched items in
     * their fetched order. For example, fetching A, B and C when only B is in the field list gives
     * B (with its price), then A, then C. The parameter shadows the field, so
     * this.commercialOffers refers to the row's own items.
     */
    private void showCommercialOffers(List<JSONObject> commercialOffers) {
        List<JSONObject> sourceOffers = new ArrayList<>();
        sourceOffers.addAll(commercialOffers);
        List<JSONObject> targetOffers = new ArrayList<>();
        for (int i = 0; i < commercialOffers.size(); i++) {
            JSONObject offer = commercialOffers.get(i);

            for (int j = 0; j < this.commercialOffers.size(); j++) {
                JSONObject commercialOffer = this.commercialOffers.get(j);
                try {

                    String name = offer.getString("name");
                    String commercialName = commercialOffer.getString("com_name");
                    if (name.equals(commercialName)) {
                        String price = commercialOffer.getString("com_price");
                        String companyName = commercialOffer.getString("child_name");
                        // getString returns a JSON null as the text "null", which is shown here as
                        // an empty company name.
                        if ("null".equals(companyName)) {
                            companyName = "";
                        }
                        offer.put("com_id", commercialOffer.getString("com_id"));
                        offer.put("com_price", price);
                        offer.put("child_name", companyName);
                        targetOffers.add(offer);
                        // Removes the matched item from the unmatched list so it does not appear
                        // twice.
                        for (int k = 0; k < sourceOffers.size(); k++) {
                            JSONObject target = sourceOffers.get(k);
                            if (target.getString("name").equals(commercialOffer.getString("com_name"))) {
                                sourceOffers.remove(target);
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // The matched items are placed at the front in the order they were matched.
        sourceOffers.addAll(0, targetOffers);

        offerAdapter.setItems(sourceOffers);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_get_offer_detail;
    }



    /**
     * Binds every view and wires the call, pay and not-accept actions. It also switches between
     * the pay block and the order and deadline blocks according to tab.
     */
    private void initViews() {

        phoneNumberText = (TextView) findViewById(R.id.phone_number);
        phoneNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With CALL_PHONE granted, the number is called directly; otherwise the dialer
                // opens with the number filled in, which needs no permission.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(appContext, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "4000000000"));
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(android.content.Intent.ACTION_DIAL,
                            Uri.parse("tel:" + "4000000000"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        emptyLayout = (LinearLayout) findViewById(R.id.ll_empty);
        fullLayout = (FrameLayout) findViewById(R.id.fl_full);
        // The full layout stays hidden until showOffer finds a price other than "0.00".
        fullLayout.setVisibility(View.GONE);

        payButton = (TextView) findViewById(R.id.tv_pay);
        TextView notAcceptText = (TextView) findViewById(R.id.not_accept);

        payButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // PlanPay receives the quote id as a string and a position of -1. The request code
                // RESULT_NONE is what onActivityResult checks for.
                Intent intent = new Intent(GetOfferDetail.this, PlanPay.class);
                intent.putExtra("id", ""+insuranceId);
                intent.putExtra("position", -1);

                startActivityForResult(intent, RESULT_NONE);

            }
        });

        notAcceptText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refusePopup != null && !refusePopup.isShowing()){
                    // The popup is anchored to the tapped view at offset 0,0 and, being
                    // full-screen, covers the whole window.
                    refusePopup.showAtLocation(v, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });


        payBlock = findViewById(R.id.pay_block);
        deadlineBlock = findViewById(R.id.deadline);
        orderBlock = findViewById(R.id.insurance_order_block);

        orderNumberText = (TextView) findViewById(R.id.insurance_order);
        deadlineText = (TextView) findViewById(R.id.deadline_text);

        if (tab > 1) {
            deadlineBlock.setVisibility(View.VISIBLE);
            orderBlock.setVisibility(View.VISIBLE);
            payBlock.setVisibility(View.GONE);
        } else {
            deadlineBlock.setVisibility(View.GONE);
            orderBlock.setVisibility(View.GONE);
            payBlock.setVisibility(View.VISIBLE);
        }

        companyText = (TextView) findViewById(R.id.tv_insurance);

        offerList = (RecyclerView) findViewById(R.id.rv_offer_detail);
        // Vertical scrolling is disabled in the layout manager, so the RecyclerView itself never
        // scrolls.
        layoutManager = new LinearLayoutManager(this){
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        offerList.setLayoutManager(layoutManager);
        offerAdapter = new OfferDetailAdapter(this);
        offerList.setAdapter(offerAdapter);
        offerList.addItemDecoration(new BottomSpaceDecoration(this, 10.f, LinearLayoutManager.VERTICAL));

        companyText = (TextView) findViewById(R.id.tv_insurance);
        priceText = (TextView) findViewById(R.id.tv_price);
        sumText = (TextView) findViewById(R.id.tv_sumnum);
        nameText = (TextView) findViewById(R.id.tv_name);
        commercialText = (TextView) findViewById(R.id.tv_commercial);
        carText = (TextView) findViewById(R.id.tv_car);
        coinText = (TextView) findViewById(R.id.coin_numer);

    }

    /**
     * Only a RESULT_OK reply to the PlanPay request is handled: it returns RESULT_OK with position
     * to this screen's caller and finishes. Other results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        if (RESULT_OK == resultCode) {
            switch (requestCode) {
                case RESULT_NONE:

                    Intent data = new Intent();
                    data.putExtra("position", position);

                    setResult(RESULT_OK, data);
                    finish();
                    break;
                default:
                    break;
            }
        }
    }
}
