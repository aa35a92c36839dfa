/*
 * Handles the second step of registration and mirrors the password-reset screen. It expects the
 * mobile number as an extra and runs a 60-second countdown on the code button. submitRegister
 * validates the code and passwords and posts them through MemberApi.register. Without the mobile
 * extra, the screen sets a result and finishes at once. When the countdown ends, tapping the
 * widened code button returns to Register with the number, and a 200 response opens Login with the
 * mobile number pre-filled.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

public class OverRegister extends BaseActivity {
    private static final int layoutId = R.layout.activity_over_register;
    /**
     * Used as the result code, not a request code, when the screen finishes because the mobile
     * extra is missing.
     */
    private static final int REQUEST_CODE = 1;
    private Button sendCodeButton;
    private int countdown;
    private String mobile;
    private Handler handler = new Handler();
    /**
     * This is the same countdown as on the password screen, but at 0 it also raises the button's
     * layout weight from 0.5 to 1.5 to give the resend label more room. The cast requires the
     * button's parent to be a LinearLayout.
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
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sendCodeButton.getLayoutParams();
                    lp.weight = 1.5f;
                    sendCodeButton.setLayoutParams(lp);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyDarkStatusBar();
        // The colour resource passed here, white, is used to tint the back arrow.
        initViews(R.color.white);
    }

    public void initViews(int colour) {
        final ImageButton registerBack = (ImageButton) findViewById(R.id.register_back);
        if (registerBack != null) {
            Drawable drawable = registerBack.getDrawable();
            // mutate gives this button its own drawable state, so the tint does not change other
            // users of the same drawable resource.
            drawable = drawable.mutate();
            // getColor with a theme is used above API 22; older releases use the overload without
            // a theme.
            drawable = tintDrawable(drawable, ColorStateList.valueOf(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 ? getResources().getColor(colour, getTheme()) : getResources().getColor(colour)));
            registerBack.setImageDrawable(drawable);
        }
        sendCodeButton = (Button) findViewById(R.id.timer_task_text);
        countdown = 60;
        if (sendCodeButton != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) sendCodeButton.getLayoutParams();
            // The button keeps a narrow weight while it shows seconds; the countdown task sets 1.5
            // when it expires.
            lp.weight = 0.5f;
            sendCodeButton.setLayoutParams(lp);
        }
        handler.post(countdownTask);
        TextView usernameText = (TextView) findViewById(R.id.username);
        if (usernameText != null && getIntent().hasExtra("mobile")) {
            usernameText.setText(getIntent().getStringExtra("mobile"));
            mobile = getIntent().getStringExtra("mobile");
        }else{
            // Without the username view or the mobile extra, the screen returns result code 1 to
            // its caller and finishes. finish does not stop this method, so the listeners below
            // are still attached.
            mobile="";
            Intent intent = new Intent(this,Register.class);
            setResult(REQUEST_CODE, intent);
            finish();
        }
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the timer runs. Once countdown drops below 1, the user is
                // sent back to Register with the number to request a new code.
                if (countdown < 1) {
                    Intent intent = new Intent(OverRegister.this,Register.class);
                    intent.putExtra("mobile",mobile);
                    startActivity(intent);
                    finish();
                }
            }
        });

        Button overBtn = (Button) findViewById(R.id.over_button);
        if (overBtn != null) {
            overBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitRegister(v);
                }
            });
        }
    }

    /**
     * Validation follows the same order as password reset, except the number goes under "username"
     * and the code under "code". The first failed check shows a toast and returns false, and true
     * only means the request was sent.
     */
    public boolean submitRegister(View v) {
        EditText code = (EditText) findViewById(R.id.code);
        EditText password = (EditText) findViewById(R.id.password);
        EditText rePwd = (EditText) findViewById(R.id.repeat_password);
        RequestParams params = new RequestParams();
        if (!ValidationUtils.isPhoneNumber(mobile)) {
            Toaster.showToast("手机号码有误", appContext);
            return false;
        }

        params.put("username", mobile);

        if (code == null || !ValidationUtils.matchesPattern("^[0-9]{6}$", code.getText().toString())) {
            Toaster.showToast("验证码填写有误", appContext);
            return false;
        }
        params.put("code", code.getText().toString());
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
        params.put("password",MemberApi.encryptText(password.getText().toString()));
        MemberApi memberApi = new MemberApi(appContext);
        memberApi.register(params, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if(statusCode==200) {
                    Intent intent = new Intent(OverRegister.this,Login.class);
                    intent.putExtra("mobile",mobile);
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


    @Override
    protected int getLayoutId() {
        return R.layout.activity_over_register;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(countdownTask);
        super.onDestroy();
    }
}
