/*
 * Client calls for car maintenance: recommended and paged plans, plan details and plan goods,
 * booking a maintenance order, listing open and finished orders, changing an order's status and
 * fetching a payment signature. Each method fills a fresh RequestParams from its arguments and
 * drives the inherited Request builder through path, method, params and callback before execute.
 * The plan list, recommended list and plan detail calls all hit api/plan/index and differ only in
 * the params they send.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.controllers.activities.Car.Maintenance;

import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;

import org.json.JSONException;

/**
 * 保养车辆相关api
 */
public class MaintenanceApi extends Request {

    public MaintenanceApi(Context context) {
        super(context);
    }

    /**
     * 拉取推荐保养
     * @param callback
     */
    public void listRecommendedPlans(ApiResponse callback) {
        RequestParams params = new RequestParams();
        // Recommended plans are selected by the condition plan.recommend equal to the string 1,
        // and no paging values are sent.
        params.put("query", QueryBuilder.condition("plan.recommend", "1"));
        try {
            setPath("api/plan/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 拉取保养列表
     * @param pager
     * @param callback
     */
    public void listPlans(Pager pager, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("size", pager.size);
        params.put("page", pager.page);
        try {
            setPath("api/plan/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * 拉取保养详情
     * @param callback
     */
    public void getPlan(int id, ApiResponse callback) {
        RequestParams params = new RequestParams();
        // Passing id to the list endpoint narrows the result to one plan; no page or size is sent.
        params.put("id", id);
        try {
            setPath("api/plan/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取保养服务/配件商品列表
     * @param callback
     */
    public void listPlanGoods(int planId, int type, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("plan", planId);
        // planId and type are sent as they are; no range check is made here.
        params.put("type", type);
        try {
            setPath("api/plan/goods").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
 * 提交保养服务订单
 */
    public void addMaintenance(Maintenance.MaintenanceForm form, ApiResponse callback) {

        RequestParams params = new RequestParams();
        params.put("car_id", form.carId);
        params.put("store_id", form.storeId);
        params.put("maintain_start", form.time);
        // form.time is in seconds, so the end falls 7200 seconds later: a start of 1000 gives an
        // end of 8200.
        params.put("maintain_end", form.time + 60*60*2); //加上两个小时时间
        params.put("plan", form.planId);
        // Every order submitted through this method carries type 2.
        params.put("type", 2);

        try {
            setPath("api/maintain/add").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /***
     * 获取保养订单列表
     * @param pager
     * @param callback
     */

    public void listMaintenances(Pager pager, ApiResponse callback, boolean t) {
        RequestParams params = new RequestParams();
        params.put("size", pager.size);
        params.put("page", pager.page);
        // Only orders whose maintain.status is below 2 are requested. This separates the list from
        // listMaintenanceOrders, which queries a different endpoint with no status filter.
        params.put("query", QueryBuilder.whereLess("maintain.status", "2"));

        try {
            setPath("api/maintain/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取已经完成的保养订单
     * @param pager
     * @param callback
     * @param t 未使用的参数
     */
    public void listMaintenanceOrders(Pager pager, ApiResponse callback, boolean t) {
        RequestParams params = new RequestParams();
        params.put("size", pager.size);
        params.put("page", pager.page);

        try {
            setPath("api/maintainorder/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     *  更改保养订单状态
     * @param id
     * @param callback
     */
    public void changeMaintenanceStatus(int id, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("id", id);
        try {
            // Only the id is sent, via PUT; no target status is passed.
            setPath("api/maintain/status").setParams(params).setMethod(METHOD_PUT).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * 获取支付签名
     * @param type  0 微信，其他 支付宝
     * @param useCoin
     * @param callback
     */
    public void requestPaySign(int type, int id, boolean useCoin, ApiResponse callback) {
        String path = "";
        // Any type other than 0 falls through to the alipay endpoint, so 1, 2 or -1 all select it.
        if (type == 0) {
            path = "api/maintainorder/wechat";
        } else {
            path = "api/maintainorder/alipay";
        }
        RequestParams params = new RequestParams();
        params.put("id", id);
        // sign is always 1, whichever payment path was chosen.
        params.put("sign", 1);
        // When useCoin is false the coin key is left out entirely rather than sent as 0, unlike
        // OrderApi.payOrder.
        if (useCoin) {
            params.put("coin", 1);
        }

        try {
            setPath(path).setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


}
