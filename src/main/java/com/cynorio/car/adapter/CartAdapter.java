package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.OrderGoodsViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.core.ConsoleLog;

/**
 * Cart rows in item_cart, each bound by an OrderGoodsViewHolder built with the adapter's context.
 */
public class CartAdapter extends JsonListAdapter {
    public CartAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return new OrderGoodsViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cart, parent, false), this.context);
    }

    // Drops the row once its number falls below one, otherwise refreshes it
    public void updateNumber(int position) throws JSONException {
        if (position > -1 && position < getItemCount()) {
            // "number" must be present and readable as an int. Otherwise the JSONException goes to
            // the caller.
            int count = ((JSONObject) items.get(position)).getInt("number");
            ConsoleLog.log((JSONObject) items.get(position));
            if (count < 1) {
                removeAt(position);
            } else {
                notifyItemChanged(position);
            }
        }
    }

    /**
     * Animates one removal, then rebinds from position onward so later rows pick up their new
     * positions. For example, removing row 1 of 4 leaves 3 rows, giving a range call of (1, 2).
     */
    public void removeAt(int position) {
        if (position > -1 && position < getItemCount()) {
            this.items.remove(position);
        }
        notifyItemRemoved(position);
        int count = getItemCount();
        notifyItemRangeChanged(position, count - position);
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJsonViewHolder(parent, viewType);
    }
}
