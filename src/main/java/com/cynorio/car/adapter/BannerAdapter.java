/*
 * RecyclerView adapter for banner entries held as JSON objects, each bound to a BannerViewHolder
 * inflated from item_banner. The list can be given at construction, swapped with setItems or
 * extended with addItems. Both setItems and addItems call notifyDataSetChanged and return the
 * adapter for chaining. Binding goes through getItem, which returns null for out-of-range
 * positions.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.BannerViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BannerAdapter extends RecyclerView.Adapter<BannerViewHolder>{

    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public BannerAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list object itself, so changes the caller later makes to it show up here
     * after a notify.
     */
    public BannerAdapter(Context context, List<JSONObject> banners) {
        items = banners;
        this.context = context;
    }

    public BannerAdapter setItems(List<JSONObject> items){
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    public BannerAdapter addItems(List<JSONObject> items){
        // Appends into the current list in place, so a list passed to the constructor or to
        // setItems is changed as well.
        this.items.addAll(items);
        notifyDataSetChanged();
        return this;
    }

    public List<JSONObject> getItems() {
        return items;
    }

    public JSONObject getItem(int pos) {
        if (pos > -1 && pos < items.size()) {
            return items.get(pos);
        } else {
            return null;
        }
    }

    @Override
    public BannerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(BannerViewHolder holder, int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = getItem(position);
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
