/*
 * Shows the user's cars as JSON rows through CarViewHolder, in one of two layouts picked by mode.
 * Each holder is built with the current mode, the shared SimpleTouchListener and the Context, and
 * each bind also passes the row position. Besides full replacement, single rows can be swapped in
 * place or removed with an animated single-row removal.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.CarViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.Listener.SimpleTouchListener;

public class CarAdapter extends RecyclerView.Adapter<CarViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    /**
     * Read only when a holder is created, not when one is bound.
     */
    public int mode = 0;
    public Context context;
    public SimpleTouchListener listener;

    public CarAdapter(Context context, SimpleTouchListener listener) {
        this.context = context;
        this.mode = 0;
        this.listener = listener;
    }

    /**
     * Does not notify, so holders already built keep the layout and mode they were made with; only
     * holders created afterwards use the new value.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * position must be in range, or remove throws before any notify. The argument order is item
     * first, unlike BrandAdapter.replaceItem.
     */
    public void replaceItem(JSONObject item, int position) {
        this.items.remove(position);
        this.items.add(position, item);
        notifyItemChanged(position);
    }

    /**
     * Out-of-range positions are ignored; a valid one is removed and announced as a single-row
     * removal.
     */
    public void removeItem(int position) {
        if (position > -1 && position < getItemCount()) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public List<JSONObject> getItems() {
        return items;
    }

    public JSONObject getItem(int position) {
        if (position < getItemCount() && position > -1) {
            return items.get(position);
        }

        return null;
    }

    public CarViewHolder createItemView(ViewGroup parent, int viewType) {
        // Mode 0 lists the user's own cars, any other mode the car picker
        int layout = mode == 0 ? R.layout.item_car_mine : R.layout.car_pick;
        return new CarViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(layout, parent, false), mode, this.listener, this.context);
    }

    public void bindItem(CarViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = this.getItem(position);
            if (item != null) {
                try {
                    holder.bind(item, position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(CarViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public CarViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }
}
