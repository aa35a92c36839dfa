/*
 * Wraps one goods row view without an adapter base class. The constructor finds the image, name,
 * price, reference price, quantity and divider views, strikes through the reference price and
 * makes the whole row clickable. bindData reads a goods object and an optional plangoods object
 * from the JSON and records the goods id. onClick sends that id as the id extra of an Intent that
 * opens the Goods activity. getView returns the root view so a caller can place it in a container.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.activities.Goods;
import cc.eltanix.services.AppUtils;
import cc.eltanix.services.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MallGoodsHolder implements View.OnClickListener {
    public SimpleDraweeView imageView;
    public TextView priceView,nameView,referPriceView,numberView;
    public View itemView,dividerView;
    public Context context;
    /**
     * Id sent to Goods on click; it stays 0 until bindData finds goods.id.
     */
    public int goodsId;

    public MallGoodsHolder(Context context, View view) {

        this.context = context;
        this.numberView = (TextView)view.findViewById(R.id.number);
        this.priceView = (TextView)view.findViewById(R.id.price);
        this.referPriceView = (TextView)view.findViewById(R.id.refer_price);
        this.nameView = (TextView)view.findViewById(R.id.goods_name);
        this.imageView = (SimpleDraweeView)view.findViewById(R.id.mall_goods_image);
        this.dividerView = view.findViewById(R.id.divide_line);
        view.setOnClickListener(this);
        itemView = view;
        // setFlags replaces the paint's whole flag set, so ANTI_ALIAS_FLAG is passed together with
        // the strike-through flag.
        referPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG| Paint.ANTI_ALIAS_FLAG);
        goodsId = 0;
    }

    public void bindData(JSONObject json) throws JSONException {

        if (json.has("goods")){
            JSONObject goods = json.getJSONObject("goods");
            if (goods.has("id")){
                goodsId = goods.getInt("id");
            }

            // Only a true isLast hides the divider; a false or absent isLast leaves its visibility
            // as it was.
            if (json.has("isLast")&&json.getBoolean("isLast")){
                dividerView.setVisibility(View.GONE);
            }

            if (goods.has("name")&&nameView!=null){
                nameView.setText(goods.getString("name"));
            }

            if (goods.has("reference_price")&&referPriceView!=null){
                // Prices use the default locale with two decimals, e.g. 59.9 becomes 59.90.
                referPriceView.setText(String.format("%.2f",goods.getDouble("reference_price")));
            }

            if(goods.has("price")&&priceView!=null){
                priceView.setText(String.format("%.2f",goods.getDouble("price")));
            }

            if (goods.has("image")){
                String[] images = goods.getString("image").split(",");
                if (images.length>0){
                    // The first id in the comma-separated image field is requested at a height of
                    // 79 times the screen density from AppUtils.getDensity, e.g. 158 at a density
                    // of 2.
                    imageView.setImageURI(Uri.parse(ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(images[0]), ImageApi.newParams("h", 79*AppUtils.getDensity(context)))));
                }
            }
        }

        if (json.has("plangoods")){
            JSONObject standardGoods = json.getJSONObject("plangoods");
            if (numberView != null) {
                // The quantity defaults to ×1 and is replaced only by a positive number, so 0, a
                // negative value or a missing key all show ×1.
                String numberText = "×1";
                if (standardGoods.has("number") && standardGoods.getInt("number") > 0) {
                    numberText = "×" + standardGoods.getInt("number");
                }
                numberView.setText(numberText);
            }
        }


    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(context, Goods.class);
        intent.putExtra("id",goodsId);
        context.startActivity(intent);
    }

    public View getView() {
        return itemView;
    }
}
