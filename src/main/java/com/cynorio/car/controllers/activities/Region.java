/*
 * Lets the user choose a province, then a city, then a district from a list that is reloaded from
 * the server at each step. The query uses selectedRegionId as parent_id. parentIds is a stack of
 * earlier parent ids that back() pops to return one level up. selectedRegions keeps one chosen
 * region per level. Picking a level-3 region returns all three as JSON strings and finishes.
 */
package com.cynorio.car.controllers.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.RegionAdapter;
import com.cynorio.car.api.RegionApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Region extends BaseActivity {

    public RecyclerView recyclerView;
    public LinearLayoutManager layoutManager;
    public RegionAdapter regionAdapter;
    public List<JSONObject> regionList = new ArrayList<JSONObject>();
    public RegionApi regionLoader;
    /**
     * The parent id used by the next loadRegions call; 0 selects the top-level list.
     */
    public int selectedRegionId;
    public List<Integer> parentIds = new ArrayList<Integer>();
    /**
     * The level of the region whose children are currently listed; 0 means the top-level list is
     * showing.
     */
    public int level = 0;
    /**
     * Indexed by level minus one, so index 0 holds the province and index 1 the city.
     */
    public List<JSONObject> selectedRegions = new ArrayList<JSONObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_region;
    }

    /**
     * Setup happens here rather than in onCreate; loadRegions needs regionLoader, so it must be
     * created before the first load.
     */
    @Override
    protected void onPostCreate() {
        setTitle("选择省份");
        initRegionList();
        selectedRegionId = 0;
        regionLoader = new RegionApi(appContext);
        loadRegions();
    }

    public void initRegionList() {
        recyclerView = (RecyclerView) findViewById(R.id.regions);
        layoutManager = new LinearLayoutManager(appContext);
        regionAdapter = new RegionAdapter(appContext);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(regionAdapter);

        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.city_item_decoration, LinearLayoutManager.VERTICAL));

        recyclerView.addOnItemTouchListener(new SimpleTouchListener(appContext, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject region = regionAdapter.getItem(position);
                // Items missing "id" or "level" are ignored.
                if (region != null && region.has("id") && region.has("level")) {
                    int regionLevel = region.getInt("level");
                    // Re-picking at a level already filled, for example choosing another city
                    // after going back, replaces that slot instead of appending. Trace: province
                    // added (size 1), city added (size 2), back, new city at level 2: size 2 >= 2,
                    // so index 1 is replaced.
                    if (selectedRegions.size() >= regionLevel) {
                        selectedRegions.remove(regionLevel - 1);
                        selectedRegions.add(regionLevel - 1, region);
                    } else {
                        selectedRegions.add(region);
                    }
                    if (regionLevel < 3) {
                        selectedRegionId = region.getInt("id");
                        // The tapped region's own parent_id is pushed so back() can reload the
                        // list it came from: [0] after a province, then [0, provinceId] after a
                        // city.
                        parentIds.add(region.getInt("parent_id"));
                        if (regionLevel == 1) {
                            setTitle("选择城市");
                        } else {
                            setTitle("选择属区");
                        }
                        level = regionLevel;
                        loadRegions();
                    } else {
                        // Only level 3 ends selection. The result holds the stored province and
                        // city plus the tapped district, each as a JSON string, and the lists are
                        // cleared before finishing.
                        Intent intent = new Intent();
                        intent.putExtra("province", selectedRegions.get(0).toString());
                        intent.putExtra("city", selectedRegions.get(1).toString());
                        intent.putExtra("district", region.toString());
                        selectedRegions.clear();
                        parentIds.clear();
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }
            }

            @Override
            public void onItemLongPress(View childView, int position) {
            }
        }));
    }

    /**
     * 批量加载地区
     */
    public void loadRegions() {
        RequestParams requestParams = new RequestParams();
        requestParams.put("parent_id", this.selectedRegionId);
        regionLoader.queryRegions(requestParams, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray returnData = getJsonArray();
                int length = returnData.length();
                // Each response replaces the whole list handed to the adapter, so stale entries
                // from the previous level never remain.
                regionList = new ArrayList<JSONObject>();
                for (int i = 0; i < length; i++) {
                    regionList.add(returnData.getJSONObject(i));
                }
                regionAdapter.setItems(regionList);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    @Override
    public void back(View backView) {
        // Going back pops the last parent id and reloads that list. At the top level, or with
        // nothing to pop, the activity closes instead.
        if (level > 0 && parentIds.size() > 0) {
            level--;
            if (level == 1) {
                setTitle("选择城市");
            } else {
                setTitle("选择省份");
            }
            selectedRegionId = parentIds.get(parentIds.size() - 1);
            parentIds.remove(parentIds.size() - 1);
            loadRegions();
        } else {
            finish();
        }
    }
}
