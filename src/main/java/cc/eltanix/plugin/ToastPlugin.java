/*
 * Handles "show" by toasting args[0] and replying {"result":true} with status 0 under the callback
 * id; other actions get no reply, and an empty args array makes getString throw JSONException.
 */
package cc.eltanix.plugin;

import cc.eltanix.bridge.Toaster;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ToastPlugin extends Plugin {

    @Override
    public void execute(String action, JSONArray args, String callbackId) throws JSONException {
        if (action.equals("show")) {
            Toaster.showToast(args.getString(0), this.getContext());
            JSONObject obj = new JSONObject();
            obj.put("result", true);
            this.callback.setStatusCode(0).setData(obj).setUrl(callbackId).parse();
        }
    }
}
