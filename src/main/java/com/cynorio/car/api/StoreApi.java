/*
 * Store calls: list, nearby search, query search, favourites, detail, favouriting and
 * unfavouriting, and comments. Four of the lookups share api/store/index and differ only in the
 * params they send. The class also narrows setContext so that a chained call returns StoreApi
 * rather than Request. setContext delegates to attachContext, which stores the context through the
 * parent's setContext and returns this.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;

import org.json.JSONException;

public class StoreApi extends Request {

    // 设置context并返回StoreApi本身
    @Override
    public Request setContext(Context context) {
        // Returns the same object as attachContext, so a caller holding only a Request still gets
        // the StoreApi back.
        return attachContext(context);
    }

    public StoreApi(Context context) {
        super(context);
    }

    public StoreApi() {
        super();
    }

    public StoreApi attachContext(Context context){
        // super is required here, because this.setContext would resolve to the override above and
        // the two methods would recurse until the stack overflows.
        super.setContext(context);

        return this;
    }

    /**
     * 拉取门店列表
     *
     * @param params
     * @param callback
     */
    public void listStores(RequestParams params, ApiResponse callback) {
        try {
            setPath("api/store/index").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据经纬度查询周边门店
     *
     * @param lat
     * @param lng
     * @param callback
     */
    public void listStoresNearby(double lat, double lng, ApiResponse callback, boolean t) {
        RequestParams params = new RequestParams();
        // Latitude goes out as x and longitude as y.
        params.put("x", Double.valueOf(lat));
        params.put("y", Double.valueOf(lng));
        try {
            setPath("api/store/index").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 条件查询门店列表
     *
     * @param params
     * @param callback
     */
    public void listStoresByQuery(RequestParams params, ApiResponse callback, boolean t) {
        try {
            setPath("api/store/index").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 拉取收藏门店列表
     *
     * @param params
     * @param callback
     */
    public void listFavouriteStores(RequestParams params, ApiResponse callback, boolean t) {
        // Adds type 1 into the caller's params object, which must not be null; collect uses the
        // same type 1 for stores.
        params.put("type", 1);
        try {
            setPath("api/favourite/list").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉取门店详情
     *
     * @param id
     * @param callback
     */
    public void getStore(String id, ApiResponse callback) {

        RequestParams params = new RequestParams();
        // id is sent as a string here, unlike the int ids used elsewhere in this class.
        params.put("id", id);

        try {
            setPath("api/store/index").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 收藏门店
     *
     * @param id
     * @param cancel
     * @param callback
     */
    public void collect(int id, boolean cancel, ApiResponse callback) {

        RequestParams params = new RequestParams();
        params.put("object", id);
        params.put("type", 1);

        // cancel true removes the favourite with PUT, and false adds it with POST. Both hit the
        // same path with object and type 1.
        if (cancel) {
            try {
                setPath("api/favourite/favourite").setParams(params).setCallback(callback).setMethod(METHOD_PUT).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                setPath("api/favourite/favourite").setParams(params).setCallback(callback).setMethod(METHOD_POST).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取门店评论列表
     *
     * @param pager
     * @param callback
     * @param id
     */
    public void listStoreComments(final Pager pager, ApiResponse callback, int id) {

        RequestParams params = new RequestParams();
        params.put("page", pager.page);
        params.put("size", pager.size);
        // Comments are limited to one store by id, sorted newest first by create_time and paged
        // with the pager's values.
        params.put("query", QueryBuilder.condition("comment.store_id", id));
        params.put("order", "[\"comment.create_time DESC\"]");

        try {
            setPath("api/comment/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 评价
     *
     * @param params
     * @param callback
     */
    public void addComment(RequestParams params, ApiResponse callback) {
        try {
            // Posts the caller-built params; which comment fields they hold is left to the caller.
            setPath("api/comment/add").setParams(params).setMethod(METHOD_POST).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
