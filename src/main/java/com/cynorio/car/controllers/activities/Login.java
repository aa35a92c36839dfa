/*
 * Signs a member in by phone and password, or through QQ, Weibo or WeChat authorization, and sends
 * every login reply to handleLoginResult. Password logins and the QQ and Weibo tokens go straight
 * to MemberApi. WeChat takes two steps: wxlogin(View) sends an authorization request, and a later
 * "wx_login" broadcast makes the listener registered in onCreate exchange the stored wx_code for
 * an access token before calling MemberApi. On success the member JSON is stored, the push alias
 * is updated, a "login" broadcast is sent and the screen closes. onActivityResult passes results
 * on to UMShareAPI so that the QQ and Weibo flows can finish.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.a.c_2;
import com.umeng.socialize.Config;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.cynorio.car.R;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.api.WeChatApi;
import com.cynorio.car.controllers.BaseActivity;

import java.security.SecureRandom;
import java.util.Date;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends BaseActivity {
    /**
     * Registered in onCreate and unregistered in onDestroy, so its lifetime matches this activity.
     */
    private BroadcastListener loginReceiver;
    UMShareAPI shareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any button can start a QQ or Weibo authorization, since those handlers
        // use the field directly.
        shareApi = UMShareAPI.get(this);
        applyDarkStatusBar();
        initData();
        // Registered while the activity exists, so a broadcast sent after the user returns from
        // WeChat still reaches this screen.
        registerWxReceiver();
    }

    protected static final int layoutId = R.layout.activity_login;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    /**
     * Takes a View so it can serve as a click handler; About Us opens on top and this screen stays
     * on the back stack.
     */
    public void us(View v) {
        Intent in = new Intent(this, AboutUs.class);
        startActivity(in);
    }

    public void goRegister(View v) {
        Intent in = new Intent(this, Register.class);
        startActivity(in);
        // Register and password recovery replace the login screen instead of stacking on it.
        this.finish();
    }

    public void findpwd(View v) {
        Intent in = new Intent(this, FindPwdActivity.class);
        startActivity(in);
        this.finish();
    }


    public void initData() {
        EditText etUsername = (EditText) findViewById(R.id.username);
        // Prefills the phone field only when the opening intent carries a "mobile" extra.
        if (etUsername != null && getIntent() != null && getIntent().hasExtra("mobile")) {
            String mobileNumber = getIntent().getStringExtra("mobile");
            etUsername.setText(mobileNumber);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(loginReceiver);
    }

    public void login(View v) {
        RequestParams loginParams = new RequestParams();
        EditText etUsername = (EditText) findViewById(R.id.username);
        EditText etPassword = (EditText) findViewById(R.id.password);
        // The phone is checked first, then a non-empty password; only the first failing check
        // shows a toast, and no request is sent.
        if (etUsername == null || !ValidationUtils.isPhoneNumber(etUsername.getText().toString())) {
            Toaster.showToast("登录手机填写有误", appContext);

        } else if (etPassword == null || "".equals(etPassword.getText().toString())) {
            Toaster.showToast("请填写登录密码", appContext);

        } else {
            String username = etUsername.getText().toString();
            String password = etPassword.getText().toString();
            loginParams.put("username", username);
            // The password goes through MemberApi.encryptText, and only that result is put into
            // the params.
            loginParams.put("password", MemberApi.encryptText(password));
            MemberApi api = new MemberApi(appContext);
            api.login(loginParams, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // On a non-200 status the shared handler shows the decoded message instead of
                    // logging in.
                    handleLoginResult(statusCode, getJsonObject(), getHeader("x-api-message"));
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    String message = AppUtils.decodeParam(getHeader("x-api-message"));
                    Toaster.showToast(message, appContext);
                    return null;
                }
            });
        }
    }

    public void registerWxReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("wx_login");
        loginReceiver = new BroadcastListener();
        registerReceiver(loginReceiver, intentFilter);
        // Reacts to "wx_login" by reading the code from localStore under "wx_code"; the broadcast
        // intent itself carries nothing used here.
        loginReceiver.registerListener("wx_login", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                WeChatApi weChatApi = new WeChatApi(Login.this);
                String code = localStore.getString("wx_code");
                weChatApi.requestAccessToken(code, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        JSONObject jsonObject = getJsonObject();
                        // Only a 200 reply with a body stores the token and openid with login type
                        // "wx" and goes on to the member login; any other reply ends the flow
                        // silently.
                        if (statusCode == 200 && jsonObject != null) {
                            localStore.putString("logintype", "wx");
                            localStore.putString("access_token", jsonObject.getString("access_token"));
                            localStore.putString("openid", jsonObject.getString("openid"));
                            wxlogin(jsonObject.getString("access_token"), jsonObject.getString("openid"));
                        }
                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        String message = AppUtils.decodeParam(getHeader("x-api-message"));
                        Toaster.showToast(message, appContext);
                        return null;
                    }
                });
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * This overload takes the WeChat token and openid; wxlogin(View) only starts the
     * authorization.
     */
    public void wxlogin(String accessToken, final String openId) {
        MemberApi api = new MemberApi(this);

        api.loginWechatToken(accessToken, openId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject jsonObject = getJsonObject();
                handleLoginResult(statusCode, jsonObject, getHeader("x-api-message"));
                return null;
            }

            @Override
            public ApiResponse parseError() {
                String message = AppUtils.decodeParam(getHeader("x-api-message"));
                Toaster.showToast(message, appContext);
                return null;
            }
        });
    }

    private void handleLoginResult(int statusCode, JSONObject jsonObject, String apiMessage) throws JSONException {
        // Only status 200 counts as success; any other status shows the decoded apiMessage and
        // leaves the screen open.
        if (statusCode == 200) {
            if (jsonObject != null) {
                // The member JSON is stored on every successful reply with a body, even when it
                // has no "id".
                localStore.putJson("member", jsonObject);
                if (jsonObject.has("id")) {
                    if (pushAgent != null) {
                        // A previously stored alias is passed to pushAgent.f inside a try; any
                        // exception is only printed, so setting the new alias still goes ahead.
                        String oldAlias = localStore.getString("alias", null);
                        if (oldAlias != null) {
                            try {
                                pushAgent.f(oldAlias, "RCV-0-APP");


                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // The new alias is the hex digest of the member id as a decimal string,
                        // for example the digest of "42" for id 42. It is stored under "alias" so
                        // the next login can pass it to pushAgent.f.
                        String newAlias = AppUtils.toHexDigest("" + jsonObject.getInt("id"));
                        pushAgent.b(newAlias, "RCV-0-APP");
                        localStore.putString("alias", newAlias);

                    }

                }
            }
            if (jsonObject != null && jsonObject.has("name")) {
                c_2.c(jsonObject.getString("name"));
            }
            Intent i = new Intent();
            // The "login" broadcast goes out before finish, so listening screens are told while
            // this screen closes.
            i.setAction("login");
            sendBroadcast(i);
            finish();
        } else {
            String message = AppUtils.decodeParam(apiMessage);
            Toaster.showToast(message, appContext);
        }

    }

    public void wblogin(View v) {
        // The redirect URL is set globally before every Weibo authorization.
        Config.REDIRECT_URL = "http://car-portal.example/";
        // An existing Weibo authorization is deleted first, and the new one starts only in that
        // deletion's onComplete; if the deletion fails or is cancelled, nothing further happens.
        if (shareApi.isAuthorize(this, SHARE_MEDIA.SINA)) {
            shareApi.deleteOauth(this, SHARE_MEDIA.SINA, new UMAuthListener() {
                @Override
                public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> map) {
                    shareApi.doOauthVerify(Login.this, SHARE_MEDIA.SINA, createAuthListener());
                }

                @Override
                public void onError(SHARE_MEDIA platform, int i, Throwable throwable) {

                }

                @Override
                public void onCancel(SHARE_MEDIA platform, int i) {

                }
            });
        } else {
            shareApi.doOauthVerify(this, SHARE_MEDIA.SINA, createAuthListener());
        }

    }

    public void wxlogin(View v) {
        // The same app id is passed to both createWXAPI and registerApp.
        IWXAPI api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);
        api.registerApp("YOUR_WECHAT_APP_ID");
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // The state is "yt" followed by 20 characters from randomString.
        req.state = "yt" + randomString(20);
        api.sendReq(req);
    }


    public void qqlogin(View v) {
        shareApi.doOauthVerify(Login.this, SHARE_MEDIA.QQ, createAuthListener());
    }

    public UMAuthListener createAuthListener() {
        return new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
                ConsoleLog.log(data.keySet().toString());
                // The QQ and Weibo branches differ only in the MemberApi call and the stored login
                // type; other platforms are ignored.
                if (platform == SHARE_MEDIA.QQ) {
                    final String accessToken = data.get("access_token");
                    final String openId = data.get("uid");
                    String expiresIn = data.get("expires_in");
                    // computeDeadline uses Long.parseLong, so a null or non-numeric expires_in
                    // throws before any request is sent.
                    final long deadline = computeDeadline(expiresIn);
                    MemberApi api = new MemberApi(Login.this);
                    api.loginQq(accessToken, openId, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            JSONObject jsonObject = getJsonObject();
                            // The tokens are stored only on a 200 reply with a body, but
                            // handleLoginResult runs either way, so a failure still shows the
                            // server message.
                            if (statusCode == 200 && jsonObject != null) {
                                localStore.putString("access_token", accessToken);
                                localStore.putString("openid", openId);
                                localStore.putString("logintype", "qq");
                                localStore.putString("deadline", deadline + "");
                            }
                            handleLoginResult(statusCode, jsonObject, getHeader("x-api-message"));
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            String message = AppUtils.decodeParam(getHeader("x-api-message"));
                            Toaster.showToast(message, appContext);
                            return null;
                        }
                    });

                } else if (platform == SHARE_MEDIA.SINA) {
                    final String accessToken = data.get("access_token");
                    final String openId = data.get("uid");
                    String expiresIn = data.get("expires_in");
                    final long deadline = computeDeadline(expiresIn);
                    MemberApi api = new MemberApi(Login.this);
                    api.loginWeibo(accessToken, openId, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            JSONObject jsonObject = getJsonObject();
                            if (statusCode == 200 && jsonObject != null) {
                                localStore.putString("access_token", accessToken);
                                localStore.putString("openid", openId);
                                localStore.putString("logintype", "sina");
                                localStore.putString("deadline", deadline + "");
                            }
                            handleLoginResult(statusCode, jsonObject, getHeader("x-api-message"));
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {

                            return null;
                        }
                    });
                }
            }

            @Override
            public void onError(SHARE_MEDIA platform, int action, Throwable t) {

                Toaster.showToast("授权失败！", Login.this);

            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int action) {
                Toaster.showToast("授权取消！", Login.this);
            }
        };
    }


    public void fetchPlatformInfo() {
        shareApi.getPlatformInfo(this, SHARE_MEDIA.QQ, new UMAuthListener() {
            @Override
            public void onComplete(SHARE_MEDIA platform, int i, Map<String, String> data) {
                // Logs only the key names of the QQ platform info; none of the values are used.
                ConsoleLog.log(data.keySet().toString());
            }

            @Override
            public void onError(SHARE_MEDIA platform, int i, Throwable t) {

            }

            @Override
            public void onCancel(SHARE_MEDIA platform, int i) {

            }
        });
    }

    /**
     * Adds expires_in as given to the current epoch milliseconds. Example: a current time of
     * 1,000,000 and expires_in "500" give 1,000,500.
     */
    public long computeDeadline(String expiresIn) {
        long expiration = Long.parseLong(expiresIn);
        Date now = new Date();
        long deadline = now.getTime() + expiration;
        return deadline;
    }

    /**
     * Each character is drawn independently with SecureRandom from 36 choices, the lowercase
     * letters and digits; a length of 0 returns an empty string.
     */
    public String randomString(int length) {
        String str = "abcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new SecureRandom();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(str.length());
            char charAt = str.charAt(number);
            sb.append(charAt);
        }
        return sb.toString();
    }

    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        // Passes the result to UMShareAPI so the authorization started by doOauthVerify can reach
        // the listeners from createAuthListener.
        UMShareAPI.get(this).onActivityResult(requestCode, responseCode, data);
    }
}
