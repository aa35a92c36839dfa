/*
 * Fills a store card from a JSON object with a nested "store" object plus top-level region names,
 * rating, distance and service count. The constructor reads the display metrics and wires the
 * go-service button, the guide button and the store block to this holder. Clicks go to the
 * listener's callback with the row position set by setPosition. bind does nothing when "store" is
 * missing, and otherwise rebuilds the star row on every call through showStars.
 */
package com.cynorio.car.views;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreCardViewHolder extends JsonViewHolder implements View.OnClickListener {

    /**
     * Filled by the constructor; its density sizes the store image request.
     */
    DisplayMetrics metrics = new DisplayMetrics();
    protected TextView storeName;
    protected TextView storeAddress;
    protected TextView storeDistance;
    protected TextView storeScore;
    public View guiderButton;
    protected SimpleDraweeView storeImage;
    protected Button goServiceButton;
    protected LinearLayout starsLayout;
    protected View storeBlock;

    public SimpleTouchListener listener;
    public int position;
    protected TextView serviceCountText;
    public Context context;

    /**
     * The context is cast to Activity to reach the window manager, so any other Context type
     * throws ClassCastException here.
     */
    public StoreCardViewHolder(View itemView, Context context, SimpleTouchListener listener) {
        super(itemView);
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        storeBlock = itemView.findViewById(R.id.store_block);
        storeName = (TextView) itemView.findViewById(R.id.store_name);
        storeAddress = (TextView) itemView.findViewById(R.id.store_address);
        storeDistance = (TextView) itemView.findViewById(R.id.store_distance);
        storeScore = (TextView) itemView.findViewById(R.id.store_score);
        serviceCountText = (TextView) itemView.findViewById(R.id.store_service_people);
        guiderButton = itemView.findViewById(R.id.guider_button);
        storeImage = (SimpleDraweeView) itemView.findViewById(R.id.store_image);
        goServiceButton = (Button) itemView.findViewById(R.id.go_service);
        starsLayout = (LinearLayout) itemView.findViewById(R.id.stars);

        this.context = context;
        this.listener = listener;

        goServiceButton.setOnClickListener(this);
        guiderButton.setOnClickListener(this);
        storeBlock.setOnClickListener(this);
    }

    @Override
    public void bind(JSONObject data) throws JSONException {

        JSONObject storeObject=null;

        if(data.has("store")){
            storeObject=data.getJSONObject("store");
        }

        if(storeObject!=null){
            if (storeName!=null && storeObject.has("name")) {
                storeName.setText(storeObject.getString("name"));
            }

            String address="";

            // A JSON null reads back as the text "null", so these checks skip nulls; the pieces
            // are joined without separators, in the order province, city, district, then street
            // address.
            if (data.has("province_name") && !data.getString("province_name").equals("null")) {
                address+=data.getString("province_name");
            }

            if (data.has("city_name") && !data.getString("city_name").equals("null")) {
                address+=data.getString("city_name");
            }

            if (data.has("district_name") && !data.getString("district_name").equals("null")) {
                address+=data.getString("district_name");
            }

            if(storeObject.has("address") && !storeObject.getString("address").equals("null")){
                address+=storeObject.getString("address");
            }

            if(storeAddress!=null)
                storeAddress.setText(address);

            if (storeObject.has("image")) {
                String[] imgs = storeObject.getString("image").split(",");
                // Only the first comma-separated id is loaded, at a height of 160 dp in pixels,
                // e.g. 480 at density 3.
                if (imgs.length > 0 && storeImage!=null) {

                    storeImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imgs[0]), ImageApi.newParams("h", 160 * metrics.density))));
                }
            }

            // 设置保养车辆数
            if (serviceCountText != null && data.has("main_count")) {
                int count_number = data.getInt("main_count");
                // A count of 0 or less hides the line instead of showing zero.
                if (count_number > 0) {
                    serviceCountText.setText("已有" + data.getInt("main_count") + "人保养");
                    serviceCountText.setVisibility(View.VISIBLE);
                } else {
                    serviceCountText.setVisibility(View.GONE);
                }
            }


            // The score text goes through roundDouble with 2 places, while the star count
            // truncates, e.g. a level of 4.7 draws four stars. When storeScore is absent, or level
            // is missing or null, the card falls back to "5.0分" and five stars.
            if (storeScore!=null && data.has("level") && !data.getString("level").equals("null")) {
                storeScore.setText(ValidationUtils.roundDouble(data.getDouble("level"), 2) + "分");
                showStars((int) data.getDouble("level"));
            } else {
                if(storeScore!=null)
                    storeScore.setText("5.0分");

                showStars(5);
            }

            if (storeDistance!=null && data.has("distance") && !data.getString("distance").equals("null")) {
                double distance=data.getDouble("distance");

                // Above 1000 metres the distance is shown in kilometres, e.g. 2345 gives
                // roundDouble(2.345, 2) plus "km"; 1000 or less is rounded to whole metres, e.g.
                // 999.6 gives "1000m".
                if(distance>1000)
                    storeDistance.setText(ValidationUtils.roundDouble((distance / 1000.0), 2) + "km");
                else

                    storeDistance.setText(Math.round(distance)+ "m");
            } else if (storeDistance!=null) {
                // A missing or null distance shows "0.0km".
                storeDistance.setText("0.0km");
            }

        }
    }

    protected void showStars(int star) {
        // Old stars are cleared first; only the last star's right margin is set to 0, and the
        // others keep whatever margin the inflated item_star layout gives them. A count of 0 or
        // less leaves the row empty.
        starsLayout.removeAllViews();

        for (int i = 0; i < star; i++) {
            View starView = LayoutInflater.from(context).inflate(R.layout.item_star, null);
            SimpleDraweeView starImage = (SimpleDraweeView) starView.findViewById(R.id.item_star);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) starImage.getLayoutParams();
            if (i == star - 1) {
                lp.rightMargin = 0;
            }
            starImage.setLayoutParams(lp);
            starsLayout.addView(starView);
        }
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            try {
                // v identifies which of the three registered views fired, and with a null listener
                // a click does nothing.
                listener.callback.onItemClick(v, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
