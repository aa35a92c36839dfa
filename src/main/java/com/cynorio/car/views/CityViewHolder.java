/*
 * Holds a city-list row: a text view plus a spacer block. The caller sets the block's height and
 * the text's size, color and background through the two setters.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cynorio.car.R;

public class CityViewHolder extends RecyclerView.ViewHolder {
    public TextView cityText;
    public  View block;

    public CityViewHolder(View itemView) {
        super(itemView);
        cityText = (TextView) itemView.findViewById(R.id.tv_city_item);
        block = itemView.findViewById(R.id.tv_block);
    }

    public void setBlockHeight(float h) {
        ViewGroup.LayoutParams params = block.getLayoutParams();
        // The block gets new LinearLayout.LayoutParams that keep the old width, so its parent is
        // expected to be a LinearLayout. The float height is cut to whole pixels, so 24.7 becomes
        // 24.
        block.setLayoutParams(new LinearLayout.LayoutParams(params.width, (int) h));
    }

    public void setStyle(Context context, float size, int background, int color) {
        cityText.setTextSize(size);
        // This uses the same API-level split as the brand row: Context.getColor above API 22 and
        // Context.getDrawable above API 20. Here the background goes on the text view itself.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            cityText.setTextColor(context.getColor(color));
        } else {
            cityText.setTextColor(context.getResources().getColor(color));
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            cityText.setBackground(context.getDrawable(background));
        } else {
            cityText.setBackgroundDrawable(context.getResources().getDrawable(background));
        }
    }
}
