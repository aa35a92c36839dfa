/*
 * Fills a system message row with the message text and its creation date, skipping any view
 * missing from the layout and any key missing from the data.
 */
package com.cynorio.car.views;

import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.DateUtils;

import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 系统消息
 *
 * */
public class MessageHolder extends JsonViewHolder {
    public TextView messageText;
    public TextView createTime;
    public MessageHolder(View itemView) {
        super(itemView);
        this.messageText = (TextView) itemView.findViewById(R.id.message);
        this.createTime = (TextView) itemView.findViewById(R.id.create_time);
    }

    @Override
    public void bind(JSONObject data) throws JSONException {
        if(this.messageText!=null && data.has("message")){
            this.messageText.setText(data.getString("message"));
        }
        if(this.createTime!=null && data.has("create_time")){
            // create_time is in seconds and is multiplied by 1000 before DateUtils formats it as
            // yyyy-MM-dd, so 86400 becomes 86400000.
            this.createTime.setText(DateUtils.formatTime(data.getLong("create_time")*1000,"yyyy-MM-dd"));
        }
    }
}
