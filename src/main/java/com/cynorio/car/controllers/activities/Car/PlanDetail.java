/*
 * Shows one maintenance plan, received as a JSON string in the "plan" extra, and lets the user
 * confirm it. onCreate parses the extras and binds the header fields through DetailViews. For a
 * positive id it requests the plan's goods and plugins via listPlanGoods, passing 1 and 2 as the
 * second argument. Each list is rebuilt from its response, and its section is shown only when the
 * list is not empty. DetailViews holds every view reference and checks each one for null. selected
 * returns the plan and its list position to the opener.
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
import cc.eltanix.services.ValidationUtils;

import com.cynorio.car.R;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.MallGoodsHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlanDetail extends BaseActivity {

    public MaintenanceApi planService;
    /**
     * Stays null if the extra is missing or is not valid JSON; then no fields are bound and
     * nothing is loaded.
     */
    public JSONObject planJson;
    /**
     * Index of this plan in the opener's list; selected passes it back unchanged.
     */
    public int position;

    public DetailViews views = new DetailViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("套餐详情");
        if (getIntent() != null && getIntent().hasExtra("plan")) {
            try {
                planJson = new JSONObject(getIntent().getStringExtra("plan"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The opener sends the position as a string, so it is parsed here.
        if (getIntent() != null && getIntent().hasExtra("position")) {
            position = ValidationUtils
                    .parseIntOrZero(getIntent().getStringExtra("position"));
        }
        // Views must be bound before bindJson and the loads run, because both write into them.
        views.bindViews(this);
        if (planJson != null) {
            try {
                views.bindJson(planJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            try {
                // Loads run only for a positive id. planService is created here, and loadGoods
                // relies on it already being set.
                if (planJson.has("id") && planJson.getInt("id") > 0) {
                    planService = new MaintenanceApi(appContext);
                    loadGoods(planJson.getInt("id"));
                    loadPlugins(planJson.getInt("id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_plan_detail;
    }

    /**
     * Returns the plan JSON it was given, plus the position as an int extra, which the opener
     * reads with getIntExtra.
     */
    public void selected(View view) {
        Intent result = new Intent();
        result.putExtra("plan", planJson.toString());
        result.putExtra("position", position);
        setResult(RESULT_OK, result);
        finish();
    }


    /**
     * Requests items with 1 as the type argument and lays them out in goodsList.
     */
    public void loadGoods(int id) {
        planService.listPlanGoods(id, 1, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                final JSONArray array = getJsonArray();
                final int length = array.length();
                // Clearing first stops a repeated load from stacking duplicate rows.
                views.clearGoods();
                for (int i = 0; i < length; i++) {
                    final JSONObject item = array.getJSONObject(i);
                    // Only the final item gets "isLast", which reaches its holder through
                    // bindData.
                    if (i == length - 1) {
                        item.put("isLast", true);
                    }
                    views.addGoods(createGoodsView(item));
                }
                if (length > 0) {
                    views.showGoods();
                } else {
                    views.hideGoods();
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // On error the section is emptied and hidden, and the decoded x-api-message header
                // is shown as a toast.
                views.clearGoods();
                views.hideGoods();
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")),
                                  appContext);
                return null;
            }
        });
    }

    /**
     * Same flow as loadGoods, with 2 as the type argument, but it uses its own MaintenanceApi
     * instance and fills pluginList.
     */
    public void loadPlugins(int id) {
        new MaintenanceApi(appContext).listPlanGoods(id, 2, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                final JSONArray array = getJsonArray();
                final int length = array.length();
                views.clearPlugins();
                for (int i = 0; i < length; i++) {
                    final JSONObject item = array.getJSONObject(i);
                    if (i == length - 1) {
                        item.put("isLast", true);
                    }
                    views.addPlugin(createGoodsView(item));
                }
                if (length > 0) {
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
                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")),
                                  appContext);
                return null;
            }
        });
    }

    /**
     * Inflates one plan_goods row with no parent and fills it through MallGoodsHolder. A JSON
     * error while binding is logged, and the row is still returned.
     */
    public View createGoodsView(JSONObject object) {
        final View view =
                getLayoutInflater().inflate(R.layout.plan_goods, null);
        final MallGoodsHolder holder = new MallGoodsHolder(appContext, view);
        try {
            holder.bindData(object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return holder.getView();
    }

    /**
     * Holds the detail screen's views. Every setter and toggle checks its view for null, so a view
     * the layout lacks is skipped silently.
     */
    public static class DetailViews {
        public TextView totalFeeView;
        public TextView workFeeView;
        public TextView packageNameView;
        public TextView planNameView;
        public LinearLayout goodsList;
        public LinearLayout pluginList;
        public LinearLayout goodsTitle;
        public LinearLayout pluginTitle;

        public void bindViews(PlanDetail activity) {
            totalFeeView = (TextView) activity.findViewById(R.id.total_fee);
            workFeeView = (TextView) activity.findViewById(R.id.work_fee);
            packageNameView =
                    (TextView) activity.findViewById(R.id.package_name);
            planNameView = (TextView) activity.findViewById(R.id.plan_name);
            goodsList = (LinearLayout) activity.findViewById(R.id.goods_list);
            pluginList = (LinearLayout) activity.findViewById(R.id.plugin_list);
            goodsTitle =
                    (LinearLayout) activity.findViewById(R.id.goods_title);
            pluginTitle =
                    (LinearLayout) activity.findViewById(R.id.plugin_title);
        }

        public void setTotalFee(String fee) {
            if (totalFeeView != null) {
                totalFeeView.setText(fee);
            }
        }

        public void setWorkFee(String fee) {
            if (workFeeView != null) {
                // The amount follows a fixed label and a yuan sign, so "120.00" appears after that
                // prefix.
                fee = "含工时费：￥" + fee;
                workFeeView.setText(fee);
            }
        }

        public void setPackageName(String name) {
            if (packageNameView != null) {
                packageNameView.setText(name);
            }
        }

        public void setPlanName(String name) {
            // For example, "basic" is shown as "(basic)".
            name = "(" + name + ")";
            if (planNameView != null) {
                planNameView.setText(name);
            }
        }

        /**
         * Only keys present in the data are written. Prices are formatted to two decimals in the
         * default locale, so 199.5 becomes "199.50".
         */
        public void bindJson(JSONObject data) throws JSONException {
            if (data.has("package_name")) {
                setPackageName(data.getString("package_name"));
            }
            if (data.has("plan_name")) {
                setPlanName(data.getString("plan_name"));
            }
            if (data.has("total_price")) {
                setTotalFee(String.format("%.2f", data.getDouble("total_price")));
            }
            if (data.has("online_price")) {
                setWorkFee(String.format("%.2f", data.getDouble("online_price")));
            }
        }

        /**
         * The list and its title change together, so a section title never shows without its rows.
         */
        public void showGoods() {
            if (goodsList != null) {
                goodsList.setVisibility(View.VISIBLE);
            }
            if (goodsTitle != null) {
                goodsTitle.setVisibility(View.VISIBLE);
            }
        }

        public void showPlugins() {
            if (pluginList != null) {
                pluginList.setVisibility(View.VISIBLE);
            }
            if (pluginTitle != null) {
                pluginTitle.setVisibility(View.VISIBLE);
            }
        }

        /**
         * GONE also frees the space the section took up in the layout.
         */
        public void hideGoods() {
            if (goodsList != null) {
                goodsList.setVisibility(View.GONE);
            }
            if (goodsTitle != null) {
                goodsTitle.setVisibility(View.GONE);
            }


        }

        public void hidePlugins() {
            if (pluginList != null) {
                pluginList.setVisibility(View.GONE);
            }
            if (pluginTitle != null) {
                pluginTitle.setVisibility(View.GONE);
            }
        }

        /**
         * Removes rows from an earlier response before new ones are added.
         */
        public void clearGoods() {
            if (goodsList != null) {
                goodsList.removeAllViews();
            }
        }

        public void clearPlugins() {
            if (pluginList != null) {
                pluginList.removeAllViews();
            }
        }

        public void addPlugin(View view) {
            if (pluginList != null) {
                pluginList.addView(view);
            }
        }

        public void addGoods(View view) {
            if (goodsList != null) {
                goodsList.addView(view);
            }
        }
    }
}
