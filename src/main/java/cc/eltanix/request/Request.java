/*
 * Describes one HTTP call to the backend: a path appended to BASE_URL, one of four method codes,
 * optional RequestParams and an ApiResponse callback, all set through chainable setters and sent
 * by execute through an HttpClient made in the constructor. When a context is present, execute
 * first adds a token header from TokenManager, which may create and store a new token. The
 * callback has to be set before execute, since setCallback is the only place that hands it to the
 * client.
 */
package cc.eltanix.request;

import android.content.Context;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.core.HttpClient;

import com.loopj.android.http.RequestParams;

import org.json.JSONException;

public class Request {

    protected Context context = null;

    protected RequestParams params = null;

    protected String path = null;

    protected HttpClient client = null;

    protected ApiResponse callback = null;

    /**
     * Holds one of the METHOD_ codes below; 0 means GET.
     */
    protected int method = 0;

    /**
     * Request init
     */
    public Request() {
        this.client = new HttpClient();
    }

    public Request(Context context) {
        this.setContext(context);
        this.client = new HttpClient();
    }

    /**
     * GETTER client
     * @return HttpClient client
     */
    public HttpClient getClient() {
        return this.client;
    }

    /**
     * GETTER context
     * @return Context context
     */
    public Context getContext() {
        return this.context;
    }

    /**
     * GETTER params
     * @return RequestParams params
     */
    public RequestParams getParams() {
        return this.params;
    }

    /**
     * Read once from the api.base.url system property when the class loads; later changes to the
     * property do not affect it.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://api.example/");

    public static final int METHOD_GET = 0, METHOD_POST = 1, METHOD_PUT = 2, METHOD_DELETE = 3;

    /**
     * GETTER callback
     * @return ApiResponse callback
     */
    public ApiResponse getCallback() {
        return this.callback;
    }

    /**
     * GETTER method
     * @return int method
     */
    public int getMethod() {
        return  this.method;
    }

    /**
     * SETTER callback
     * @param callback
     * @return Request this
     */
    public Request setCallback(ApiResponse callback) {
        // Besides storing it, passes the callback to the client as its response handler, so
        // replies to execute reach it.
        this.callback = callback;
        if (this.client != null) {
            this.client.setResponse(callback);
        }
        return this;
    }

    /**
     * SETTER method
     * @param method
     * @return Request this
     */
    public Request setMethod(int method) {
        this.method = method;
        return this;
    }

    /**
     * SETTER path
     * @param path
     * @return Request this
     */
    public Request setPath(String path) {
        this.path = path;
        return this;
    }

    /**
     * SETTER params
     * @param params
     * @return Request this
     */
    public Request setParams(RequestParams params) {
        this.params = params;
        return this;
    }

    /**
     * SETTER context
     * @param context
     * @return Request this
     */
    public Request setContext(Context context) {
        this.context = context;
        return this;
    }

    /**
     * get full url with the specified path
     * @return String url
     */
    public String getUrl() {
        // Plain concatenation: a path starting with / after a base ending in / gives a doubled
        // slash, and an unset path is appended as the text null.
        return Request.BASE_URL + this.path;
    }

    /**
     * add a key-value pair to the client of the current request
     * @param key
     * @param val
     * @return Request this
     */
    public Request addParam(String key, String val) {
        // Despite its name this sets a header on the client rather than adding to params.
        this.getClient().setHeader(key, val);
        return this;
    }

    /**
     * execute the current request
     */
    public void execute() throws JSONException {
        if (this.getContext() != null)
        {
            this.addParam("token", TokenManager.getToken(this.getContext()));
            // The token value itself is kept out of the log.
            ConsoleLog.log("Request token: <hidden>");
        }
        ConsoleLog.log("Request uri: " + this.getUrl());
        switch (this.getMethod()) {
            case METHOD_GET:
                this.getClient().get(this.getUrl(), this.getParams());
                break;
            case METHOD_POST:
                this.getClient().post(this.getUrl(), this.getParams());
                break;
            case METHOD_PUT:
                this.getClient().put(this.getUrl(), this.getParams());
                break;
            case METHOD_DELETE:
                this.getClient().delete(this.getUrl(), this.getParams());
                break;
            // Any unknown method code falls back to GET.
            default:
                this.getClient().get(this.getUrl(), this.getParams());
                break;
        }
        ConsoleLog.log("Request method: " + this.getMethod());
        ConsoleLog.log("Request params: " + (this.getParams() == null ? "" : this.getParams().toString()));
    }
}
