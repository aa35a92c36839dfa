/*
 * Shows headline entries, one JSON object per item_headlines row, filled by HeadViewHolder.
 * RecyclerView's create and bind callbacks forward to createItemView and bindItem, and setItems
 * swaps the whole list and redraws everything.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.HeadViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class HeadlinesAdapter extends RecyclerView.Adapter<HeadViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public HeadlinesAdapter(Context context) {
        this.context = context;
    }

    public HeadlinesAdapter(List<JSONObject> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Stores the caller's list without copying, so the adapter and the caller share it; returns
     * this for chaining.
     */
    public HeadlinesAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    public HeadViewHolder createItemView(ViewGroup parent, int viewType) {
        return new HeadViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_headlines, parent, false));
    }

    /**
     * Skips out-of-range positions and null entries, so such a holder keeps whatever it last
     * showed.
     */
    public void bindItem(HeadViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = items.get(position);
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(HeadViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public HeadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Returns null instead of throwing for a position outside the list.
     */
    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
