/*
 * Binds JSON booking records to item_book rows through BookingViewHolder, inheriting list storage
 * and edits from JsonListAdapter. Every holder it creates gets the SimpleTouchListener passed at
 * construction, and each bind first tells the holder its row position.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.BookingViewHolder;
import com.cynorio.car.views.JsonViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.Listener.SimpleTouchListener;

public class BookAdapter extends JsonListAdapter {
    public SimpleTouchListener listener;

    public BookAdapter(Context context, SimpleTouchListener listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Both creation paths, onCreateViewHolder and createJsonViewHolder, come through here, so
     * every holder this adapter binds is a BookingViewHolder.
     */
    public BookingViewHolder createItemView(ViewGroup parent, int viewType) {
        return new BookingViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_book, parent, false), listener);
    }

    @Override
    public void onBindViewHolder(JsonViewHolder holder, int position) {
        this.bindItem(holder, position);
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemView(parent, viewType);
    }

    @Override
    public void bindItem(JsonViewHolder holder, final int position) {
        if (position > -1 && position < getItemCount()) {
            try {
                // The cast relies on createItemView being the only place holders come from. The
                // position is stored before bind, so it is set even when bind throws.
                BookingViewHolder v = (BookingViewHolder) holder;
                v.setPosition(position);
                // items is reached through the raw JsonListAdapter type, so get returns Object and
                // needs the cast.
                holder.bind((JSONObject) items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return this.createItemView(parent, viewType);
    }
}
