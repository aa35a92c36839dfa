/*
 * Lets the user pay for one order: it reads the amount, order id and return options from the
 * launching Intent, lists WeChat Pay and Alipay as choices, and shows how much of the total the
 * member's coin balance covers. Pressing the payment button asks OrderApi (goods orders) or
 * MaintenanceApi for signed payment data, sending the chosen pay code and the coin flag, and
 * startPay passes that data to the matching SDK. WeChat results come back through the payment_over
 * broadcast and Alipay results through payHandler. Both paths end by returning RESULT_OK with
 * position, fee and, for goods orders, order_no and list_type; an Alipay success opens the mall
 * instead when goBack is false. The fields fee, coinTotal and useCoin and the views holder are
 * shared by the amount display, the request and the result handlers.
 */
package com.cynorio.car.controllers.activities.maintain;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.plugin.AlipayResult;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.CustomPopup;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cynorio.car.R;
import com.cynorio.car.adapter.PayAdapter;
import com.cynorio.car.api.MaintenanceApi;
import com.cynorio.car.api.MemberApi;
import com.cynorio.car.api.OrderApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Car.Order;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Product.YiTuMall;
import com.cynorio.car.views.SpaceItemDecoration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends BaseActivity {

    /**
     * Pay-way codes that buildPayWay stores under "code" in each list row and that startPay
     * switches on. Any code other than TYPE_ALIPAY falls into the WeChat branch.
     */
    public static final int TYPE_WECHAT = 0;
    public static final int TYPE_ALIPAY = 1;
    /**
     * fee is the order total. coinTotal starts as the member's coin balance from loadCoinBalance;
     * refreshAmounts lowers it to fee when the balance is larger, so from then on it holds the
     * coin amount applied.
     */
    double fee = 0, coinTotal = 0;
    int orderId = 0;
    /**
     * Row index copied unchanged into every result Intent; it stays -1 when the extra is absent.
     */
    public int position = -1;
    public int listType;
    /**
     * When false, a 423 reply or an Alipay success opens YiTuMall on tab 3 instead of returning a
     * result. onPostCreate sets it to true when the extra is absent.
     */
    public boolean goBack;
    public String orderNo;
    public PayViews views = new PayViews();
    public boolean fromPush = false;
    /**
     * Chooses OrderApi.payOrder over MaintenanceApi.requestPaySign, adds order_no and list_type to
     * result Intents, and makes back() bring the mall forward.
     */
    public boolean isGoodsOrder = false;
    public MaintenanceApi payService;
    public MemberApi coinService;

    public PayAdapter payWayAdapter;
    public IntentFilter paymentFilter;
    public BroadcastListener paymentReceiver;
    /**
     * Full-screen mask laid over the screen while the WeChat app handles the payment; the
     * payment_over listener dismisses it.
     */
    public CustomPopup maskPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("去付款");
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_pay;
    }

    @Override
    protected void onPostCreate() {
        if (getIntent() != null) {
            Intent i = getIntent();
            // 金额、编号也可能以字符串形式传入
            if (i.hasExtra("fee")) {
                // Bundle getters return the default when an extra was stored with another type, so
                // a value near 0 here triggers the String fallback. For example, fee "88.8" sent
                // as a String gives 0 from getDoubleExtra; Double.valueOf and rounding to two
                // places then give 88.8.
                fee = i.getDoubleExtra("fee", 0);
                if (fee < 0.01 && i.getStringExtra("fee") != null)
                    fee = ValidationUtils.roundDouble(Double.valueOf(i.getStringExtra("fee")), 2);
            }
            if (i.hasExtra("id")) {
                // Same pattern: a non-positive int means the id may have been sent as a String.
                orderId = i.getIntExtra("id", 0);
                if (orderId < 1)
                    orderId = ValidationUtils.parseIntOrZero(i.getStringExtra("id"));
            }
            if (i.hasExtra("position")) {
                // -1 is the not-found default here, so only a negative result retries the String
                // form.
                position = i.getIntExtra("position", -1);
                if (position < 0)
                    position = ValidationUtils.parseIntOrZero(i.getStringExtra("position"));
            }
            if (i.hasExtra("list_type")) {
                listType = i.getIntExtra("list_type", -1);
            }
            if (i.hasExtra("goBack")) {
                goBack = i.getBooleanExtra("goBack", true);
            } else {
                goBack = true;
            }
            if (i.hasExtra("order_no")) {
                orderNo = i.getStringExtra("order_no");
            }
            if (i.hasExtra("push")) {
                fromPush = i.getBooleanExtra("push", false);
            }
            if (i.hasExtra("isGoodsOrder")) {
                isGoodsOrder = i.getBooleanExtra("isGoodsOrder", false);
            }
        }

        // Order matters below: bindViews must run before createItemClickListener, which reads
        // views.payWaysList, and before the adapter is filled.
        payService = new MaintenanceApi(appContext);
        coinService = new MemberApi(appContext);
        payWayAdapter = new PayAdapter(appContext);
        // createLayoutManager returns the RecyclerView, not the holder, so setAdapter in this
        // chain is the RecyclerView's own method.
        views.bindViews(this).createLayoutManager(appContext).setAdapter(payWayAdapter);
        views.payWaysList.addOnItemTouchListener(createItemClickListener());
        views.payWaysList.addItemDecoration(new SpaceItemDecoration(appContext, 5, 1));
        // With no item animator, row changes after select are applied without animation.
        views.payWaysList.setItemAnimator(null);


        try {
            payWayAdapter.setItems(buildPayWays());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Row 0 is WeChat, so WeChat is the pay way selected by default.
        payWayAdapter.select(0);

        // The balance is fetched asynchronously; the amounts are redrawn once it arrives.
        loadCoinBalance();

        initPopup();
        // The receiver stays registered until onDestroy, so WeChat results are caught for as long
        // as this activity exists.
        registerPaymentReceiver();
    }

    /**
     * Reads total_coin from the member's coin endpoint into coinTotal and redraws the amounts. A
     * reply that is missing or lacks the key counts as a balance of zero.
     */
    private void loadCoinBalance() {
        new MemberApi(this).getCoin(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject coin = getJsonObject();
                if (coin != null && coin.has("total_coin")) {
                    coinTotal = coin.getDouble("total_coin");
                } else {
                    coinTotal = 0;
                }
                refreshAmounts();
                return null;
            }

            @Override
            public ApiResponse parseError() {
                // coinTotal is reset, but refreshAmounts is not called here, so the coin and cash
                // amounts on screen keep their earlier values.
                coinTotal = 0;
                // 401 or 403 sends the user to Login. Any other error shows the server's
                // x-api-message header, decoded by AppUtils.decodeParam.
                if (statusCode == 401 || statusCode == 403) {
                    Intent login = new Intent(Pay.this, Login.class);
                    startActivity(login);
                } else {
                    final String apiError = AppUtils.decodeParam(getHeader("x-api-message"));
                    Toaster.showToast(apiError, appContext);
                }
                return null;
            }
        });

    }

    /**
     * Hooks the payment_over broadcast. The listener's JSON carries the WeChat result Intent under
     * the "intent" key, and that Intent's int extra "code" picks the outcome; an Intent without
     * "code" is ignored.
     */
    public void registerPaymentReceiver() {
        paymentFilter = new IntentFilter();
        paymentFilter.addAction("payment_over");
        paymentReceiver = new BroadcastListener();
        registerReceiver(paymentReceiver, paymentFilter);
        paymentReceiver.registerListener("payment_over", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject r = getJsonObject();
                Intent wx = (Intent) r.get("intent");
                if (wx != null) {
                    if (wx.hasExtra("code")) {
                        switch (wx.getIntExtra("code", -1)) {
                            // Code 0 is handled as success. The caller gets RESULT_OK with the row
                            // position and the full fee, plus order_no and list_type for goods
                            // orders. Unlike the Alipay path, goBack is not consulted here.
                            case 0:
                                if (maskPopup != null)
                                    maskPopup.dismiss();
                                Intent paid = new Intent();
                                if (isGoodsOrder) {
                                    paid.putExtra("order_no", orderNo);
                                    paid.putExtra("list_type", listType);
                                }
                                paid.putExtra("position", position);
                                paid.putExtra("fee", fee);
                                setResult(RESULT_OK, paid);
                                finish();
                                break;
                            // Code -2 only removes the mask and leaves the user on this screen.
                            case -2:
                                if (maskPopup != null)
                                    maskPopup.dismiss();
                                break;
                            // Any other code shows a failure dialog, using the "message" extra
                            // when present. Its negative button closes this screen without setting
                            // a result; its positive button only removes the mask, so another pay
                            // way can be chosen.
                            default:
                                AlertDialog.Builder dialog = new AlertDialog.Builder(appContext);
                                dialog.setTitle("微信支付失败");
                                if (wx.hasExtra("message")) {
                                    dialog.setMessage(wx.getStringExtra("message"));
                                } else {
                                    dialog.setMessage("支付过程中出错，请稍后再试");
                                }
                                dialog.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (maskPopup != null)
                                            maskPopup.dismiss();
                                        finish();
                                    }
                                });
                                dialog.setPositiveButton("换个支付方式", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (maskPopup != null)
                                            maskPopup.dismiss();
                                    }
                                });
                                dialog.show();
                                break;
                        }
                    }
                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                return null;
            }
        });
    }

    /**
     * Shows fee as the total, the coin part and the cash remainder, each with two decimals. For
     * example, fee 120.5 with a balance of 30 shows 120.50, 30.00 and 90.50, or 120.50 as cash
     * when useCoin is off. Fee 50 with a balance of 200 sets coinTotal to 50 and cash to 0.00. The
     * coin line shows coinTotal even when useCoin is off.
     */
    public void refreshAmounts() {
        if (views.totalPayView != null)
            views.totalPayView.setText(String.format(Locale.CHINA, "%.2f", fee));
        if (fee < coinTotal) {
            coinTotal = fee;
        }
        double cash = useCoin ? (fee - coinTotal) : fee;
        if (cash < 0)
            cash = 0;
        if (views.coinPayView != null)
            views.coinPayView.setText(String.format(Locale.CHINA, "%.2f", coinTotal));
        if (views.cashPayView != null)
            views.cashPayView.setText(String.format(Locale.CHINA, "%.2f", cash));
    }

    /**
     * Row order fixes the adapter positions: 0 is WeChat and 1 is Alipay. Each row carries its
     * code under "code", beside its icon resource and label.
     */
    public List<JSONObject> buildPayWays() throws JSONException {
        List<JSONObject> payWays = new ArrayList<>();
        payWays.add(buildPayWay("微信支付", R.drawable.wechat_pay, TYPE_WECHAT));
        payWays.add(buildPayWay("支付宝支付", R.drawable.alipay, TYPE_ALIPAY));
        return payWays;
    }

    public JSONObject buildPayWay(String text, int icon, int code) throws JSONException {
        JSONObject payWay = new JSONObject();
        payWay.put("icon", icon);
        payWay.put("text", text);
        payWay.put("code", code);
        return payWay;
    }

    /**
     * A tap on a row marks that row selected in the adapter; long presses do nothing.
     */
    public SimpleTouchListener createItemClickListener() {
        return new SimpleTouchListener(appContext, views.payWaysList, new SimpleTouchListener.TapCallback() {
            @Override
            public void onItemClick(View v, int position) throws JSONException {
                payWayAdapter.select(position);
            }

            @Override
            public void onItemLongPress(View v, int position) {
            }
        });
    }

    /**
     * Sends the server's signed payment data to the SDK of the selected pay way. For WeChat the
     * data must contain appid or nothing happens; the other keys are copied when present, the sign
     * is upper-cased, and the mask is laid over view until payment_over arrives. For Alipay the
     * "request" string goes to PayTask.payV2 on a new thread.
     */
    public void startPay(final JSONObject payInfo, final View view) throws JSONException {
        switch (payWayAdapter.code) {
            case TYPE_WECHAT:
            default:
                ConsoleLog.log(payInfo);
                if (payInfo.has("appid")) {
                    // The WXAPI instance uses the appid from the same reply that holds the signed
                    // request.
                    IWXAPI api = WXAPIFactory.createWXAPI(appContext, payInfo.getString("appid"), true);
                    PayReq req = new PayReq();
                    req.appId = payInfo.getString("appid");
                    if (payInfo.has("partnerid"))
                        req.partnerId = payInfo.getString("partnerid");
                    if (payInfo.has("prepayid"))
                        req.prepayId = payInfo.getString("prepayid");
                    if (payInfo.has("package"))
                        req.packageValue = payInfo.getString("package");
                    if (payInfo.has("noncestr"))
                        req.nonceStr = payInfo.getString("noncestr");
                    if (payInfo.has("timestamp"))
                        req.timeStamp = payInfo.getString("timestamp");
                    if (payInfo.has("sign"))
                        req.sign = payInfo.getString("sign").toUpperCase(Locale.CHINA);

                    api.sendReq(req);
                    if (maskPopup != null)
                        maskPopup.showAtGravity(view);
                }
                break;
            case TYPE_ALIPAY:
                // 必须异步调用
                if (payInfo.has("request")) {
                    // payV2 blocks until the Alipay flow ends, so it runs on its own thread.
                    // Posting the result map to payHandler moves handling back to the main thread.
                    // If reading "request" throws, a null map is still posted.
                    final Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(Pay.this);
                            Map<String, String> result = null;
                            try {
                                result = alipay.payV2(payInfo.getString("request"), true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Message msg = new Message();
                            // payHandler does not check what, so 1 is only a label.
                            msg.what = 1;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
                break;
        }
    }

    /**
     * Only payment_button acts. The refresh spinner stays on while the sign request runs. Goods
     * orders use OrderApi.payOrder and others use MaintenanceApi.requestPaySign; both send the pay
     * code, orderId and useCoin. A non-null JSON reply goes to startPay, with the clicked button
     * as the anchor for the popup.
     */
    public void onButtonClick(final View view) {
        switch (view.getId()) {
            case R.id.payment_button:
                views.refresher.setRefreshing(true);
                if (isGoodsOrder) {
                    new OrderApi(appContext).payOrder(payWayAdapter.code, orderId, useCoin, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            views.refresher.setRefreshing(false);
                            if (getJsonObject() != null) {
                                startPay(getJsonObject(), view);
                            } else {
                                Toaster.showToast("获取支付信息失败", appContext);
                            }
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            views.refresher.setRefreshing(false);
                            // 423: if goBack is false, the mall opens on tab 3 and this screen
                            // closes. Otherwise a coin_change broadcast is sent and the caller
                            // gets RESULT_OK with the same extras as a success.
                            if (statusCode == 423) {
                                Intent errIntent = new Intent();
                                if (!goBack) {
                                    errIntent.setClass(Pay.this, YiTuMall.class);
                                    errIntent.putExtra("tab", 3);
                                    startActivity(errIntent);
                                    finish();
                                } else {
                                    errIntent.setAction("coin_change");
                                    sendBroadcast(errIntent);
                                    Intent cancel = new Intent();
                                    cancel.putExtra("position", position);
                                    cancel.putExtra("fee", fee);
                                    if (isGoodsOrder) {
                                        cancel.putExtra("order_no", orderNo);
                                        cancel.putExtra("list_type", listType);
                                    }
                                    setResult(RESULT_OK, cancel);
                                    finish();
                                }
                            } else if (statusCode == 401 || statusCode == 403) {
                                Intent login = new Intent(Pay.this, Login.class);
                                startActivity(login);
                            } else {
                                final String apiError = AppUtils.decodeParam(getHeader("x-api-message"));
                                Toaster.showToast(apiError, appContext);
                            }
                            return null;
                        }
                    });
                } else {
                    payService.requestPaySign(payWayAdapter.code, orderId, useCoin, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            views.refresher.setRefreshing(false);
                            JSONObject result = getJsonObject();
                            if (result != null) {
                                startPay(result, view);
                            } else {
                                Toaster.showToast("获取支付信息失败", appContext);
                            }
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            views.refresher.setRefreshing(false);
                            // Same 423 handling as the goods-order branch.
                            if (statusCode == 423) {
                                Intent errIntent = new Intent();
                                if (!goBack) {
                                    errIntent.setClass(Pay.this, YiTuMall.class);
                                    errIntent.putExtra("tab", 3);
                                    startActivity(errIntent);
                                    finish();
                                } else {
                                    errIntent.setAction("coin_change");
                                    sendBroadcast(errIntent);
                                    Intent cancel = new Intent();
                                    if (isGoodsOrder) {
                                        cancel.putExtra("order_no", orderNo);
                                        cancel.putExtra("list_type", listType);
                                    }
                                    cancel.putExtra("position", position);
                                    cancel.putExtra("fee", fee);
                                    setResult(RESULT_OK, cancel);
                                    finish();
                                }
                            } else {
                                // Unlike the goods-order branch, 401 and 403 open Login and then
                                // also reach the x-api-message toast.
                                switch (statusCode) {
                                    case 401:
                                    case 403:
                                        Intent login = new Intent(Pay.this, Login.class);
                                        startActivity(login);
                                }
                                final String apiError = AppUtils.decodeParam(getHeader("x-api-message"));
                                Toaster.showToast(apiError, appContext);
                            }
                            return null;
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds the full-screen mask from pop_pay_mask and hands it payHandler. Its touch listener
     * returns false, so it reports touches as not handled.
     */
    public void initPopup() {
        maskPopup = new CustomPopup.Builder()
                .setContext(appContext)
                .setLayoutId(R.layout.pop_pay_mask)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setGravity(Gravity.NO_GRAVITY)
                .setHandler(payHandler)
                .setTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                })
                .build();
    }

    /**
     * The Handler is created while fields are initialised on the main thread, so the no-argument
     * constructor runs handleMessage on the main looper. Every message is read as an Alipay result
     * map, whatever its what.
     */
    @SuppressLint("HandlerLeak")
    public Handler payHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int what = msg.what;
            AlipayResult payResult = new AlipayResult((Map<String, String>) msg.obj);
            // 支付宝返回此次支付结果及加签
            String resultInfo = payResult.getResult();

            String resultStatus = payResult.getResultStatus();

            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                Intent paid = new Intent();
                if (!goBack) {
                    paid.setClass(Pay.this, YiTuMall.class);
                    paid.putExtra("tab", 3);
                    startActivity(paid);
                    finish();
                } else {
                    // The fee returned is the amount Alipay reports, parsed from resultInfo. For
                    // example,
                    // {"alipay_trade_app_pay_response":{"code":"10000","total_amount":"58.00"}}
                    // gives 58.0, since getDouble accepts the string. Any other code, a missing
                    // wrapper or unparseable JSON gives 0.
                    try {
                        JSONObject result = new JSONObject(resultInfo);
                        if (result.has("alipay_trade_app_pay_response")) {
                            result = result.getJSONObject("alipay_trade_app_pay_response");
                            if (result.has("code") && result.getString("code").equals("10000")) {
                                paid.putExtra("fee", result.getDouble("total_amount"));
                            } else {
                                paid.putExtra("fee", 0d);
                            }
                        } else {
                            paid.putExtra("fee", 0d);
                        }
                    } catch (JSONException e) {
                        paid.putExtra("fee", 0d);
                    }
                    if (isGoodsOrder) {
                        paid.putExtra("order_no", orderNo);
                        paid.putExtra("list_type", listType);
                    }
                    paid.putExtra("position", position);
                    setResult(RESULT_OK, paid);
                    finish();
                }
            } else if (!TextUtils.equals(resultStatus, "6001")) {
                // 除 6001 外的其他状态提示支付失败
                Toaster.showToast("支付失败，" + payResult.getMemo(), appContext);
            }
        }
    };

    /**
     * Pairs with registerPaymentReceiver in onPostCreate.
     */
    @Override
    public void onDestroy() {
        unregisterReceiver(paymentReceiver);
        super.onDestroy();
    }

    /**
     * Before the usual back handling, a push launch brings Order forward with push=true, and a
     * goods order brings YiTuMall forward on tab 3. Both start when both flags are set.
     * REORDER_TO_FRONT reuses an existing instance of that activity in the task.
     */
    @Override
    public void back(View v) {
        if (fromPush) {
            Intent orders = new Intent(this, Order.class);
            orders.putExtra("push", true);
            orders.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            orders.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(orders);
        }
        if (isGoodsOrder) {
            Intent orders = new Intent(this, YiTuMall.class);
            orders.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            orders.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            orders.putExtra("tab", 3);
            startActivity(orders);
        }
        super.back(v);
    }

    /**
     * Whether coins are applied. It starts true, is sent with the sign request and decides the
     * cash amount in refreshAmounts.
     */
    boolean useCoin = true;

    /**
     * Toggles useCoin and swaps the two check icons: selectActiveIcon shows while coins are used
     * and selectIcon while they are not. The amounts are then redrawn.
     */
    public void dikou(View view){
        if(useCoin){
            useCoin = false;
            views.selectIcon.setVisibility(View.VISIBLE);
            views.selectActiveIcon.setVisibility(View.GONE);
        }else{
            useCoin = true;
            views.selectIcon.setVisibility(View.GONE);
            views.selectActiveIcon.setVisibility(View.VISIBLE);
        }
        refreshAmounts();
    }
    /**
     * Holds the layout's views. bindViews returns the holder so calls can chain, and any lookup
     * may be null; refreshAmounts checks the text views for that.
     */
    static class PayViews{
        public SwipeRefreshLayout refresher;
        public TextView totalPayView, coinPayView, cashPayView;
        public RelativeLayout dikouLayout;
        public ImageView selectIcon;
        public ImageView selectActiveIcon;
        public RecyclerView payWaysList;

        public PayViews() {}

        public PayViews bindViews(Pay activity){
            totalPayView = activity.findViewById(R.id.total_pay);
            coinPayView = activity.findViewById(R.id.coin_pay);
            cashPayView = activity.findViewById(R.id.cash_pay);
            dikouLayout = activity.findViewById(R.id.rl_dikou);
            selectIcon = activity.findViewById(R.id.select_pay);
            selectActiveIcon = activity.findViewById(R.id.select_pay_active);
            payWaysList = activity.findViewById(R.id.pay_ways);
            refresher = activity.findViewById(R.id.refresher);
            if (refresher != null) {
                refresher.setColorSchemeResources(R.color.colorPrimary, R.color.colorAccent);
            }
            return this;
        }

        /**
         * Gives the list a vertical LinearLayoutManager when the list exists, then returns the
         * list so the caller can attach its adapter.
         */
        public RecyclerView createLayoutManager(Context context){
            if (payWaysList != null) {
                LinearLayoutManager layoutManager = new LinearLayoutManager(context);
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                payWaysList.setLayoutManager(layoutManager);
            }
            return payWaysList;
        }
    }
}
