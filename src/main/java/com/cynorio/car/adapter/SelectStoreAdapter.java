package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.StoreViewHolder;

import org.json.JSONException;

import cc.eltanix.Listener.SimpleTouchListener;

/**
 * Store picker list whose rows are StoreViewHolder views from item_select_store. Each holder is
 * created with the adapter's context and a shared touch listener and is given its position before
 * each bind. removeAt drops a row with an item animation.
 */
public class SelectStoreAdapter extends JsonListAdapter<StoreViewHolder> {

    public SimpleTouchListener listener;

    /**
     * Out-of-range positions are ignored. notifyItemRemoved does not rebind the rows below, so
     * their holders keep their old positions until they are bound again.
     */
    public void removeAt(int position) {
        if (position > -1 && position < getItemCount()) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public SelectStoreAdapter(Context ctx, SimpleTouchListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    public StoreViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_select_store, viewGroup, false);
        return new StoreViewHolder(v, context, listener);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && position < getItemCount()) {
            try {
                ((StoreViewHolder) holder).setPosition(position);
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
