package com.cynorio.car.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.services.AppUtils;

/**
 * Grid spacing in dp: a full gap below each item and half a gap on each inner side, so two
 * neighbours end up one full gap apart.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private float spacingRatio;
    private Context context;

    /**
     * 构造函数
     *
     * @param spanCount 列数
     */
    public SpaceItemDecoration(Context context,int space, int spanCount) {
        // An int spacing leaves spacingRatio at 0, so the int gap is always used. An int literal
        // picks this constructor.
        this.spacing = space;
        this.spanCount = spanCount;
        this.context=context;
    }

    /**
     * 以浮点数指定间隔
     *
     * @param spanCount 列数
     */
    public SpaceItemDecoration(Context context,float space, int spanCount) {
        // spacing stays 0 here, so this ratio is used whenever it is above 0.
        this.spacingRatio = space;
        this.spanCount = spanCount;
        this.context=context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.top = 0; // item top

        // 底部
        if (spacing == 0 && spacingRatio > 0) {
            outRect.bottom = (int) (spacingRatio * AppUtils.getDensity(context)); // item bottom
        } else {
            outRect.bottom = (int) (spacing * AppUtils.getDensity(context)); // item bottom
        }

        // 左边
        if (parent.getChildAdapterPosition(view) % spanCount == 0) {
            // spanCount must be positive, or the modulo throws. Items whose parent.getChildAdapterPosition(view) value
            // is a multiple of spanCount get no left inset, and those one short of the next
            // multiple get no right inset.
            outRect.left = 0; // item left
        } else {
            if (spacing == 0 && spacingRatio > 0) {
                outRect.left = (int) (spacingRatio * AppUtils.getDensity(context) / 2); // item left
            } else {
                // Half the gap per side, e.g. 10 dp at density 3 gives 15 px here and 30 px
                // between neighbours.
                outRect.left = (int) (spacing * AppUtils.getDensity(context) / 2); // item left
            }
        }

        // 右边
        if (parent.getChildAdapterPosition(view) % spanCount == spanCount - 1) {
            outRect.right = 0; // item right
        } else {
            if (spacing == 0 && spacingRatio > 0) {
                outRect.right = (int) (spacingRatio * AppUtils.getDensity(context) / 2); // item right
            } else {
                outRect.right = (int) (spacing * AppUtils.getDensity(context) / 2); // item right
            }
        }
    }
}
