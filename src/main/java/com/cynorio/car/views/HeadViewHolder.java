/*
 * Fills a header row with a "title" text and an image. The image URL is built from the numeric
 * "image" id with a height parameter of 280.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import cc.eltanix.services.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class HeadViewHolder extends RecyclerView.ViewHolder {
    TextView title;
    SimpleDraweeView image;

    public HeadViewHolder(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.tv_head);
        image = (SimpleDraweeView) itemView.findViewById(R.id.iv_head);
    }

    public void bind(JSONObject json) {
        if (json.has("title")) {
            // Each key has its own try, so a failure reading the title still lets the image load.
            try {
                title.setText(json.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("image")) {
            try {
                String imageIdStr = json.getString("image");
                // The id arrives as a string and is turned into an int with
                // ValidationUtils.parseIntOrZero before the URL is built.
                int id = ValidationUtils.parseIntOrZero(imageIdStr);
                Uri uri = Uri.parse(ImageApi.buildImageUrl(id, ImageApi.newParams("h", 280f)));
                image.setImageURI(uri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
