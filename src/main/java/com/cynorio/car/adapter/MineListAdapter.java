/*
 * Shows a list of JSONObjects as rows inflated from item_mine_list. Each row gets a CarItemHolder
 * that holds the adapter's context and receives the item with its position. Items can be replaced
 * all at once or one position at a time.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.CarItemHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MineListAdapter extends RecyclerView.Adapter {
    public List<JSONObject> items = new ArrayList<>();
    public Context context;

    public MineListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Keeps the caller's list; null is allowed and counts as zero rows.
     */
    public void setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Swaps one item in place and redraws only that row. The position must be within 0 to size -
     * 1, or the list throws IndexOutOfBoundsException.
     */
    public void replaceItem(JSONObject obj, int position) {
        this.items.remove(position);
        this.items.add(position, obj);
        notifyItemChanged(position);
    }

    public List<JSONObject> getItems() {
        return items;
    }

    /**
     * Returns null for positions outside the list instead of throwing.
     */
    public JSONObject getItem(int position) {
        if (position < getItemCount() && position > -1) {
            return this.items.get(position);
        }
        return null;
    }

    public CarItemHolder createMineHolder(ViewGroup parent, int viewType) {
        // Inflates with the adapter's context rather than the parent's, and passes the same
        // context to the holder.
        CarItemHolder holder = new CarItemHolder(LayoutInflater.from(context).inflate(R.layout.item_mine_list, parent, false));
        holder.setContext(context);
        return holder;
    }

    public void bindMineHolder(CarItemHolder holder, int position) {
        try {
            // The holder receives the position along with the item; a JSONException is printed and
            // the row is left as it was.
            holder.bind(getItem(position), position);
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMineHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindMineHolder((CarItemHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }
}
