/*
 * Shows JSON items as goods rows. Each row is inflated from item_mall_goods into a
 * MallGoodsHolder2 that receives the touch listener given to the constructor. Binding passes the
 * holder its position first and then the JSON item at that position.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.MallGoodsHolder2;

import org.json.JSONException;

import cc.eltanix.Listener.SimpleTouchListener;

public class GoodsAdapter2 extends JsonListAdapter {
    /**
     * Handed to every holder at creation time, so reassigning it later only reaches holders
     * created afterwards.
     */
    public SimpleTouchListener listener;
    public GoodsAdapter2(Context context, SimpleTouchListener listener) {
        super(context);
        this.listener = listener;
    }

    public MallGoodsHolder2 createGoodsHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mall_goods, parent, false);
        return new MallGoodsHolder2(view, listener);
    }


    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return createGoodsHolder(parent, viewType);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        // Positions outside 0 to getItemCount() - 1, such as -1, are skipped silently instead of
        // throwing.
        if (position > -1 && position < getItemCount()) {
            try {
                // Only MallGoodsHolder2 instances come from createJsonViewHolder, so this cast
                // holds for holders created by this adapter.
                MallGoodsHolder2 goodsHolder = (MallGoodsHolder2) holder;
                goodsHolder.setPosition(position);
                holder.bind(getItem(position));
            } catch (JSONException je) {
                je.printStackTrace();
            }

        }
    }
}
