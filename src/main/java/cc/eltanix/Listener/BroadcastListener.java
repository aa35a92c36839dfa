/*
 * Dispatches received broadcasts to ApiResponse callbacks that are registered per intent action.
 * registerListener fills an action-to-callback map, and onReceive looks the incoming action up in
 * that map, packs the Context and Intent into JSON, sets status 0 on the callback and calls parse.
 */
package cc.eltanix.Listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cc.eltanix.core.ApiResponse;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BroadcastListener extends BroadcastReceiver {

    /**
     * Holds one callback per action, so registering the same action again replaces the earlier
     * callback.
     */
    private Map<String, ApiResponse> listeners = new HashMap<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Broadcasts whose action has no registered callback are ignored.
        if (listeners.containsKey(action)) {
            try {
                JSONObject data = new JSONObject();
                data.put("context", context);
                data.put("intent", intent);

                ApiResponse callback = listeners.get(action);
                callback.statusCode = 0;
                callback.setData(data);
                callback.parse();
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void registerListener(String action, ApiResponse callback) {
        this.listeners.put(action, callback);
    }
}
