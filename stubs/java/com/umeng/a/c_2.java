/*
 * Stand-in for the Umeng analytics SDK's entry class: not the real SDK. There is no analytics
 * collector on this device, so page and sign-in reports are accepted and dropped.
 */
package com.umeng.a;

import android.content.Context;

public class c_2 {

    /** A screen went to the background. */
    public static void a(Context context) {
    }

    /** A screen came to the foreground. */
    public static void b(Context context) {
    }

    /** A member signed in under this name. */
    public static void c(String name) {
    }

    /** The member signed out. */
    public static void b() {
    }
}
