/*
 * Handles the second step of password recovery. The mobile number arrives as the "mobile" extra,
 * and the user enters a six-digit code and a new password twice. findpassword validates these and
 * posts them through MemberApi. A 60-second countdown starts as soon as the screen opens; it ticks
 * on the main-thread Handler and is stopped in onDestroy. A 200 response opens Login with the
 * mobile number pre-filled and finishes this screen; any other response shows the decoded
 * x-api-message header.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;

public class OverFindPwdActivity extends BaseActivity {
    private static final int REQUEST_CODE = 1;
    private Button sendCodeButton;
    /**
     * Seconds left on the resend timer; onCreate sets it to 60, and each tick lowers it by one.
     */
    private int countdown;
    private String mobile;
    private Handler handler = new Handler();
    /**
     * Each run decrements before it displays, so the first post in onCreate shows 59s at once. The
     * task reposts itself every second until countdown reaches 0, then shows the resend label and
     * stops reposting.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (sendCodeButton != null) {
                countdown--;
                if (countdown > 0) {
                    sendCodeButton.setText(countdown + "s");
                    handler.postDelayed(this, 1000);
                } else {
                    sendCodeButton.setText("重新获取验证码");
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("忘记密码");
        sendCodeButton = (Button) findViewById(R.id.timer_task_text);
        countdown = 60;
        handler.post(countdownTask);
        TextView usernameText = (TextView)findViewById(R.id.username);
        if(usernameText!=null && getIntent().hasExtra("mobile")){
            usernameText.setText(getIntent().getStringExtra("mobile"));
            // mobile is set only when both the view and the extra exist; otherwise it stays null,
            // and findpassword passes null to the phone-number check.
            mobile= getIntent().getStringExtra("mobile");
        }
    }
    
    @Override
    protected int getLayoutId() {
        return R.layout.activity_over_find_pwd;
    }

    @Override
    public void onDestroy() {
        // Removing the pending callback stops the self-reposting countdown from updating the
        // button after the activity is destroyed.
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }

    /**
     * The checks run in this order, and the first failure shows a toast and returns false: phone
     * number, a code of exactly six digits, both password fields present, matching passwords, then
     * a non-empty password. A return of true only means the request was sent, not that it
     * succeeded.
     */
    public boolean findpassword(View v) {
        EditText code = (EditText) findViewById(R.id.code);
        EditText password = (EditText) findViewById(R.id.password);
        EditText rePwd = (EditText) findViewById(R.id.repeat_password);
        RequestParams params = new RequestParams();
        if (!ValidationUtils.isPhoneNumber(mobile)) {
            Toaster.showToast("手机号码有误", appContext);
            return false;
        }

        params.put("mobile", mobile);

        if (code == null || !ValidationUtils.matchesPattern("^[0-9]{6}$", code.getText().toString())) {
            Toaster.showToast("验证码填写有误", appContext);
            return false;
        }
        params.put("captcha", code.getText().toString());
        if (rePwd == null || password == null) {
            Toaster.showToast("密码填写有误", appContext);
            return false;
        }

        if (!rePwd.getText().toString().equals(password.getText().toString())) {
            Toaster.showToast("两次密码不一致", appContext);
            return false;
        }

        if(password.getText().toString().equals("")){
            Toaster.showToast("请先填写密码", appContext);
            return false;
        }
        // The password is sent through MemberApi.encryptText, not as typed.
        params.put("password",MemberApi.encryptText(password.getText().toString()));
        MemberApi memberApi = new MemberApi(appContext);
        memberApi.findpwd(params, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if(statusCode==200) {
                    Intent intent = new Intent(OverFindPwdActivity.this,Login.class);
                    intent.putExtra("mobile", mobile);
                    startActivity(intent);
                    finish();
                }else{
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
        return true;
    }
}
