/*
 * Wraps image-related requests (captcha, banners, upload) on the inherited request, and builds
 * image URLs with static helpers. The URL helpers all start from IMAGE_HOST and need no instance.
 * The float map built by newParams and putParam feeds buildImageUrl as extra query parameters.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class ImageApi extends Request {

    /**
     * Read once when the class loads. The system property image.host overrides the default and
     * must end with a slash, since paths are appended directly.
     */
    public static final String IMAGE_HOST = System.getProperty("image.host", "https://carapp.example/");

    public ImageApi() {}

    public ImageApi(Context context) {
        super(context);
    }

    /**
     * Routes through withContext, which calls the base implementation directly.
     */
    @Override
    public Request setContext(Context context) {
        return withContext(context);
    }

    public ImageApi withContext(Context context) {
        super.setContext(context);
        return this;
    }

    /**
     * Runs with the given callback, or with the one already set on this instance when it is null.
     */
    public void loadCaptcha(ApiResponse callback) {
        ApiResponse ap = callback != null ? callback : getCallback();
        try {
            setPath("api/member/captcha").setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadBanners(int type, ApiResponse callback) {
        RequestParams params = new RequestParams();
        // The int type is turned into a string before being passed as the condition value.
        params.put("query", QueryBuilder.condition("type", "" + type));
        try {
            setPath("api/banner/index").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadBannersWithToken(int type) {
        RequestParams params = new RequestParams();
        params.put("query", QueryBuilder.condition("type", "" + type));
        try {
            // Relies on the callback already set on this instance.
            setPath("api/banner/index").setCallback(getCallback()).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void uploadImage(String filePath, ApiResponse ap) {
        RequestParams params = new RequestParams();
        try {
            // When the file is missing, the exception is printed and the upload is still sent
            // without an image part.
            params.put("image", new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            setPath("api/file/image").setParams(params).setMethod(METHOD_POST).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static Map<String, Float> newParams(String paramKey, Float paramValue) {
        Map<String, Float> params = new HashMap<>();
        params.put(paramKey, paramValue);
        return params;
    }

    /**
     * Adds to the given map and returns that same map, so calls can be chained.
     */
    public static Map<String, Float> putParam(Map<String, Float> params, String paramKey, Float paramValue) {
        params.put(paramKey, paramValue);
        return params;
    }

    public static String imageUrl(int fileId) {
        return IMAGE_HOST + "api/file/image?id=" + fileId;
    }

    public static String buildImageUrl(int fileId, Map<String, Float> params) {
        String query = "";
        // HashMap order is not fixed, so parameter order in the URL may vary. Each entry adds
        // &key=value using the Float's string form.
        for (String key : params.keySet()) {
            query += "&" + key + "=" + params.get(key);
        }
        // Any entry makes the query at least two characters long, so only an empty map adds
        // nothing. For example, id 5 with w=200f gives api/file/image?id=5&w=200.0 after the host.
        return IMAGE_HOST + "api/file/image?id=" + fileId + (query.length() <= 1 ? "" : query);
    }

    public static String carImageUrl(String image) {
        return IMAGE_HOST + "img/car/" + image;
    }
}
