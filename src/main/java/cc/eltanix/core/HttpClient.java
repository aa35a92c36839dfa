/*
 * Wraps an asynchronous JSON HTTP client so that each GET, POST, PUT or DELETE feeds its outcome
 * into a shared ApiResponse. The constructor installs a handler that forwards the library's object
 * and array callbacks to onSuccess or onFailure, casting the parsed body to T. Those methods set
 * the status, headers and body on the response and call parse or parseError. setResponse must be
 * called before a request completes, because the callbacks dereference the response without a null
 * check. One response object serves every request made through the instance, so successive results
 * replace each other in it.
 */
package cc.eltanix.core;

import cz.msebera.android.httpclient.Header;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient<T> {

    /**
     * Uses ports 80 and 443 for HTTP and HTTPS.
     */
    private AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);

    protected JsonHttpResponseHandler handler = null;

    protected ApiResponse response = null;

    public HttpClient() {
        // Only the JSONObject and JSONArray callbacks are overridden. A JSONException thrown while
        // parsing is printed and swallowed here, so it never reaches the library.
        handler = new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response)   {
                try {
                    HttpClient.this.onSuccess(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response)   {
                try {
                    HttpClient.this.onSuccess(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The error Throwable is dropped; only the status, headers and JSON error body reach
            // parseError.
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject response)   {
                try {
                    HttpClient.this.onFailure(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONArray response)   {
                try {
                    HttpClient.this.onFailure(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Requests time out after 8 000 milliseconds.
        client.setTimeout(8 * 1000);
    }

    public HttpClient setResponse(ApiResponse response) {
        this.response = response;
        return this;
    }

    /**
     * Replacing the handler bypasses forwarding to the ApiResponse. Requests made afterwards use
     * the new handler, because each request method reads it at call time.
     */
    public HttpClient setHandler(JsonHttpResponseHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Headers go onto the underlying client, so they apply to every later request from this
     * instance.
     */
    public HttpClient setHeader(String key, String value) {
        this.client.addHeader(key, value);
        return this;
    }

    public JsonHttpResponseHandler getHandler() {
        return this.handler;
    }

    public ApiResponse getResponse() {
        return this.response;
    }

    /**
     * 触发事件，处理成功返回事件
     * @param statusCode 状态码
     * @param headers 请求头信息
     * @param body 返回的json格式body
     * @return this
     */
    public HttpClient onSuccess(int statusCode, Header[] headers, T body) throws JSONException {
        // Called from the handler callback; a JSONException thrown by parse is caught there.
        this.getResponse().setStatusCode(statusCode)
                    .setHeaders(headers)
                    .setData(body)
                    .parse();
        return this;
    }

    /**
     * 触发事件，处理失败返回事件
     * @param statusCode 状态码
     * @param headers 请求头信息
     * @param body 返回的json格式body
     * @return this
     */
    public HttpClient onFailure(int statusCode, Header[] headers, T body) throws JSONException {
        this.getResponse().setStatusCode(statusCode)
                    .setHeaders(headers)
                    .setData(body)
                    .parseError();
        return this;
    }

    /**
     * Returns at once; the result arrives later through the handler.
     */
    public HttpClient get(String url, RequestParams params) {
        this.client.get(url, params, this.getHandler());
        return this;
    }

    public HttpClient post(String url, RequestParams params) {
        this.client.post(url, params, this.getHandler());
        return this;
    }

    public HttpClient put(String url, RequestParams params) {
        this.client.put(url, params, this.getHandler());
        return this;
    }

    public HttpClient delete(String url, RequestParams params) {
        this.client.delete(url, params, this.getHandler());
        return this;
    }
}
