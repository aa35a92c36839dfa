/*
 * Shows a list of JSON objects in a RecyclerView, one inflated item_baoyang row per object, each
 * handed to a NewsViewHolder to fill. RecyclerView's create and bind callbacks forward to
 * createItemView and bindItem, and setItems swaps the whole list and asks for a full redraw.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.NewsViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BaoyangAdapter extends RecyclerView.Adapter<NewsViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public BaoyangAdapter(Context context) {
        this.context = context;
    }

    public BaoyangAdapter(List<JSONObject> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Stores the caller's list itself, not a copy, so the caller and the adapter share it. Returns
     * this so calls can be chained.
     */
    public BaoyangAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    public NewsViewHolder createItemView(ViewGroup parent, int viewType) {
        return new NewsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_baoyang, parent, false));
    }

    /**
     * Positions outside 0..size-1 and null entries are skipped, so such a holder keeps whatever it
     * showed before.
     */
    public void bindItem(NewsViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = items.get(position);
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(NewsViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public NewsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Gives null instead of throwing when the position lies outside the list.
     */
    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
