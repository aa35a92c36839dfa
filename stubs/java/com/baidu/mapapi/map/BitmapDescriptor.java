/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: not the real SDK; it holds a marker image.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {

    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
