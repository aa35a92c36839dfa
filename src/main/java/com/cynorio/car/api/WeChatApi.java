/*
 * Requests a WeChat OAuth access token from the WeChat API instead of the app server. It does this
 * by overriding getUrl to prefix the path with a base URL, which a system property can replace.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;

import org.json.JSONException;

/**
 * 微信api
 *
 */
public class WeChatApi extends Request {

	public static final String WECHAT_API_BASE = System.getProperty("wechat.api.base", "https://api.weixin.qq.com/sns/");

	public WeChatApi(Context context) {
		super(context);
	}

	public WeChatApi() {
		super();
	}

	/**
	 * 拉取access token
	 * @param code
	 * @param callback
	 */
	public void requestAccessToken(String code, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("appid", "YOUR_WECHAT_APP_ID");
		params.put("secret", "YOUR_WECHAT_APP_SECRET");
		params.put("code", code);
		params.put("grant_type", "authorization_code");
		try {
			setPath("oauth2/access_token").setParams(params).setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getUrl() {
		// The default base ends in a slash and paths here are written without one, so
		// oauth2/access_token is joined to it as the base followed directly by
		// oauth2/access_token.
		return WECHAT_API_BASE + path;
	}
}
