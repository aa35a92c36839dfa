/*
 * Lists the child options of one insurance group, each a JSON object with a "name" and an optional
 * "is_child_checked" flag, shown with a RadioButton. Tapping a row does not change the flag here;
 * it reports the group position, the row position and the toggled value to an
 * OnChildCheckListener, which has to update the item and have the row rebound before the button
 * shows the new state.
 */
package com.cynorio.car.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynorio.car.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceChildAdapter extends RecyclerView.Adapter<InsuranceChildAdapter.ChildViewHolder> {
    List<JSONObject> items;
    /**
     * Index of the owning group, fixed at construction and passed back with every check change.
     */
    int groupPosition;
    OnChildCheckListener listener;

    public void setOnCheckListener(OnChildCheckListener listener) {
        this.listener = listener;
    }

    public InsuranceChildAdapter(List<JSONObject> items, int groupPosition) {
        this.items = items;
        this.groupPosition = groupPosition;
    }

    public ChildViewHolder createChildView(ViewGroup parent, int viewType) {
        return new ChildViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insurance_child, parent, false));
    }

    public void bindChild(ChildViewHolder holder, final int position) {
        // position is captured when the row is bound, so a tap reports the position from that
        // bind.
        final JSONObject item = this.items.get(position);
        try {
            holder.nameView.setText(item.getString("name"));
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // Rows without the flag ignore taps. The listener field is read at tap
                        // time, so a listener set after binding still receives it. Example: a
                        // stored flag of true yields onCheckChanged(group, position, false).
                        if (item.has("is_child_checked")) {
                            boolean isChecked = item.getBoolean("is_child_checked");
                            if (listener != null) {
                                listener.onCheckChanged(InsuranceChildAdapter.this.groupPosition, position, !isChecked);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            // The checkbox follows the flag; a row without it shows unchecked.
            if (item.has("is_child_checked")) {
                boolean isChecked = item.getBoolean("is_child_checked");
                holder.checkBox.setChecked(isChecked);
            } else {
                holder.checkBox.setChecked(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBindViewHolder(ChildViewHolder holder, int position) {
        bindChild(holder, position);
    }

    @Override
    public ChildViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createChildView(parent, viewType);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Receives requested check changes; isChecked is the value the row should take next, the
     * opposite of its current flag.
     */
    public interface OnChildCheckListener {
        void onCheckChanged(int groupPosition, int childPosition, boolean isChecked);
    }

    /**
     * Looks up the row container, label and RadioButton once per inflated row.
     */
    public class ChildViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        RadioButton checkBox;
        LinearLayout container;

        public ChildViewHolder(View v) {
            super(v);

            container = (LinearLayout) v.findViewById(R.id.ll_insurance_child);
            nameView = (TextView) v.findViewById(R.id.tv_insurance_child);
            checkBox = (RadioButton) v.findViewById(R.id.rb_insurance_child);
        }
    }
}
