/*
 * Stand-in for a Umeng share SDK utility class: not the real SDK; it holds the application
 * context that UMShareAPI.get() records.
 */
package com.umeng.socialize.utils;

import android.content.Context;

public class d {

    public static Context e;
}
