/*
 * Static helpers that build small JSON condition fragments, returned as text or as JSONObject,
 * from an operator or field key and a value. String values stay quoted, int values stay numbers,
 * and a nested object can be placed under a field key. Any put that throws JSONException is only
 * printed, so the result then lacks that entry.
 */
package cc.eltanix.request;

import org.json.JSONException;
import org.json.JSONObject;

public class QueryBuilder {

    /**
     * Wraps the query in braces as a string value: like("ab") gives {"like":"{ab}"}.
     */
    public static String like(String query) {
        return QueryBuilder.toJson("like", "{" + query + "}");
    }

    public static JSONObject likeObject(String query) {
        return QueryBuilder.toObject("like", "{" + query + "}");
    }

    public static String greaterThan(String query) {
        return QueryBuilder.toJson(">", query);
    }

    /**
     * Nests a less-than test under a field: whereLess("age", "30") gives {"age":{"<":"30"}}, with
     * 30 kept as a string.
     */
    public static String whereLess(String key, String value) {
        return QueryBuilder.toJson(key, QueryBuilder.toObject("<", value));
    }

    public static String lessThan(String query) {
        return QueryBuilder.toJson("<", query);
    }

    /**
     * The int overloads keep the number unquoted: lessThan(5) gives {"<":5}, while lessThan("5")
     * gives {"<":"5"}.
     */
    public static String lessThan(int query) {
        return QueryBuilder.toJson("<", query);
    }

    public static String greaterThan(int query) {
        return QueryBuilder.toJson(">", query);
    }

    public static JSONObject greaterThanObject(int query) {
        return QueryBuilder.conditionObject(">", query);
    }

    public static String lessOrEqual(String query) {
        return QueryBuilder.toJson("<=", query);
    }

    public static String greaterOrEqual(String query) {
        return QueryBuilder.toJson(">=", query);
    }

    public static String notEqual(String query) {
        return QueryBuilder.toJson("<>", query);
    }

    public static String condition(String key, String value) {
        return QueryBuilder.toJson(key, value);
    }

    public static String condition(String key, int value) {
        return QueryBuilder.toJson(key, value);
    }

    public static String condition(String key, JSONObject obj) {
        return QueryBuilder.toJson(key, obj);
    }

    public static JSONObject conditionObject(String key, int value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Adds the field to the caller's own object, so the change stays in json after the call, and
     * returns that object's text.
     */
    public static String putField(JSONObject json, String key, String val) {
        try {
            json.put(key, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString().replace("\\/", "/");
    }

    public static JSONObject toObject(String key, String value) {
        JSONObject obj = new JSONObject();
        try {
            obj.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    public static String toJson(String key, String value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // org.json may write / as \/ in its output; this turns every such pair back into a plain
        // slash.
        return json.toString().replace("\\/", "/");
    }

    public static String toJson(String key, int value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Here every backslash is dropped, not only those before a slash, so escapes in the key
        // text are removed too.
        return json.toString().replace("\\", "");
    }

    public static String toJson(String key, JSONObject value) {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString().replace("\\/", "/");
    }
}
