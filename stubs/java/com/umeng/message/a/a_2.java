/*
 * Stand-in for the Umeng push SDK's message type: not the real SDK. It carries only the fields
 * the app's click handler reads; a test fills them when it plays the push host.
 */
package com.umeng.message.a;

import java.util.Map;

public class a_2 {

    /** Class name of the activity the message opens. */
    public String z;

    /** Extras the message carries to that activity. */
    public Map<String, String> B;
}
