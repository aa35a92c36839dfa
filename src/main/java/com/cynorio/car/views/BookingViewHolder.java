/*
 * Fills a booking row from a JSON object holding "maintain", "store" and "car" objects and a
 * "car_logo" string. The constructor registers this holder as the click listener of the cancel
 * button, the navigator view and the store detail view. Every click goes to the shared
 * SimpleTouchListener's callback with the row position set by setPosition. bind also keeps the
 * store's coordinates in latitude and longitude.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

public class BookingViewHolder extends JsonViewHolder implements View.OnClickListener {
    public TextView bookNoText;
    public TextView bookTimeText;
    public TextView carPlateText;
    public TextView storeTitleText;
    public TextView storeAddressText;
    public Button cancelButton;
    public SimpleDraweeView carBrandImage;
    public SimpleDraweeView storeImage;

    public View navigatorView;
    public View storeDetailView;

    public SimpleTouchListener listener;
    /**
     * Row index reported with each click; the adapter has to call setPosition for each bound row,
     * or clicks report an earlier row.
     */
    int position;

    JSONObject data;
    /**
     * Both start at 0 and then hold the last bound store's "x" and "y"; a store lacking them keeps
     * the values from an earlier bind.
     */
    double latitude;
    double longitude;

    public BookingViewHolder(View itemView, SimpleTouchListener listener) {
        super(itemView);

        this.listener=listener;

        bookNoText=(TextView)itemView.findViewById(R.id.book_no);
        bookTimeText=(TextView)itemView.findViewById(R.id.book_time);
        carPlateText=(TextView)itemView.findViewById(R.id.car_plate);
        storeTitleText=(TextView)itemView.findViewById(R.id.store_title);
        storeAddressText=(TextView)itemView.findViewById(R.id.store_address);
        cancelButton=(Button)itemView.findViewById(R.id.cancel_button);
        carBrandImage=(SimpleDraweeView)itemView.findViewById(R.id.car_brand);
        storeImage=(SimpleDraweeView)itemView.findViewById(R.id.store_image);

        navigatorView=itemView.findViewById(R.id.navigator);
        storeDetailView=itemView.findViewById(R.id.store_detail);

        cancelButton.setOnClickListener(this);
        navigatorView.setOnClickListener(this);
        storeDetailView.setOnClickListener(this);

        latitude=0;
        longitude=0;
    }

    public void setPosition(int position)
    {
        this.position=position;
    }

    @Override
    public void bind(JSONObject data) throws JSONException {

        this.data=data;

        // getJSONObject and getString throw when a key is absent, so "maintain", "store", "car"
        // and "car_logo" are all needed before any view is filled.
        JSONObject maintain=data.getJSONObject("maintain");

        JSONObject store=data.getJSONObject("store");

        JSONObject car=data.getJSONObject("car");

        String car_logo=data.getString("car_logo");

        if(maintain!=null){
            if(bookNoText!=null && maintain.has("maintain_no")){
                bookNoText.setText(maintain.getString("maintain_no"));
            }

            // Both timestamps are seconds; the start shows date and time and the end only the
            // time, giving text shaped like "yyyy-MM-dd HH:mm-HH:mm".
            if(bookTimeText!=null && maintain.has("maintain_start") && maintain.has("maintain_end")){
                String startTime=DateUtils.formatTime(maintain.getLong("maintain_start")*1000,"yyyy-MM-dd HH:mm");
                String endTime=DateUtils.formatTime(maintain.getLong("maintain_end")*1000,"HH:mm");

                String bookTime=startTime+"-"+endTime;

                bookTimeText.setText(bookTime);
            }
        }

        if(car!=null && carPlateText!=null && car.has("car_no")){
            String carNo=car.getString("car_no");

            // A space goes after the first two characters, e.g. "AB1234" becomes "AB 1234". A
            // plate of two characters or fewer is shown as is.
            String carNoShow=carNo.length()>2 ? carNo.substring(0,2)+" "+carNo.substring(2) : carNo;

            carPlateText.setText(carNoShow);
        }

        if(car_logo!=null && carBrandImage!=null){

            // car_logo is passed to ImageApi.carImageUrl as it is, not as a numeric id.
            carBrandImage.setImageURI(Uri.parse(ImageApi.carImageUrl(car_logo)));
        }

        if(store!=null){
            if(storeTitleText!=null && store.has("name")){
                storeTitleText.setText(store.getString("name"));
            }

            if(storeAddressText!=null && store.has("address")){
                storeAddressText.setText(store.getString("address"));
            }

            if(storeImage!=null && store.has("image")){
                // "image" can hold several comma-separated ids; only the first is shown, e.g.
                // "12,34" loads id 12 at height 180.
                String[] imgs=store.getString("image").split(",");
                storeImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imgs[0]), ImageApi.newParams("h", 180f))));
            }

            if(store.has("x")){
                latitude=store.getDouble("x");
            }

            if(store.has("y")){
                longitude=store.getDouble("y");
            }
        }
    }

    @Override
    public void onClick(View v) {


        try {
            // The view v tells the listener which of the three registered views was tapped.
            listener.callback.onItemClick(v,position);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
