/*
 * Starts password recovery by phone number. onCreate binds the phone field, the captcha field and
 * the captcha image, then loads a captcha at once; initData can also be wired to a view to fetch a
 * new captcha. nextstep checks the phone number and a four-character alphanumeric captcha before
 * asking MemberApi to send a code. On a 200 reply it opens OverFindPwdActivity with the phone and
 * the server's send_time, then finishes. Other replies show the decoded x-api-message header.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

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

/**
 * 忘记密码
 */
public class FindPwdActivity extends BaseActivity {

    EditText captchaText;
    private SimpleDraweeView captchaImage;
    private EditText phoneText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("忘记密码");

        phoneText = (EditText) findViewById(R.id.phone);
        captchaText = (EditText) findViewById(R.id.captcha_code);
        captchaImage = (SimpleDraweeView) findViewById(R.id.captcha);


        initData(null);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_find_pwd;
    }

    /**
     * The View argument is ignored, so onCreate can pass null. The callback turns the captcha
     * field of the JSON reply into a data URI for the image view, and load failures are silently
     * dropped.
     */
    public void initData(View unused){
        ImageApi imageApi = new ImageApi(appContext);
        imageApi.setCallback(new ApiResponse() {

            @Override
            public ApiResponse parse() throws JSONException {

                JSONObject jsonObject = super.getJsonObject();

                captchaImage.setImageURI(ImageCodec.toDataUri(jsonObject.getString("captcha")));

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        imageApi.loadCaptcha(null);
    }

    public void nextstep(View view){
       final String  phone = phoneText.getText().toString();
        String  captcha = "";
        // If the captcha field is absent, the captcha stays empty and the pattern check below
        // rejects it.
        if (captchaText != null){
            captcha = captchaText.getText().toString();
        }

        if (!ValidationUtils.isPhoneNumber(phone)){
            Toaster.showToast("手机号码填写有误", appContext);
            return;
        }

        // Needs exactly four ASCII letters or digits: "a9Z3" passes, while "a9Z" and "a9Z3x" fail.
        if (! ValidationUtils.matchesPattern("^([0-9]|[a-z]|[A-Z]){4}$", captcha)){
            Toaster.showToast("图片验证码填写有误", appContext);
            return;
        }



        MemberApi memberApi = new MemberApi(appContext);
        memberApi.sendBindCode(phone, captcha, new ApiResponse() {

            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    JSONObject jsonObject = super.getJsonObject();
                    Intent intent = new Intent(FindPwdActivity.this, OverFindPwdActivity.class);
                    // send_time is read with getInt, so a reply without it throws JSONException
                    // and the next screen is not opened.
                    intent.putExtra("send_time", jsonObject.getInt("send_time"));
                    intent.putExtra("mobile", phone);
                    startActivity(intent);
                    finish();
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
        });
    }
}
