package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.MaintainOrderHolder;

import org.json.JSONException;
import org.json.JSONObject;

import cc.eltanix.Listener.SimpleTouchListener;

/**
 * Record list adapter whose rows are MaintainOrderHolder views from item_record that share one
 * touch listener. It also edits a row's JSON in place: setPay writes into the nested
 * "maintainorder" object and setCommentId writes into the row itself. Each of these ends with
 * notifyItemChanged, so only that row is redrawn.
 */
public class RecordAdapter extends JsonListAdapter<MaintainOrderHolder> {

    public SimpleTouchListener listener;

    public RecordAdapter(Context ctx, SimpleTouchListener listener) {
        super(ctx);
        this.listener = listener;
    }

    @Override
    public MaintainOrderHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_record, viewGroup, false);
        return new MaintainOrderHolder(v, listener);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && position < getItemCount()) {
            // The position is set before bind; a JSONException is printed and swallowed.
            try {

                ((MaintainOrderHolder) holder).setPosition(position);
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void setPay(int position, double pay) throws JSONException {
        JSONObject r = getItem(position);
        if (r != null) {
            // getJSONObject throws a JSONException when the key is missing or not an object; the
            // exception reaches the caller and the row is not notified.
            JSONObject order = r.getJSONObject("maintainorder");
            if (order != null) {
                order.put("pay", pay);
            }
            notifyItemChanged(position);
        }
    }

    public void setCommentId(int position, int comment_id) throws JSONException {
        JSONObject r = getItem(position);
        if (r != null) {
            r.put("comment_id", comment_id);
            notifyItemChanged(position);
        }
    }
}
