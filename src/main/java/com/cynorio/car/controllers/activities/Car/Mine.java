/*
 * Shows the member's cars in a vertical RecyclerView backed by CarAdapter. onCreate builds the
 * list, loads the cars from MemberApi and registers a receiver that reloads them when an "add_car"
 * broadcast arrives; onDestroy unregisters it. Tapping a row's delete button removes the car
 * through CarApi, drops its row and broadcasts "remove_car". The policy button opens the insurance
 * screen for that car, and this screen closes if that one returns RESULT_OK.
 */
package com.cynorio.car.controllers.activities.Car;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;

import com.cynorio.car.R;
import com.cynorio.car.adapter.CarAdapter;
import com.cynorio.car.api.CarApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Insurance.InsuranceExplain;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Mine extends BaseActivity {
    private static final int LAYOUT_ID = R.layout.activity_mine;
    protected CarAdapter adapter;
    protected BroadcastListener carReceiver;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    protected IntentFilter intentFilter;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setTitle("我的车库");

        initRecycler();
        registerCarReceiver();
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }

    /**
     * The filter and receiver are kept in fields so onDestroy can unregister the same receiver.
     * Its "add_car" listener re-runs initData, so a car added elsewhere shows up here.
     */
    public void registerCarReceiver() {

        this.intentFilter = new IntentFilter();

        this.intentFilter.addAction("add_car");

        this.carReceiver = new BroadcastListener();

        this.registerReceiver(this.carReceiver, intentFilter);

        this.carReceiver.registerListener("add_car", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                initData();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });

    }

    /**
     * Sets up a vertical layout, an adapter whose tap listener is attached to this RecyclerView,
     * and item spacing, then starts the first load.
     */
    protected void initRecycler() {
        this.layoutManager = new LinearLayoutManager(this.appContext);
        this.layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        this.recyclerView = (RecyclerView) findViewById(R.id.cars);
        if (this.recyclerView != null) {
            this.recyclerView.setLayoutManager(layoutManager);
        }
        this.adapter = new CarAdapter(
                appContext,
                this.createItemListener(this.recyclerView)
        );
        this.recyclerView.setAdapter(adapter);


        SpaceItemDecoration itemDecoration = new SpaceItemDecoration(appContext, 10, 1);
        this.recyclerView.addItemDecoration(itemDecoration);


        this.initData();
    }

    /**
     * Each successful response replaces the adapter's items with every object in the returned
     * array. Errors are ignored, so the list keeps whatever it showed before.
     */
    protected void initData() {

        MemberApi memberApi = new MemberApi(this.appContext);
        memberApi.listCars(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                List<JSONObject> cars = new ArrayList<JSONObject>();
                JSONArray remoteCars = this.getJsonArray();

                int remoteCarCount = remoteCars.length();

                for (int i = 0; i < remoteCarCount; i++) {
                    cars.add(remoteCars.getJSONObject(i));
                }

                adapter.setItems(cars);

                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Opens the Modal screen; this list is refreshed only through the "add_car" broadcast, not
     * through an activity result.
     */
    public void addCar(View view) {
        Intent intent = new Intent(this.appContext, Modal.class);
        this.startActivity(intent);

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate before the base teardown runs.
        this.unregisterReceiver(this.carReceiver);
        super.onDestroy();
    }

    public SimpleTouchListener createItemListener(RecyclerView targetView) {
        return new SimpleTouchListener(this.appContext, targetView, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View view, final int position) throws JSONException {
                JSONObject car;

                // Dispatches on the id of the child view that was tapped inside the row.
                switch (view.getId()) {
                    case R.id.delete_button:
                        // Deleting needs a car id above 0. On success the tapped car's row, where
                        // it now is, is removed and a "remove_car" broadcast lets other screens
                        // react.
                        car = adapter.getItem(position);
                        // Keeps the tapped object itself, so the callback can find its row by
                        // identity later, even if the list has changed since the tap.
                        final JSONObject removed = car;
                        if (car.has("car")) {
                            JSONObject carInfo = car.getJSONObject("car");
                            if ( carInfo != null && carInfo.has("id") && carInfo.getInt("id") > 0 ) {
                                CarApi updater = new CarApi(appContext);
                                updater.updateStatus(carInfo.getInt("id"), new ApiResponse() {
                                    @Override
                                    public ApiResponse parse() throws JSONException {
                                        // JSONObject does not override equals, so indexOf matches
                                        // this exact instance rather than an equal-looking row.
                                        adapter.removeItem(adapter.getItems().indexOf(removed));
                                        adapter.notifyDataSetChanged();

                                        Intent removeIntent = new Intent();
                                        removeIntent.setAction("remove_car");
                                        sendBroadcast(removeIntent);
                                        return null;
                                    }

                                    @Override
                                    public ApiResponse parseError() {
                                        Toaster.showToast(
                                                AppUtils.decodeParam(getHeader("x-api-message")),
                                                appContext
                                        );
                                        return null;
                                    }
                                });
                            }
                        }
                        break;
                    case R.id.go_buy_policy:
                        // The insurance screen receives this page's name as "from", the car id
                        // when present and the whole row as an "item" string. Request code 1 is
                        // the one onActivityResult checks for.
                        Intent intent = new Intent(Mine.this, InsuranceExplain.class);
                        car = adapter.getItem(position);
                        intent.putExtra("from", pageName);
                        if ( car != null &&  car.has("car" )) {
                            JSONObject carInfo = car.getJSONObject("car");
                            if ( carInfo != null && carInfo.has("id") ) {
                                intent.putExtra("car", carInfo.getInt("id"));
                            }
                            intent.putExtra("item",  car.toString());
                        }

                        startActivityForResult(intent, 1);
                }
            }

            @Override
            public void onItemLongPress(View view, int position) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extra) {
        super.onActivityResult(requestCode, resultCode, extra);

        // Only request 1 coming back with RESULT_OK closes this screen; every other result is
        // ignored.
        switch (requestCode) {
            case 1:
                if ( resultCode == RESULT_OK ) {
                    finish();
                }
        }
    }

}
