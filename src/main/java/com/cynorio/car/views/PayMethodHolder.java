/*
 * Shows one payment option: a logo loaded from a drawable resource id given in the JSON, a name,
 * and one of two select icons. A true active flag shows the active icon and hides the plain one;
 * false or missing does the reverse.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PayMethodHolder extends JsonViewHolder {

    public ImageView selectIcon;
    public ImageView selectActiveIcon;
    public SimpleDraweeView logoView;
    public TextView nameView;

    public PayMethodHolder(View view) {
        super(view);
        logoView = (SimpleDraweeView) view.findViewById(R.id.logo);
        nameView = (TextView) view.findViewById(R.id.name);
        selectIcon = (ImageView) view.findViewById(R.id.select_pay);
        selectActiveIcon = (ImageView) view.findViewById(R.id.select_pay_active);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (json.has("icon") && logoView != null) {
            // icon is read as an int drawable resource id and loaded through Fresco's res:/
            // scheme.
            logoView.setImageURI(Uri.parse("res:/" + json.getInt("icon")));
        }
        if (json.has("text") && nameView != null) {
            nameView.setText(json.getString("text"));
        }
        // Both icons are set on every bind, so a holder never keeps an earlier row's selection.
        if (json.has("active") && json.getBoolean("active")) {
            if (selectIcon != null) {
                selectIcon.setVisibility(View.GONE);
            }
            if (selectActiveIcon != null) {
                selectActiveIcon.setVisibility(View.VISIBLE);
            }
        } else {
            if (selectIcon != null) {
                selectIcon.setVisibility(View.VISIBLE);
            }
            if (selectActiveIcon != null) {
                selectActiveIcon.setVisibility(View.GONE);
            }
        }
    }
}
