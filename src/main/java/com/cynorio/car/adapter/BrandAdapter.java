/*
 * Lists JSON brand entries in item_brand rows via BrandViewHolder, each holder given the adapter's
 * Context when it is created. setItems replaces the list wholesale, while replaceItem swaps one
 * entry in place and redraws just that row.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.BrandViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BrandAdapter extends RecyclerView.Adapter<BrandViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public BrandAdapter(Context context) {
        this.context = context;
    }

    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * position must already be a valid index: remove throws IndexOutOfBoundsException otherwise,
     * before anything is notified. Removing then adding at the same index keeps the list length
     * and the order of the other rows.
     */
    public void replaceItem(int position, JSONObject item) {
        items.remove(position);
        items.add(position, item);
        notifyItemChanged(position);
    }

    public JSONObject getItem(int position) {
        return position > -1 && position < this.getItemCount() ? items.get(position) : null;
    }

    public BrandViewHolder createItemView(ViewGroup parent, int viewType) {
        final BrandViewHolder holder = new BrandViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_brand, parent, false));

        holder.setContext(context);
        return holder;
    }

    /**
     * A JSONException from bind is only printed, so the row keeps its earlier content.
     */
    public void bindItem(BrandViewHolder holder, final int position) {
        try {
            holder.bind(getItem(position));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(BrandViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public BrandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.items == null ? 0 : this.items.size();
    }
}
