/*
 * Shows JSON items as message rows inflated from item_message and bound by MessageHolder.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.MessageHolder;

public class MessageAdapter extends JsonListAdapter {
    public MessageAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return createMessageHolder(parent, viewType);
    }

    /**
     * Separate from the override so the factory can be called with the concrete MessageHolder
     * return type.
     */
    public MessageHolder createMessageHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageHolder(view);
    }
}
