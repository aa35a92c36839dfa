/*
 * Base type for actions callable from page JavaScript. PluginBridge creates a subclass through its
 * no-argument constructor, sets context and callback, then calls execute; a subclass replies by
 * setting status, data and the callback id as url on callback and calling parse or parseError.
 */
package cc.eltanix.plugin;

import android.content.Context;

import cc.eltanix.core.ApiResponse;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Plugin {

    protected Context context;

    protected cc.eltanix.core.ApiResponse callback;

    public Context getContext() {
        return this.context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public ApiResponse getCallback() {
        return this.callback;
    }

    public void setCallback(ApiResponse callback) {
        this.callback = callback;
    }

    /**
     * Execute a plugin action.
     *
     * @param action     The action to execute.
     * @param args       The exec() arguments.
     * @param callbackId The callback ID to be invoked upon action completion.
     * @throws org.json.JSONException
     */
    abstract public void execute(String action, JSONArray args, String callbackId) throws JSONException;

}
