/*
 * Fills an article list row from one JSON object: the constructor looks up the cover, title, date,
 * share and read views once, and bind copies each present key into its view. Every key and every
 * view is optional, so a missing key leaves whatever an earlier bind put into that view.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.DateUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleViewHolder extends JsonViewHolder {
    public SimpleDraweeView coverImage;
    public TextView titleText;
    public TextView createTimeText;
    public TextView shareCountText;
    public TextView readCountText;

    public ArticleViewHolder(View itemView) {
        super(itemView);

        coverImage=(SimpleDraweeView)itemView.findViewById(R.id.cover);
        titleText=(TextView)itemView.findViewById(R.id.title);
        createTimeText=(TextView)itemView.findViewById(R.id.create_time);
        shareCountText=(TextView)itemView.findViewById(R.id.share_number);
        readCountText=(TextView)itemView.findViewById(R.id.view_number);
    }

    @Override
    public void bind(JSONObject data) throws JSONException {

        // The image value is a numeric id, and ImageApi builds its URL with an "h" parameter of
        // 450.
        if(data.has("image") && coverImage!=null){
            int image_id=data.getInt("image");
            coverImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(image_id, ImageApi.newParams("h", 450f))));
        }

        if(titleText!=null && data.has("title")){
            titleText.setText(data.getString("title"));
        }

        if(createTimeText!=null && data.has("create_time")){
            // create_time is taken as seconds and multiplied by 1000 to give the milliseconds
            // DateUtils.formatTime is passed.
            long time=data.getLong("create_time");
            String formatTime=DateUtils.formatTime(time*1000,"yyyy.MM.dd");
            createTimeText.setText(formatTime);
        }

        if(shareCountText!=null && data.has("share")){
            // The count is followed by a space and the label, e.g. 12 gives "12 分享".
            String text_share=data.getInt("share")+" 分享";

            shareCountText.setText(text_share);
        }

        if(readCountText!=null && data.has("read")){
            String text_read=data.getInt("read")+" 浏览";

            readCountText.setText(text_read);
        }
    }
}
