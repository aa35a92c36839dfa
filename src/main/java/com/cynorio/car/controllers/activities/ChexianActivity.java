/*
 * Lists the articles of category 3 and opens ArticleDetail for the one tapped, using the same
 * steps as BaoyangActivity with its own adapter, list view and layout. onCreate prepares the
 * RecyclerView with a vertical layout, spacing and a tap listener, then requests the articles
 * once. The parse callback replaces the adapter's rows with the whole response array. A tap passes
 * the tapped row's _id to ArticleDetail; it does nothing if the row has no _id.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;

import com.cynorio.car.R;
import com.cynorio.car.adapter.VehicleInsuranceAdapter;
import com.cynorio.car.api.ArticleApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.article.ArticleDetail;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChexianActivity extends BaseActivity {
    RecyclerView articleList;

    private VehicleInsuranceAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("车险常识");
        // initList must come before loadArticles, because the parse callback fills the adapter
        // that initList creates.
        initList();
        loadArticles();
    }

    public void initList(){
        articleList = (RecyclerView) findViewById(R.id.rv_chexian);
        adapter = new VehicleInsuranceAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        articleList.setLayoutManager(linearLayoutManager);
        articleList.setAdapter(adapter);
        articleList.addItemDecoration(new SpacingItemDecoration(this, 5f, LinearLayoutManager.VERTICAL));
        articleList.addOnItemTouchListener(new SimpleTouchListener(this, articleList, new SimpleTouchListener.TapCallback(){
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject article = adapter.getItem(position);
                // A row without an _id is ignored, so tapping it starts nothing.
                if(article.has("_id")){
                    Intent intent = new Intent(ChexianActivity.this, ArticleDetail.class);
                    try {
                        // If getString throws, the exception is only printed and the activity
                        // still starts without the _id extra.
                        intent.putExtra("_id", article.getString("_id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        }));

    }

    public void loadArticles(){
        ArticleApi articleApi = new ArticleApi(this);
        // Category 3 picks this screen's articles from the same ArticleApi call that
        // BaoyangActivity makes with 2.
        articleApi.loadByCategory(3, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                List<JSONObject> articles = new ArrayList<>();
                int len = getJsonArray().length();
                for (int i = 0; i < len; i++) {
                    articles.add(getJsonArray().getJSONObject(i));
                }
                // The whole response replaces the list on each load; there is no paging or
                // appending.
                adapter.setItems(articles);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }
    @Override
    protected int getLayoutId() {
        return R.layout.activity_cxcs;
    }
}
