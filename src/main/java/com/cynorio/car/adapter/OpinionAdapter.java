package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.QuestionViewHolder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.core.PrefStore;

/**
 * RecyclerView adapter for JSON items, each shown in a QuestionViewHolder inflated from
 * item_opinion. Unlike AnswerAdapter, it reads the current member's id itself: the constructor
 * looks up the stored "member" JSON through PrefStore. It then passes that id to every holder
 * along with the context. The list is replaced as a whole by setItems, which redraws all rows.
 */
public class OpinionAdapter extends RecyclerView.Adapter<QuestionViewHolder> {

    public List<JSONObject> items = new ArrayList<>();
    public Context context;
    /**
     * Stays -1 when the stored member has no id or reading it fails.
     */
    int memberId = -1;

    public OpinionAdapter(Context context) {
        this.context = context;
        PrefStore prefStore = new PrefStore(context.getApplicationContext());
        try {
            JSONObject member = prefStore.getJson("member");
            // Without an "id" key the default of -1 is kept; a JSONException from getInt is
            // printed and also leaves -1.
            if (member.has("id"))
                memberId = member.getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public OpinionAdapter setItems(List<JSONObject> items) {
        this.items = items;
        notifyDataSetChanged();
        return this;
    }

    @Override
    public QuestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_opinion, parent, false);
        return new QuestionViewHolder(view, context, memberId);
    }

    @Override
    public void onBindViewHolder(QuestionViewHolder holder, int position) {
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
        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }
}
