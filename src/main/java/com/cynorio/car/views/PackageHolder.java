/*
 * Binds one package row: the package name, the plan name in parentheses, the total price, and a
 * corner image showing a selected or unselected state unless the holder was built with hideCorner.
 * Both the whole row and the detail view send clicks to onClick. onClick passes the clicked view
 * and the position from setPosition to the listener's callback, and the receiver tells the two
 * apart by the view.
 */
package com.cynorio.car.views;

import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ConsoleLog;

import org.json.JSONException;
import org.json.JSONObject;

public class PackageHolder extends JsonViewHolder implements View.OnClickListener {
    public TextView packageNameView;
    public TextView planNameView;
    public TextView totalFeeView;
    public SimpleDraweeView cornerImage;
    public TextView detailView;
    public int position = 0;
    public SimpleTouchListener listener;
    /**
     * Fixed at construction; when true, the corner image is hidden on every bind and the selected
     * flag is ignored.
     */
    boolean hideCorner;

    public PackageHolder(View view, SimpleTouchListener listener, boolean hideCorner) {
        super(view);
        this.hideCorner = hideCorner;
        this.listener = listener;
        packageNameView = (TextView) view.findViewById(R.id.package_name);
        planNameView = (TextView) view.findViewById(R.id.plan_name);
        totalFeeView = (TextView) view.findViewById(R.id.total_fee);
        detailView = (TextView) view.findViewById(R.id.view_detail);
        cornerImage = (SimpleDraweeView) view.findViewById(R.id.corner_image);
        view.setOnClickListener(this);
        // detailView is used without a null check, so the layout must contain view_detail for
        // construction to finish.
        detailView.setOnClickListener(this);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        // The whole row JSON is written to the console log on each bind.
        ConsoleLog.log(json.toString());
        if (json.has("package_name") && packageNameView != null) {
            packageNameView.setText(json.getString("package_name"));
        }
        if (json.has("plan_name") && planNameView != null) {
            String title = "(" + json.getString("plan_name") + ")";
            planNameView.setText(title);
        }
        if (json.has("total_price") && totalFeeView != null) {

            // e.g. a total_price of 199 shows as ￥199.00.
            totalFeeView.setText("￥" + String.format("%.2f", json.getDouble("total_price")));
        }

        if (cornerImage != null) {
            if (hideCorner) {
                cornerImage.setVisibility(View.GONE);
            } else {
                if (json.has("selected") && json.getBoolean("selected")) {
                    // res:/ followed by a drawable id is Fresco's scheme for a bundled resource.
                    // Only a true selected flag picks the selected corner; false or absent picks
                    // the unselected one.
                    cornerImage.setImageURI(Uri.parse("res:/" + R.drawable.corner_selected));
                } else {
                    cornerImage.setImageURI(Uri.parse("res:/" + R.drawable.corner_unselected));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // With no listener the click is ignored, and a JSONException from the callback is printed
        // rather than passed on.
        if (listener != null) {
            try {
                listener.callback.onItemClick(view, position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
