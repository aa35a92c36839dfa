/*
 * Shows one item from the points goods list in a row and reports taps on the row or its exchange
 * button. bind reads everything from the nested goods object, and only when that object exists
 * does it attach this holder as click listener. onClick forwards the tapped view and the position
 * set through setPosition to the SimpleTouchListener callback, so setPosition has to be kept in
 * step with each bind.
 */
package com.cynorio.car.views;

import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cc.eltanix.Listener.SimpleTouchListener;
import cc.eltanix.services.ValidationUtils;
import cc.eltanix.widget.MTextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.api.ImageApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 积分商品列表
 *
 * */
public class MallGoodsHolder2 extends JsonViewHolder implements View.OnClickListener {
    public SimpleDraweeView goodsImage;
    public MTextView goodsName;
    public TextView goodsScores;
    public TextView referPrice;
    public Button exchangeButton;

    /**
     * Index handed to the callback on click; bind never changes it.
     */
    public int position;
    public void setPosition(int position){
        this.position  =position;
    }

    public View mallItem;
    public SimpleTouchListener listener;
    public MallGoodsHolder2(View itemView, SimpleTouchListener listener) {
        super(itemView);
        this.mallItem = itemView.findViewById(R.id.mall_item);
        this.goodsImage = (SimpleDraweeView) itemView.findViewById(R.id.mall_goods_image);
        this.goodsName = (MTextView) itemView.findViewById(R.id.goods_name);
        this.goodsScores = (TextView) itemView.findViewById(R.id.goods_scores);
        this.referPrice = (TextView) itemView.findViewById(R.id.refer_price);
        this.exchangeButton = (Button)itemView.findViewById(R.id.go_exchange);
        this.listener = listener;
    }

    @Override
    public void bind(JSONObject data) throws JSONException {
        if(data.has("goods")){
            JSONObject goods = data.getJSONObject("goods");
            if(this.goodsName!=null && goods.has("name")){
                this.goodsName.setMText(goods.getString("name"));
            }
            if(this.referPrice!=null && goods.has("reference_price")){
                this.referPrice.setText(goods.getString("reference_price"));
                // setFlags replaces the paint's whole flag set with strike-through plus
                // anti-aliasing, so the reference price is drawn crossed out.
                this.referPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            }
            if(this.goodsScores!=null && goods.has("score")){
                this.goodsScores.setText(goods.getString("score"));
            }
            if(goods.has("image")){
                String images = goods.getString("image");
                // image is a comma-separated list and only the first entry is shown, so "31,32"
                // loads entry 31.
                String[] urlImages = images.split(",");
                if(this.goodsImage!=null && urlImages.length>0){
                    // The first entry goes through ValidationUtils.parseIntOrZero, and ImageApi
                    // builds the URL with an h parameter of 210.
                    this.goodsImage.setImageURI(Uri.parse(
                            ImageApi.buildImageUrl(ValidationUtils.parseIntOrZero(urlImages[0]), ImageApi.newParams("h", 210f))
                    ));
                }
            }
            if(this.exchangeButton!=null){
                // Listeners are attached only inside the goods branch, so a recycled row bound
                // without goods keeps those an earlier bind attached.
                this.exchangeButton.setOnClickListener(this);
            }
            if(this.mallItem!=null){
                this.mallItem.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if(this.listener!=null){
            try {
                this.listener.callback.onItemClick(v,position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
