/*
 * Lets the user pick a quantity of one product and add it to a member's cart. onPostCreate reads
 * the product JSON and ids from the intent and fills the views. add, cut and the text watcher keep
 * number in step with the input field. confirm saves through Cart and, on success, returns the
 * quantity and "view_id" to the caller with RESULT_OK.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cc.eltanix.bridge.Toaster;
import cc.eltanix.core.ApiResponse;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.Cart;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CartAdd extends BaseActivity {

    public static final int LAYOUT_ID = R.layout.activity_cart_add;

    SimpleDraweeView imageView;
    TextView titleView;
    TextView categoryView;
    TextView priceView;
    EditText numberInput;
    Cart cartStore;
    JSONObject goods;
    int memberId = 0;
    int goodsId = 0;
    /**
     * number starts at 1, and onPostCreate writes that value into the input field.
     */
    int number = 1;
    /**
     * viewId is returned unchanged in the result intent, so the caller can match the result to the
     * view that opened this screen.
     */
    int viewId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyLightStatusBar();
        // The fullscreen layout flag lets the content draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected int getLayoutId() {
        return LAYOUT_ID;
    }


    @Override
    protected void onPostCreate() {
        imageView = (SimpleDraweeView) findViewById(R.id.goods_image);
        titleView = (TextView) findViewById(R.id.goods_title);
        categoryView = (TextView) findViewById(R.id.category_title);
        numberInput = (EditText) findViewById(R.id.number_input);
        priceView = (TextView) findViewById(R.id.price);

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.hasExtra("member")) {
                memberId = intent.getIntExtra("member", 0);
            }
            // The "{}" default makes goods an empty object when there is no "item" extra. If
            // "item" is not valid JSON, goods stays null, and the display block below is skipped
            // in both cases.
            String itemStr = "{}";
            if (intent.hasExtra("item")) {
                itemStr = intent.getStringExtra("item");
            }
            try {
                goods = new JSONObject(itemStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (intent.hasExtra("id")) {
                goodsId = intent.getIntExtra("id", 0);
            }
            if (intent.hasExtra("category_title")) {
                categoryView.setText(intent.getStringExtra("category_title"));
            }
            if (intent.hasExtra("view_id")) {
                viewId = intent.getIntExtra("view_id", 0);
            }else{
                viewId=0;
            }
        }
        if (numberInput != null) {
            numberInput.setText(String.format(Locale.CHINA, "%d", number));
        }
        if (goods != null && goods.length() > 0) {
            if (goods.has("name") && titleView != null) {
                try {
                    titleView.setText(goods.getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (goods.has("image") && imageView != null) {
                try {
                    // "image" holds comma-separated values, and only the first is used. It is
                    // parsed as an int (0 when not numeric) and requested at 75 × density pixels
                    // on each side; for example, density 2.0 gives 150 × 150.
                    String[] images = goods.getString("image").split(",");
                    if (images.length > 0) {
                        Uri imageUri = Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(images[0]),
                                ImageApi.putParam(ImageApi.newParams("w", AppUtils.getDensity(appContext) * 75.0F), "h", AppUtils.getDensity(appContext) * 75.0F)));
                        imageView.setImageURI(imageUri);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (goods.has("price") && priceView != null) {
                try {
                    // The price is shown with two decimals; for example, 12.5 becomes "12.50".
                    priceView.setText(String.format(Locale.CHINA, "%.2f", goods.getDouble("price")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // memberId is 0 when the intent has no "member" extra.
        cartStore = new Cart(memberId);

        numberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String inputStr = numberInput.getText().toString();
                // Empty text, "0" or non-numeric text all set number to 0. confirm raises 0 back
                // to 1 before saving.
                if (!inputStr.equals("") && ValidationUtils.parseIntOrZero(inputStr) >= 1) {
                    number = ValidationUtils.parseIntOrZero(inputStr);
                } else {
                    number = 0;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void back(View view) {
        setResult(RESULT_CANCELED);
        super.back(view);
    }

    public void add(View view) {
        // Rewriting the field fires the text watcher, which parses the same value back into
        // number.
        number++;
        numberInput.setText(String.format(Locale.CHINA, "%d", number));
    }

    public void cut(View view) {
        // The quantity never goes below 1 through this button.
        number--;
        if (number < 1) {
            number = 1;
        }
        numberInput.setText(String.format(Locale.CHINA, "%d", number));
    }

    public void confirm(View view) {
        // This clamp covers a field that was left empty or set to 0.
        if (number < 1) {
            numberInput.setText("1");
            number = 1;
        }

        try {
            cartStore.add(goodsId, number, goods).save(new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    // The quantity returned is re-read from the field and raised to 1 when it is
                    // lower.
                    number = ValidationUtils.parseIntOrZero(numberInput.getText().toString());
                    if (number < 1) {
                        number = 1;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("number", number);
                    intent.putExtra("view_id", viewId);

                    setResult(RESULT_OK, intent);
                    finish();
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    // finish runs without setResult here, so the caller receives the default
                    // RESULT_CANCELED.
                    Toaster.showToast("添加购物车失败", appContext);
                    finish();
                    return null;

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
