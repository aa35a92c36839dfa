/*
 * Lets the user pick a city from a list grouped under letter headers, with a side index of letters
 * and a search box, and returns the choice to the caller. initData requests the regions, filtered
 * by name when a keyword is given. Its parse callback builds one list in which a header row
 * holding only the letter comes before the first city of each run. It also records each header's
 * position in letterPositions and its letter in indexLetters. The scroll listener reads these to
 * update currentLetter, the index tap listener scrolls to a header, and a city tap or setDefault
 * calls returnResult.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;

import com.loopj.android.http.RequestParams;
import com.cynorio.car.R;
import com.cynorio.car.adapter.CityAdapter;
import com.cynorio.car.adapter.LetterAdapter;
import com.cynorio.car.api.RegionApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class City extends BaseActivity {
    /**
     * TITLE is written into the partial_title view by initTitle, not passed to setTitle.
     */
    protected static final String TITLE = "选择城市";
    protected static final int LAYOUT_ID = R.layout.activity_city;

    protected RecyclerView cityList;
    protected RecyclerView indexList;
    protected TextView currentLetter;

    protected CityAdapter cityAdapter;
    protected LetterAdapter indexAdapter;
    protected LinearLayoutManager cityLayoutManager;
    protected LinearLayoutManager indexLayoutManager;
    /**
     * indexLetters holds the upper-cased letters in list order. letterPositions maps each letter
     * to the index of its header row in cityAdapter's list. Both are cleared and rebuilt together
     * on every response, and the scroll and index listeners rely on them matching.
     */
    protected List<String> indexLetters = new ArrayList<String>();
    protected Map<String, Integer> letterPositions = new HashMap<String, Integer>();
    protected int cityId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initData runs before initViews. The parse callback of this first request uses
        // currentLetter and the adapters that initViews creates on the next line.
        initData();
        initViews();
        initTitle();
    }

    protected void initViews() {
        cityId = Integer.valueOf(localStore.getString("city_id", "0"));

        TextView localCity = (TextView) findViewById(R.id.local_city);
        if (localCity != null) {
            localCity.setText(localStore.getString("city_name", "定位中..."));
        }

        currentLetter = (TextView) findViewById(R.id.now_char);
        cityAdapter = new CityAdapter(this);
        indexAdapter = new LetterAdapter(this);
        cityLayoutManager = new LinearLayoutManager(this);
        cityLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //城市列表
        cityList = (RecyclerView) findViewById(R.id.items);
        if (cityList != null) {
            cityList.setLayoutManager(cityLayoutManager);
            cityList.setAdapter(cityAdapter);
            cityList.addItemDecoration(new DividerItemDecoration(this, R.drawable.city_item_decoration, LinearLayoutManager.VERTICAL));
        }

        indexLayoutManager = new LinearLayoutManager(this);
        indexLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        //索引列表
        indexList = (RecyclerView) findViewById(R.id.city_chars);
        if (indexList != null) {
            indexList.setLayoutManager(indexLayoutManager);
            indexList.setAdapter(indexAdapter);
        }

        cityList.addOnScrollListener(new ScrollListener(createScrollListener()));
        cityList.addOnItemTouchListener(createCityClickListener(cityList));
        indexList.addOnItemTouchListener(createLetterClickListener(indexList));

        //编辑框
        final EditText search = (EditText) findViewById(R.id.search);
        if (search != null) {
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Every edit sends a new request filtered by the current text. An empty box
                    // still sends name as an empty string rather than calling initData() with no
                    // keyword, and emptying the box also removes its focus.
                    String name = search.getText().toString();
                    initData(name);
                    if (name.length() < 1) {
                        search.clearFocus();
                    }
                }
            });
        }
    }

    public void setDefault(View view) {
        // Returns the stored default city id (default "0") together with the stored city_name.
        String id = localStore.getString("default_city_id", "0");
        String name = localStore.getString("city_name");
        returnResult(id, name);
    }

    protected void initData() {
        initData(null);
    }

    protected void initData(String keyword) {
        RegionApi regionApi = new RegionApi(appContext);
        // params stays null when no keyword is given, so listAllRegions gets null and no name
        // filter is added.
        RequestParams params = null;
        if (keyword != null) {
            params = new RequestParams();
            params.put("name", keyword);
        }
        regionApi.listAllRegions(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray jsonArray = getJsonArray();
                int len = jsonArray.length();
                List<JSONObject> cities = new ArrayList<JSONObject>();
                letterPositions.clear();
                indexLetters.clear();
                for (int i = 0; i < len; i++) {
                    // Groups come from comparing each row's first name_en character with the
                    // previous row's, so only adjacent rows with the same letter share a header.
                    // The index stores the upper-cased form.
                    String letter = jsonArray.getJSONObject(i).getString("name_en").substring(0, 1);
                    // Example: for name_en values Beijing, Baoding, Chengdu the list becomes [B,
                    // Beijing, Baoding, C, Chengdu] with B mapped to 0 and C to 3. Each position
                    // is cities.size() - 1, taken right after the header is added.
                    if (i < 1) {
                        JSONObject firstLetter = new JSONObject();
                        firstLetter.put("name", letter);
                        cities.add(firstLetter);
                        // currentLetter starts at the first group's letter. An empty response
                        // leaves currentLetter unchanged but still replaces both adapters'
                        // contents with empty lists.
                        currentLetter.setText(letter);
                        indexLetters.add(letter.toUpperCase());
                        letterPositions.put(letter.toUpperCase(), cities.size() - 1);
                    } else if (i > 0 && !jsonArray.getJSONObject(i - 1).getString("name_en").substring(0, 1).equals(letter)) {
                        JSONObject nextLetter = new JSONObject();
                        nextLetter.put("name", letter);
                        cities.add(nextLetter);
                        indexLetters.add(letter.toUpperCase());
                        letterPositions.put(letter.toUpperCase(), cities.size() - 1);
                    }
                    cities.add(jsonArray.getJSONObject(i));
                }
                cityAdapter.setItems(cities);
                indexAdapter.setLetters(indexLetters);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        }, params);
    }

    /**
     * Both values are put as strings, and finishing with RESULT_OK hands them back to the activity
     * that started this one.
     */
    public void returnResult(String id, String name) {
        Intent intent = new Intent();
        intent.putExtra("city_name", name);
        intent.putExtra("city_id", id);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    protected void initTitle() {
        TextView title = (TextView) findViewById(R.id.partial_title);
        if (title != null) {
            title.setText(TITLE);
        }
    }

    @Override
    public void back(View view) {
        // Finishes without calling setResult, so the caller receives RESULT_CANCELED and no city
        // extras.
        finish();
    }

    /**
     * Shows the letter of the section containing firstVisible: the last letter whose header
     * position is at or below it. With B=0, C=3, D=7 and firstVisible 5, the loop stops at D (7 >
     * 5) and shows C.
     */
    private ApiResponse createScrollListener() {
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                int firstVisible = cityLayoutManager.findFirstVisibleItemPosition();
                // At or past the last header's position, the last letter is shown directly. That
                // is why the loop only looks ahead up to the second-last letter.
                if (indexLetters.size() > 0) {
                    //当前滚动位置没有达到列表最后一项
                    if (firstVisible < letterPositions.get(indexLetters.get(indexLetters.size() - 1))) {
                        for (int i = 0; i < indexLetters.size() - 1; i++) {
                            //滚到d，可以取到d所在的位置,如果d的位置大于最后一项的位置需要重置字母为c
                            if (letterPositions.get(indexLetters.get(i + 1)) > firstVisible) {
                                currentLetter.setText(indexLetters.get(i));
                                return null;
                            }
                        }
                    } else {
                        //已经滚到最后
                        currentLetter.setText(indexLetters.get(indexLetters.size() - 1));
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        };
    }

    public SimpleTouchListener createLetterClickListener(RecyclerView recyclerView) {
        return new SimpleTouchListener(this, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) {
                // The size and key checks skip taps on positions that have no letter recorded.
                if ((indexLetters.size() > position) && letterPositions.containsKey(indexLetters.get(position))) {
                    int letterPosition = letterPositions.get(indexLetters.get(position));
                    // Offset 0 puts the header row at the top of the city list.
                    cityLayoutManager.scrollToPositionWithOffset(letterPosition, 0);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        });
    }


    public SimpleTouchListener createCityClickListener(RecyclerView recyclerView) {
        return new SimpleTouchListener(this, recyclerView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, int position) throws JSONException {
                JSONObject city = cityAdapter.getItem(position);
                // Header rows hold only name, so this id check makes taps on them do nothing; only
                // city rows end the activity.
                if (city.has("id")) {
                    returnResult(city.getString("id"), city.getString("name"));
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {

            }
        });
    }
}
