/*
 * RecyclerView adapter that shows a list of JSON objects with the item_answer layout, one
 * AnswerViewHolder per row. Callers replace the whole list through setItems, which redraws every
 * row. Each holder is created with the member id given to the constructor, and binding passes the
 * row's JSON straight to the holder.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.AnswerViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AnswerAdapter extends RecyclerView.Adapter<AnswerViewHolder> {

    public List<JSONObject> items = new ArrayList<>();
    public Context context;
    int memberId = -1;

    public AnswerAdapter(Context context, int memberId) {
        this.context = context;
        this.memberId = memberId;
    }

    public AnswerAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_answer, parent, false);
        return new AnswerViewHolder(view, memberId);
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        // Positions outside the list and null entries are skipped, so the holder is not bound and
        // keeps whatever it showed before.
        if (position > -1 && position < this.getItemCount()) {
            JSONObject json = items.get(position);
            if (json != null) {
                holder.bind(json);
            }
        }
    }


    public JSONObject getItem(int position) {
        if (position > -1 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
    }

    @Override
    public int getItemCount() {
        // A null list, which setItems can store, counts as empty instead of throwing.
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
}
