/*
 * Sends shop requests for goods, categories, the points exchange and favourites. Each fills
 * RequestParams and sets path, callback and sometimes method on the inherited request, then
 * executes. Most goods listings go to api/goods/index and narrow the result with a JSON query
 * string. The plain, search and category listings always keep price above zero, while the scored
 * listing filters on score instead. loadRecommendedGoods is the only call that takes no callback
 * and relies on one set beforehand.
 */
package com.cynorio.car.api;

import android.content.Context;

import com.loopj.android.http.RequestParams;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.Pager;
import cc.eltanix.request.QueryBuilder;
import cc.eltanix.request.Request;

import org.json.JSONException;

public class GoodsApi extends Request {

    public GoodsApi() {}

    public GoodsApi(Context context) {
        super(context);
    }

    /**
     * Routes through withContext, which calls the base implementation directly.
     */
    @Override
    public Request setContext(Context context) {
        return withContext(context);
    }

    /**
     * Returns GoodsApi rather than Request, so chains after it keep the subclass methods.
     */
    public GoodsApi withContext(Context context) {
        super.setContext(context);
        return this;
    }

    public void loadGoods(Pager p, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        // QueryBuilder builds the price-above-zero condition as a JSON string.
        String greaterThanZeroPrice = QueryBuilder.condition("goods.price", QueryBuilder.greaterThanObject(0));
        params.put("query", greaterThanZeroPrice);
        try {
            setPath("api/goods/index").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadSettings(ApiResponse callback) {
        try {
            setPath("api/webset/index").setCallback(callback).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void searchGoods(String keyword, Pager p, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        String queryString;
        if (keyword != null && keyword.length() > 0) {
            // Hand-written JSON that keeps the price condition and adds the name match from
            // QueryBuilder.likeObject. An empty or null keyword falls back to the price condition
            // alone.
            queryString = "{\"goods.price\":{\">\":0}, \"goods.name\":" + QueryBuilder.likeObject(keyword) + "}";
            params.put("query", queryString);
        } else {
            queryString = QueryBuilder.condition("goods.price", QueryBuilder.greaterThanObject(0));
            params.put("query", queryString);
        }
        try {
            setPath("api/goods/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadGoodsByCategory(int category, Pager p, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        String queryString;
        if (category > 0) {
            // A positive category is added next to the price condition, e.g. 5 gives
            // {"goods.price":{">":0}, "goods.category":5}. Zero or a negative value lists all
            // priced goods.
            queryString = "{\"goods.price\":{\">\":0}, \"goods.category\":" + category + "}";
            params.put("query", queryString);
        } else {
            queryString = QueryBuilder.condition("goods.price", QueryBuilder.greaterThanObject(0));
            params.put("query", queryString);
        }
        try {
            setPath("api/goods/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadRecommendedGoods() {
        RequestParams params = new RequestParams();
        // Six goods from page 0, ordered by recommend and then by sort, both descending.
        params.put("size", 6);
        params.put("page", 0);
        params.put("order", "[\"goods.recommend DESC\",\"goods.sort DESC\"]");
        try {
            // Uses the callback already stored on this instance, so setCallback must have been
            // called before.
            setPath("api/goods/index").setCallback(getCallback()).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadGoodsById(int goodsId, ApiResponse ap) {
        RequestParams params = new RequestParams();
        // Same listing endpoint, narrowed to one goods id instead of a query.
        params.put("id", goodsId);
        try {
            setPath("api/goods/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadCategory(String categoryId, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("id", categoryId);
        try {
            setPath("api/category/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadAllCategories(ApiResponse ap) {
        RequestParams params = new RequestParams();
        // A single request for up to 200 categories; no page is sent.
        params.put("size", 200);
        try {
            setPath("api/category/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadScoredGoods(Pager p, ApiResponse ap, boolean insert) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        // Filters on score above zero in place of the price condition.
        String greaterThanZeroScore = QueryBuilder.condition("goods.score", QueryBuilder.greaterThanObject(0));
        params.put("query", greaterThanZeroScore);
        try {
            setPath("api/goods/index").setCallback(ap).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void exchange(int goodsId, int addressId, ApiResponse ap) {
        RequestParams params = new RequestParams();
        params.put("goods", goodsId);
        params.put("address", addressId);
        try {
            setPath("api/buy/exchange").setMethod(METHOD_POST).setParams(params).setCallback(ap).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadFavourites(Pager p, ApiResponse callback, boolean insert) {
        RequestParams params = new RequestParams();
        params.put("size", p.size);
        params.put("page", p.page);
        // type 2 is sent by both favourite methods here, listing and collect.
        params.put("type", 2);
        try {
            setPath("api/favourite/list").setCallback(callback).setParams(params).execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void collect(int goodsId, boolean cancelFavourite, ApiResponse callback) {
        RequestParams params = new RequestParams();
        params.put("object", goodsId);
        params.put("type", 2);
        // Both branches send the same path and parameters; cancelFavourite selects PUT, otherwise
        // POST is used.
        if (cancelFavourite) {
            try {
                setPath("api/favourite/favourite").setParams(params).setCallback(callback).setMethod(METHOD_PUT).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                setPath("api/favourite/favourite").setParams(params).setCallback(callback).setMethod(METHOD_POST).execute();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
