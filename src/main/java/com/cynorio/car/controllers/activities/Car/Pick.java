/*
 * Lists the member's cars and lets the user pick one. onPostCreate reads the launch extras and
 * binds the list in initViews, then loads the cars through MemberApi in initData; pull-to-refresh
 * repeats the same load. A tap either returns the car row to the caller, or, when opened from
 * insurance_detail, opens ConfirmCar. A successful ConfirmCar result then closes this screen with
 * RESULT_OK.
 */
package com.cynorio.car.controllers.activities.Car;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.core.ApiResponse;

import com.cynorio.car.R;
import com.cynorio.car.adapter.CarAdapter;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.ConfirmCar;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 选择车辆
 */
public class Pick extends BaseActivity {

    /**
     * Request code for ConfirmCar. A RESULT_OK from ConfirmCar makes this screen finish with
     * RESULT_OK as well.
     */
    public static final int REQUEST_CONFIRM = 1;

    public SwipeRefreshLayout refresher;
    public RecyclerView carList;

    public LinearLayoutManager carLayoutManager;
    public CarAdapter carAdapter;

    /**
     * Value of the from extra. Only insurance_detail sends a tap to ConfirmCar.
     */
    private String sourceFrom;
    /**
     * Passed on to ConfirmCar, but only when it is non-empty.
     */
    private String carId;
    /**
     * Defaults to an empty string when the extra is absent, so the name extra is always sent to
     * ConfirmCar.
     */
    private String carName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择车辆");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pick;
    }

    /**
     * 加载页面布局之后可操作
     */
    @Override
    protected void onPostCreate() {

        initViews();
        initData();
    }

    /**
     * 绑定View
     */
    public void initViews(){

        Intent intent = getIntent();
        sourceFrom = intent.getStringExtra("from");
        carId = intent.getStringExtra("id");
        if (intent.hasExtra("name")) {
            carName = intent.getStringExtra("name");
        }else{
            carName = "";
        }

        refresher = (SwipeRefreshLayout)findViewById(R.id.refresher);
        carList = (RecyclerView)findViewById(R.id.cars);

        carAdapter = new CarAdapter(appContext, null);
        carAdapter.setMode(1);
        carLayoutManager = new LinearLayoutManager(appContext);
        carLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        carList.setLayoutManager(carLayoutManager);
        carList.setAdapter(carAdapter);

        carList.addItemDecoration(new SpaceItemDecoration(appContext, 5, LinearLayoutManager.VERTICAL));
        carList.addOnItemTouchListener(new SimpleTouchListener(appContext, carList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View child, int position) throws JSONException {
                JSONObject row = carAdapter.getItem(position);
                // A row counts only if it has a car object with an id; taps on any other row do
                // nothing.
                if(row.has("car")) {
                    JSONObject car = row.getJSONObject("car");
                    if(car != null && car.has("id")){
                        if (sourceFrom != null && sourceFrom.equals("insurance_detail")) {
                            Intent intent = new Intent(Pick.this, ConfirmCar.class);
                            intent.putExtra("item", row.toString());
                            // An absent or empty id extra is not forwarded.
                            if(carId != null && carId.length() > 0) {
                                intent.putExtra("id", carId);
                            }
                            intent.putExtra("name", carName);
                            startActivityForResult(intent, REQUEST_CONFIRM);
                            // Sets RESULT_OK without data right away, so the caller sees success
                            // even if ConfirmCar never returns OK. A later OK from ConfirmCar
                            // replaces it with an empty intent and closes the screen.
                            setResult(Activity.RESULT_OK);
                        } else {
                            // 返回选定数据
                            Intent data = new Intent();
                            // Any other source gets the whole row back as JSON under car.
                            data.putExtra("car", row.toString());
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onItemLongPress(View child, int position) {}
        }));

        if(refresher != null) {
            refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh reloads the whole list from the server.
                    initData();
                }
            });
        }
    }

    /**
     * 初始加载数据
     */
    public void initData(){
        // The spinner is turned on for the first load too; both parse and parseError turn it off.
        if(refresher != null) {
            refresher.setRefreshing(true);
        }

        // A new MemberApi is made on each load, including every refresh.
        final MemberApi memberApi = new MemberApi(appContext);
        memberApi.listCars(new ApiResponse() {
            /**
             * 解析数据
             *
             * @return 自定义返回数据
             */
            @Override
            public ApiResponse parse() throws JSONException {
                // Each reply replaces the adapter's items rather than appending to them.
                List<JSONObject> items = new ArrayList<JSONObject>();
                JSONArray array = getJsonArray();
                int itemSize = array.length();
                for(int i=0; i < itemSize; i++){
                    items.add(array.getJSONObject(i));
                }
                carAdapter.setItems(items);
                refresher.setRefreshing(false);
                return null;
            }

            /**
             * 解析错误
             *
             * @return 自定义返回数据
             */
            @Override
            public ApiResponse parseError() {
                refresher.setRefreshing(false);
                return null;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes ConfirmCar's success up to this screen's caller. Other request codes and non-OK
        // results are ignored.
        switch (requestCode){
            case REQUEST_CONFIRM:
                if(resultCode == Activity.RESULT_OK){
                    Intent intent = new Intent();
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;
        }
    }
}
