package com.cynorio.car.api;

import android.content.Context;

import com.a.a.a.z;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;

import org.json.JSONException;

/**
 * Requests for iobook records, commercials and insurance companies.
 */
public class IoBookApi extends Request {

    public IoBookApi() {
    }

    public IoBookApi(Context mContext) {
        super(mContext);
    }

    /**
     * Sends an empty parameter set.
     */
    public void loadCommercials(ApiResponse callback) {
        z params = new z();
        try {
            setPath("api/commercial/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies every field; params are passed through unchanged.
     */
    public void addIoBook(z params, ApiResponse callback) {
        try {
            setPath("api/iobook/add").setMethod(1).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadIoBooks(Pager pager, ApiResponse callback) {
        z params = new z();
        params.a("size", pager.size);
        params.a("page", pager.page);
        // Lists only entries whose pay_status equals 0.
        params.a("query", QueryBuilder.condition("iobook.pay_status", 0));
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Always sends allow as 0 along with the reason.
     */
    public void editIoBook(String ioBookId, String message, ApiResponse ap) {
        z params = new z();
        params.a("id", ioBookId);
        params.a("reason", message);
        params.a("allow", 0);
        try {
            setPath("api/iobook/edit").setMethod(2).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * w is sent as the raw query value, whereas loadIoBooks builds its query with QueryBuilder.
     */
    public void searchIoBooks(String w, ApiResponse callback) {
        z params = new z();
        params.a("query", w);
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadIoBook(String ioBookId, ApiResponse callback) {
        z params = new z();
        params.a("id", ioBookId);
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * imageId is sent under the key "type".
     */
    public void payIoBook(String ioBookId, int imageId, ApiResponse callback) {
        z params = new z();
        params.a("id", ioBookId);
        params.a("type", imageId);
        try {
            setPath("api/iobook/pay").setMethod(1).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the pager as the second argument, unlike the other list calls.
     */
    public void loadInsuranceCompanies(ApiResponse callback, Pager pager) {
        z params = new z();
        params.a("page", pager.page);
        params.a("size", pager.size);
        try {
            setPath("/api/insurancecompany/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
