/*
 * Supplies the token that Request sends as a header, kept in PrefStore under "token" as an object
 * with "token" and "expires", the latter in seconds. A stored token is reused while valid;
 * otherwise a new one from AppUtils.getUuid is saved with an expiry 864000 seconds (10 days)
 * ahead.
 */
package cc.eltanix.request;

import android.content.Context;

import cc.eltanix.core.PrefStore;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TokenManager extends Request {

    public static String getToken(Context context) throws JSONException {
        String token;
        PrefStore store = new PrefStore(context);
        JSONObject data = store.getJson("token");
        if (TokenManager.isTokenValid(context))
        {
            token = data.getString("token");
        } else {
            token = AppUtils.getUuid(context);
            JSONObject testData = new JSONObject();
            testData.put("token", token);
            long current = DateUtils.currentSeconds();
            testData.put("expires", current + 864000);
            store.putJson("token", testData);
        }
        return token;
    }

    public static boolean isTokenValid(Context context) throws JSONException {
        PrefStore store = new PrefStore(context);
        JSONObject data = store.getJson("token");
        // Valid only until 12 hours before expiry: a token saved at time t expires at t+864000 and
        // stops counting as valid once the current time reaches t+820800.
        return data.has("token") && data.has("expires") && data.getInt("expires") - 12 * 60 * 60 > DateUtils.currentSeconds();
    }
}
