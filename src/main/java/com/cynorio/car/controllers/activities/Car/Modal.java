/*
 * Lets the user drill down a car catalogue from level 1 to level 5, loading each level through
 * CarApi.loadModels with the current level and parent id. initViews sets up the lists and
 * listeners, then calls initData. initData reads optional launch extras and builds the single
 * modelsResponse that the first load, search, drill-down and back navigation all share. Level 1
 * shows entries grouped under A–Z header rows, with a letter index and a search bar; deeper levels
 * show a flat list. A tap on an entry either goes one level deeper, opens Add on a normal launch,
 * or returns the level 5 row to the caller when launched with extras.
 */
package com.cynorio.car.controllers.activities.Car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import cc.eltanix.Listener.ScrollListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.BrandAdapter;
import com.cynorio.car.adapter.LetterAdapter;
import com.cynorio.car.api.CarApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.DividerItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车系联动
 */
public class Modal extends BaseActivity {

    private final static int LAYOUT_ID = R.layout.activity_modal;
    /**
     * Used as the pixel offset in every scrollToPositionWithOffset call, so the target row lands
     * flush with the top of the list.
     */
    private final static int DEFAULT_VALUE = 0;
    private final static String DEFAULT_TITLE = "添加爱车";

    protected RecyclerView itemList;
    protected RecyclerView charList;

    protected BrandAdapter brandAdapter;
    protected LetterAdapter letterAdapter;

    protected LinearLayoutManager itemLayoutManager;
    protected LinearLayoutManager charLayoutManager;

    protected TextView currentChar;
    protected View searchBar;
    protected View charBar;
    protected EditText searchInput;

    /**
     * Current depth, where 1 is the lettered brand list. Any value above 1 makes parse build a
     * flat list and hide the search and letter bars.
     */
    protected int level;
    /**
     * Sent with level to loadModels. It is 1 at the brand level; otherwise it is the id of the row
     * tapped to reach this level.
     */
    protected int parentId;

    /**
     * Stack that starts as [1]. Each drill-down pushes the tapped row's parent_id, and back pops
     * one entry after restoring parentId from it. back only steps up while the stack holds more
     * than one entry.
     */
    protected List<Integer> parentIds = new ArrayList<Integer>();
    /**
     * Names of the rows tapped so far, plus parent_name when that extra is given. back pops one
     * name and shows the new last name as the title.
     */
    protected List<String> titles = new ArrayList<String>();
    /**
     * Maps each letter to the index of its header row in brandAdapter. It is rebuilt on every
     * level 1 parse and read by the scroll listener and the letter-tap listener.
     */
    protected Map<String, Integer> letterPositions;
    protected CarApi carApi;
    protected ApiResponse modelsResponse;
    /**
     * First visible position saved when a brand is tapped, so a later level 1 load scrolls back to
     * it. It is -1 until then; 0 is not reapplied because a fresh list already starts at the top.
     */
    protected int brandPosition;
    /**
     * Brand row tapped at level 1. It is sent to Add as car_brand when a level 2 row is tapped.
     */
    protected JSONObject selectedBrand;

    /**
     * True when launched with both type and parent_id extras. The picker then keeps drilling down
     * to level 5 and returns the row as a result instead of opening Add.
     */
    protected boolean fromParent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(DEFAULT_TITLE);
        initViews();
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    /**
     * 绑定views
     */
    public void initViews(){
        currentChar = (TextView)findViewById(R.id.now_char);
        searchInput = (EditText)findViewById(R.id.search);
        searchBar = findViewById(R.id.search_bar);
        charBar = findViewById(R.id.char_bar);
        itemList = (RecyclerView)findViewById(R.id.items);
        charList = (RecyclerView)findViewById(R.id.brand_chars);

        brandAdapter = new BrandAdapter(appContext);
        letterAdapter = new LetterAdapter(appContext);

        itemLayoutManager = new LinearLayoutManager(appContext);
        charLayoutManager = new LinearLayoutManager(appContext);
        itemLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        charLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        itemList.setLayoutManager(itemLayoutManager);
        charList.setLayoutManager(charLayoutManager);
        itemList.setAdapter(brandAdapter);
        charList.setAdapter(letterAdapter);

        itemList.addItemDecoration(new DividerItemDecoration(appContext, R.drawable.city_item_decoration, LinearLayoutManager.VERTICAL));

        itemList.addOnScrollListener(new ScrollListener(createScrollListener()));
        itemList.addOnItemTouchListener(createItemListener(itemList));
        charList.addOnItemTouchListener(createCharListener(charList));

        // Resets the navigation state before initData runs, because initData may override level
        // and parentId from the intent.
        brandPosition = -1;
        level = 1;
        parentId = 1;
        parentIds.add(parentId);

        initData();
    }

