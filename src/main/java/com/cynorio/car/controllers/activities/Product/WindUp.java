/*
 * Checkout screen that turns the goods passed in the "data" extra into rows, a grand total and a
 * goods-id-to-quantity map, then places the order. onPostCreate reads the extras, binds views,
 * starts the default-address request and renders the goods. The pay button reads selfPickup,
 * addressId and cartItems, which are filled by the delivery toggles, the address response and
 * renderGoods. A successful order either clears the member's cart first or goes straight to
 * payment, based on the fromCart extra. Picking an address on the Address screen reloads the
 * default address through onActivityResult.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.core.ConsoleLog;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.loopj.android.http.RequestParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.Address2;
import com.cynorio.car.api.Cart;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.api.OrderApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.controllers.activities.Login;
import com.cynorio.car.controllers.activities.Profile.Address;
import com.cynorio.car.controllers.activities.maintain.Pay;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WindUp extends BaseActivity {

    public static final int layoutId = R.layout.activity_wind_up;
    public JSONObject orderData;
    public LinearLayout goodsList;
    public TextView totalFeeView;
    Button payButton;
    public View logisticsOption;
    public View selfPickupOption;
    public View addressBlock;
    public TextView addressText;
    private int memberId;
    private int addressId;
    /**
     * False means logistics delivery, which needs an address; true means self pickup, which hides
     * the address block.
     */
    private boolean selfPickup = false;
    /**
     * Filled only by renderGoods, as goods id string to quantity; sent as the "goods" order
     * parameter.
     */
    private JSONObject cartItems = new JSONObject();
    private boolean fromCart = true;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_wind_up;
    }

    @Override
    public void onPostCreate() {

        setTitle("结算");
        Intent intent = null;
        if (getIntent() != null) {
            intent = getIntent();
        }
        if (intent != null && intent.hasExtra("data")) {
            try {
                // Malformed JSON leaves orderData null, so renderGoods is skipped and the order
                // goes out with an empty goods map.
                orderData = new JSONObject(intent.getStringExtra("data"));
            } catch (JSONException e) {
                orderData = null;
            }
        }

        if (intent != null && intent.hasExtra("member")) {
            memberId = intent.getIntExtra("member", 0);
        }

        // When the extra is absent the screen assumes it came from the cart, so the cart is
        // cleared after ordering.
        if (intent != null && intent.hasExtra("fromCart")) {
            fromCart = intent.getBooleanExtra("fromCart", false);
        } else {
            fromCart = true;
        }

        bindViews();

        // The request runs asynchronously; addressId stays 0 until its response arrives.
        loadDefaultAddress();

        if (orderData != null && orderData.length() > 0) {
            try {
                renderGoods();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    public void bindViews() {
        payButton = findViewById(R.id.go_pay);
        totalFeeView = findViewById(R.id.total_fee);
        goodsList = findViewById(R.id.goods_list);

        selfPickupOption = findViewById(R.id.send_by_self);
        logisticsOption = findViewById(R.id.send_by_logistics);
        addressBlock = findViewById(R.id.address_block);
        addressText = findViewById(R.id.address_text);

        selfPickupOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each toggle acts only when the choice actually changes, so repeated taps do not
                // redraw.
                if (!selfPickup) {
                    selfPickup = true;
                    updateDeliveryChoice();
                }

            }
        });

        logisticsOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selfPickup) {
                    selfPickup = false;
                    updateDeliveryChoice();
                }
            }
        });

        addressBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WindUp.this, Address.class);
                startActivityForResult(intent, 0);
            }
        });

        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RequestParams params = new RequestParams();
                // pickup_type 1 sends no address. pickup_type 0 sends addressId, which is still 0
                // if no address has loaded yet.
                if (selfPickup) {
                    params.put("pickup_type", 1);
                } else {
                    params.put("pickup_type", 0);
                    params.put("address", addressId);
                }
                params.put("goods", cartItems.toString());

                final OrderApi orderApi = new OrderApi(appContext);

                orderApi.add(params, new ApiResponse() {
                    @Override
                    public ApiResponse parse() throws JSONException {
                        JSONObject order = this.getJsonObject();
                        if (order != null && order.has("id")) {
                            // With no positive member extra, the id is taken from the locally
                            // stored member, so the Cart is built for that member.
                            if (memberId < 1) {
                                JSONObject local = localStore.getJson("member");
                                if (local != null && local.has("id") && local.getInt("id") > 0) {
                                    memberId = local.getInt("id");
                                }
                            }

                            if (fromCart) {
                                Cart cart = new Cart(memberId);
                                // Payment starts only after the emptied cart saves; if the save
                                // fails, the error is logged and the screen stays open.
                                cart.reset().save(new ApiResponse() {
                                    @Override
                                    public ApiResponse parse() throws JSONException {
                                        startPayment(order);
                                        return null;
                                    }

                                    @Override
                                    public ApiResponse parseError() {
                                        ConsoleLog.log("下单成功，购物车清空失败");
                                        return null;
                                    }
                                });
                            } else {
                                startPayment(order);
                            }


                        } else {
                            Toaster.showToast("系统正忙，等等在试试吧", appContext);
                        }

                        return null;
                    }

                    @Override
                    public ApiResponse parseError() {
                        // A 401 or 403 response sends the user to Login; any other error shows the
                        // decoded x-api-message header as a toast.
                        if (this.statusCode == 401 || this.statusCode == 403) {
                            Intent intent = new Intent(WindUp.this, Login.class);
                            startActivity(intent);
                        } else {
                            Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                        }
                        return null;
                    }
                });
            }
        });

        // Called once at bind time so the initial state (logistics, address visible, "2" tags
        // shown) matches selfPickup = false.
        updateDeliveryChoice();
    }

    public void startPayment(JSONObject order) throws JSONException {
        Intent intent = new Intent(WindUp.this, Pay.class);
        intent.putExtra("id", order.getInt("id"));
        intent.putExtra("position", "-1");
        intent.putExtra("isGoodsOrder", true);
        intent.putExtra("fee", order.getDouble("fee"));
        intent.putExtra("goBack", false);
        WindUp.this.startActivity(intent);
        // The checkout screen closes once payment opens, so Back does not return to it.
        WindUp.this.finish();
    }

    // Both options hold views tagged "1" (self pickup chosen) and "2" (logistics chosen)
    public void updateDeliveryChoice() {
        String hiddenTag, shownTag;
        if (selfPickup) {
            addressBlock.setVisibility(View.GONE);
            shownTag = "1";
            hiddenTag = "2";
        } else {
            addressBlock.setVisibility(View.VISIBLE);
            hiddenTag = "1";
            shownTag = "2";
        }

        View tagged = logisticsOption.findViewWithTag(shownTag);
        if (tagged != null && tagged.getVisibility() == View.GONE) {
            tagged.setVisibility(View.VISIBLE);
        }

        tagged = selfPickupOption.findViewWithTag(shownTag);
        if (tagged != null && tagged.getVisibility() == View.GONE) {
            tagged.setVisibility(View.VISIBLE);
        }

        tagged = logisticsOption.findViewWithTag(hiddenTag);
        if (tagged != null && tagged.getVisibility() == View.VISIBLE) {
            tagged.setVisibility(View.GONE);
        }

        tagged = selfPickupOption.findViewWithTag(hiddenTag);
        if (tagged != null && tagged.getVisibility() == View.VISIBLE) {
            tagged.setVisibility(View.GONE);
        }
    }

    public void loadDefaultAddress() {
        // Reset before each load, so an empty address list leaves the order without an address id
        // instead of a stale one.
        addressId = 0;
        Address2 address = new Address2(appContext);
        address.loadAddresses(new ApiResponse() {
            @Override
            public ApiResponse parse() throws JSONException {

                JSONArray list = this.getJsonArray();
                if (list.length() > 0) {
                    // Only the first address returned is used.
                    JSONObject addressData = list.getJSONObject(0);
                    List<String> addressTexts = new ArrayList<>();
                    if (addressData.has("province_name")) {
                        addressTexts.add(addressData.getString("province_name"));
                    }
                    if (addressData.has("city_name")) {
                        addressTexts.add(addressData.getString("city_name"));
                    }
                    if (addressData.has("district_name")) {
                        addressTexts.add(addressData.getString("district_name"));
                    }
                    // The parts are joined with no separator. For example, province "A", city "B",
                    // district "C" and street "D" give "ABCD".
                    String addressLine = TextUtils.join("", addressTexts);
                    if (addressData.has("address")) {
                        JSONObject addressObj = addressData.getJSONObject("address");
                        if (addressObj != null && addressObj.has("address")) {
                            String addr = addressObj.getString("address");
                            addressLine = addressLine + addr;
                        }
                        if (addressObj != null && addressObj.has("id")) {
                            addressId = addressObj.getInt("id");
                        }

                    }

                    // With no address parts at all, the label shows a prompt to set an address
                    // instead of an empty line.
                    if (addressLine.length() < 1) {
                        addressText.setText("前往设置地址");
                    } else {
                        addressText.setText(addressLine);
                    }

                }
                return null;
            }

            @Override
            public ApiResponse parseError() {
                if (this.statusCode == 401 || this.statusCode == 403) {
                    Intent intent = new Intent(WindUp.this, Login.class);
                    startActivity(intent);
                } else {
                    Toaster.showToast(AppUtils.decodeParam(getHeader("x-api-message")), appContext);
                }
                return null;
            }
        });
    }

    public void renderGoods() throws JSONException {
        // Every value under each key must be a JSON object; otherwise getJSONObject throws,
        // rendering stops, and the rows already added stay on screen.
        Iterator<?> it = orderData.keys();
        double totalFee = 0.00;
        while (it.hasNext()) {
            String key = it.next().toString();
            JSONObject item = orderData.getJSONObject(key);
            // The row is inflated against the list for its layout params but not attached, then
            // added by hand.
            View row = LayoutInflater.from(appContext).inflate(R.layout.item_wind_up, goodsList, false);
            if (goodsList != null) {
                goodsList.addView(row);
            }

            TextView title = row.findViewById(R.id.goods_title);
            SimpleDraweeView image = row.findViewById(R.id.goods_image);
            TextView price = row.findViewById(R.id.goods_price),
                    amountView = row.findViewById(R.id.amount),
                    goodTotalPrice = row.findViewById(R.id.total_price);
            // A missing price or number counts as 0, so that item adds nothing to the total. For
            // example, price 12.5 with number 3 shows ¥37.50 and adds 37.5.
            double unitPrice = 0.00;
            int goodId = 0, amount = 0;
            if (amountView != null && item.has("number")) {
                amountView.setText(String.format(Locale.CHINA, "数量 %d", item.getInt("number")));
                amount = item.getInt("number");
            }
            if (item.has("detail")) {
                JSONObject detail = item.getJSONObject("detail");
                if (detail.has("id")) {
                    goodId = detail.getInt("id");
                }
                if (title != null && detail.has("name")) {
                    title.setText(detail.getString("name"));
                }
                if (image != null && detail.has("image")) {
                    String[] imageIds = detail.getString("image").split(",");
                    if (imageIds.length > 0) {
                        // The image field is a comma-separated id list and only the first id is
                        // shown, requested at 75 dp square. At density 2 that is 150 × 150 px.
                        Uri url = Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imageIds[0]), ImageApi.putParam(ImageApi.newParams("w", 75.0f * AppUtils.getDensity(appContext)), "h", 75.0f * AppUtils.getDensity(appContext))));
                        image.setImageURI(url);
                    }
                }

                if (price != null && detail.has("price")) {
                    price.setText(String.format(Locale.CHINA, "单价 ¥%.2f", detail.getDouble("price")));
                    unitPrice = detail.getDouble("price");
                }

            }

            if (goodTotalPrice != null) {
                goodTotalPrice.setText(String.format(Locale.CHINA, "¥%.2f", unitPrice * amount));
            }
            totalFee += unitPrice * amount;

            // Items without a positive id still count toward the total but are left out of the
            // order's goods map.
            if (goodId > 0) {
                // Keys are id strings, so two entries for the same goods id keep only the later
                // quantity.
                cartItems.put(goodId + "", amount);
            }
        }

        if (totalFeeView != null) {
            // The grand total is shown to two decimals, without the currency sign used on each
            // row.
            totalFeeView.setText(String.format(Locale.CHINA, "%.2f", totalFee));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reload the address after one was picked
        if (resultCode == RESULT_OK) {
            // Request code 0 is the one used when the address block opens the Address screen.
            if (requestCode == 0) {
                loadDefaultAddress();
            }
        }
    }

}
