/*
 * Gives every RecyclerView item the same bottom offset, worked out from the scale passed to the
 * constructor; the other edges of outRect are left as they arrive.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.services.AppUtils;

public class BottomSpaceDecoration extends RecyclerView.ItemDecoration {
    private float scale;
    private int columnCount;
    private Context context;
    public BottomSpaceDecoration(Context context,float scale,int columnCount){
        this.scale = scale;
        this.columnCount = columnCount;
        this.context = context ;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Scale times the density from AppUtils, cast to int so any fraction is dropped: 8 at
        // density 1.5 gives 12, and 7 at 1.5 gives 10.
        outRect.bottom = (int) (this.scale * AppUtils.getDensity(this.context));
    }
}
