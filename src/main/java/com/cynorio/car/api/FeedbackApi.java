/*
 * Wraps several server endpoints as methods on one Request subclass: feedback listing, answering
 * and adding, site settings, insurance listings and orders, and coin exchange. Each method builds
 * its own RequestParams, then sets path, optional HTTP method, params and callback on the
 * inherited builder and calls execute. Results reach the caller only through the ApiResponse. A
 * JSONException from execute is printed and not rethrown, so callers see no error from the method
 * itself.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;

import org.json.JSONException;

/**
 * 建议
 */
public class FeedbackApi extends Request {

	public FeedbackApi(Context context) {
		super(context);
	}

	public FeedbackApi() {
		super();
	}

	/**
	 * 拉取意见反馈
	 * @param id
	 * @param callback
	 */
	public void listFeedbacks(int id, ApiResponse callback) {
		try {
			// The filter goes into the path as a literal JSON query string instead of through
			// setParams, with the id quoted as a string; for id 7 the path becomes
			// api/feedback/query?params={"creator.id":"7"}.
			setPath("api/feedback/query?params={\"creator.id\":\"" + id + "\"}").setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 答复意见
	 * @param id
	 * @param answer
	 * @param callback
	 */
	public void answerFeedback(String id, String answer,  ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("answer", answer);
		try {
		setPath("api/feedback/answer").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void add(RequestParams params, ApiResponse callback){
		try{
			setPath("api/feedback/add").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void getWebsetSettings(ApiResponse callback){
		try{
			setPath("api/webset/index").setCallback(callback).execute();
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

	/**
	 * 拉取保险列表
	 * @param city
	 * @param callback
	 */
	public void listInsurances(String city, Pager pager, ApiResponse callback){
		RequestParams params = new RequestParams();
		params.put("page", pager.page);
		params.put("size", pager.size);
		// The city condition goes under the key query, not params as in listFeedbacks and
		// listAlertMessages, so each endpoint's key must be kept as it is.
		params.put("query", QueryBuilder.condition("insurance.city", city));
		try{
			setPath("api/insurance/index").setParams(params).setCallback(callback).execute();
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

    /**
     * 拉取保险订单
     * @param pager
     * @param callback
     */
    public void listInsuranceOrders(Pager pager, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("page", pager.page);
        params.put("size", pager.size);
        try {
            setPath("api/insuranceorder/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	public void fetchWebsetSettings(ApiResponse callback) {
		try {
			// Requests the same settings endpoint as getWebsetSettings, but here the path is
			// written with a leading slash, as exchangeCoin's path also is.
			setPath("/api/webset/index").setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
        }
    }


    /**
     * 积分兑换
     * @param coin
     * @param callback
     */
    public void exchangeCoin(String coin, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("coin", coin); // 洋币数
        try {
            // Sent as POST, with the coin amount passed on as the caller's string without
            // conversion.
            setPath("/api/member/exchange").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
