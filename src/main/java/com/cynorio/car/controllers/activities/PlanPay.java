/*
 * Runs the payment step for one order, chosen by the "id" extra, and shows its price fetched from
 * the server. The user picks a method, then presses pay. The pay button asks the server for
 * payment parameters for the chosen channel and startPay hands them to the Alipay or WeChat SDK.
 * Alipay results come back through payHandler on the main thread. WeChat results arrive as a
 * "payment_over" broadcast handled by the receiver registered in onCreate and unregistered in
 * onDestroy. In every success path the activity returns RESULT_OK carrying the caller's "position"
 * and finishes.
 */
package com.cynorio.car.controllers.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cc.eltanix.Listener.BroadcastListener;
import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.plugin.AlipayResult;
import cc.eltanix.services.AppUtils;
import cc.eltanix.widget.CustomPopup;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.cynorio.car.R;
import com.cynorio.car.api.IoBookApi;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlanPay extends BaseActivity implements View.OnClickListener {

    /**
     * These two values are what payChannel holds once a method is picked. They are sent to the
     * server as the channel and are the cases startPay switches on.
     */
    public static final int PAY_ALIPAY = 0;
    public static final int PAY_WECHAT = 1;
    /**
     * -1 means no method chosen yet, and the pay button refuses to call the server until
     * selectPayType replaces it.
     */
    private int payChannel = -1;
    private TextView moneyText;
    private String orderId;
    private Button payButton;
    private RadioButton payRadio;
    private RadioButton zfbRadio;
    private RadioButton weixinRadio;
    LinearLayout weixinPayLayout;
    LinearLayout zfbPayLayout;
    /**
     * Only built by showPayPopup, so every use checks for null first. When present it is a
     * full-screen mask shown while WeChat is handling the payment.
     */
    public CustomPopup payPopup;
    /**
     * Echoed back in every RESULT_OK intent so the caller can tell which of its items was paid. It
     * stays -1 when the caller passed no "position" extra.
     */
    public int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        position = -1;
        if (getIntent() != null && getIntent().hasExtra("position")) {
            position = getIntent().getIntExtra("position", -1);
        }
        setTitle("去付款");
        initViews();
        // The receiver must be registered here because onDestroy unregisters it unconditionally.
        registerPaymentReceiver();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_plan_pay;
    }

    public IntentFilter paymentFilter;
    public BroadcastListener paymentListener;

    /**
     * Registers a BroadcastListener for the "payment_over" action and attaches a callback to it,
     * so the WeChat outcome reaches this activity.
     */
    public void registerPaymentReceiver() {
        paymentFilter = new IntentFilter();
        paymentFilter.addAction("payment_over");
        paymentListener = new BroadcastListener();
        this.registerReceiver(paymentListener, paymentFilter);
        this.paymentListener.registerListener("payment_over", new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                // The listener wraps the received Intent in the response object under the key
                // "intent"; broadcasts without a "code" extra are ignored.
                Intent intent = (Intent) getJsonObject().get("intent");
                if (intent != null && intent.hasExtra("code")) {
                    // Code 0 is handled as success and -2 only closes the popup, leaving the user
                    // on this screen. Any other value, including -1 when the extra cannot be read
                    // as an int, falls to the failure dialog.
                    switch (intent.getIntExtra("code", -1)) {
                        case -2:
                            if (payPopup != null) {
                                payPopup.dismiss();
                            }
                            break;
                        case 0:
                            if (payPopup != null) {
                                payPopup.dismiss();
                            }
                            Intent backIntent = new Intent();
                            backIntent.putExtra("position", PlanPay.this.position);
                            PlanPay.this.setResult(Activity.RESULT_OK, backIntent);
                            PlanPay.this.finish();
                            break;
                        default:
                            // The failure dialog shows the broadcast's "message" extra when
                            // present, otherwise a fixed text.
                            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
                            builder.setTitle("微信支付失败");
                            if (intent.hasExtra("message")) {
                                builder.setMessage(intent.getStringExtra("message"));
                            } else {
                                builder.setMessage("支付过程中出错，请稍后再试");
                            }
                            // The negative choice abandons payment: it closes the popup and
                            // finishes without setting a result.
                            builder.setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (payPopup != null) {
                                        payPopup.dismiss();
                                    }
                                    PlanPay.this.finish();
                                }
                            });
                            // The positive choice only closes the popup, so the activity stays
                            // open and the user can select the other method and pay again.
                            builder.setPositiveButton("换个支付方式", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if (payPopup != null) {
                                        payPopup.dismiss();
                                    }
                                }
                            });
                            builder.show();
                            break;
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

    @Override
    public void onDestroy() {
        // Pairs with registerPaymentReceiver in onCreate; the receiver would otherwise outlive the
        // activity.
        unregisterReceiver(paymentListener);
        super.onDestroy();
    }

    private void initViews() {
        moneyText = (TextView) findViewById(R.id.tv_money);
        Intent intent = getIntent();
        if (intent != null) {
            orderId = intent.getStringExtra("id");
            // orderId is null if the caller sent no "id" extra; both the price load and the pay
            // request use whatever value is read here.
            loadPrice();
        }
        weixinRadio = (RadioButton) findViewById(R.id.rb_weixin);
        zfbRadio = (RadioButton) findViewById(R.id.rb_zfb);
        weixinPayLayout = (LinearLayout) findViewById(R.id.ll_weixin_pay);
        weixinPayLayout.setOnClickListener(this);
        zfbPayLayout = (LinearLayout) findViewById(R.id.ll_zfb_pay);
        zfbPayLayout.setOnClickListener(this);

        zfbPayLayout.setOnClickListener(this);

        payButton = (Button) findViewById(R.id.btn_pay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The server is only contacted once selectPayType has set a channel.
                if (payChannel == -1) {
                    Toaster.showToast("请选择付款方式", appContext);
                } else {
                    new IoBookApi(appContext).payIoBook(orderId, payChannel, new ApiResponse() {
                        @Override
                        public ApiResponse parse() throws JSONException {
                            // Only a 200 response starts the SDK payment; other statuses reaching
                            // parse are ignored.
                            if (statusCode == 200) {
                                startPay(getJsonObject(), payButton);
                            }
                            return null;
                        }

                        @Override
                        public ApiResponse parseError() {
                            // Status 423 is handled like a completed payment: the caller gets
                            // RESULT_OK with the position and the screen closes. Other errors show
                            // the server's x-api-message header, decoded by AppUtils.decodeParam.
                            if (statusCode == 423) {
                                Intent intent = new Intent();
                                intent.putExtra("position", position);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                            }
                            return null;
                        }
                    });
                }

            }
        });
    }

    private void loadPrice() {
        new IoBookApi(appContext).loadIoBook(orderId, new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {
                JSONObject object = getJsonObject();
                if (object.has("price") && moneyText != null) {
                    // Formats the price with two decimals, for example 12.5 becomes "12.50". The
                    // response is ignored when it has no "price" field.
                    moneyText.setText(String.format(Locale.CHINA, "%.2f", object.getDouble("price")));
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
     * Dispatches the server's payment parameters by payChannel. Alipay needs a "request" string.
     * WeChat needs an "appid" and copies each optional field that is present. Any other channel
     * value does nothing. The view is only used to anchor the WeChat popup.
     */
    public void startPay(final JSONObject payInfo, View view) throws JSONException {
        switch (payChannel) {
            case PAY_ALIPAY:
                if (payInfo.has("request")) {
                    // PayTask.payV2 blocks until the Alipay flow ends, so it runs on a separate
                    // thread and the result is passed back to the main thread through payHandler.
                    final Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(PlanPay.this);
                            Map<String, String> result = null;
                            try {
                                // If "request" cannot be read, result stays null and a message
                                // with a null map is still posted.
                                result = alipay.payV2(payInfo.getString("request"), true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Message msg = new Message();
                            msg.what = 0;
                            msg.obj = result;
                            payHandler.sendMessage(msg);
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }

                break;
            case PAY_WECHAT:
                if (payInfo.has("appid")) {
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(this.appContext, payInfo.getString("appid"), true);
                    PayReq request = new PayReq();
                    request.appId = payInfo.getString("appid");
                    if (payInfo.has("partnerid")) {
                        request.partnerId = payInfo.getString("partnerid");
                    }
                    if (payInfo.has("prepayid")) {
                        request.prepayId = payInfo.getString("prepayid");
                    }
                    if (payInfo.has("package")) {
                        request.packageValue = payInfo.getString("package");
                    }
                    if (payInfo.has("noncestr")) {
                        request.nonceStr = payInfo.getString("noncestr");
                    }
                    if (payInfo.has("timestamp")) {
                        request.timeStamp = payInfo.getString("timestamp");
                    }
                    if (payInfo.has("sign")) {
                        // The signature is upper-cased with a fixed locale, so the result does not
                        // depend on the device language.
                        request.sign = payInfo.getString("sign").toUpperCase(Locale.CHINA);
                    }
                    // The WeChat result does not come back from sendReq; it arrives later as the
                    // "payment_over" broadcast handled in registerPaymentReceiver.
                    wxApi.sendReq(request);
                    if (payPopup != null) {
                        payPopup.showAtGravity(view);
                    }
                }
                break;
        }

    }

    @SuppressLint("HandlerLeak")
    public Handler payHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // msg.obj is the result map posted by the Alipay thread in startPay.
            AlipayResult result = new AlipayResult((Map<String, String>) msg.obj);
            String resultInfo = result.getResultStatus();
            // 判断resultStatus 为“9000”则代表支付成功
            if (TextUtils.equals(resultInfo, "9000")) {
                Intent intent = new Intent();
                intent.putExtra("position", position);
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else {
                // A "6001" status leaves the screen silently. Every other non-success status shows
                // a failure toast with the result's memo appended.
                if (!TextUtils.equals(resultInfo, "6001")) {
                    Toaster.showToast("支付失败，" + result.getMemo(), appContext);
                }
            }
        }
    };

    @Override
    public void onClick(View view) {
        // Layout ids are turned into selectPayType types here: the WeChat row is type 0 and the
        // Alipay row is type 1.
        switch (view.getId()) {
            case R.id.ll_weixin_pay:
                selectPayType(0);
                break;
            case R.id.ll_zfb_pay:
                selectPayType(1);
                break;
        }
    }

    /**
     * Builds the full-screen mask popup that startPay shows after handing a request to WeChat. It
     * must be called before startPay, or that popup is simply skipped.
     */
    public void showPayPopup() {
        payPopup = new CustomPopup.Builder()
                .setContext(appContext)
                .setLayoutId(R.layout.pop_pay_mask)
                .setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
                .setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
                .setGravity(Gravity.NO_GRAVITY)
                .setHandler(payHandler)
                .setTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning false leaves touches unconsumed by this listener.
                        return false;
                    }
                })
                .build();
    }

    /**
     * The type is not the channel: type 0 (WeChat row) sets PAY_WECHAT, which is 1, and type 1
     * (Alipay row) sets PAY_ALIPAY, which is 0. Only one radio button is checked at a time.
     */
    public void selectPayType(int type) {
        switch (type) {
            case 0:
                payChannel = 1;
                weixinRadio.setChecked(true);
                zfbRadio.setChecked(false);
                break;
            case 1:
                payChannel = 0;
                weixinRadio.setChecked(false);
                zfbRadio.setChecked(true);
                break;
            // Type 2 clears both radio buttons and stores channel 2. startPay has no case for 2,
            // so pressing pay then sends the request but does nothing with the reply.
            case 2:
                payChannel = 2;
                weixinRadio.setChecked(false);
                zfbRadio.setChecked(false);
                break;
        }
    }
}
