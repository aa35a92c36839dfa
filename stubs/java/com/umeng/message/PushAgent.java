/*
 * Stand-in for the Umeng push SDK's PushAgent: not the real SDK; no push host is reached.
 * Registration hands out a device token made on this device, aliases are kept here (setting or
 * removing one always succeeds), and the notification click handler the app gives is kept so a
 * test can play the push host through getNotificationClickHandler().
 */
package com.umeng.message;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    /** Aliases by alias type. */
    private final Map<String, Set<String>> aliases = new HashMap<>();
    private String deviceToken;
    private n notificationClickHandler;

    private PushAgent() {
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public static PushAgent a(Context context) {
        return getInstance(context);
    }

    /** Debug logging switch; the stand-in logs nothing. */
    public void a(boolean debug) {
    }

    /** App-start report; there is no push host to report to. */
    public void j() {
    }

    /** Registers this device and tells the callback its token on the main looper. */
    public void a(final b_2 callback) {
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
        }
        final String token = deviceToken;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(token);
            }
        });
    }

    /** Push is on: nothing in the stand-in turns it off. */
    public boolean c() {
        return true;
    }

    /** Whether this device has registered. */
    public boolean r() {
        return deviceToken != null;
    }

    /** The device token, or "" before registration. */
    public String s() {
        return deviceToken == null ? "" : deviceToken;
    }

    /** Sets the alias of this type, replacing any other alias of the type. */
    public void b(String alias, String type) {
        Set<String> set = new HashSet<>();
        set.add(alias);
        aliases.put(type, set);
    }

    /** Adds an alias of this type. */
    public void addAlias(String alias, String type) {
        Set<String> set = aliases.get(type);
        if (set == null) {
            set = new HashSet<>();
            aliases.put(type, set);
        }
        set.add(alias);
    }

    /** Removes an alias of this type. */
    public void f(String alias, String type) {
        Set<String> set = aliases.get(type);
        if (set != null) {
            set.remove(alias);
        }
    }

    public void removeAlias(String alias, String type) {
        f(alias, type);
    }

    /** The aliases of this type bound now (what a push host would address). */
    public Set<String> getAliases(String type) {
        Set<String> set = aliases.get(type);
        return set == null ? new HashSet<String>() : new HashSet<>(set);
    }

    public void b(n handler) {
        notificationClickHandler = handler;
    }

    public n getNotificationClickHandler() {
        return notificationClickHandler;
    }
}
