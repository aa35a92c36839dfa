/*
 * Member account calls: SMS codes, registration, password reset, password and social logins,
 * logout, account binding, member detail, cars, feedback, profile update, score and coin, plus a
 * static two-pass digest helper. Most methods build params and run them through the inherited
 * Request builder. autoLogin instead reads saved login data from the hosting BaseActivity's local
 * store and chooses among a social login, the member detail call and a redirect to the Login
 * screen. autoLogin therefore needs the instance built with a Context that is a BaseActivity.
 */
package com.cynorio.car.api;

import android.content.Context;
import android.content.Intent;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Login;

import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.PrefStore;
import cc.eltanix.bridge.Toaster;

import java.util.Date;

import org.json.JSONException;

/**
 * 用户相关api
 */
public class MemberApi extends Request {

	public static final String CIPHER_KEY = "CIPHER_KEY_PLACEHOLDER";
	public String nickname;
	public int avatarId;

	public MemberApi(Context context)
	{
		super(context);
	}
	
	public MemberApi()
	{
		super();
	}

	/**
	 * 拉取短信验证码
	 * @param mobile
	 * @param captcha
	 * @param callback
	 */
	public void sendCode(String mobile, String captcha, ApiResponse callback, int register) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		// A null captcha leaves the key out entirely, while register is always sent as the
		// caller's int.
		if (captcha != null) {
			params.put("captcha", captcha);
		}
		params.put("register", register);
		try {
			setPath("api/member/code").setParams(params).setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拉取绑定短信验证码
	 * 绑定时拉取短信验证码接口
	 * @param mobile
	 * @param captcha
	 * @param callback
	 */
	public void sendBindCode(String mobile, String captcha, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("mobile", mobile);
		// bind 1 marks this as the binding variant of the same code endpoint. Unlike sendCode, it
		// is sent as POST and carries no register flag.
		params.put("bind", 1);
		if (captcha != null) {
			params.put("captcha", captcha);
		}
		try {
			setPath("api/member/code").setParams(params).setMethod(METHOD_POST).setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void register(RequestParams params, ApiResponse callback) {
		try {
			setPath("api/member/register").setMethod(METHOD_POST)
				.setParams(params)
				.setCallback(callback)
				.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void findpwd(RequestParams params, ApiResponse callback){
		try {
			// Password reset goes out as PUT on the password endpoint, with whatever params the
			// caller built.
			setPath("api/member/password").setMethod(METHOD_PUT)
					.setParams(params)
					.setCallback(callback)
					.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 使用用户名密码登陆
	 * @param params
	 * @param callback
	 */
	public void login(RequestParams params, ApiResponse callback) {
		try {
			setPath("api/member/login").setMethod(METHOD_POST)
					.setParams(params)
					.setCallback(callback)
					.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过code登陆微信
	 *
	 * @param code
	 * @param callback
	 */
	public void loginWechat(String code, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("code", code);
		try {
			// Shares api/login/wechat with loginWechatToken; this call sends only code, while the
			// other sends token and openid.
			setPath("api/login/wechat").setMethod(METHOD_GET)
					.setParams(params)
			.setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通过token登陆微信
	 * @param token
	 * @param openid
	 * @param callback
	 */
	public void loginWechatToken(String token, String openid, ApiResponse callback) {

		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("openid", openid);

		try {
			setPath("api/login/wechat").setMethod(METHOD_GET)
					.setParams(params)
					.setCallback(callback).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登陆QQ账号
	 * @param token
	 * @param openid
	 * @param callback
	 */
	public void loginQq(String token, String openid, ApiResponse callback) {
	    RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("openid", openid);

		try{
			setPath("api/login/qq").setMethod(METHOD_GET)
					.setParams(params)
					.setCallback(callback).addParam("platform", "1").execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登陆新浪微博
	 * @param token
	 * @param openid
	 * @param callback
	 */
	public void loginWeibo(String token, String openid, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("token", token);
		params.put("openid", openid);

		try {
			setPath("api/login/weibo").setMethod(METHOD_GET)
					.setParams(params)
					.setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 登出
	 * @param callback
	 */
	public void logout(ApiResponse callback) {
		try{
		setPath("api/member/logout").setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 绑定账号
	 *
	 * @param captcha
	 * @param callback
	 */
	public void bindAccount(String captcha, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("captcha", captcha);
		try{
			// No method is set, so this runs with Request's default; only the captcha is sent.
			setPath("api/login/bind").setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 尝试自动登陆
	 *
	 * @param callback
	 */
	public void autoLogin(ApiResponse callback) {
		//尝试本地储存登陆获取的用户信息
		PrefStore localStore = ((BaseActivity) context).localStore;

		// The cast of context to BaseActivity means the instance must have been built with a
		// BaseActivity, otherwise this line fails. Saved data is consulted only when a store
		// exists and the activity holds no valid member; in any other case the detail endpoint is
		// called straight away.
		if (localStore != null && !((BaseActivity) context).hasValidMember()) {

			String loginType = localStore.getString("logintype", "");
			String accessToken = localStore.getString("access_token", "");
			String openId = localStore.getString("openid", "");
			String deadline = localStore.getString("deadline", "");

			long deadlinetime = 0;

			// An empty deadline keeps deadlinetime at 0, which skips the expiry check. A
			// non-numeric value makes Long.parseLong throw NumberFormatException.
			if (!"".equals(deadline)) {
				deadlinetime = Long.parseLong(deadline);
			}

			long currenttime = new Date().getTime();

			// Deadline and current time are both milliseconds since the epoch. With a deadline of
			// 1000, any present time is later, so the user is told and sent to Login, and the
			// callback is not called on this branch.
			if (deadlinetime != 0 && currenttime > deadlinetime) {
				Toaster.showToast("\u767b\u5f55\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55!", getContext());
				Intent loginIntent = new Intent(getContext(), Login.class);
				getContext().startActivity(loginIntent);
			} else {
				// 按登陆方式使用第三方登陆
				if ("qq".equals(loginType)) {
					loginQq(accessToken, openId, callback);
				} else if ("sina".equals(loginType)) {
					loginWeibo(accessToken, openId, callback);
				} else if ("wx".equals(loginType)) {
					loginWechatToken(accessToken, openId, callback);
				} else {
					// Any logintype other than qq, sina or wx lands here and asks for member
					// detail, and that includes the empty default.
					try {
						setPath("api/member/detail").setCallback(callback).execute();
					} catch(JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				setPath("api/member/detail").setCallback(callback).execute();
			} catch(JSONException e) {
					e.printStackTrace();
			}
		}
	}

	/**
	 * 拉取指定id的车辆
	 *
	 * @param id
	 * @param callback
	 */
	public void getCar(String id, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("id", id);
		try {
			setPath("api/car/index").setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 拉取车辆列表，客户车辆
	 *
	 * @param callback
	 */
	public void listCars(ApiResponse callback) {
		RequestParams params = new RequestParams();
		// Asks for up to 30 cars in one call, with no page sent.
		params.put("size", 30);
		try {
			setPath("api/car/index").setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 反馈
	 *
	 * @param content
	 * @param callback
	 */
	public void feedback(String content, ApiResponse callback) {
		RequestParams params = new RequestParams();
		params.put("content", content);
		try {
			// Posts to the same feedback add endpoint as FeedbackApi.add, but builds the content
			// param itself.
			setPath("api/feedback/add").setMethod(METHOD_POST).setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public void updateMember(RequestParams params, ApiResponse callback) {
		try{
		// Profile changes are sent as PUT, with params built by the caller.
		setPath("api/member/update").setMethod(METHOD_PUT).setParams(params).setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取积分
	 *
	 * @param callback
	 */
	public void getScore(ApiResponse callback) {
		try{
		setPath("api/member/score").setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * 获取洋币
	 *
	 * @param callback
	 */
	public void getCoin(ApiResponse callback) {
		try{
		setPath("api/member/coin").setCallback(callback).execute();
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	public static String encryptText(String source) {

		// The first pass digests source followed by CIPHER_KEY, and the second digests CIPHER_KEY
		// followed by the first result. The key therefore wraps both sides, and the output is
		// whatever hex form toHexDigest gives.
		String sign = cc.eltanix.services.AppUtils.toHexDigest(source + CIPHER_KEY);

		return cc.eltanix.services.AppUtils.toHexDigest(CIPHER_KEY + sign);
	}

}
