/*
 * Stand-in for the Umeng push SDK's registration callback: not the real SDK.
 */
package com.umeng.message;

public interface b_2 {

    /** Registration succeeded; the argument is the device token. */
    void a(String deviceToken);
}
