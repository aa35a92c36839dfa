/*
 * Fills one brand-list row from a JSON object. It sets the name, loads an image built from
 * "image_name" or hides the image, and then gives the row a height and style. Rows whose JSON has
 * "id" become 50dp items, and rows without it become 25dp divider rows. setContext must be called
 * before bind, because bind reads the context for screen density and resources.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import cc.eltanix.services.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the row's views. The context is kept apart from the views and is supplied later through
 * setContext.
 */
public class BrandViewHolder extends RecyclerView.ViewHolder {
    public Context context;
    public SimpleDraweeView brandImage;
    public TextView brandName;
    public View body;

    public BrandViewHolder(View itemView) {
        super(itemView);
        brandImage = (SimpleDraweeView) itemView.findViewById(R.id.brand_image);
        brandName = (TextView) itemView.findViewById(R.id.tv_brand_name);
        body = itemView.findViewById(R.id.body);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void bind(JSONObject json) throws JSONException {
        if (json.has("name") && brandName != null) {
            brandName.setText(json.getString("name"));
        }
        // org.json returns "null" when getString reads a JSON null, so a null "image_name" also
        // hides the image.
        if (json.has("image_name") && brandImage != null && !json.getString("image_name").equals("null")) {
            Uri uri = Uri.parse(ImageApi.carImageUrl(json.getString("image_name")));
            brandImage.setImageURI(uri);
            brandImage.setVisibility(View.VISIBLE);
        } else {
            // 隐藏图片
            if(null != brandImage) {
                // Hiding the image here keeps a recycled holder from still showing the previous
                // row's image.
                brandImage.setVisibility(View.GONE);
            }
        }

        // The cast assumes body is the item root placed straight into the RecyclerView, so that
        // its params are RecyclerView.LayoutParams.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) body.getLayoutParams();
        if (json.has("id")) {
            // dp are turned into px and the fraction is cut off. At density 2.0 this gives 100 px,
            // and at density 1.5 the divider branch gives 37 px.
            params.height = (int) (50 * AppUtils.getDensity(context));
            setStyle(context, 14f, R.drawable.city_item, R.color.city_color);
        } else {
            params.height = (int) (25 * AppUtils.getDensity(context));
            setStyle(context, 13f, R.drawable.brand_divider, R.color.city_divider_color);
        }
        body.setLayoutParams(params);

    }

    /**
     * Context.getColor is used only above API 22 and Context.getDrawable only above API 20, with
     * Resources calls as the fallback. The color is applied to the name and the background to the
     * whole row.
     */
    public void setStyle(Context context, float textSize, int background, int color) {
        brandName.setTextSize(textSize);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            brandName.setTextColor(context.getColor(color));
        } else {
            brandName.setTextColor(context.getResources().getColor(color));
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            body.setBackground(context.getDrawable(background));
        } else {
            body.setBackgroundDrawable(context.getResources().getDrawable(background));
        }
    }
}
