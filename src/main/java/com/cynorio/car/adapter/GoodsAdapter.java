/*
 * Lists JSON products in item_goods rows through ProductViewHolder. The list can be replaced,
 * appended to, cleared, edited per row or read back; bulk changes redraw every row, while
 * single-row edits notify only that row.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.ProductViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GoodsAdapter extends RecyclerView.Adapter<ProductViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public GoodsAdapter(Context context) {
        this.context = context;
    }

    public GoodsAdapter(Context context, List<JSONObject> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Keeps the caller's list itself, so clearItems and addItems later change that same list.
     * Returns this for chaining.
     */
    public GoodsAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    /**
     * Out-of-range positions are ignored rather than throwing.
     */
    public void removeItem(int position) {
        if (position > -1 && position < getItemCount()) {
            this.items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * position must be a valid index, or remove throws before anything is notified.
     */
    public void replaceItem(JSONObject item, int position) {
        this.items.remove(position);
        this.items.add(position, item);
        notifyItemChanged(position);
    }

    /**
     * Empties the list in place; if it came from setItems or the constructor, the caller's list is
     * emptied too.
     */
    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }

    public GoodsAdapter addItems(List<JSONObject> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
        return this;
    }

    /**
     * Returns the live list, not a copy; edits made through it bypass the notify calls above.
     */
    public List<JSONObject> getItems() {
        return items;
    }

    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        }

        return null;
    }

    public ProductViewHolder createItemView(ViewGroup parent, int viewType) {
        return new ProductViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_goods, parent, false));
    }

    /**
     * Out-of-range positions and null entries leave the holder unbound.
     */
    public void bindItem(ProductViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject item = getItem(position);
            if (item != null) {
                holder.bind(item);
            }
        }
    }

    @Override
    public void onBindViewHolder(ProductViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }
}
