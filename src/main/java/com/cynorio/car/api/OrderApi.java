/*
 * Order calls: creating, pickup booking, paying, listing by status, and closing or reopening
 * through the status endpoint. Each method builds or takes RequestParams and runs them through the
 * inherited Request builder. closeOrder and reopenOrder differ only in the status code they write.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;

import org.json.JSONException;

/**
 * 订单
 */
public class OrderApi extends Request {

	public OrderApi(Context context) {
		super(context);
	}

	/**
	 * 生成订单
	 * @param params
	 * @param callback
	 */
	public void add(RequestParams params, ApiResponse callback) {
		try {
		setPath("api/buy/buy").setMethod(METHOD_POST).setCallback(callback).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 预约自提
	 * @param callback
	 */
	public void pickupOrder(int id, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("order_id", id);
		try {
		setPath("api/buy/pickup").setMethod(METHOD_POST).setCallback(callback).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 订单支付
	 * @param type 为1时提交type 0，否则提交type 1
	 * @param callback
	 */
	public void payOrder(int type, int orderId, boolean isUseCoin, final ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("id", orderId);
		if (isUseCoin) {
			// coin is always present: 1 when coins are used and 0 otherwise.
			params.put("coin", 1);
		} else {
			params.put("coin", 0);
		}
		// Every value except 1, such as 0 or 2, is sent as type 1.
		if (type == 1) {
			params.put("type", 0);
		} else {
			params.put("type", 1);
		}
		try {
		setPath("api/buy/pay").setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 订单列表
	 *
	 * @param pager
	 * @param callback
	 * @param status 1, 2, 3 时按状态筛选
	 */
	public void listOrders(Pager pager, ApiResponse callback, int status) {
		RequestParams params = new RequestParams();
		params.put("page", pager.page);
		params.put("size", pager.size);
		// Any status outside 1 to 3, such as 0, adds no status key, so the full list is requested.
		switch (status) {
		case 1:
			params.put("status", 1);
			break;
		case 2:
			params.put("status", 2);
			break;
		case 3:
			params.put("status", 3);
			break;
		default:
			break;
		}
		try {
		setPath("api/buy/index").setCallback(callback).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void closeOrder(RequestParams params, ApiResponse callback){
		// Writes status 5 into the caller's own params object, so reusing that object later
		// carries the status along. A null params fails here before any request is made.
		params.put("status", 5);
		try {
		setPath("api/buy/status").setCallback(callback).setMethod(METHOD_PUT).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void reopenOrder(RequestParams params, ApiResponse callback){
		// Uses the same endpoint and PUT as closeOrder, with status 0 written into the caller's
		// params.
		params.put("status", 0);
		try {
		setPath("api/buy/status").setCallback(callback).setMethod(METHOD_PUT).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
