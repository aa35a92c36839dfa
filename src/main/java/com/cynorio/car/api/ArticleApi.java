/*
 * Issues article requests: recommended, paged, single, by category, and a share action. Each sets
 * path, parameters and callback on the inherited request and then executes it. Every method except
 * shareArticle reads api/article/query, with filters written as JSON strings, and a JSONException
 * from execute is only printed.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.request.Request;

import org.json.JSONException;

public class ArticleApi extends Request {

    public ArticleApi(Context context) {
        super(context);
    }

    public void loadRecommended(ApiResponse ap) {
        RequestParams params = new RequestParams();
        // Fixed filter for recommended articles in category 1, limited to two results by size.
        params.put("params", "{\"recommend\":1,\"category\":1}");
        params.put("size", 2);
        try {
            setPath("api/article/query").setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadPage(Pager p, ApiResponse ap, boolean insert) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        // Paging comes from the Pager fields, and the category filter is the same fixed JSON as
        // above without the recommend flag.
        params.put("params", "{\"category\":1}");
        try {
            setPath("api/article/query").setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadById(String articleId, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("id", articleId);
        try {
            setPath("api/article/query").setParams(params).setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void shareArticle(String articleId, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("id", articleId);
        try {
            setPath("api/article/share").setParams(params).setMethod(METHOD_POST).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadByCategory(int categoryId, ApiResponse ap) {
        try {
            // Filter and sort go straight into the path rather than into params. The int argument
            // keeps the JSON well formed, e.g. 3 gives params={"category":3}, and order puts
            // recommended articles first via -1.
            setPath("api/article/query?params={\"category\":" + categoryId + "}&order={\"recommend\":-1}").setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
