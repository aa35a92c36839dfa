/*
 * Fills a product cell from the nested "goods" object. It shows the first comma-separated image id
 * at height 280, the name through MTextView.setMText, and the price string as stored. A single try
 * covers the whole bind, so a missing "goods" or bad value stops the remaining fields and is only
 * printed.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.MTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ProductViewHolder extends RecyclerView.ViewHolder {
    public SimpleDraweeView image;
    public MTextView name;
    public TextView price;

    public ProductViewHolder(View itemView) {
        super(itemView);
        image = (SimpleDraweeView) itemView.findViewById(R.id.goods_image);
        name = (MTextView) itemView.findViewById(R.id.goods_name);
        price = (TextView) itemView.findViewById(R.id.price);
    }

    public void bind(JSONObject json) {
        JSONObject data = null;
        try {
            data = json.getJSONObject("goods");
            if (image != null && data.has("image")) {
                // Only the first id of the comma-separated list is used.
                String[] images = data.getString("image").split(",");
                int id = ValidationUtils.parseIntOrZero(images[0]);
                Uri uri = Uri.parse(ImageApi.buildImageUrl(id, ImageApi.newParams("h", 280f)));
                image.setImageURI(uri);
            }
            if(name != null && data.has("name")) {
                name.setMText(data.getString("name"));
            }
            if(price != null && data.has("price")) {
                // The price is shown as the raw string, with no number formatting.
                price.setText(data.getString("price"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
