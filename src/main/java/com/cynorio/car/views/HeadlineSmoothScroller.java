/*
 * Scrolls smoothly to a row and stops with that row's top at the list's top, whether it comes from
 * above or below.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;

/**
 * Smooth scroller for the home headlines: the target headline ends at the top of the list.
 */
public class HeadlineSmoothScroller extends LinearSmoothScroller {

    public HeadlineSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getVerticalSnapPreference() {
        return SNAP_TO_START;
    }
}
