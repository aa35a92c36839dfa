/*
 * Shows one saved-car row: logo, plate split after its first two characters, and a brand title.
 * For viewType 0 or below it also fetches policy data by plate and switches between the has-policy
 * and no-policy panels. viewType also picks which TextView id holds the brand. Both buttons send
 * clicks, with the position saved by the last bind, to the listener's callback.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.DateUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.CarApi;
import com.cynorio.car.api.ImageApi;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    protected SimpleDraweeView logo;
    protected TextView plate;
    protected TextView brand;
    protected TextView outDate;
    protected TextView orderNo;
    protected View noPolicy;
    protected View hasPolicy;
    public Button deleteButton;
    public Button goBuyButton;

    /**
     * Fixed at construction. It picks the brand view id and decides whether bind loads policy
     * data.
     */
    public int viewType;
    public SimpleTouchListener listener;
    /**
     * Updated on each bind and reported by onClick, so clicks name the row as it was last bound.
     */
    public int position = 0;
    public CarApi carService = null;
    /**
     * Reset on every bind. The policy callbacks compare it with the plate they asked for, which
     * tells them whether the holder still shows that car.
     */
    public String carNo = "";

    public CarViewHolder(View itemView, int viewType, SimpleTouchListener listener, Context context) {
        super(itemView);
        this.viewType = viewType;
        this.listener = listener;
        carService = new CarApi(context);
        logo = (SimpleDraweeView) itemView.findViewById(R.id.car_logo);
        plate = (TextView) itemView.findViewById(R.id.car_plate_text);
        // The two row layouts name their brand TextView differently.
        if (viewType == 0) {
        	brand = (TextView) itemView.findViewById(R.id.car_brand_text);
        } else {
        	brand = (TextView) itemView.findViewById(R.id.car_brand);
        }
        outDate = (TextView) itemView.findViewById(R.id.out_date_day);
        orderNo = (TextView) itemView.findViewById(R.id.policy_no);
        deleteButton = (Button) itemView.findViewById(R.id.delete_button);
        goBuyButton = (Button) itemView.findViewById(R.id.go_buy_policy);
        noPolicy = itemView.findViewById(R.id.no_policy);
        hasPolicy = itemView.findViewById(R.id.has_policy);
        // A layout may lack either button, so listeners are attached only when it is present.
        if (deleteButton != null) {
            deleteButton.setOnClickListener(this);
        }
        if (goBuyButton != null) {
            goBuyButton.setOnClickListener(this);
        }
    }

    public void bind(JSONObject json, int position) throws JSONException {
    	this.position = position;
        // Cleared first so a row without "car" or "car_no" neither shows nor queries the previous
        // row's plate.
        carNo = "";
        if (logo != null && json.has("car_logo")) {
        	logo.setImageURI(Uri.parse(ImageApi.carImageUrl(json.getString("car_logo"))));
        }
        if (json.has("car")) {
            JSONObject car = json.getJSONObject("car");
            if (plate != null && car.has("car_no")) {
                carNo = car.getString("car_no");
                // Plates longer than two characters get a space after the second, so "AB1234"
                // becomes "AB 1234". Shorter ones are shown unchanged.
                if (carNo != null && carNo.length() > 2) {
                    plate.setText(carNo.substring(0, 2) + " " + carNo.substring(2));
                } else {
                    plate.setText(carNo);
                }
            }
        }
        if (json.has("one_name")) {
            // Two spaces separate the two names. Without "two_name" the title keeps the trailing
            // spaces.
            String title = json.getString("one_name") + "  ";
            if (json.has("two_name")) {
                title += json.getString("two_name");
            }
            if (brand != null) {
                brand.setText(title);
            }
        }
        // Only viewType 0 or below asks for policy data, keyed by the carNo read from the "car"
        // object above. Each request gets its own client, so its reply reaches its own callback,
        // and a reply for a plate the holder no longer shows is dropped.
        if (viewType < 1 && carService != null) {
            // Copied into a final local so the callbacks can later check it against the field,
            // which a rebind may have changed.
            final String requestedNo = carNo;
            // Replaces the client made in the constructor. That instance is what lets the null
            // check above pass.
            carService = new CarApi(itemView.getContext());
            carService.loadCarByOrder(carNo, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    if (!requestedNo.equals(carNo)) {
                        return null;
                    }
                    JSONObject data = getJsonObject();
                    if (outDate != null) {
                        // "out_date" is read in seconds and multiplied by 1000 for milliseconds,
                        // so 1500000000 becomes 1500000000000. A missing key throws JSONException
                        // out of parse.
                        long outTime = data.getLong("out_date");
                        outDate.setText(String.format(Locale.CHINA, "过保时间 %s", DateUtils.formatTime(outTime * 1000, "yyyy.MM.dd")));
                    }
                    if (orderNo != null) {
                        orderNo.setText(data.getString("order_no"));
                    }
                    if (hasPolicy != null) {
                        hasPolicy.setVisibility(View.VISIBLE);
                    }
                    if (noPolicy != null) {
                        noPolicy.setVisibility(View.GONE);
                    }
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    if (!requestedNo.equals(carNo)) {
                        return null;
                    }
                    if (hasPolicy != null) {
                        hasPolicy.setVisibility(View.GONE);
                    }
                    if (noPolicy != null) {
                        noPolicy.setVisibility(View.VISIBLE);
                    }
                    return null;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            try {
                listener.callback.onItemClick(v, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
