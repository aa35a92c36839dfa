package com.cynorio.car.api;

import android.content.Context;

import com.a.a.a.z;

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
	public void add(z params, ApiResponse callback) {
		try {
		setPath("api/buy/buy").setMethod(1).setCallback(callback).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 预约自提
	 * @param callback
	 */
	public void pickupOrder(int id, ApiResponse callback) {
		z params = new z();
		params.a("order_id", id);
		try {
		setPath("api/buy/pickup").setMethod(1).setCallback(callback).setParams(params).execute();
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
		z params = new z();
		params.a("id", orderId);
		// coin is always sent, as 1 or 0, unlike MaintenanceApi.requestPaySign, which leaves it
		// out.
		if (isUseCoin) {
			params.a("coin", 1);
		} else {
			params.a("coin", 0);
		}
		// The mapping is inverted: type 1 sends 0, and any other value (0, 2, -1) sends 1.
		if (type == 1) {
			params.a("type", 0);
		} else {
			params.a("type", 1);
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
		z params = new z();
		params.a("page", pager.page);
		params.a("size", pager.size);
		// Only 1, 2 and 3 add a status filter; 0 or any other value lists orders with no status
		// key.
		switch (status) {
		case 1:
			params.a("status", 1);
			break;
		case 2:
			params.a("status", 2);
			break;
		case 3:
			params.a("status", 3);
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

	public void closeOrder(z params, ApiResponse callback){
		// Writes status 5 into the caller's own params, so the caller must already have put the
		// order id in it; reusing that object later carries the status along.
		params.a("status", 5);
		try {
		setPath("api/buy/status").setCallback(callback).setMethod(2).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void reopenOrder(z params, ApiResponse callback){
		// Same endpoint and method as closeOrder; only the status value differs.
		params.a("status", 0);
		try {
		setPath("api/buy/status").setCallback(callback).setMethod(2).setParams(params).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
