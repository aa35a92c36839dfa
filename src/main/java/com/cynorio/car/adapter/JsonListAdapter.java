/*
 * Base for the JSON list adapters: it owns a list of JSON objects and the Context, handles
 * replacing, appending, editing and removing entries with the matching RecyclerView notifications,
 * and binds each position by handing its object to the holder. Subclasses have to supply the row
 * holder through createJsonViewHolder, which onCreateViewHolder calls.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.cynorio.car.views.JsonViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonListAdapter<M> extends RecyclerView.Adapter<JsonViewHolder> {
    public List<JSONObject> items = new ArrayList<>();
    public final Context context;

    public JsonListAdapter(Context context) {
        this.context = context;
    }

    public JsonListAdapter(Context context, List<JSONObject> items) {
        this.items = items;
        this.context = context;
    }

    /**
     * Stores the caller's list without copying; later addItems, clearItems and removeItem calls
     * change that same list. Returns this for chaining.
     */
    public JsonListAdapter<M> setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    /**
     * position must already be valid, or remove throws before the notify; the swap keeps the list
     * length and order.
     */
    public void replaceItem(JSONObject item, int position) {
        this.items.remove(position);
        this.items.add(position, item);
        notifyItemChanged(position);
    }

    public JsonListAdapter<M> addItems(List<JSONObject> list) {
        this.items.addAll(list);
        notifyDataSetChanged();
        return this;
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

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    // Builds the row holder used by onCreateViewHolder
    public abstract JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType);

    /**
     * Out-of-range positions are ignored. A removal redraws every row instead of animating one, so
     * rows after it bind with their new positions.
     */
    public void removeItem(int position) {
        int count = getItemCount();
        if (position > -1 && position < count) {
            this.items.remove(position);
            notifyDataSetChanged();
        }
    }

    /**
     * A JSONException from bind is printed and the row keeps its earlier content.
     */
    public void bindItem(JsonViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            try {
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBindViewHolder(JsonViewHolder holder, int position) {
        bindItem(holder, position);
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJsonViewHolder(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
