/*
 * Declares the navigation operations the app relies on: opening pages, paths, URLs and intents,
 * starting services, and returning the activity classes for the home, detail, login, service and
 * web screens. Callers depend on this interface instead of on concrete screens.
 */
package org.android.nav;

import android.content.Context;
import android.content.Intent;

/**
 * Simple interface for navigating to different content in the app.
 */
public interface Navigator {

    void openPage(Context context, int p);

    void openPath(Context context, String path);

    Class<?> getHomeClass();

    Class<?> getDetailClass();

    Class<?> getLoginClass();

    Class<?> getServiceClass();

    void startNamed(Context context, String path);

    Class<?> getWebClass();

    void startIntent(Context context, Intent intent);

    void startActivityIntent(Context context, Intent intent);

    void startService(Context context, Intent intent);

	void openUrl(Context context, String url);

	boolean canOpen(Context context,String uri);

	boolean tryStartActivity(Context context, Intent intent);
}
