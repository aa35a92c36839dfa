/*
 * Fills a goods row from a JSON object whose "goods" object holds the image, name, price and view
 * count, while the sale count sits at the top level. Views are found once in the constructor.
 * setContext has to be called before bind, because the image height is derived from that context's
 * density.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GoodsViewHolder extends JsonViewHolder {

    Context context;
    SimpleDraweeView mallImage;
    /**
     * Stays -1 until setPosition is called; bind does not read it.
     */
    int position = -1;

    private TextView titleText;
    private TextView priceText;
    private TextView viewNumberText;
    private TextView saledNumberText;

    public GoodsViewHolder(View itemView) {
        super(itemView);
        mallImage = (SimpleDraweeView) itemView.findViewById(R.id.mall_image);
        titleText = (TextView) itemView.findViewById(R.id.goods_title);
        priceText = (TextView) itemView.findViewById(R.id.goods_price);
        viewNumberText = (TextView) itemView.findViewById(R.id.view_number);
        saledNumberText = (TextView) itemView.findViewById(R.id.saled_number);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public void bind(JSONObject data) throws JSONException {

        JSONObject goodsObject = null;

        if (data.has("goods")) {
            goodsObject = data.getJSONObject("goods");
        }

        // A missing sale count shows "0" rather than keeping a recycled row's earlier value.
        if (saledNumberText != null && data.has("sale_number")) {
            saledNumberText.setText(String.format(Locale.CHINA, "%d", data.getInt("sale_number")));
        } else if(saledNumberText!=null) {
            saledNumberText.setText("0");
        }


        if (mallImage != null && goodsObject != null && goodsObject.has("image")) {

            // Only the first comma-separated id is loaded, at a height of 90 dp in pixels, e.g.
            // 180 at density 2.
            String[] imgs = goodsObject.getString("image").split(",");
            mallImage.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(imgs[0]), ImageApi.newParams("h", 90 * AppUtils.getDensity(context)))));

        }


        if (titleText != null && goodsObject != null && goodsObject.has("name")) {
            titleText.setText(goodsObject.getString("name"));
        }

        if (priceText != null && goodsObject != null && goodsObject.has("price")) {
            // The price is shown as the raw string, so any decimal formatting comes from the data.
            priceText.setText(String.format(Locale.CHINA, "%s", goodsObject.getString("price")));
        }

        // A missing goods object or a missing view_number also falls through to "0".
        if (viewNumberText != null && goodsObject != null && goodsObject.has("view_number")) {
            viewNumberText.setText(goodsObject.getString("view_number"));
        } else if(viewNumberText!=null){
            viewNumberText.setText("0");
        }
    }
}
