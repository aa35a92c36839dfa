/*
 * Binds a drop-down entry: sets its "name" and colors it colorPrimaryText when "active" is true,
 * otherwise drop_down_color. Colors are read with the theme-aware call above API 22. The context
 * given to the constructor supplies the resources.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DropDownViewHolder extends JsonViewHolder {
    public TextView text;
    public Context context;

    public DropDownViewHolder(Context context, View itemView) {
        super(itemView);
        this.context = context;
        text = (TextView) itemView.findViewById(R.id.item_text);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (text != null && json.has("name")) {
            text.setText(json.getString("name"));
        }
        // A missing or false "active" falls to the inactive color. Setting a color on both paths
        // keeps a recycled row from keeping an old highlight.
        if(text != null && json.has("active") && json.getBoolean("active")) {
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                text.setTextColor(context.getResources().getColor(R.color.colorPrimaryText, context.getTheme()));
            } else {
                text.setTextColor(context.getResources().getColor(R.color.colorPrimaryText));
            }
        } else {
            if(text != null) {
                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    text.setTextColor(context.getResources().getColor(R.color.drop_down_color, context.getTheme()));
                } else {
                    text.setTextColor(context.getResources().getColor(R.color.drop_down_color));
                }
            }
        }
    }
}
