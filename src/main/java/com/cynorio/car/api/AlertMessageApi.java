package com.cynorio.car.api;

import android.content.Context;

import com.a.a.a.z;

import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;

import org.json.JSONException;

/**
 * 提醒
 */
public class AlertMessageApi extends Request {

    public AlertMessageApi(Context context) {
        super(context);
    }

    /**
     * 拉取提醒消息列表
     * @param pager
     * @param callback
     */
    public void listAlertMessages(Pager pager, ApiResponse callback) {
        z params = new z();
        params.a("size", pager.size);
        params.a("page", pager.page);
        // The filter goes under "params", not "query" as in the other list calls, and asks for
        // receiver 0.
        params.a("params", QueryBuilder.condition("receiver", 0));
        try {
            setPath("api/alertmessage/query").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
