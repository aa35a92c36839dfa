/*
 * Shows a banner image whose numeric id comes from the "image" key, requested at height 160
 * through ImageApi.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerViewHolder extends RecyclerView.ViewHolder {

    public SimpleDraweeView bannerImage;

    public BannerViewHolder(View itemView) {
        super(itemView);
        bannerImage = (SimpleDraweeView) itemView.findViewById(R.id.banner_image);
    }

    public void bind(JSONObject data) {
        if (bannerImage != null && data.has("image")) {
            // A non-integer "image" value is caught and printed here, so unlike
            // JsonViewHolder.bind this bind never throws JSONException.
            try {
                bannerImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(data.getInt("image"), ImageApi.newParams("h", 160f))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
