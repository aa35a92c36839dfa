/*
 * Gives every item a top gap, converting the spacing from dp to pixels with AppUtils.getDensity.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.services.AppUtils;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private float spacingDp;
    private Context context;

    public SpacingItemDecoration(Context context,float spacing, int spanCount) {
        this.spacingDp = spacing;
        this.spanCount = spanCount;
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The cast truncates: 0.5 dp at density 3 gives 1.5, so 1 pixel, and at density 1 it gives
        // 0.
        outRect.top = (int) ( spacingDp * AppUtils.getDensity(context));
    }
}
