/*
 * Fetches one page of alert messages by copying the pager's size and page into request params and
 * adding a receiver condition. It then hands path, params and callback to the inherited Request
 * builder, whose execute sends the call.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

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
        RequestParams params = new RequestParams();
        params.put("size", pager.size);
        params.put("page", pager.page);
        // The receiver condition is fixed at 0 through QueryBuilder; the pager supplies only the
        // paging values.
        params.put("params", QueryBuilder.condition("receiver", 0));
        try {
            setPath("api/alertmessage/query").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
