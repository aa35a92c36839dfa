/*
 * Gives page JavaScript one entry point, exec, which loads a plugin class by name from a fixed
 * package, hands it the context and one shared callback, and runs the requested action with
 * JSON-array arguments. A plugin replies by setting status, data and the callback id (carried as
 * the url) on that callback and calling parse or parseError. The callback turns this into a
 * javascript: URL that calls window.eltanix.callback and posts loading it to the handler.
 * isOwnPage decides which URLs count as the app's own pages.
 */
package cc.eltanix.bridge;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.plugin.Plugin;
import cc.eltanix.request.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginBridge {

    private static final String PLUGIN_PACKAGE = "cc.eltanix.plugin";

    public Context context;

    public ApiResponse callback;

    public PluginBridge(Context context, Handler handler, final WebView webView) {
        this.context = context;
        // One instance serves every plugin call, so its status, data and url are whatever the last
        // caller set just before parse or parseError.
        this.callback = new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // For status 0, data {"result":true} and id abc this builds javascript:
                // window.eltanix.callback('success', 0, {"result":true}, "abc"); the data text
                // goes in as an object literal and the id is quoted by JSONObject.quote.
                final String uri = "javascript: window.eltanix.callback('success', " + statusCode + ", " + toJsLiteral(getJsonObject().toString()) + ", " + toJsLiteral(JSONObject.quote(getUrl())) + ")";
                Log.e("uri", uri);
                // JavascriptInterface methods run on a background thread, while a WebView must be
                // driven from its own thread, so loading is posted to the handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(uri);
                    }
                });
                return this;
            }

            @Override
            public ApiResponse parseError() {
                final String uri = "javascript: window.eltanix.callback('failure', " + statusCode + ", " + toJsLiteral(getJsonObject().toString()) + ", " + toJsLiteral(JSONObject.quote(getUrl())) + ")";
                Log.e("uri", uri);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(uri);
                    }
                });
                return this;
            }
        };
    }

    /**
     * The app's own pages, its assets and the backend's, are the only ones given the bridge and
     * file access.
     */
    public static boolean isOwnPage(String url) {
        return url.startsWith("file:///android_asset/") || Uri.parse(Request.BASE_URL).getHost().equals(Uri.parse(url).getHost());
    }

    /**
     * loadUrl decodes percent escapes in a javascript: URL, so % is written as a JS escape; U+2028
     * and U+2029 act as line breaks inside older JS string literals.
     */
    private static String toJsLiteral(String json) {
        return json.replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @JavascriptInterface
    public void exec(String pluginName, String action, String args, String callbackId)
            throws JSONException {
        // Only class lookup and creation failures are reported back as 'failure' with status 0; a
        // JSONException from malformed args is thrown to the caller instead.
        try {
            Class<?> plugin = Class.forName(PLUGIN_PACKAGE + "." + pluginName);
            Plugin instance = (Plugin) plugin.newInstance();
            instance.setContext(this.context);
            instance.setCallback(callback);
            instance.execute(action, new JSONArray(args), callbackId);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            callback.setStatusCode(0).setData(new JSONObject().put("message", e.toString())).setUrl(callbackId).parseError();
        }
    }
}
