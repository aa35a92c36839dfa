package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.GoodsViewHolder;
import com.cynorio.car.views.JsonViewHolder;

import org.json.JSONException;

/**
 * Goods list adapter built on JsonListAdapter that creates GoodsViewHolder rows from
 * item_yitu_mall_list. Before binding, it gives each holder the adapter's context and its row
 * position.
 */
public class MallAdapter extends JsonListAdapter<JsonViewHolder> {
    public MallAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflates with the adapter's stored context rather than the parent's, unlike the other
        // adapters here.
        View view = LayoutInflater.from(context).inflate(R.layout.item_yitu_mall_list, viewGroup, false);
        return new GoodsViewHolder(view);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && position < items.size()) {
            // The casts hold because createJsonViewHolder only returns GoodsViewHolder; a
            // JSONException from bind is printed and swallowed.
            try {
                ((GoodsViewHolder) holder).setContext(context);
                ((GoodsViewHolder) holder).setPosition(position);
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
