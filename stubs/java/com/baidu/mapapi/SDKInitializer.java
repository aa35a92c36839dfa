/*
 * Stand-in for the Baidu map SDK's SDKInitializer: not the real SDK. The stand-in map has no
 * engine to load, so there is nothing to initialise.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
