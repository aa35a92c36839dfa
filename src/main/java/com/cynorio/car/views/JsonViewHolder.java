/*
 * Base for list row holders that fill their looked-up views from one JSON object through the bind
 * method each subclass implements.
 */
package com.cynorio.car.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

abstract public class JsonViewHolder extends RecyclerView.ViewHolder {

    /**
     * 绑定数据
     */
    abstract public void bind(JSONObject data) throws JSONException;

    public JsonViewHolder(View itemView) {
        super(itemView);
    }
}
