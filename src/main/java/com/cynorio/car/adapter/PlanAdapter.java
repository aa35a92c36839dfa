package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.PackageHolder;

import org.json.JSONException;

import cc.eltanix.Listener.SimpleTouchListener;

/**
 * Plan list adapter producing PackageHolder rows from item_plan. Every holder gets the shared
 * touch listener and the selectable flag fixed at construction, and learns its position on each
 * bind.
 */
public class PlanAdapter extends JsonListAdapter<PackageHolder> {

    public SimpleTouchListener listener;
    /**
     * Read only when a holder is created, so each holder keeps the value it was given.
     */
    boolean selectable = false;

    public PlanAdapter(Context ctx, SimpleTouchListener listener, boolean selectable) {
        super(ctx);
        this.selectable = selectable;
        this.listener = listener;
    }

    @Override
    public PackageHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_plan, viewGroup, false);
        return new PackageHolder(v, listener, selectable);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && position < getItemCount()) {
            // Here the position is set after bind rather than before, so a JSONException from bind
            // also skips setPosition.
            try {
                holder.bind(items.get(position));
                ((PackageHolder) holder).setPosition(position);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
