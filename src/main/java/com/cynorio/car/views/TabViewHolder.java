/*
 * Binds a tab: its "name", a text color from "active_color" or "normal_color", and a bottom border
 * shown only while "active" is true.
 */
package com.cynorio.car.views;

import android.view.View;
import android.widget.TextView;

import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class TabViewHolder extends JsonViewHolder {
    public TextView text;
    public View borderBottom;

    public TabViewHolder(View itemView) {
        super(itemView);
        text = (TextView) itemView.findViewById(R.id.text);
        borderBottom = itemView.findViewById(R.id.border_bottom_active);
    }

    @Override
    public void bind(JSONObject data) throws JSONException {
        if (data.has("name") && text != null) {
            text.setText(data.getString("name"));
        }
        if (data.has("active") && data.getBoolean("active")) {
            // 激活状态
            if (text != null) {
                // The colors are color ints used directly, not resource ids. The needed key must
                // be present, or getInt throws JSONException to the caller.
                text.setTextColor(data.getInt("active_color"));
            }
            if (borderBottom != null) {
                borderBottom.setVisibility(View.VISIBLE);
            }
        } else {
            // 非激活状态
            if (text != null) {
                text.setTextColor(data.getInt("normal_color"));
            }
            if (borderBottom != null) {
                borderBottom.setVisibility(View.GONE);
            }
        }
    }
}
