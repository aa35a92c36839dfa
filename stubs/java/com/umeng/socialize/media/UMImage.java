/*
 * Stand-in for the Umeng share SDK's UMImage: not the real SDK. No share app takes the image, so
 * it keeps nothing.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

    /**
     * The SDK's UMImage keeps this url or resource for the share; here both are dropped.
     */
    public UMImage(Context context, String url) {
    }

    public UMImage(Context context, int resourceId) {
    }
}
