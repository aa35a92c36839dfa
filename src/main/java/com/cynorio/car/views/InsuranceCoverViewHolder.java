/*
 * Binds an insurance cover card from the nested "insurance" object. The numeric "image" id gives
 * the cover URL at height 450, and "name" gives the title. Errors from org.json reach the caller.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceCoverViewHolder extends JsonViewHolder {
    public SimpleDraweeView cover;
    public TextView title;

    public InsuranceCoverViewHolder(View itemView) {
        super(itemView);
        cover = (SimpleDraweeView) itemView.findViewById(R.id.cover);
        title = (TextView) itemView.findViewById(R.id.title);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (json.has("insurance")) {
            JSONObject insurance = json.getJSONObject("insurance");
            // Each part is set only when both its key and its view exist, so layouts without a
            // cover or title still bind.
            if (insurance.has("image") && cover != null) {
                cover.setImageURI(Uri.parse(ImageApi.buildImageUrl(insurance.getInt("image"), ImageApi.newParams("h", 450f))));
            }
            if(title != null && insurance.has("name")) {
                title.setText(insurance.getString("name"));
            }
        }
    }
}
