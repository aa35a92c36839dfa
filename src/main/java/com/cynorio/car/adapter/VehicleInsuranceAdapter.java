/*
 * Shows JSON entries in item_chexian rows filled by NewsViewHolder2; RecyclerView's create and
 * bind callbacks forward to createItemView and bindItem. Items arrive as a whole list, through
 * setItems or the two-argument constructor.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.NewsViewHolder2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class VehicleInsuranceAdapter extends RecyclerView.Adapter<NewsViewHolder2> {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public VehicleInsuranceAdapter(Context context) {
        this.context = context;
    }

    public VehicleInsuranceAdapter(List<JSONObject> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Keeps the caller's list without copying and redraws every row; returns this so calls can be
     * chained.
     */
    public VehicleInsuranceAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    public NewsViewHolder2 createItemView(ViewGroup parent, int viewType) {
        return new NewsViewHolder2(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_chexian, parent, false));
    }

    /**
     * Positions outside the list and null entries are skipped, so the holder is left as it was.
     */
    public void bindItem(NewsViewHolder2 holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = items.get(position);
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(NewsViewHolder2 holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public NewsViewHolder2 onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Gives null rather than throwing when the position is outside the list.
     */
    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * A null list is reported as zero rows.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
