/*
 * Fills a news row with a title, an image built from the numeric "image" id at height 280, and
 * "create_time" formatted as "yyyy.MM.dd HH:mm". Each key is read in its own try block, so one bad
 * value only skips that field.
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

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsViewHolder2 extends RecyclerView.ViewHolder {
    TextView title;
    TextView date;
    SimpleDraweeView image;

    public NewsViewHolder2(View itemView) {
        super(itemView);
        title = (TextView) itemView.findViewById(R.id.tv_title);
        date = (TextView) itemView.findViewById(R.id.tv_date);
        image = (SimpleDraweeView) itemView.findViewById(R.id.img);
    }

    public void bind(JSONObject json) {
        if (json.has("title")) {
            try {
                title.setText(json.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("image")) {
            try {
                String imageIdStr = json.getString("image");
                // The id is stored as a string and converted with ValidationUtils.parseIntOrZero
                // before the URL is built.
                int id = ValidationUtils.parseIntOrZero(imageIdStr);
                Uri uri = Uri.parse(ImageApi.buildImageUrl(id, ImageApi.newParams("h", 280f)));
                image.setImageURI(uri);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("create_time")) {
            try {
                // "create_time" is in seconds and is multiplied by 1000 for Date. For example, 60
                // becomes 60000 ms.
                long timestamp = json.getLong("create_time");
                // A new formatter is made on each bind. It uses the device's default locale and
                // time zone.
                SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                String dateString = format.format(new Date(timestamp * 1000));
                date.setText(dateString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
