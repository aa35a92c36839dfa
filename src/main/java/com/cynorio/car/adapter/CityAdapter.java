/*
 * Renders a city list from JSON objects in city_item rows, where entries without an "id" act as
 * group headers and get a shorter block and divider styling. setItems replaces the list and
 * addItems appends to it; both redraw every row.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.CityViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.services.AppUtils;

public class CityAdapter extends RecyclerView.Adapter<CityViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public final Context context;

    public CityAdapter(Context context) {
        this.context = context;
    }

    public CityAdapter(Context context, List<JSONObject> items) {
        this.items = items;
        this.context = context;
    }

    public CityAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    /**
     * Appends into the list currently held, which after setItems or the two-argument constructor
     * is the caller's own list, so the caller sees the added entries too.
     */
    public CityAdapter addItems(List<JSONObject> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
        return this;
    }

    public CityViewHolder createItemView(ViewGroup parent, int viewType) {
        return new CityViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.city_item, parent, false));
    }

    public List<JSONObject> getItems() {
        return items;
    }

    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    /**
     * The header or city styling is applied on every bind, because a recycled holder may last have
     * shown the other kind of row. Heights scale with density: if getDensity returns 2, a header
     * block is 50 and a city block 90.
     */
    public void bindItem(CityViewHolder holder, final int position) {
        JSONObject item = items.get(position);
        if (!item.has("id")) {
            // is group
            holder.setBlockHeight(25 * AppUtils.getDensity(context));
            holder.setStyle(context, 13f, R.drawable.city_divider, R.color.city_divider_color);
        } else {
            holder.setBlockHeight(45 * AppUtils.getDensity(context));
            holder.setStyle(context, 14f, R.drawable.city_item, R.color.city_color);
        }
        if (item.has("name")) {
            // If reading "name" throws, a dash is shown instead; an entry with no "name" leaves
            // the text as it was.
            try {
                holder.cityText.setText(item.getString("name"));
            } catch (JSONException e) {
                holder.cityText.setText("—");
            }
        }
    }

    @Override
    public void onBindViewHolder(CityViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public CityViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