    /**
     * 初始加载数据
     */
    public void initData(){
        // Starting mid-catalogue needs both extras. For example, type 3 with parent_id 42 loads
        // level 3 under 42 directly. The list then gets the same 25dp, density-scaled top margin
        // that drill-down applies.
        if(getIntent() != null && getIntent().hasExtra("type") && getIntent().hasExtra("parent_id")){
            level = getIntent().getIntExtra("type", 1);
            parentId = getIntent().getIntExtra("parent_id", 1);
            fromParent = true;
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)itemList.getLayoutParams();
            layoutParams.topMargin = (int)(25 * AppUtils.getDensity(appContext));
            itemList.setLayoutParams(layoutParams);
            if(getIntent().hasExtra("parent_name")) {
                currentChar.setText(getIntent().getStringExtra("parent_name"));
                setTitle(getIntent().getStringExtra("parent_name"));
                titles.add(getIntent().getStringExtra("parent_name"));
            }
        }

        // One response object serves every load on this screen, so parse branches on whatever
        // level is current when the reply arrives.
        modelsResponse = new ApiResponse() {
            /**
             * 解析数据
             *
             * @return 自定义返回数据
             */
            @Override
            public ApiResponse parse() throws JSONException {
                // Drill-down and back hide the list before loading; it becomes visible again only
                // when a reply parses.
                itemList.setVisibility(View.VISIBLE);
                if(level > 1) {
                    searchBar.setVisibility(View.GONE);
                    charBar.setVisibility(View.GONE);

                    List<JSONObject> items = new ArrayList<JSONObject>();
                    items.clear();
                    JSONArray array = getJsonArray();
                    int itemSize = array.length();
                    for (int i = 0; i < itemSize; i++) {
                        items.add(array.getJSONObject(i));
                    }
                    brandAdapter.setItems(items);
                    // A flat level always opens at its first row.
                    itemLayoutManager.scrollToPositionWithOffset(0, DEFAULT_VALUE);
                } else{
                    searchBar.setVisibility(View.VISIBLE);
                    charBar.setVisibility(View.VISIBLE);

                    // The level 1 reply is an object keyed by capital letter. Walking A to Z emits
                    // the sections in alphabetical order and skips letters that have no key.
                    letterPositions = new HashMap<String, Integer>();
                    List<JSONObject> items = new ArrayList<JSONObject>();
                    List<String> letters = new ArrayList<String>();
                    items.clear();
                    JSONObject object = getJsonObject();
                    boolean once = false;
                    for (char i = 'A'; i < 'Z'+1; i++) {
                        String key = Character.toString(i);
                        if(object.has(key)){
                            JSONArray array = object.getJSONArray(key);
                            // A header row holds only name, so it has no type or parent_id and the
                            // item listener ignores taps on it. Example: A with three brands and B
                            // with two gives A at 0, brands at 1–3, B at 4 and brands at 5–6.
                            JSONObject header = new JSONObject();
                            header.put("name", key);
                            items.add(header);
                            letters.add(key);
                            letterPositions.put(key, items.size()-1);
                            int size = array.length();
                            for(int j = 0; j < size; j++){
                                items.add(array.getJSONObject(j));
                            }
                            // The first letter found becomes the label shown before any scrolling.
                            if(!once){
                                once = true;
                                currentChar.setText(key);
                            }
                        }
                    }
                    brandAdapter.setItems(items);
                    letterAdapter.setLetters(letters);

                    if(brandPosition > 0)
                        itemLayoutManager.scrollToPositionWithOffset(brandPosition, DEFAULT_VALUE);
                }

                return null;
            }

            /**
             * 解析错误
             *
             * @return 自定义返回数据
             */
            @Override
            public ApiResponse parseError() {
                return null;
            }
        };

        carApi = new CarApi(appContext);

        // Initial load. Search and navigation reuse the same level, parentId and modelsResponse.
        carApi.loadModels("" + level, "" + parentId, modelsResponse);

