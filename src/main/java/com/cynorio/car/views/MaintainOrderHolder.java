/*
 * Fills one maintenance-order row from a JSON object that holds nested maintainorder, store and
 * car objects plus a car_logo string. Clicks on the pay button, the comment button and the store
 * block all go to a shared SimpleTouchListener callback. The constructor looks up the child views
 * and wires their clicks. bind then sets the order number, creation time, fee, plate, brand logo
 * and store details. It also chooses which of the pay button, comment button and commented label
 * are visible by comparing fee with pay. The callback receives the stored position, so setPosition
 * must be called for the current row before a click, or the callback gets the previous position or
 * 0.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MaintainOrderHolder extends JsonViewHolder implements View.OnClickListener {
    public TextView bookNoView,bookTimeView,carPlateView,storeTitleView,storeAddressView,statusTextView,payMoneyView,hasCommentView;
    public Button goPayButton,goCommentButton;
    public SimpleDraweeView carBrandImage,storeImage;
    public View storeDetailBlock;
    /**
     * Row index handed to the callback on every click; it is set only through setPosition and
     * starts at 0.
     */
    public int position;
    public SimpleTouchListener listener;

    public MaintainOrderHolder(View view, SimpleTouchListener listener) {
        super(view);
        this.listener = listener;
        bookNoView = (TextView)view.findViewById(R.id.book_no);
        bookTimeView = (TextView)view.findViewById(R.id.book_time);
        carPlateView = (TextView)view.findViewById(R.id.car_plate);
        storeTitleView = (TextView)view.findViewById(R.id.store_title);
        storeAddressView = (TextView)view.findViewById(R.id.store_address);
        payMoneyView = (TextView) view.findViewById(R.id.pay_money);
        statusTextView = (TextView)view.findViewById(R.id.status_text);
        hasCommentView = (TextView)view.findViewById(R.id.has_comment);
        goPayButton = (Button) view.findViewById(R.id.go_pay);
        goCommentButton = (Button)view.findViewById(R.id.go_comment);
        carBrandImage = (SimpleDraweeView)view.findViewById(R.id.car_brand);
        storeImage = (SimpleDraweeView)view.findViewById(R.id.store_image);
        storeDetailBlock = view.findViewById(R.id.store_detail_block);
        // findViewById returns null for ids missing from the inflated layout, so clicks are wired
        // only to views that exist. All three share onClick, and the callback tells them apart
        // only by the view it receives.
        if (goPayButton!=null){
            goPayButton.setOnClickListener(this);
        }
        if (goCommentButton!=null){
            goCommentButton.setOnClickListener(this);
        }
        if (storeDetailBlock != null) {
            storeDetailBlock.setOnClickListener(this);
        }
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        // getJSONObject and getString throw JSONException when a key is absent, so maintainorder,
        // store, car and car_logo must all be present for bind to get past these lines.
        JSONObject maintainorder = json.getJSONObject("maintainorder");
        JSONObject store = json.getJSONObject("store");
        JSONObject car = json.getJSONObject("car");
        String carBrandLogo = json.getString("car_logo");

        if (maintainorder!=null) {

            if (bookNoView != null && maintainorder.has("order_no")) {
                bookNoView.setText(maintainorder.getString("order_no"));
            }
            if (bookTimeView != null && maintainorder.has("create_time")) {
                // create_time is scaled by 1000 before formatting with a year.month.day
                // hour:minute pattern, e.g. 1500000000 is passed as 1500000000000.
                String time = DateUtils.formatTime(maintainorder.getLong("create_time") * 1000, "yyyy.MM.dd HH:mm");
                bookTimeView.setText(time);
            }
            if (payMoneyView != null && maintainorder.has("fee")) {
                // Locale.CHINA fixes a dot as the decimal separator and two decimals are kept,
                // e.g. a fee of 12.5 shows as 12.50.
                payMoneyView.setText(String.format(Locale.CHINA, "%.2f", maintainorder.getDouble("fee")));
            }

            // The pay, comment and commented views change only when both fee and pay are present;
            // otherwise they keep whatever visibility they had before this call.
            if (maintainorder.has("fee") && maintainorder.has("pay")) {
                // Any fee above pay counts as unpaid and shows only the pay button, e.g. fee
                // 100.00 and pay 80.00. Pay equal to or above the fee takes the paid branch.
                if (maintainorder.getDouble("fee") > maintainorder.getDouble("pay")) {
                    goPayButton.setVisibility(View.VISIBLE);
                    goCommentButton.setVisibility(View.GONE);
                    hasCommentView.setVisibility(View.GONE);
                    if (statusTextView != null) {
                        statusTextView.setText("未付款");
                        // The status colour is read from the row JSON itself as an int colour:
                        // color_active for unpaid here, color_normal for paid below.
                        statusTextView.setTextColor(json.getInt("color_active"));
                    }
                } else {
                    goPayButton.setVisibility(View.GONE);

                    if (json.has("comment_id")) {
                        String comment_id = json.getString("comment_id");
                        // A comment_id equal to the text "null" or empty counts as no comment and
                        // shows the comment button. Any other value hides the button and shows the
                        // commented label instead.
                        if (comment_id.equals("null") || comment_id.length() < 1) {
                            goCommentButton.setVisibility(View.VISIBLE);
                            hasCommentView.setVisibility(View.GONE);
                        } else {
                            goCommentButton.setVisibility(View.GONE);
                            hasCommentView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // With no comment_id key at all, the order is treated the same as having
                        // no comment.
                        goCommentButton.setVisibility(View.VISIBLE);
                        hasCommentView.setVisibility(View.GONE);
                    }
                    if (statusTextView != null) {
                        statusTextView.setText("已付款");
                        statusTextView.setTextColor(json.getInt("color_normal"));
                    }

                }
            }
        }

        if (car!=null&&carPlateView!=null&&car.has("car_no")){
            String plate = car.getString("car_no");
            // A space is inserted after the first two characters, e.g. "ABC123" becomes "AB C123".
            // Plates of two characters or fewer are shown as is.
            if (plate.length() > 2) {
                plate = plate.substring(0,2)+" "+plate.substring(2);
            }
            carPlateView.setText(plate);
        }

        if (carBrandLogo!=null&&carBrandImage!=null){
            // The logo string is turned into a full image address by ImageApi.carImageUrl before
            // Fresco loads it.
            carBrandImage.setImageURI(Uri.parse(ImageApi.carImageUrl(carBrandLogo)));
        }


        if (store!=null){
            if (storeTitleView!=null&&store.has("name")){
                storeTitleView.setText(store.getString("name"));
            }
            if (storeAddressView!=null&&store.has("address")){
                storeAddressView.setText(store.getString("address"));
            }
            if (storeImage != null && store.has("image")) {
                // Only the first entry of the comma-separated image field is used.
                // ValidationUtils.parseIntOrZero turns it into the id that buildImageUrl receives,
                // along with an h parameter of 180.
                String images[] = store.getString("image").split(",");
                storeImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(images[0]), ImageApi.newParams("h", 180f))));
            }
        }

    }

    public void setPosition(int position){
        this.position = position;
    }

    @Override
    public void onClick(View view) {
            try {
                // Every registered view reports through this one call with the stored position. A
                // JSONException from the callback is caught and printed rather than passed on.
                listener.callback.onItemClick(view,position);
            } catch (JSONException e) {
                e.printStackTrace();
            }

    }
}
