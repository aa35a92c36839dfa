package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.PayMethodHolder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment method list with a single selection. select marks one row's JSON as "active", clears the
 * previously selected row, and copies that row's "code" into the public code field for callers to
 * read.
 */
public class PayAdapter extends JsonListAdapter<PayMethodHolder> {
    /**
     * -1 means nothing is selected; on the first selection deselect(-1) then does nothing because
     * of its range check.
     */
    int selectedPosition = -1;
    public int code = -1;

    public PayAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public PayMethodHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_pay, viewGroup, false);
        return new PayMethodHolder(view);
    }

    public void select(int position) {
        // Reselecting the current row, an out-of-range position or a row without "code" leaves the
        // selection unchanged.
        if (position != selectedPosition && position > -1 && position < getItemCount()) {
            JSONObject json = items.get(position);
            if (json != null && json.has("code")) {
                try {
                    deselect(selectedPosition);
                    json.put("active", true);
                    selectedPosition = position;
                    setCode(json.getInt("code"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only the new row is notified here; deselect notifies the old one.
                notifyItemChanged(position);
            }
        }
    }

    public void deselect(int position) {
        if (position > -1 && position < getItemCount()) {
            JSONObject json = items.get(position);
            try {
                json.put("active", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyItemChanged(position);
        }
    }

    public void setCode(int code) {
        this.code = code;
    }
}
