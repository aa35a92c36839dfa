/*
 * Edits the member's delivery address: it loads the first saved address into the form, lets the
 * user choose a region through the Region activity, and saves the form through the Address2 model.
 * addressModel holds the server-side values, namely the id, name, phone, detail and the province,
 * city and district ids. loadAddresses fills it, onActivityResult replaces the region ids, and
 * save copies the text inputs into it before sending. regionText caches the displayed region
 * string so that a picker result with no names can restore it. onPostCreate creates the model,
 * binds the views and then loads the data, in that order.
 */
package com.cynorio.car.controllers.activities.Profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.api.Address2;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Region;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Address extends BaseActivity {
    /**
     * Request code for the Region picker; onActivityResult checks only the result code and the
     * data, not this value.
     */
    public static final int REQUEST_REGION = 1;
    public EditText receiverInput;
    public EditText mobileInput;
    public EditText addressInput;
    public TextView regionTextView;
    public SwipeRefreshLayout refresher;

    // Models
    public Address2 addressModel;
    /**
     * The last region text that was loaded or picked; onActivityResult shows it again when the
     * picker returns no usable level.
     */
    public String regionText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

    @Override
    protected int getLayoutId() {
        return R.layout.activity_address;
    }

    @Override
    protected void onPostCreate() {
        setTitle("我的地址");
        // The model must exist before initData, because both the load callback and save write into
        // it.
        addressModel = new Address2(appContext);
        initViews();
        initData();
    }

    public void initViews() {
        receiverInput     = (EditText) findViewById(R.id.receiver);
        mobileInput       = (EditText) findViewById(R.id.mobile);
        addressInput      = (EditText) findViewById(R.id.address);
        regionTextView    = (TextView) findViewById(R.id.region_text);
        refresher         = (SwipeRefreshLayout) findViewById(R.id.refresher);
        
        // Setup Refresher
        refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
        // Pull to refresh reloads from the server, which overwrites any field the response
        // contains, including unsaved edits.
        refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                initData();
            }
        });
    }

    public void initData() {
        // This capture matters when the server returns no addresses: regionText then keeps the
        // current label for onActivityResult's fallback.
        regionText = regionTextView.getText().toString();
        refresher.setRefreshing(true);

        addressModel.loadAddresses(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The spinner is stopped before any parsing, so it ends even if a later
                // getJSONObject throws.
                refresher.setRefreshing(false);
                JSONArray addresses = getJsonArray();

                // An empty list leaves both the form and addressModel as they were.
                if (addresses.length() > 0) {
                    // We use the first address only here
                    JSONObject object = addresses.getJSONObject(0);

                    // Each key is optional; a missing key keeps the model's previous value, and
                    // the input fields are filled only for keys that are present.
                    if (object.has("address")) {
                        JSONObject address = object.getJSONObject("address");
                        if (address.has("id")) addressModel.id = address.getInt("id");
                        if (address.has("name")) {
                            addressModel.name = address.getString("name");
                            if (receiverInput != null) receiverInput.setText(addressModel.name);
                        }
                        if (address.has("phone")) {
                            addressModel.phone = address.getString("phone");
                            if (mobileInput != null) mobileInput.setText(addressModel.phone);
                        }
                        if (address.has("address")) {
                            addressModel.detail = address.getString("address");
                            if (addressInput != null) addressInput.setText(addressModel.detail);
                        }
                        if (address.has("province")) addressModel.province = address.getInt("province");
                        if (address.has("city")) addressModel.city = address.getInt("city");
                        if (address.has("district")) addressModel.district = address.getInt("district");
                    }

                    // The region names come from the outer object, not the nested "address"
                    // object, and are joined with spaces. For example, province_name "P" and
                    // city_name "C" give "P C"; if none are present, the region view is cleared.
                    List regions = new ArrayList();
                    if (object.has("province_name")) regions.add(object.getString("province_name"));
                    if (object.has("city_name")) regions.add(object.getString("city_name"));
                    if (object.has("district_name")) regions.add(object.getString("district_name"));
                    regionText = TextUtils.join(" ", regions);
                    regionTextView.setText(regionText);
                }

                return null;
            }

            @Override
            public ApiResponse parseError() {
                refresher.setRefreshing(false);
                return null;
            }
        });
    }

    public void getRegion(View v) {
        startActivityForResult(new Intent(this, Region.class), REQUEST_REGION);
    }

    /**
     * The text fields come from the inputs, while the region ids come from the last load or pick;
     * the spinner stops on both the success and the error path.
     */
    public void save(View v) {
        addressModel.name = receiverInput.getText().toString();
        addressModel.phone = mobileInput.getText().toString();
        addressModel.detail = addressInput.getText().toString();
        refresher.setRefreshing(true);

        addressModel.save(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                refresher.setRefreshing(false);
                Toaster.showToast("地址保存成功", appContext);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // The server's message arrives in the x-api-message header and is decoded before
                // it is shown; with no header, no toast appears.
                if (getHeader("x-api-message") != null) {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                refresher.setRefreshing(false);
                return null;
            }
        });
    }

    /**
     * Every extra is a JSON string with "id" and "name". Each level has its own try block, so
     * malformed JSON at one level does not affect the others. For example, a valid province and
     * city with a broken district give "P C" and leave the district id unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode != RESULT_OK || data == null) {
            return;
        }

        JSONObject region;
        List regions = new ArrayList();

        if (data.hasExtra("province")) {
            try {
                region = new JSONObject(data.getStringExtra("province"));
                // A level that lacks either "id" or "name" is skipped entirely: its id is not
                // stored and its name is not shown.
                if (region.has("id") && region.has("name")) {
                    addressModel.province = region.getInt("id");
                    regions.add(region.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.hasExtra("city")) {
            try {
                region = new JSONObject(data.getStringExtra("city"));
                if (region.has("id") && region.has("name")) {
                    addressModel.city = region.getInt("id");
                    regions.add(region.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.hasExtra("district")) {
            try {
                region = new JSONObject(data.getStringExtra("district"));
                if (region.has("id") && region.has("name")) {
                    addressModel.district = region.getInt("id");
                    regions.add(region.getString("name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // If no level gave a name, the last loaded or picked region text comes back.
        if (regions.size() > 0) {
            regionText = TextUtils.join(" ", regions);
            regionTextView.setText(regionText);
        } else {
            regionTextView.setText(regionText);
        }
    }

    @Override
    public void back(View v) {
        // Always reports RESULT_OK with an empty intent, whether or not the address was saved.
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
