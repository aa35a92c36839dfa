/*
 * Sends the iobook requests (listing, search, single load, add, edit and pay) plus commercial and
 * insurance company listings. Each fills RequestParams and sets path, method and callback on the
 * inherited request before executing. Listing, search and single load all use api/iobook/index and
 * differ only in their parameters. A JSONException from execute is only printed.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;

import org.json.JSONException;

public class IoBookApi extends Request {

    public IoBookApi() {
    }

    public IoBookApi(Context context) {
        super(context);
    }

    public void loadCommercials(ApiResponse callback) {
        RequestParams params = new RequestParams();
        // Sends an empty parameter set.
        try {
            setPath("api/commercial/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller builds all fields; only the path and POST are fixed here.
     */
    public void addIoBook(RequestParams params, ApiResponse callback) {
        try {
            setPath("api/iobook/add").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadIoBooks(Pager pager, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("size", pager.size);
        params.put("page", pager.page);
        // Lists only entries whose pay_status is 0, one page at a time.
        params.put("query", QueryBuilder.condition("iobook.pay_status", 0));
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void editIoBook(String ioBookId, String message, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("id", ioBookId);
        params.put("reason", message);
        // allow is always 0 here, sent with the id and reason text via PUT.
        params.put("allow", 0);
        try {
            setPath("api/iobook/edit").setMethod(METHOD_PUT).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * query is sent as the raw query value, whereas loadIoBooks builds its query with QueryBuilder.
     */
    public void searchIoBooks(String query, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("query", query);
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadIoBook(String ioBookId, ApiResponse callback) {
        RequestParams params = new RequestParams();
        // Narrows the same index endpoint to one id; no page or size is sent.
        params.put("id", ioBookId);
        try {
            setPath("api/iobook/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void payIoBook(String ioBookId, int imageId, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("id", ioBookId);
        // The second argument is sent under the key type.
        params.put("type", imageId);
        try {
            setPath("api/iobook/pay").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the callback first and the pager second, the reverse of loadIoBooks, and its path
     * starts with a slash, unlike the others.
     */
    public void loadInsuranceCompanies(ApiResponse callback, Pager pager) {
        RequestParams params = new RequestParams();
        params.put("page", pager.page);
        params.put("size", pager.size);
        try {
            setPath("/api/insurancecompany/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
