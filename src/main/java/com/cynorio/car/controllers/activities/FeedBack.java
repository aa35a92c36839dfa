/*
 * Lets the user send free-text feedback. The feedback method is wired to a view click and reads
 * the text field bound in onCreate. It rejects empty text or text that fails the SQL-injection
 * check, then sends the text through MemberApi. A 200 reply shows a thank-you toast and closes the
 * screen; any other status, or an error, shows the decoded x-api-message header as a toast.
 */
package com.cynorio.car.controllers.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;

import org.json.JSONException;

public class FeedBack extends BaseActivity {

    private final static int LAYOUT_ID = R.layout.activity_feed_back;

    public EditText feedbackText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getResources().getString(R.string.feed_back));

        feedbackText = (EditText) findViewById(R.id.text);
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    public void feedback(View view){

        String text = feedbackText.getText().toString();
        // The check is given the lowercased text, but the text sent to the server keeps its
        // original casing.
        if (text.equals("") || !ValidationUtils.isNotSqlInjection(text.toLowerCase())){
            Toaster.showToast("意见反馈内容为空或包含非法字符", appContext);
            return;
        }

        MemberApi memberApi = new MemberApi(appContext);

        memberApi.feedback(text, new ApiResponse(){

            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    Toaster.showToast("提交成功，非常感谢您的反馈！", appContext);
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
