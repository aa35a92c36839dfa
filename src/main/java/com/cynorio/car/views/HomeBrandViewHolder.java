/*
 * Shows a brand logo loaded from the "car_logo" name through ImageApi.carImageUrl. The block view
 * and the context are only stored for callers.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeBrandViewHolder  extends RecyclerView.ViewHolder {
    public View block;
    public SimpleDraweeView image;
    public Context context;
    public HomeBrandViewHolder(Context context, View itemView) {
        super(itemView);
        block = itemView.findViewById(R.id.home_brand_block);
        image = (SimpleDraweeView) itemView.findViewById(R.id.home_brand_image);
        this.context = context;
    }

    public void bind(JSONObject json) {
        // Without "car_logo" the image is left as it was.
        if(json.has("car_logo")) {
            try {
                Uri uri = Uri.parse(ImageApi.carImageUrl(json.getString("car_logo")));
                image.setImageURI(uri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
