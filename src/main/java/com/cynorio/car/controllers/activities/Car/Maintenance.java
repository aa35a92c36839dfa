/*
 * Books a car maintenance appointment by collecting a plan, a car, a time and a store into a
 * MaintenanceForm and sending it through MaintenanceApi. On start it requires a bound member and
 * reads optional "store", "plan" and "car" extras; with no plan extra it asks the server for a
 * recommended plan instead. Each plan load fetches the plan details plus two goods lists, shown
 * through the MaintenanceViews helper, which must be bound before any other view call. Picker
 * screens return choices to onActivityResult under the REQUEST_* codes, and save checks the form
 * before submitOrder sends it.
 */
package com.cynorio.car.controllers.activities.Car;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.MerchantPickActivity;
import com.cynorio.car.controllers.activities.PickTime;
import com.cynorio.car.controllers.activities.Profile.Phone;
import com.cynorio.car.views.CarViewHolder;
import com.cynorio.car.views.MallGoodsHolder;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Maintenance extends BaseActivity {
    /**
     * Request codes for the picker screens; onActivityResult switches on these to decide which
     * form field the returned extra fills.
     */
    public static final int REQUEST_CAR = 6;
    public static final int REQUEST_PLAN = 2;
    public static final int REQUEST_TIME = 3;
    public static final int REQUEST_STORE = 4;
    public CarViewHolder carView;
    public MaintenanceApi maintenanceApi;
    /**
     * Every id and the time start at 0, which save treats as "not chosen yet"; each must reach at
     * least 1 before an order is sent.
     */
    public Maintenance.MaintenanceForm form = new Maintenance.MaintenanceForm();
    public Maintenance.MaintenanceViews views = new Maintenance.MaintenanceViews();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setTitle("保养项目");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_maintenance;
    }
    @Override
    protected void onPostCreate() {
        // Without a valid member the user is sent to phone binding and this activity finishes, so
        // none of the setup below runs.
        if(!hasValidMember()) {
            Toaster.showToast("需要先绑定手机！", this);
            startActivity(new Intent(this, Phone.class));
            finish();
            return;
        }
        if(getIntent() != null && getIntent().hasExtra("store")) {
            // The store id arrives as a string extra and is parsed into an int; save treats
            // anything below 1 as no store chosen.
            form.storeId = ValidationUtils.parseIntOrZero(getIntent().getStringExtra("store"));
        }
        // Every MaintenanceViews method reads the fields this call fills, so it has to run before
        // any views.* call below.
        views.bindViews(this);
        // Without a car the car block starts hidden; picking a car later makes it visible again.
        if(form.carId < 1) {
            views.pickCarView.setVisibility(View.GONE);
        }
        carView = new CarViewHolder(views.pickCarView, 1, null, Maintenance.this.appContext);
        if(views.pickCarView != null) {
            View carBlock = views.pickCarView.findViewById(R.id.car_block);
            if(carBlock != null) {
                carBlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Maintenance.this.changeCar(v);
                    }
                });
            }
        }
        maintenanceApi = new MaintenanceApi(appContext);
        // A plan passed in by the caller takes the place of the recommended plan, so initData runs
        // only when there is no "plan" extra; if the extra fails to parse, neither path loads a
        // plan.
        if(getIntent() != null && getIntent().hasExtra("plan")) {
            try {
                JSONObject jsonPlan = new JSONObject(getIntent().getStringExtra("plan"));
                // form.planId starts at 0, so any plan with a non-zero id is loaded here; the same
                // check in onActivityResult skips reloading a plan that is already shown.
                if(jsonPlan.has("id") && jsonPlan.getInt("id") != form.planId) {
                    form.planId = jsonPlan.getInt("id");//remember plan's id
                    loadPlan(form.planId);//handle the load process
                    // Shows the caller's copy of the plan straight away; the getPlan response
                    // started by loadPlan binds the server's copy over it when it is parsed.
                    views.bindPlan(jsonPlan);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            initData();
        }
        // Expects an object with a nested "car" that carries an "id", the same shape the car
        // picker returns. On a match the "pick a car" prompt is hidden and the bound car block is
        // shown.
        if(getIntent() != null && getIntent().hasExtra("car")) {
            try {
                JSONObject jsonCar = new JSONObject(getIntent().getStringExtra("car"));
                if(jsonCar.has("car")) {
                    JSONObject car = jsonCar.getJSONObject("car");
                    if(car != null && car.has("id")) {
                        form.carId = car.getInt("id");
                        carView.bind(jsonCar, 0);
                        views.pickCarText.setVisibility(View.GONE);
                        views.pickCarView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Asks for a recommended plan and binds the single object returned; only if it carries an "id"
     * are its details and goods lists fetched through loadPlan.
     */
    public void initData() {
        maintenanceApi.listRecommendedPlans(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject plan = getJsonObject();
                views.bindPlan(plan);
                if(plan.has("id")) {
                    form.planId = plan.getInt("id");
                    loadPlan(form.planId);
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // An auth failure (401 or 403) opens the login screen without finishing this one;
                // any other error shows the server's decoded x-api-message header as a toast.
                if(statusCode == 401 || statusCode == 403) {
                    Intent intent = new Intent(Maintenance.this, Login.class);
                    Maintenance.this.startActivity(intent);
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                return null;
            }
        });
    }

    /**
     * Issues three requests one after another: the plan details, the goods list and the plugin
     * list. Each callback updates only its own part of the screen.
     */
    public void loadPlan(int planId) {
        maintenanceApi.getPlan(planId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject plan = getJsonObject();
                views.bindPlan(plan);
                return null;
            }

            @Override
            public ApiResponse parseError() {
                if(statusCode == 401 || statusCode == 403) {
                    Intent intent = new Intent(Maintenance.this, Login.class);
                    Maintenance.this.startActivity(intent);
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                return null;
            }
        });
        loadGoods(planId);
        loadPlugins(planId);
    }

    /**
     * Uses its own MaintenanceApi instance; the second argument 1 selects the goods list, while
     * loadPlugins passes 2 for the plugin list.
     */
    public void loadGoods(int planId) {
        MaintenanceApi api = new MaintenanceApi(appContext);
        api.listPlanGoods(planId, 1, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray goods = getJsonArray();
                int count = goods.length();
                // The old rows are removed first, so loading another plan replaces the list
                // instead of appending to it.
                views.clearGoods();
                for(int i = 0; i < count; i++) {
                    JSONObject item = goods.getJSONObject(i);
                    // Only the final row is marked, so with 3 items only index 2 gets "isLast"; an
                    // empty array marks nothing.
                    if(i == count - 1) {
                        item.put("isLast", true);
                    }
                    views.addGoods(createGoodsView(item));
                }
                // An empty result hides both the list and its title rather than showing a bare
                // heading.
                if(count > 0) {
                    views.showGoods();
                } else {
                    views.hideGoods();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // On failure the list is emptied and hidden, so goods from a previously shown plan
                // do not remain on screen.
                views.clearGoods();
                views.hideGoods();
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
    }

    public void loadPlugins(int planId) {
        MaintenanceApi api = new MaintenanceApi(appContext);
        api.listPlanGoods(planId, 2, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONArray goods = getJsonArray();
                int count = goods.length();
                views.clearPlugins();
                for(int i = 0; i < count; i++) {
                    JSONObject item = goods.getJSONObject(i);
                    if(i == count - 1) {
                        item.put("isLast", true);
                    }
                    views.addPlugin(createGoodsView(item));
                }
                if(count > 0) {
                    views.showPlugins();
                } else {
                    views.hidePlugins();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                views.clearPlugins();
                views.hidePlugins();
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                return null;
            }
        });
    }

    /**
     * Checks run in a fixed order (time, plan, car, store) and only the first missing field is
     * reported. For example, with a time and plan 5 set but carId 0, only the car toast appears
     * and nothing is sent. A missing store also opens the store picker.
     */
    public void save(View view) {
        if(!isLoggedIn()) {
            startActivity(new Intent(this, Login.class));
        } else {
            boolean valid = true;
            if(form.time < 1) {
                valid = false;
                Toaster.showToast("请选择保养时间", appContext);
            } else if(form.planId < 1) {
                valid = false;
                Toaster.showToast("请选择保养方案", appContext);
            } else if(form.carId < 1) {
                valid = false;
                Toaster.showToast("请选择要保养的车辆", appContext);
            } else if(form.storeId < 1) {
                valid = false;
                Toaster.showToast("请选择保养门店", appContext);
                startActivityForResult(new Intent(this, MerchantPickActivity.class), REQUEST_STORE);
            }
            if(valid) {
                submitOrder();
            }
        }
    }

    /**
     * Sends the whole form. On success it confirms with a toast, opens Order with "book" set to 1
     * and closes this screen. On error the header message is always shown, and a 401 or 403
     * additionally opens login.
     */
    private void submitOrder() {
        maintenanceApi.addMaintenance(form, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                Toaster.showToast("您的车辆保养已预约成功", appContext);
                Intent intent = new Intent(Maintenance.this, Order.class);
                intent.putExtra("book", 1);
                Maintenance.this.startActivity(intent);
                finish();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                if(statusCode == 401 || statusCode == 403) {
                    Intent intent = new Intent(Maintenance.this, Login.class);
                    Maintenance.this.startActivity(intent);
                }
                return null;
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        // Logged in means localStore exists and holds a "member" entry; a null localStore counts
        // as logged out.
        return localStore != null && localStore.contains("member");
    }

    public void changePlan(View view) {
        Intent intent = new Intent(this, Plan.class);
        // Passes the current plan id as an int extra, which is 0 when no plan has been picked.
        intent.putExtra("plan", form.planId);
        startActivityForResult(intent, REQUEST_PLAN);
    }

    public void changeTime(View view) {
        Intent intent = new Intent(this, PickTime.class);
        // The time picker gets the current store id, which is 0 until a store is chosen.
        intent.putExtra("store", form.storeId);
        startActivityForResult(intent, REQUEST_TIME);
    }

    public void changeCar(View view) {
        Intent intent = new Intent(this, Pick.class);
        startActivityForResult(intent, REQUEST_CAR);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled pickers and results without data leave the form unchanged.
        if(resultCode == RESULT_OK && data != null) {
            switch (requestCode) {
                case REQUEST_PLAN:
                    if(data.hasExtra("plan")) {
                        try {
                            JSONObject jsonPlan = new JSONObject(data.getStringExtra("plan"));
                            if(jsonPlan.has("id") && jsonPlan.getInt("id") != form.planId) {
                                form.planId = jsonPlan.getInt("id");//remember plan's id
                                loadPlan(form.planId);//handle the load process
                                views.bindPlan(jsonPlan);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case REQUEST_TIME:
                    if(data.hasExtra("time")) {
                        // time comes back in seconds
                        form.time = (int)data.getLongExtra("time", 0);
                        if(form.time > 0) {
                            views.pickTimeText.setText(DateUtils.formatTime(data.getLongExtra("time", 0) * 1000, "yyyy.MM.dd HH:mm"));
                        }
                    }
                    break;
                case REQUEST_STORE:
                    // the store was picked from save(), so the booking is submitted right away
                    if(data.hasExtra("store")) {
                        // This picker is opened only from save after the time, plan and car checks
                        // have passed, so the order is submitted here without running those checks
                        // again.
                        form.storeId = ValidationUtils.parseIntOrZero(data.getStringExtra("store"));
                        submitOrder();
                    }
                    break;
                case REQUEST_CAR:
                    // Parses the result the same way as the "car" extra in onPostCreate and
                    // updates both the form and the car block.
                    if(data.hasExtra("car")) {
                        try {
                            JSONObject jsonCar = new JSONObject(data.getStringExtra("car"));
                            if(jsonCar.has("car")) {
                                JSONObject car = jsonCar.getJSONObject("car");
                                if(car != null && car.has("id")) {
                                    form.carId = car.getInt("id");
                                    carView.bind(jsonCar, 0);
                                    views.pickCarText.setVisibility(View.GONE);
                                    views.pickCarView.setVisibility(View.VISIBLE);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Inflates a plan_goods row with no parent and fills it from the item; if binding fails, the
     * error is printed and the row is still returned.
     */
    public View createGoodsView(JSONObject data) {
        MallGoodsHolder holder = new MallGoodsHolder(appContext, getLayoutInflater().inflate(R.layout.plan_goods, null));
        try {
            holder.bindData(data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.getView();
    }

    /**
     * Holds references to the screen's widgets. Every setter, show, hide, clear and add method
     * checks its view for null first, so a layout without one of these views just skips that
     * update.
     */
    public static class MaintenanceViews {
        public TextView totalFeeText;
        public TextView workFeeText;
        public LinearLayout goodsList;
        public LinearLayout pluginList;
        public LinearLayout goodsTitle;
        public LinearLayout pluginTitle;
        public TextView packageNameText;
        public TextView planNameText;
        public TextView pickCarText;
        public TextView pickTimeText;
        public View pickCarView;

        public void bindViews(Maintenance parent) {
            pickCarView = parent.findViewById(R.id.pick_car);
            pickCarText = (TextView)parent.findViewById(R.id.go_pick_car_text);
            totalFeeText = (TextView)parent.findViewById(R.id.total_fee);
            workFeeText = (TextView)parent.findViewById(R.id.work_fee);
            packageNameText = (TextView)parent.findViewById(R.id.package_name);
            planNameText = (TextView)parent.findViewById(R.id.plan_name);
            pickTimeText = (TextView)parent.findViewById(R.id.chose_pick_time);
            goodsList = (LinearLayout)parent.findViewById(R.id.goods_list);
            pluginList = (LinearLayout)parent.findViewById(R.id.plugin_list);
            goodsTitle = (LinearLayout)parent.findViewById(R.id.goods_title);
            pluginTitle = (LinearLayout)parent.findViewById(R.id.plugin_title);
        }

        public void setTotalFee(String text) {
            if(totalFeeText != null) {
                totalFeeText.setText(text);
            }
        }

        public void setWorkFee(String text) {
            if(workFeeText != null) {
                // The fee is prefixed with a label and a yuan sign before display.
                text = "含工时费：￥" + text;
                workFeeText.setText(text);
            }
        }

        public void setPackageName(String text) {
            if(packageNameText != null) {
                packageNameText.setText(text);
            }
        }

        public void setPlanName(String text) {
            // Wraps the name in parentheses, for example "A" becomes "(A)", even when the view is
            // missing.
            text = "(" + text + ")";
            if(planNameText != null) {
                planNameText.setText(text);
            }
        }

        /**
         * Applies only the keys present, so a key that is absent leaves the earlier text in place.
         * Prices are formatted with two decimals: 128.5 shows as "128.50".
         */
        public void bindPlan(JSONObject data) throws JSONException {
            if(data.has("package_name")) {
                setPackageName(data.getString("package_name"));
            }
            if(data.has("plan_name")) {
                setPlanName(data.getString("plan_name"));
            }
            if(data.has("total_price")) {
                setTotalFee(String.format(Locale.CHINA, "%.2f", data.getDouble("total_price")));
            }
            if(data.has("online_price")) {
                setWorkFee(String.format(Locale.CHINA, "%.2f", data.getDouble("online_price")));
            }
        }

        public void showGoods() {
            if(goodsList != null) {
                goodsList.setVisibility(View.VISIBLE);
            }
            if(goodsTitle != null) {
                goodsTitle.setVisibility(View.VISIBLE);
            }
        }

        public void showPlugins() {
            if(pluginList != null) {
                pluginList.setVisibility(View.VISIBLE);
            }
            if(pluginTitle != null) {
                pluginTitle.setVisibility(View.VISIBLE);
            }
        }

        public void hideGoods() {
            if(goodsList != null) {
                goodsList.setVisibility(View.GONE);
            }
            if(goodsTitle != null) {
                goodsTitle.setVisibility(View.GONE);
            }
        }

        public void hidePlugins() {
            if(pluginList != null) {
                pluginList.setVisibility(View.GONE);
            }
            if(pluginTitle != null) {
                pluginTitle.setVisibility(View.GONE);
            }
        }

        public void clearGoods() {
            if(goodsList != null) {
                goodsList.removeAllViews();
            }
        }

        public void clearPlugins() {
            if(pluginList != null) {
                pluginList.removeAllViews();
            }
        }

        public void addPlugin(View pluginView) {
            if(pluginList != null) {
                pluginList.addView(pluginView);
            }
        }

        public void addGoods(View goodsView) {
            if(goodsList != null) {
                goodsList.addView(goodsView);
            }
        }
    }

    /**
     * Ids of 0 mean "not chosen"; time is in seconds, as returned by the time picker.
     */
    public static class MaintenanceForm {
        public int carId = 0, storeId = 0, time = 0;
        public int planId = 0;
    }
}
