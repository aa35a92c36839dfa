/*
 * Holds one HTTP response from a JSON API. HttpClient fills in the status code, headers and body
 * through the chained setters, then calls parse on success or parseError on failure, which
 * subclasses implement to interpret data. Header names are stored lower-cased, so the getters look
 * them up without regard to case. Paging counts and a message are read from headers, giving 0 or
 * "success" when a header is absent.
 */
package cc.eltanix.core;

import android.util.Base64;

import cz.msebera.android.httpclient.Header;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ApiResponse<T> {
    /**
     * 请求的url
     */
    protected String url;
    /**
     * http状态码
     */
    public int statusCode = 0;
    /**
     * http Response Headers
     */
    public Map<String, String> headers = null;
    /**
     * json格式的data
     */
    public T data = null;

    /**
     * When true, setHeaders logs each header name and value as it stores it.
     */
    public boolean debug = false;

    public ApiResponse() {
        this.headers = new HashMap<>();
    }

    public String getUrl() { return this.url; }

    public ApiResponse setUrl(String url) { this.url = url; return this; }

    public ApiResponse setData(T body) {
        this.data = body;
        return this;
    }

    public ApiResponse setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    /**
     * Merges the given headers into the map, lower-casing each name. A later header with the same
     * name overwrites an earlier one, and a null array leaves the map unchanged.
     */
    public ApiResponse setHeaders(Header[] headers) {
        if (headers == null) {
            return this;
        }
        if (this.headers == null) {
            this.headers = new HashMap<>();
        }
        for (Header item : headers) {
            this.headers.put(item.getName().toLowerCase(), item.getValue());
            if(this.debug) {
                ConsoleLog.log(item.getName().toLowerCase() + String.valueOf(item.getValue()));
            }
        }
        return this;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    /**
     * Lower-cases the key to match how setHeaders stored it, so getHeader("Total") finds a header
     * sent as "TOTAL"; a missing key gives null.
     */
    public String getHeader(String key) {
        return this.headers.containsKey(key.toLowerCase()) ? this.headers.get(key.toLowerCase()) : null;
    }

    public T getData() {
        return data;
    }

    /**
     * Casts data, so this throws ClassCastException when the body arrived as a JSONObject.
     */
    public JSONArray getJsonArray() { return (JSONArray) this.getData(); }

    public JSONObject getJsonObject() { return (JSONObject) this.getData(); }

    /**
     * Integer.valueOf throws NumberFormatException if the header is present but not an integer;
     * the same holds for size and total.
     */
    public int getPage() {
        return headers.containsKey("page") ? Integer.valueOf(headers.get("page")) : 0;
    }

    public int getSize() {
        return headers.containsKey("size") ? Integer.valueOf(headers.get("size")) : 0;
    }

    public int getTotal() {
        return headers.containsKey("total") ? Integer.valueOf(headers.get("total")) : 0;
    }


    /**
     * Reads the header as Base64 text and URL-decodes the result; without the header the result is
     * "success".
     */
    public String getMessage() {
        return headers.containsKey("x-api-message") ?
                URLDecoder.decode(new String(Base64.decode(headers.get("x-api-message"), Base64.DEFAULT))) :
                "success";
    }

    public abstract ApiResponse parse() throws JSONException;

    public abstract ApiResponse parseError();
}
