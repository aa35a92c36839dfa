/*
 * Region lookups: child regions by parent, the full level-2 list, and address matching. Each
 * passes caller-supplied params through the inherited Request builder.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;

import org.json.JSONException;

/***
 * 获取省市区信息
 *
 */
public class RegionApi extends Request {

	public RegionApi(Context context) {
		super(context);
	}

	public RegionApi() {
		super();
	}

	/**
	 * 通过父id,获取子集合
	 * @param params
	 * @param callback
	 */
	public void queryRegions(RequestParams params, ApiResponse callback) {
		try {
			// The parent id must already be in params, since nothing is added here.
			setPath("api/region/query").setCallback(callback).setParams(params).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 查询市
	 * @param callback
	 */
	public void listAllRegions(ApiResponse callback, RequestParams params) {
		// A null params gets a fresh object. A caller's params is reused and its level is
		// overwritten with 2, so any other level passed in is lost.
		if (params == null)
			params = new RequestParams();
		params.put("level", 2);
		try {
			setPath("api/region/all").setCallback(callback).setParams(params).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 搜索地址
	 * @param params
	 * @param callback
	 */
	public void matchRegion(RequestParams params, ApiResponse callback) {
		try {
			setPath("api/region/match").setCallback(callback).setParams(params).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
