/*
 * Shows a pickup screen with the order number, the item count and a QR image for the pickup code,
 * all taken from the intent that started it. The QR picture is loaded from an external generator
 * URL that carries the code as a query parameter.
 */
package com.cynorio.car.controllers.activities.Product;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.controllers.BaseActivity;

import java.util.Locale;

public class Qr extends BaseActivity {
    public static final int LAYOUT_RES = R.layout.activity_qr;

    SimpleDraweeView qrImageView;
    TextView amountView, orderNoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_qr;
    }

    @Override
    public void onPostCreate() {
        this.setTitle("提货");

        Intent data = this.getIntent();
        String code = "";

        qrImageView = (SimpleDraweeView) findViewById(R.id.qr_image);
        amountView = (TextView) findViewById(R.id.amount);
        orderNoView = (TextView) findViewById(R.id.order_no);

        if (data != null) {
            if (data.hasExtra("code")) {
                code = data.getStringExtra("code");
            }

            if (data.hasExtra("order_no") && orderNoView != null) {
                orderNoView.setText(data.getStringExtra("order_no"));
            }

            if (data.hasExtra("size") && amountView != null) {
                // The count falls back to 0 when the extra holds no int, and it is formatted with
                // the Chinese locale and a unit suffix.
                amountView.setText(String.format(Locale.CHINA, "%d 件", data.getIntExtra("size", 0)));
            }
        }

        // Uri.encode percent-escapes the code, so characters such as & or spaces cannot break the
        // query string.
        if (qrImageView != null)
            qrImageView.setImageURI(Uri.parse("https://tool.oschina.net/action/qrcode/generate?data="+Uri.encode(code)+"&output=image%2Fpng&error=Q&type=6&margin=0&size=4"));
    }
}
