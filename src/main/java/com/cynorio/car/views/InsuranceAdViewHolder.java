/*
 * Binds an insurance advert row from the nested "insurance" object. Its numeric "image" id becomes
 * an image URL with a height of 450, and its "name" goes into the info text. A row without
 * "insurance" is left unchanged.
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

public class InsuranceAdViewHolder extends JsonViewHolder {
    public SimpleDraweeView adImage;
    private TextView priceText;
    private TextView insuranceInfo;

    public InsuranceAdViewHolder(View itemView) {
        super(itemView);
        adImage = (SimpleDraweeView) itemView.findViewById(R.id.sd_adv);
        priceText = (TextView) itemView.findViewById(R.id.tv_get_price);
        insuranceInfo = (TextView) itemView.findViewById(R.id.tv_insurance_info);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (json.has("insurance")) {
            JSONObject insurance = json.getJSONObject("insurance");
            if (insurance.has("image") && adImage != null) {
                // getInt throws JSONException when "image" is not numeric. bind passes that
                // exception to its caller instead of catching it.
                adImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(insurance.getInt("image"), ImageApi.newParams("h", 450f))));
            }
            if(insuranceInfo != null && insurance.has("name")) {
                insuranceInfo.setText(insurance.getString("name"));
            }
        }
    }
}
