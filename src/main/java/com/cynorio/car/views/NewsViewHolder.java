/*
 * Fills a news row with a title, an image and a date from one JSON object. Each key is read in its
 * own try block, so a bad value for one key is printed and the other keys are still shown.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsViewHolder extends RecyclerView.ViewHolder {

    TextView titleText;
    TextView dateText;
    SimpleDraweeView imageView;

    public NewsViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.tv_title);
        dateText = (TextView) itemView.findViewById(R.id.tv_date);
        imageView = (SimpleDraweeView) itemView.findViewById(R.id.img);
    }

    /**
     * Keys that are absent leave the previous row's title, image or date in place.
     */
    public void bind(JSONObject data) {

        if (data.has("title")) {
            try {
                titleText.setText(data.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("image")) {
            try {
                String imageIdStr = data.getString("image");
                // The image id is read as a string and parsed, then requested at height 280.
                imageView.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageIdStr), ImageApi.newParams("h", 280f))));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("create_time")) {
            try {
                long timestamp = data.getLong("create_time");

                // The timestamp is in seconds and is scaled to milliseconds; the pattern is
                // applied in the device's default locale and time zone.
                SimpleDateFormat timeformat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

                String showTime = timeformat.format(new Date(timestamp * 1000));

                dateText.setText(showTime);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
