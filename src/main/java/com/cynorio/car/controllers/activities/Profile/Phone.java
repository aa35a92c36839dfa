/*
 * Binds a phone number to the member account in two steps: the user requests a bind code for a
 * phone number, then confirms with a second code. Both edit-text watchers feed setSendEnabled,
 * which stores the flag that onButtonClick checks before sending. onPostCreate must bind the views
 * before initData runs, because the captcha callback writes into captchaImage. A successful
 * confirm goes through handleBindResult, which saves the member JSON to localStore, swaps the push
 * alias, broadcasts a "login" action and closes the screen.
 */
package com.cynorio.car.controllers.activities.Profile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ImageCodec;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.bridge.Toaster;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Phone extends BaseActivity {

    public EditText mobileInput;
    /**
     * Read only by the confirm branch and passed to bindAccount; the send-button check never looks
     * at it.
     */
    public EditText captchaInput;
    /**
     * Its text must pass ValidationUtils.isFourChars, along with a valid phone number in
     * mobileInput, before sending is allowed; the same text is sent with sendBindCode.
     */
    public EditText captchaCodeInput;
    public Button sendButton;
    /**
     * The send click checks this flag because setSendEnabled only restyles the button and leaves
     * it clickable.
     */
    public boolean sendEnabled = false;
    private SimpleDraweeView captchaImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("绑定手机");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_phone;
    }

    @Override
    protected void onPostCreate() {
        mobileInput = (EditText) findViewById(R.id.mobile);
        captchaCodeInput = (EditText) findViewById(R.id.captcha_code);
        captchaInput = (EditText) findViewById(R.id.captcha);

        sendButton = (Button) findViewById(R.id.send_button);

        captchaImage = (SimpleDraweeView) findViewById(R.id.tzm);

        // Both watchers run the same check over both fields, so editing either one re-evaluates
        // the pair. For example, a valid number with a three-character code leaves sending off
        // until a fourth character is typed.
        if (mobileInput != null) {
            mobileInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String mobile = mobileInput.getText().toString();
                    String captcha = captchaCodeInput.getText().toString();
                    setSendEnabled(ValidationUtils.isPhoneNumber(mobile) && ValidationUtils.isFourChars(captcha));
                }
            });
        }

        if (captchaCodeInput != null) {
            captchaCodeInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String mobile = mobileInput.getText().toString();
                    String captcha = captchaCodeInput.getText().toString();
                    setSendEnabled(ValidationUtils.isPhoneNumber(mobile) && ValidationUtils.isFourChars(captcha));
                }
            });
        }

        // Requests the captcha image once the views are bound; captchaImage must already be
        // assigned, since the callback writes to that field.
        initData(captchaImage);
    }

    /**
     * Asks ImageApi for a captcha. On success, the "captcha" string from the JSON body is turned
     * into a data URI with ImageCodec and shown in captchaImage. parseError does nothing, so a
     * failed load leaves the image as it was.
     */
    public void initData(View v){
        ImageApi imageApi = new ImageApi(appContext);
        imageApi.setCallback(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject obj = getJsonObject();
                captchaImage.setImageURI(ImageCodec.toDataUri(obj.getString("captcha")));
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

        imageApi.loadCaptcha(null);

    }

    /**
     * Stores the flag, then swaps the button's background and text colour between the
     * block_button/white style and the disable_button/us_version style.
     */
    public void setSendEnabled(boolean enabled) {
        sendEnabled = enabled;
        if (enabled) {
            // Above LOLLIPOP_MR1 the theme-taking getDrawable and getColor overloads are used;
            // older releases fall back to the forms without a theme.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                sendButton.setBackground(getResources().getDrawable(R.drawable.block_button, getTheme()));
                sendButton.setTextColor(getResources().getColor(R.color.white, getTheme()));
            } else {
                sendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.block_button));
                sendButton.setTextColor(getResources().getColor(R.color.white));
            }
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                sendButton.setBackground(getResources().getDrawable(R.drawable.disable_button, getTheme()));
                sendButton.setTextColor(getResources().getColor(R.color.us_version, getTheme()));
            } else {
                sendButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.disable_button));
                sendButton.setTextColor(getResources().getColor(R.color.us_version));
            }
        }
    }

    public void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.send_button:
                // A click while sendEnabled is false is dropped without any message.
                if (sendEnabled) {
                    MemberApi api = new MemberApi(appContext);
                    // Sends the phone number and the captchaCodeInput text. A non-200 status in
                    // parse, and any error response, show the x-api-message header decoded through
                    // AppUtils.decodeParam.
                    api.sendBindCode(mobileInput.getText().toString(), captchaCodeInput.getText().toString(), new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            if (statusCode == 200) {
                                getJsonObject();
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
                break;
            case R.id.confirm_button:
                MemberApi memberApi = new MemberApi(appContext);

                // The confirm path reads captchaInput, not captchaCodeInput. Only an exactly empty
                // string is rejected locally; any other text goes to the server.
                String captcha = this.captchaInput.getText().toString();

                if ("".equals(captcha)) {
                    Toaster.showToast("验证码不能为空", appContext);
                } else {
                    memberApi.bindAccount(captcha, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            // handleBindResult binds on a 200 and shows the server message on
                            // any other status; error responses show it below.
                            handleBindResult(statusCode, getJsonObject(),getHeader("x-api-message"));
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                            return null;
                        }
                    });
                }
                break;
        }
    }

    /**
     * On status 200 with a body, the member JSON is saved and the push alias is updated. Any other
     * status only shows the decoded header message.
     */
    private void handleBindResult(int statusCode, JSONObject obj, String header) throws JSONException {
        if (statusCode == 200) {
            if (obj != null) {
                localStore.putJson("member", obj);
                if (obj.has("id") && pushAgent != null) {
                    //unset memory's alias
                    String memAlias = localStore.getString("alias", null);
                    // The old alias is removed first. A failure there is only logged, so the new
                    // alias is still registered.
                    if (memAlias != null) {
                        try {
                            pushAgent.removeAlias(memAlias, "RCV-0-APP");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    //set user account's alias
                    String alias = AppUtils.toHexDigest("" + obj.getInt("id"));
                    pushAgent.addAlias(alias, "RCV-0-APP");
                    localStore.putString("alias", alias);
                }
            }

            if (obj.has("name")) {
                com.umeng.a.c_2.c(obj.getString("name"));
            }

            // On every 200, logintype is cleared, the "login" broadcast is sent and the activity
            // finishes, in that order, even when the body had no id.
            localStore.remove("logintype");

            Intent intent = new Intent();
            intent.setAction("login");
            sendBroadcast(intent);

            finish();
        } else {
            Toaster.showToast(AppUtils.decodeParam(header), appContext);
        }
    }

}
