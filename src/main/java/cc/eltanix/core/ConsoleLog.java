/*
 * Static log overloads that convert strings, ints, booleans and JSON values to text and send them
 * to the Android log at error level under the tag console.log.
 */
package cc.eltanix.core;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsoleLog {
    public static void log(String message) {
        Log.e("console.log", message);
    }

    public static void log(int message) {
        Log.e("console.log", message + "");
    }

    public static void log(JSONObject object) {
        Log.e("console.log", object.toString());
    }

    public static void log(JSONArray array) {
        Log.e("console.log", array.toString());
    }

    public static void log(boolean o) {
        Log.e("console.log", o + "");
    }
}
