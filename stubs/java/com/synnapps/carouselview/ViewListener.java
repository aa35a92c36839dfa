/*
 * Stand-in for the carouselview library's ViewListener: not the real library; it gives the view
 * of each carousel page.
 */
package com.synnapps.carouselview;

import android.view.View;

public interface ViewListener {

    View setViewForPosition(int position);
}
