/*
 * Serializes a JSONObject and turns the escaped \/ back into /, so URLs read as written.
 */
package cc.eltanix.core;

import org.json.JSONObject;

public class JsonUtils {
    public static String toJson(JSONObject object) {
        return object.toString().replace("\\/", "/");
    }
}
