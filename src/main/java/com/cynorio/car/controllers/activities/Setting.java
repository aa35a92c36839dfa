/*
 * Settings screen whose public methods each take a View and either open another screen or log the
 * member out. logout calls the member API. On status 200 it hides the logout button, swaps the
 * push alias, deletes the stored session values and broadcasts a "logout" action. Any other
 * status, or a failed request, shows the server's decoded x-api-message instead. The feedback and
 * address screens need a valid member; without one the user is sent to phone binding first.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;

import com.umeng.a.c_2;
import com.cynorio.car.R;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Profile.Address;
import com.cynorio.car.controllers.activities.Profile.Phone;

import org.json.JSONException;

public class Setting extends BaseActivity {
    private static final int layoutId = R.layout.activity_setting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("设置");
    }

    @Override
    protected int getLayoutId() {
        return layoutId;
    }

    public void logout(View view) {
        MemberApi api = new MemberApi(appContext);
        api.logout(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                if (statusCode == 200) {
                    Button button = (Button) findViewById(R.id.logout);
                    if (button != null) {
                        button.setVisibility(View.GONE);
                    }
                    // The stored alias, if any, is passed to pushAgent.f with the same type
                    // string, and any exception from that call is only logged. A new alias from
                    // AppUtils.toHexDigest is then passed to pushAgent.b and saved over the old
                    // one.
                    if (pushAgent != null) {
                        String alias = localStore.getString("alias", null);
                        if (alias != null) {
                            try {
                                pushAgent.f(alias, "RCV-0-APP");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        String newAlias = AppUtils.toHexDigest("0");
                        pushAgent.b(newAlias, "RCV-0-APP");
                        localStore.putString("alias", newAlias);
                    }
                    // These keys are deleted only after a 200 response, so a logout that fails
                    // leaves the local session in place.
                    localStore.remove("member");
                    localStore.remove("logintype");
                    localStore.remove("access_token");
                    localStore.remove("openid");
                    localStore.remove("wx_code");
                    localStore.remove("deadline");
                    c_2.b();
                    Intent intent = new Intent();
                    // Receivers registered for the "logout" action can react. This activity itself
                    // stays open.
                    intent.setAction("logout");
                    sendBroadcast(intent);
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

    public void goAboutUs(View view) {
        startActivity(new Intent(Setting.this, AboutUs.class));
    }

    public void goFeedback(View view) {

        // hasValidMember comes from BaseActivity. Without a valid member a toast asks the user to
        // bind a phone, and Phone opens instead of the feedback screen.
        if (!hasValidMember()) {
            Toaster.showToast("需要先绑定手机！", this);
            startActivity(new Intent(Setting.this, Phone.class));
        } else {
            startActivity(new Intent(Setting.this, AdvbackActivity.class));
        }
    }

    public void address(View view) {
        if (!hasValidMember()) {
            Toaster.showToast("需要先绑定手机！", this);
            startActivity(new Intent(Setting.this, Phone.class));
        } else {
            startActivity(new Intent(Setting.this, Address.class));
        }
    }

    public void goMessage(View view) {
        startActivity(new Intent(Setting.this, AlertMessage.class));
    }
}
