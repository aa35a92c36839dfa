/*
 * Wraps one private SharedPreferences file holding string and JSON values. Each write or removal
 * is applied asynchronously straight away through a single editor created in the constructor.
 */
package cc.eltanix.core;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefStore {
    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    public PrefStore(Context context) {
        this.prefs = context.getSharedPreferences("exploer", Context.MODE_PRIVATE);
        this.editor = this.prefs.edit();
    }

    public String getString(String key) {
        return this.prefs.getString(key, "");
    }

    public String getString(String key, String def) {
        return this.prefs.getString(key, def);
    }

    public PrefStore putString(String key, String value) {
        this.editor.putString(key, value);
        this.editor.apply();
        return this;
    }

    /**
     * An absent key yields an empty JSONObject; a stored value that is not valid JSON throws
     * JSONException.
     */
    public JSONObject getJson(String key) throws JSONException {
        String json = this.prefs.getString(key, "{}");
        return new JSONObject(json);
    }

    public PrefStore putJson(String key, JSONObject obj) {
        this.editor.putString(key, JsonUtils.toJson(obj));
        this.editor.apply();
        return this;
    }

    public void remove(String key) {
        this.editor.remove(key);
        this.editor.apply();
    }

    /**
     * Tests for a string value; a key holding a non-string type makes getString throw
     * ClassCastException.
     */
    public boolean contains(String key) {
        return this.getString(key, null) != null;
    }

    /**
     * Always returns true, since apply reports no result.
     */
    public boolean clear() {
        this.editor.clear();
        this.editor.apply();
        return true;
    }
}
