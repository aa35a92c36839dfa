package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.InsuranceHolder;
import com.cynorio.car.views.JsonViewHolder;

import java.util.List;

import org.json.JSONException;

import cc.eltanix.Listener.SimpleTouchListener;

/**
 * Adapter for the insurance list. Rows are InsuranceHolder views from item_myinsurance_left, each
 * given the touch listener at creation and its position before the row's JSON is bound.
 */
public class MyInsuranceAdapter extends JsonListAdapter<JsonViewHolder> {
    /**
     * Shared by every holder this adapter creates.
     */
    private SimpleTouchListener listener;

    public void setPosition(int position) {
        this.position = position;
    }

    private int position;

    public MyInsuranceAdapter(Context ctx, SimpleTouchListener listener) {
        super(ctx);
        this.listener = listener;
    }

    /**
     * This constructor leaves listener null, so holders created through it receive a null
     * listener.
     */
    public MyInsuranceAdapter(Context ctx, List list) {
        super(ctx, list);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_myinsurance_left, viewGroup, false);
        return new InsuranceHolder(view, listener);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && items.size() > 0) {
            // The cast relies on createJsonViewHolder always producing InsuranceHolder; a
            // JSONException from bind is printed and swallowed.
            try {
                ((InsuranceHolder) holder).setPosition(position);
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
