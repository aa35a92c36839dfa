/*
 * Collects a phone number and an image captcha, asks the server to send a verification code to
 * that phone, then opens OverRegister with the phone and the server's "send_time". The captcha
 * image is loaded from the server as a data URI when the screen starts.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ImageCodec;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Register extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.applyDarkStatusBar();
        // tintBackIcon also assigns phoneEdit, so it must run before initData, which writes the
        // "mobile" extra into it.
        this.tintBackIcon(R.color.white);
        captchaView = (SimpleDraweeView) this.findViewById(R.id.captcha);
        initData(null);
    }

    /**
     * Tints the back button with the given color resource. mutate() gives this button its own
     * drawable state, so the tint does not change other users of the same image. Above API 22 the
     * theme-aware resource getters are used.
     */
    public void tintBackIcon(int colorId) {
        phoneEdit = (EditText) this.findViewById(R.id.phone);
        ImageButton backButton = (ImageButton) this.findViewById(R.id.register_back);
        Drawable backDrawable;
        if (backButton != null) {
            backDrawable = backButton.getDrawable().mutate();
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                Resources resources = this.getResources();
                backDrawable = resources.getDrawable(R.drawable.back, this.getTheme());
            } else {
                backDrawable = this.getResources().getDrawable(R.drawable.back);
            }
        }

        int color;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            color = this.getResources().getColor(colorId, this.getTheme());
        } else {
            color = this.getResources().getColor(colorId);
        }

        if (backButton != null) {
            backButton.setImageDrawable(BaseActivity.tintDrawable(backDrawable, ColorStateList.valueOf(color)));
        }
    }

    /**
     * Prefills the phone number when the caller passed "mobile", then requests a new captcha. The
     * response's "captcha" string is converted by ImageCodec.toDataUri before display. Its View
     * parameter is not read, so it also fits a click handler.
     */
    public void initData(View view) {
        if (this.getIntent() != null && this.getIntent().hasExtra("mobile")) {
            String mobile = this.getIntent().getStringExtra("mobile");
            this.phoneEdit.setText(mobile);
        }
        ImageApi api = new ImageApi(appContext);
        api.setCallback(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject result = getJsonObject();
                captchaView.setImageURI(ImageCodec.toDataUri(result.getString("captcha")));
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
        api.loadCaptcha(null);
    }

    private EditText phoneEdit;

    @Override
    protected int getLayoutId() {
        // The layout id is a static constant declared below.
        return Register.LAYOUT_ID;
    }

    private static final int LAYOUT_ID = R.layout.activity_register;

    private SimpleDraweeView captchaView;

    /**
     * Validates both fields before any network call. The phone must pass
     * ValidationUtils.isPhoneNumber. The captcha must be exactly four ASCII letters or digits:
     * "a1B9" passes, while "a1B" or "a1B9c" fail. A missing captcha field counts as an empty,
     * failing code.
     */
    public void submit(View view) {
        EditText captchaCode = (EditText) this.findViewById(R.id.captcha_code);
        final String phone = this.phoneEdit.getText().toString();
        String code;
        if (captchaCode != null) {
            code = captchaCode.getText().toString();
        } else {
            code = "";
        }
        if (!ValidationUtils.isPhoneNumber(phone)) {
            Toaster.showToast("手机号码填写有误", appContext);
        } else if (!ValidationUtils.matchesPattern("^([0-9]|[a-z]|[A-Z]){4}$", code)) {
            Toaster.showToast("图片验证码填写有误", appContext);
        } else {
            MemberApi api = new MemberApi(appContext);
            api.sendCode(phone, code, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // On 200 the response's "send_time" and the phone go to OverRegister, and this
                    // screen finishes so back does not return here; other statuses show the
                    // server's x-api-message header.
                    if (statusCode == 200) {
                        JSONObject result = getJsonObject();
                        Intent intent = new Intent(Register.this, OverRegister.class);
                        intent.putExtra("send_time", result.getInt("send_time"));
                        intent.putExtra("mobile", phone);
                        Register.this.startActivity(intent);
                        Register.this.finish();
                    } else {
                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                    return null;
                }
            }, 0);
        }
    }
}