        if(searchInput != null) {
            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String keywords = searchInput.getText().toString();
                    // Emptying the box reloads the plain list for the current level. Any text is
                    // passed with level and parentId to addModel, and the reply goes through the
                    // same parse.
                    if(keywords.length() < 1) {
                        searchInput.clearFocus();
                        carApi.loadModels("" + level, "" + parentId, modelsResponse);
                    } else{
                        carApi.addModel("" + level, "" + parentId, keywords, modelsResponse);
                    }
                }
            });
        }
    }

    /**
     * 滑动监听
     */
    public ApiResponse createScrollListener(){
        return new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // Only the lettered level 1 list has sections to track.
                if(level < 2) {
                    int firstVisible = itemLayoutManager.findFirstVisibleItemPosition();
                    int size = letterAdapter.getItemCount();
                    if (size > 0) {
                        // Finds the section that holds the first visible row. Example: with
                        // headers A at 0, B at 5 and C at 9, a first visible row of 6 is before 9.
                        // B's header at 5 is not past 6, but C's header at 9 is, so B is shown.
                        // Any row at 9 or later shows C.
                        if (firstVisible < letterPositions.get(letterAdapter.getLetter(size - 1))) {
                            for (int i = 0; i < size - 1; i++) {
                                if (letterPositions.get(letterAdapter.getLetter(i + 1)) > firstVisible) {
                                    currentChar.setText(letterAdapter.getLetter(i));
                                    break;
                                }
                            }
                        } else {
                            currentChar.setText(letterAdapter.getLetter(size - 1));
                        }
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

    /**
     * 创建选项被点击监听器
     * @param view recycler view object
     */
    public SimpleTouchListener createItemListener(RecyclerView view){
        return new SimpleTouchListener(appContext, view, new SimpleTouchListener.TapCallback(){
            /**
             * Will be called when the view embedding the layout is clicked.
             *
             * @param child    the child View
             * @param position the child position in the recyclerView
             */
            @Override
            public void onItemClick(View child, int position) throws JSONException {
                JSONObject row = brandAdapter.getItem(position);
                // Only real entries carry type and parent_id; letter headers fall through and
                // nothing happens.
                if(row.has("type") && row.has("parent_id")){
                    if(level == 1){
                        // Saves the scroll position and the brand before leaving level 1.
                        brandPosition = itemLayoutManager.findFirstVisibleItemPosition();
                        selectedBrand = row;
                    }
                    // On a normal launch, any row tapped below the brand level is final. It goes
                    // to Add together with the saved brand, and this screen closes.
                    if(level > 1 && !fromParent){
                        Intent intent = new Intent(Modal.this, Add.class);
                        intent.putExtra("car_modal", row.toString());
                        intent.putExtra("car_brand", selectedBrand.toString());
                        startActivity(intent);
                        finish();
                    } else {
                        // Level 5 is the deepest. The caller receives the row under "car_modal",
                        // with RESULT_OK as the result code.
                        if(level == 5) { //选到了最后一级
                            // On a normal launch, level 5 is never reached, because the branch
                            // above already handles every tap below level 1.
                            if(fromParent){
                                // 返回选定数据
                                Intent data = new Intent();
                                data.putExtra("car_modal", row.toString());
                                setResult(Activity.RESULT_OK, data);
                                finish();
                            }
                        } else {
                            // Hides the list until the next level's reply is parsed, then steps
                            // down one level under the tapped row.
                            itemList.setVisibility(View.GONE);
                            level++;
                            // Pushes the row's parent_id so that back can restore it as parentId
                            // for this level.
                            parentIds.add(row.getInt("parent_id"));
                            parentId = row.getInt("id");
                            carApi.loadModels("" + level, "" + parentId, modelsResponse);
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) itemList.getLayoutParams();
                            layoutParams.topMargin = (int) (25 * AppUtils.getDensity(appContext));
                            itemList.setLayoutParams(layoutParams);
                            setTitle(row.getString("name"));
                            currentChar.setText(row.getString("name"));
                        }
                    }
                    // Recorded for every real-entry tap, including the ones that open Add or
                    // finish, so back can pop it.
                    titles.add(row.getString("name"));
                }
            }

            @Override
            public void onItemLongPress(View child, int position) {

            }
        });
    };

    /**
     * Tapping a letter scrolls the brand list so that letter's header sits at the top. Letters
     * missing from letterPositions are ignored.
     */
    public SimpleTouchListener createCharListener(RecyclerView view){
        return new SimpleTouchListener(appContext, view, new SimpleTouchListener.TapCallback(){
            /**
             * Will be called when the view embedding the layout is clicked.
             *
             * @param child    the child View
             * @param position the child position in the recyclerView
             */
            @Override
            public void onItemClick(View child, int position) throws JSONException {
                String letter = letterAdapter.getLetter(position);
                if(letter != null && letterPositions.containsKey(letter)){
                    int target = letterPositions.get(letter);
                    itemLayoutManager.scrollToPositionWithOffset(target, DEFAULT_VALUE);
                }
            }

            @Override
            public void onItemLongPress(View child, int position) {

            }
        });
    };

    /**
     * 返回
     */
    @Override
    public void back(View view){
        // Steps up only when below level 1 and there is a title and a pushed parent id to pop.
        // Otherwise the screen closes, for example when launched at level 3 with no taps, so
        // parentIds is still [1].
        if(level > 1 && titles.size() > 0 && parentIds.size() > 1){
            level--;
            titles.remove(titles.size() - 1);
            // Back at the brand level, this resets the margin, parentId and title; the next parse
            // reapplies the saved brandPosition.
            if(level == 1) {
                itemList.setVisibility(View.GONE);
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)itemList.getLayoutParams();
                layoutParams.topMargin = 0;
                itemList.setLayoutParams(layoutParams);
                parentId = 1;
                setTitle(DEFAULT_TITLE);
            } else{
                if(titles.size() > 0) {
                    currentChar.setText(titles.get(titles.size()-1));
                    setTitle(titles.get(titles.size()-1));
                }
                // Reads the top of the stack before it is popped below. That entry is the
                // parent_id of the row tapped to reach the level being left.
                parentId = parentIds.get(parentIds.size()-1);
            }
            parentIds.remove(parentIds.size() - 1);

            // The list stays hidden until this reload parses.
            carApi.loadModels("" + level, "" + parentId, modelsResponse);
        } else {
            finish();
        }
    }
}
