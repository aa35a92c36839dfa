/*
 * Shows each page alert() message as a short toast, then passes the alert on to the default
 * handling; also offers helpers to load a URL into a WebView and to write through ConsoleLog.
 */
package cc.eltanix.bridge;

import android.content.Context;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cc.eltanix.core.ConsoleLog;

public class ChromeClient extends WebChromeClient {

    public Context context;

    public ChromeClient(Context context) {
        this.context = context;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        Toaster.showToast(message, context);
        return super.onJsAlert(view, url, message, result);
    }

    public boolean loadUrlInView(WebView view, String url) {
        view.loadUrl(url);
        return true;
    }

    public void logMessage(String message) {
        ConsoleLog.log(message);
    }
}
