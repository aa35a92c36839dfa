/*
 * Binds one order line from the row JSON and its required "detail" object. It shows the goods
 * image, quantity, name and unit price, and computes the line total as price times quantity.
 * getJSONObject throws when "detail" is missing, so nothing is bound for such a row.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderGoodsViewHolder extends JsonViewHolder {
    private Context context;
    private ImageView goodsImage;
    private TextView goodsTitle;
    private TextView goodsPrice;
    private TextView totalPrice;
    private TextView number;

    public OrderGoodsViewHolder(View itemView, Context context) {
        super(itemView);
        this.context = context;
        goodsImage = (ImageView) itemView.findViewById(R.id.goods_image);
        goodsTitle = (TextView) itemView.findViewById(R.id.goods_title);
        goodsPrice = (TextView) itemView.findViewById(R.id.goods_price);
        totalPrice = (TextView) itemView.findViewById(R.id.total_price);
        number = (TextView) itemView.findViewById(R.id.number);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        JSONObject data = json.getJSONObject("detail");
        if (goodsImage != null && data.has("image")) {
            // "image" holds comma-separated ids, and only the first is shown.
            String[] images = data.getString("image").split(",");
            if (images.length > 0) {
                int imageId = ValidationUtils.parseIntOrZero(images[0]);
                // Width and height are both 75dp in pixels. At density 3 the URL asks for 225 by
                // 225.
                Uri imageUri = Uri.parse(ImageApi.buildImageUrl(imageId, ImageApi.putParam(ImageApi.newParams("w", 75 * AppUtils.getDensity(context)), "h", 75 * AppUtils.getDensity(context))));
                goodsImage.setImageURI(imageUri);
            }
        }

        // count stays 0 when the number view or key is missing, which makes the total 0.
        int count = 0;
        if (number != null && json.has("number")) {
            number.setText(String.format(Locale.CHINA, "%d", json.getInt("number")));
            count = json.getInt("number");
        }

        if (goodsTitle != null && data.has("name")) {
            goodsTitle.setText(data.getString("name"));
        }

        // price stays 0 without the price view or key, which also gives a total of 0.
        double price = 0;
        if (goodsPrice != null && data.has("price")) {
            goodsPrice.setText(String.format(Locale.CHINA, "单价 ¥%.2f", data.getDouble("price")));
            price = data.getDouble("price");
        }

        if (totalPrice != null) {
            // For example, a price of 12.5 and a count of 3 give "¥37.50".
            totalPrice.setText(String.format(Locale.CHINA, "¥%.2f", price * count));
        }
    }
}
