/*
 * Binds a selectable brand tile: the "aka" name, a logo sized from the screen width, and checked
 * or unchecked icons from "checked". setContext must come before bind whenever "image" is present,
 * because the size uses the context's metrics. A null JSON object leaves the tile unchanged.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import cc.eltanix.services.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectableBrandViewHolder extends JsonViewHolder {
    Context context;
    TextView name;
    SimpleDraweeView logo;
    ImageView checked;
    ImageView unchecked;

    public SelectableBrandViewHolder(View itemView) {
        super(itemView);
        this.name = (TextView) itemView.findViewById(R.id.name);
        this.logo = (SimpleDraweeView) itemView.findViewById(R.id.logo);
        this.checked = (ImageView) itemView.findViewById(R.id.checked);
        this.unchecked = (ImageView) itemView.findViewById(R.id.unchecked);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void bind(JSONObject data) throws JSONException {
        if (null != data) {
            if(data.has("aka")) {
                if(null != name) {
                    name.setText(data.getString("aka"));
                }
            }

            if(data.has("image")) {
                if (null != logo) {
                    // The tile is a third of the screen width less 15dp of margin on each side,
                    // and 41dp high. On a 1080 px screen at density 3 that gives 360 - 90 = 270 px
                    // wide and 123 px high.
                    float width = AppUtils.getWidthPixels(context) / 3.0F;
                    float widthCal = width - 15 * AppUtils.getDensity(context) * 2;
                    Uri uri = Uri.parse(ImageApi.buildImageUrl(data.getInt("image"), ImageApi.putParam(ImageApi.newParams("w", widthCal), "h", 41 * AppUtils.getDensity(context))));
                logo.setImageURI(uri);
            }
        }
        // A missing "checked" counts as unchecked. Both icons are set on either path, so recycled
        // tiles show the right state.
        if (data.has("checked") && data.getBoolean("checked")) {
            if(null != checked) {
                checked.setVisibility(View.VISIBLE);
            }
            if(null != unchecked) {
                unchecked.setVisibility(View.GONE);
            }
        } else {
            if(null != checked) {
                checked.setVisibility(View.GONE);
            }
            if(null != unchecked) {
                unchecked.setVisibility(View.VISIBLE);
            }
        }
        }
    }
}
