package cc.eltanix.core;

import b.a.a.a.f_2;

import com.a.a.a.o;
import com.a.a.a.z;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClient<T> {

    private com.a.a.a.a_2 client = new com.a.a.a.a_2(true, 80, 443);

    protected o handler = null;

    protected ApiResponse response = null;

    public HttpClient() {
        handler = new o() {
            @Override
            public void a(int statusCode, f_2[] headers, JSONObject response)   {
                try {
                    HttpClient.this.onSuccess(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int statusCode, f_2[] headers, JSONArray response)   {
                try {
                    HttpClient.this.onSuccess(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int statusCode, f_2[] headers, Throwable error, JSONObject response)   {
                try {
                    HttpClient.this.onFailure(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void a(int statusCode, f_2[] headers, Throwable error, JSONArray response)   {
                try {
                    HttpClient.this.onFailure(statusCode, headers, (T) response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        client.e(8 * 1000);
    }

    public HttpClient setResponse(ApiResponse response) {
        this.response = response;
        return this;
    }

    public HttpClient setHandler(o handler) {
        this.handler = handler;
        return this;
    }

    public HttpClient setHeader(String key, String value) {
        this.client.a(key, value);
        return this;
    }

    public o getHandler() {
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
    public HttpClient onSuccess(int statusCode, f_2[] headers, T body) throws JSONException {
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
    public HttpClient onFailure(int statusCode, f_2[] headers, T body) throws JSONException {
        this.getResponse().setStatusCode(statusCode)
                    .setHeaders(headers)
                    .setData(body)
                    .parseError();
        return this;
    }

    public HttpClient get(String url, z params) {
        this.client.c(url, params, this.getHandler());
        return this;
    }

    public HttpClient post(String url, z params) {
        this.client.b(url, params, this.getHandler());
        return this;
    }

    public HttpClient put(String url, z params) {
        this.client.d(url, params, this.getHandler());
        return this;
    }

    public HttpClient delete(String url, z params) {
        this.client.a(url, params, this.getHandler());
        return this;
    }
}
