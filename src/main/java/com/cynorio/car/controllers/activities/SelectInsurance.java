/*
 * Second booking step: receives car, store, city and owner details as extras, shows commercial
 * insurance options from the server, and submits them all as a new booking. The user either checks
 * the compulsory option, which hides the other list and sends like_last "1", or picks commercial
 * items tracked by the adapter's childStates. On a successful submit it opens GetOfferDetail and
 * returns RESULT_OK to its caller.
 */
package com.cynorio.car.controllers.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.InsuranceAdapter2;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.BottomSpaceDecoration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectInsurance extends BaseActivity {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private InsuranceAdapter2 insuranceAdapter;
    private ProgressDialog progressDialog;
    private LinearLayout compulsoryLayout;
    private LinearLayout otherInsuranceLayout;
    private RadioButton compulsoryRadio;
    private String carId;
    private String storeName;
    private String insurance;
    private String city;
    private String ownerName;
    private String ownerId;
    private String ownerMobile;
    private String ownerImage;
    private String ownerImageOpposite;

    private String likeLast = "-1";
    private Button nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择商业险");
        readIntentExtras();
        initViews();
        loadInsuranceList();
    }

    /**
     * Extras are copied as-is; any that are absent stay null and are still added to the request in
     * submitInsurance.
     */
    private void readIntentExtras() {
        Intent intent = getIntent();
        carId = intent.getStringExtra("car_id");
        storeName = intent.getStringExtra("store");
        city = intent.getStringExtra("city");
        insurance = intent.getStringExtra("insurance");
        ownerName = intent.getStringExtra("owner");
        ownerId = intent.getStringExtra("owner_id");
        ownerMobile = intent.getStringExtra("owner_mobile");
        ownerImage = intent.getStringExtra("owner_image");
        ownerImageOpposite = intent.getStringExtra("owner_image_opposite");
    }

    private void loadInsuranceList() {
        new IoBookApi(appContext).loadCommercials(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray returnData = getJsonArray();
                List<JSONObject> treeNodes = new ArrayList<JSONObject>();
                for (int i = 0; i < returnData.length(); i++) {
                    JSONObject node = returnData.getJSONObject(i);
                    // Each node gets three adapter state keys before being handed over: "zhankai"
                    // and "is_child_checked" start false and "checked_content" starts empty.
                    node.put("zhankai", false);
                    node.put("is_child_checked", false);
                    node.put("checked_content", "");
                    treeNodes.add(node);
                }
                insuranceAdapter.addParentItems(treeNodes);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    private void initViews() {
        nextButton = (Button) findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitInsurance();
            }
        });
        compulsoryLayout = (LinearLayout) findViewById(R.id.ll_gouxian);
        compulsoryRadio = (RadioButton) findViewById(R.id.rb_gouxian);
        otherInsuranceLayout = (LinearLayout) findViewById(R.id.ll_other_insurance);
        compulsoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The compulsory option and the commercial list are exclusive: checking it hides
                // the list and unchecking shows it again.
                if (compulsoryRadio.isChecked()) {
                    compulsoryRadio.setChecked(false);
                    otherInsuranceLayout.setVisibility(View.VISIBLE);
                } else {
                    compulsoryRadio.setChecked(true);
                    otherInsuranceLayout.setVisibility(View.GONE);
                }
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.rv_insurance);
        // Adds bottom spacing between insurance cards through BottomSpaceDecoration.
        recyclerView.addItemDecoration(new BottomSpaceDecoration(this, 5.0F, 1));
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        insuranceAdapter = new InsuranceAdapter2();
        recyclerView.setAdapter(insuranceAdapter);
    }

    /**
     * Builds the booking request and sends it under a non-cancelable progress dialog. In the
     * compulsory case no commercial items are read. Otherwise at least one item from childStates
     * is required, or the method toasts and returns without a request.
     */
    private void submitInsurance() {
        String likeLast = "";
        String commercialInsurance = "";
        IoBookApi ioBookApi = new IoBookApi(appContext);
        RequestParams requestParams = new RequestParams();
        if (compulsoryRadio.isChecked()) {
            likeLast = "1";
        } else {
            JSONArray commercials = new JSONArray();
            ConsoleLog.log(insuranceAdapter.childStates);
            Iterator commercialKeys = insuranceAdapter.childStates.keys();
            while (commercialKeys.hasNext()) {
                JSONObject obj = new JSONObject();
                JSONObject carrier = null;
                try {
                    // Each childStates value becomes one entry: {"id":3,"children":2} gives
                    // {"cid":3,"children":2}, while {"id":5,"children":0} gives just {"cid":5}. An
                    // entry that throws JSONException is skipped and the loop continues.
                    carrier = insuranceAdapter.childStates.getJSONObject(commercialKeys.next().toString());
                    obj.put("cid", carrier.getInt("id"));
                    if (carrier.has("children")) {
                        if (carrier.getInt("children") > 0) {
                            obj.put("children", carrier.getInt("children"));
                        }
                    }
                    commercials.put(obj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // An empty selection stops here, so an empty array is never sent from this branch.
            if(commercials.length() > 0) {
                commercialInsurance = commercials.toString();
            } else {
                Toaster.showToast("请选择商业险", appContext);
                return;
            }
        }
        if (!likeLast.equals("")) {
            requestParams.put("like_last", likeLast);
        }
        if (!commercialInsurance.equals("[]")) {
            requestParams.put("commercial", commercialInsurance);
        }
        requestParams.add("car_id", carId);
        requestParams.add("store", storeName);
        requestParams.add("city", city);
        requestParams.add("insurance", insurance);
        requestParams.add("owner", ownerName);
        requestParams.add("owner_id", ownerId);
        requestParams.add("owner_mobile", ownerMobile);
        requestParams.add("owner_image", ownerImage);
        requestParams.add("owner_image_opposite", ownerImageOpposite);
        showProgress("正在获取报价");
        ioBookApi.addIoBook(requestParams, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The dialog is hidden first so it closes for any status. A non-200 status
                // reaching parse then does nothing else.
                hideProgress();
                if (statusCode == 200) {
                    Intent intent = new Intent(SelectInsurance.this, GetOfferDetail.class);
                    intent.putExtra("from", pageName);
                    startActivity(intent);
                    // The empty RESULT_OK intent tells the caller a booking was added; finishing
                    // removes this step from the back stack behind GetOfferDetail.
                    setResult(Activity.RESULT_OK, new Intent());
                    finish();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                hideProgress();
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
    }

    public void showProgress(String msg) {
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this);
        }
        this.progressDialog.setMessage(msg);
        // Not cancelable, so the user cannot dismiss it while the request is pending; only
        // hideProgress closes it.
        this.progressDialog.setCancelable(false);
        this.progressDialog.show();
    }

    public void hideProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            // Clearing the reference lets the next showProgress create a fresh dialog and makes
            // repeated hideProgress calls harmless.
            this.progressDialog = null;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_select_insurance;
    }
}
