/*
 * Stand-in for the Umeng push SDK's notification click handler base: not the real SDK. No push
 * host calls it on this device; a test plays the host by calling the handler's methods itself
 * (the app overrides c to open the activity a message names). The base methods do nothing.
 */
package com.umeng.message;

import android.content.Context;

import com.umeng.message.a.a_2;

public class n {

    public void a(Context context, a_2 msg) {
    }

    public void b(Context context, a_2 msg) {
    }

    public void c(Context context, a_2 msg) {
    }

    public void d(Context context, a_2 msg) {
    }

    public void e(Context context, a_2 msg) {
    }

    public void f(Context context, a_2 msg) {
    }
}
