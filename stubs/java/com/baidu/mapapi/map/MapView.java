/*
 * Stand-in for the Baidu map SDK's MapView: not the real SDK; a plain view, usable from layouts,
 * that holds the stand-in BaiduMap (markers, status, listeners) and draws no map.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

    private final BaiduMap map = new BaiduMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaiduMap getMap() {
        return map;
    }

    /** No logo is drawn, so there is nothing to place. */
    public void setLogoPosition(LogoPosition position) {
    }

    // No map engine runs, so the lifecycle calls have nothing to pause, resume or free.

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }
}
