/*
 * Holds one delivery address's form fields and sends them to the address API, or fetches the
 * address list. save first runs the four validators as one chain that shares the valid flag.
 * validateName sets the flag afresh, and each later check runs only while the flag is still true,
 * so at most one toast appears, for the first bad field. A valid address is added with POST, or
 * edited with PUT when id is positive. An invalid one goes to the callback's parseError.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.request.Request;
import cc.eltanix.services.ValidationUtils;

import org.json.JSONException;

public class Address2 extends Request {

    public int id;
    public String name;
    public String phone;
    public int province;
    public int city;
    public int district;
    public String detail;
    /**
     * Starts false, so validatePhone, validateRegion or validateDetail called on their own do
     * nothing until validateName has run.
     */
    private boolean valid = false;

    public Address2(Context context) {
        this.context = context;
        // Zero here means a new address and, for the region codes, that no choice has been made
        // yet.
        this.id = 0;
        this.province = 0;
        this.city = 0;
        this.district = 0;
    }

    public void save(ApiResponse callback) {
        // validateName must come first because it is the only step that resets the flag; the chain
        // order also decides which message shows when several fields are bad.
        validateName().validatePhone().validateRegion().validateDetail();
        if (valid) {
            RequestParams params = new RequestParams();
            if (id > 0) {
                params.put("id", id);
                setPath("api/address/edit").setMethod(METHOD_PUT);
            } else {
                setPath("api/address/add").setMethod(METHOD_POST);
            }
            params.put("name", name);
            params.put("phone", phone);
            params.put("province", province);
            params.put("city", city);
            params.put("district", district);
            params.put("address", detail);
            setParams(params).setCallback(callback);
            try {
                // A JSONException here is only printed, and the callback is not called.
                execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            callback.parseError();
        }
    }

    public void loadAddresses(ApiResponse ap) {
        try {
            setPath("api/address/index").setMethod(METHOD_GET).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Address2 validateName() {
        if (name == null || name.length() < 1) {
            Toaster.showToast("收货人姓名填写有误", context);
            valid = false;
        } else {
            valid = true;
        }
        return this;
    }

    public Address2 validateDetail() {
        if (valid) {
            if (detail == null || detail.length() < 1) {
                Toaster.showToast("详细地址填写有误", context);
                valid = false;
            } else {
                valid = true;
            }
        }
        return this;
    }

    public Address2 validatePhone() {
        if (valid) {
            if (!ValidationUtils.isPhoneNumber(phone)) {
                Toaster.showToast("手机号码填写有误", context);
                valid = false;
            } else {
                valid = true;
            }
        }
        return this;
    }

    public Address2 validateRegion() {
        if (valid) {
            // Any region code left at zero fails, e.g. province 11 with city 0 stops here.
            if (province == 0 || city == 0 || district == 0) {
                Toaster.showToast("请选择所在省市", context);
                valid = false;
            } else {
                valid = true;
            }
        }
        return this;
    }
}
