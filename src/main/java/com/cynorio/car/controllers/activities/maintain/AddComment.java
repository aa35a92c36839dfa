/*
 * Shows a finished maintenance order for review and posts a star rating and text comment on it.
 * The launching intent supplies a list position, an order id and the order detail as a JSON
 * string. ViewHolder binds the layout's views, fills them from that detail and records the store
 * id. Clicking a star sets the rating level, and submit sends the rating, comment, store id and
 * order id through StoreApi. On success it returns the position and any new comment id to the
 * caller as the activity result.
 */
package com.cynorio.car.controllers.activities.maintain;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;

import com.loopj.android.http.RequestParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.StoreApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Login;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class AddComment extends BaseActivity implements View.OnClickListener {
    /**
     * Order detail parsed from the intent's "detail" extra; stays null when the extra is absent or
     * is not valid JSON.
     */
    public JSONObject detail;
    /**
     * Echoed back unchanged in the result intent; -1 when the launcher passes no position.
     */
    public int position = -1;
    /**
     * level is the current star rating, 0 until a star is clicked; submit refuses to send while it
     * is below 1.
     */
    public int orderId = 0, level = 0;
    public ViewHolder viewHolder = new ViewHolder();
    public StoreApi apiClient;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The title is a fixed literal string.
        setTitle("\u8bc4\u4ef7");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_add_comment;
    }

    @Override
    protected void onPostCreate() {
        // Views must be bound before bindDetail runs below, since it writes into them and skips
        // any that are null.
        viewHolder.bindViews(this);

        apiClient = new StoreApi(this.appContext);

        if(getIntent() != null) {
            Intent intent = getIntent();
            if(intent.hasExtra("position")) {
                position = intent.getIntExtra("position", -1);
            }

            if(intent.hasExtra("id")) {
                orderId = intent.getIntExtra("id", 0);
            }

            // If bindDetail throws part way, the exception is only printed and views filled before
            // it keep their text. storeId is set last in bindDetail, so it stays 0 and submit then
            // shows the store-missing toast instead of sending.
            if(intent.hasExtra("detail")) {
                try {
                    detail = new JSONObject(intent.getStringExtra("detail"));
                    viewHolder.bindDetail(detail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        int count = viewHolder.starGroup.getChildCount();

        // at is the 1-based index of the clicked star. Clicking the third of five gives at = 3, so
        // stars 0 to 2 are filled, 3 and 4 are emptied, and level becomes 3. A view outside the
        // group gives -1, so at = 0: every star is emptied but level keeps its old value.
        int at = viewHolder.starGroup.indexOfChild(v) + 1;

        // stars up to the clicked one become filled
        for (int i = 0; i < at; i++) {
            if(i < count) {
                level = at;
                SimpleDraweeView view = (SimpleDraweeView) viewHolder.starGroup.getChildAt(i);
                view.setImageURI(Uri.parse("res:/" + R.drawable.star_filled));
            }
        }

        // the rest become empty
        for (int i = at; i < count; i++) {
            if(i < count) {
                SimpleDraweeView view = (SimpleDraweeView) viewHolder.starGroup.getChildAt(i);
                view.setImageURI(Uri.parse("res:/" + R.drawable.star_empty));
            }
        }
    }

    /**
     * The request always sends anonymous = 1 and the brief text. Nothing is sent without a store
     * id from bindDetail, and without a rating only a toast is shown.
     */
    public void submit(View view) {
        RequestParams params = new RequestParams();
        params.put("anonymous", 1);
        if(viewHolder.briefInput != null) {
            params.put("brief", viewHolder.briefInput.getText().toString());
        }

        if(viewHolder.storeId > 0) {
            params.put("store_id", viewHolder.storeId);
            params.put("maintain_order", orderId);

            if(level < 1) {
                Toaster.showToast("\u8bf7\u7ed9\u51fa\u60a8\u7684\u661f\u7ea7\u8bc4\u5206", this.appContext);
            } else {
                params.put("level", level);

                // Both callbacks hide the spinner, so it is cleared whether the call succeeds or
                // fails.
                viewHolder.showRefreshing();
                ConsoleLog.log(params.toString());
                apiClient.addComment(params, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        viewHolder.hideRefreshing();
                        JSONObject response = getJsonObject();

                        // The result carries the position given at launch and the server's new id
                        // when the response has one, then this screen finishes.
                        Intent intent = new Intent();
                        intent.putExtra("position", position);
                        if(response.has("id")) {
                            intent.putExtra("id", response.getInt("id"));
                        }

                        AddComment.this.setResult(RESULT_OK, intent);
                        AddComment.this.finish();

                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        viewHolder.hideRefreshing();
                        // A 401 or 403 opens the Login screen. The toast still shows afterwards,
                        // with the message taken from the x-api-message response header and
                        // decoded through AppUtils.
                        if(this.statusCode == 401 || this.statusCode == 403) {
                            Intent intent = new Intent(AddComment.this, Login.class);
                            AddComment.this.startActivity(intent);
                        }

                        Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), AddComment.this.appContext);

                        return null;
                    }
                });
            }
        } else {
            Toaster.showToast("\u95e8\u5e97\u4fe1\u606f\u5fc5\u4f20", this.appContext);
        }
    }

    /**
     * Holds the screen's views and the store id read from the detail. bindViews must run before
     * bindDetail and before any star click.
     */
    public static class ViewHolder {
        public TextView bookTimeView, carPlateView, storeTitleView, totalPayView, coinPayView, cashPayView;
        public SimpleDraweeView carBrandView;
        public LinearLayout starGroup;
        public EditText briefInput;
        public int storeId = 0;
        public SwipeRefreshLayout refresher;

        public void bindViews(AddComment activity) {
            bookTimeView = (TextView) activity.findViewById(R.id.book_time);
            carPlateView = (TextView) activity.findViewById(R.id.car_plate);
            storeTitleView = (TextView) activity.findViewById(R.id.store_title);
            totalPayView = (TextView) activity.findViewById(R.id.total_pay);
            coinPayView = (TextView) activity.findViewById(R.id.coin_pay);
            cashPayView = (TextView) activity.findViewById(R.id.cash_pay);
            carBrandView = (SimpleDraweeView) activity.findViewById(R.id.car_brand);
            starGroup = (LinearLayout) activity.findViewById(R.id.star_group);
            briefInput = (EditText) activity.findViewById(R.id.text_input);
            refresher = (SwipeRefreshLayout) activity.findViewById(R.id.refresher);

            // Each child of the star group is cast to SimpleDraweeView. Every star starts empty
            // and sends its clicks to the activity's onClick.
            int count = starGroup.getChildCount();
            for (int i = 0; i < count; i++) {
                SimpleDraweeView view = (SimpleDraweeView) starGroup.getChildAt(i);
                view.setImageURI(Uri.parse("res:/" + R.drawable.star_empty));
                view.setOnClickListener(activity);
            }

            if(refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
                refresher.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Pull-to-refresh only stops the indicator at once; the spinner is
                        // otherwise shown only by submit.
                        refresher.setRefreshing(false);
                    }
                });
            }
        }

        public void showRefreshing() {
            if(refresher != null) {
                refresher.setRefreshing(true);
            }
        }

        public void hideRefreshing() {
            if(refresher != null) {
                refresher.setRefreshing(false);
            }
        }

        /**
         * getJSONObject and getString throw when a key is missing, so maintainorder, store, car
         * and car_logo must all exist before any view is filled.
         */
        public void bindDetail(JSONObject detail) throws JSONException {
            JSONObject order = detail.getJSONObject("maintainorder");
            JSONObject store = detail.getJSONObject("store");
            JSONObject car = detail.getJSONObject("car");
            String car_logo = detail.getString("car_logo");

            if(order != null) {
                if(bookTimeView != null && order.has("create_time")) {
                    // create_time is in seconds and is multiplied by 1000 to get milliseconds, so
                    // 1 becomes 1000 before it is formatted as year.month.day hour:minute.
                    String date = DateUtils.formatTime(order.getLong("create_time") * 1000L, "yyyy.MM.dd HH:mm");
                    bookTimeView.setText(date);
                }

                if(totalPayView != null && order.has("fee")) {
                    // Amounts are shown with two decimals, so a fee of 12.5 reads 12.50.
                    totalPayView.setText(String.format(Locale.CHINA, "%.2f", order.getDouble("fee")));
                }

                if(coinPayView != null && order.has("coin")) {
                    coinPayView.setText(String.format(Locale.CHINA, "%.2f", order.getDouble("coin")));
                }

                if(cashPayView != null && order.has("pay")) {
                    cashPayView.setText(String.format(Locale.CHINA, "%.2f", order.getDouble("pay")));
                }
            }

            if (car != null && carPlateView != null && car.has("car_no")) {
                String carNo = car.getString("car_no");
                // Longer than two characters, "AB12345" becomes "AB 12345"; shorter values are shown
                // unchanged.
                if (carNo.length() > 2)
                    carNo = carNo.substring(0, 2) + " " + carNo.substring(2);
                carPlateView.setText(carNo);
            }

            if(car_logo != null && carBrandView != null) {
                carBrandView.setImageURI(Uri.parse(ImageApi.carImageUrl(car_logo)));
            }

            if(store != null) {
                if(storeTitleView != null && store.has("name")) {
                    String title = store.getString("name");

                    // The store number is appended in parentheses, followed by a fixed literal,
                    // only when it is present, non-empty and not the text "null".
                    if(store.has("store_no") && store.get("store_no") != null && !store.getString("store_no").equals("null") && store.getString("store_no").length() > 0) {
                        title += "(" + store.getString("store_no") + "\u53f7)";
                    }

                    storeTitleView.setText(title);
                }

                // This is the value submit checks; it stays 0 when the store object has no id.
                if(store.has("id")) {
                    storeId = store.getInt("id");
                }
            }
        }
    }
}
