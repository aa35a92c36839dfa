/*
 * Drives a two-level, single-choice list of insurance options. Each parent row holds a nested
 * RecyclerView of children backed by InsuranceChildAdapter, and this adapter is registered as that
 * adapter's check listener. All UI state lives in the parent JSONObjects under the keys zhankai,
 * is_child_checked and checked_content. Click and check handlers change these objects in place and
 * then call notifyItemChanged, so the row is redrawn from them. The chosen child of each parent is
 * also recorded in childStates. Parents must carry name, children, zhankai and id; has_children is
 * needed once a parent has is_child_checked.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynorio.car.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceAdapter2 extends RecyclerView.Adapter implements InsuranceChildAdapter.OnChildCheckListener {
    Context context;
    /**
     * getParentItems returns this same list, so changes made through it reach the adapter without
     * any notify call.
     */
    List<JSONObject> parentItems = new ArrayList<>();
    // selected child per parent, keyed by "c-" + parent id
    public  JSONObject childStates = new JSONObject();

    public List<JSONObject> getParentItems() {
        return parentItems;
    }
    /**
     * Appends to the existing items instead of replacing them, then redraws the whole list.
     */
    public void addParentItems(List<JSONObject> itemList) {
        this.parentItems.addAll(itemList);
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createParentHolder(parent, viewType);
    }

    public ParentViewHolder createParentHolder(ViewGroup parent, int viewType) {
        // Kept for the child LinearLayoutManager in bindParentHolder; binding always follows
        // creation, so it is set before use.
        context = parent.getContext();
        return new ParentViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_insurance_parent, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindParentHolder((ParentViewHolder) holder, position);
    }

    public void bindParentHolder(final ParentViewHolder holder, final int position) {
        final JSONObject parent = parentItems.get(position);
        try {
            holder.titleView.setText(parent.getString("name"));
            // Tap logic: an expanded row collapses. A collapsed, checked row becomes unchecked and
            // stays collapsed. A collapsed, unchecked row with has_children 0 becomes checked
            // directly. Any other collapsed row expands, including one with no is_child_checked
            // key yet.
            holder.parentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // "zhankai": whether the child list is expanded
                        boolean zhankai = parent.getBoolean("zhankai");
                        if (zhankai) {
                            parent.put("zhankai", !zhankai);
                            notifyItemChanged(position);
                        }else {
                            if (parent.has("is_child_checked")) {
                                boolean checked = parent.getBoolean("is_child_checked");
                                if (checked == true) {
                                    // 反选
                                    parent.put("is_child_checked", !checked);
                                    // An empty string, rather than removing the key, makes the
                                    // bind show the placeholder text when the parent has children.
                                    parent.put("checked_content", "");
                                    removeChildState(parent.getInt("id"));
                                    notifyItemChanged(position);
                                    return;
                                }
                                else if (parent.getInt("has_children") == 0) {
                                    parent.put("is_child_checked", !checked);
                                    // 保存状态
                                    removeChildState(parent.getInt("id"));
                                    // A parent without children is recorded with child id 0,
                                    // because there is no child id to store.
                                    putChildState(parent.getInt("id"), 0);
                                    notifyItemChanged(position);
                                    return;
                                }
                            }
                            parent.put("zhankai", !zhankai);
                            notifyItemChanged(position);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                    }
                }
            });

            // Children whose is_child_checked is missing default to false. If the parent is
            // explicitly unchecked, every child is forced to false, so unchecking a parent by
            // tapping it also clears its children at the next bind.
            JSONArray childArray = parent.getJSONArray("children");
            List<JSONObject> childItems = new ArrayList<>();
            for (int i = 0; i < childArray.length(); i++) {
                JSONObject childObj = childArray.getJSONObject(i);
                if (!childObj.has("is_child_checked")) {
                    childObj.put("is_child_checked", false);
                }
                if (!parent.has("is_child_checked")) {
                } else {
                    boolean isParentChecked = parent.getBoolean("is_child_checked");
                    if (!isParentChecked) {
                        childObj.put("is_child_checked", false);
                    }
                }
                // The objects added here are the same ones stored in the parent's children array,
                // so the child adapter and this adapter share and change the same JSON.
                childItems.add(childArray.getJSONObject(i));
            }
            holder.childRecycler.setLayoutManager(new LinearLayoutManager(context));
            // A new child adapter is built on every bind and given the parent position, which it
            // reports back through onCheckChanged.
            InsuranceChildAdapter childAdapter = new InsuranceChildAdapter(childItems, position);
            holder.childRecycler.setAdapter(childAdapter);
            childAdapter.setOnCheckListener(this);
            boolean zhankai = parent.getBoolean("zhankai");
            if (zhankai) {
                holder.childRecycler.setVisibility(View.VISIBLE);
            }
            else {
                holder.childRecycler.setVisibility(View.GONE);
            }
            if (parent.has("is_child_checked")) {
                boolean checked = parent.getBoolean("is_child_checked");
                holder.radioButton.setChecked(checked);
            } else {
                holder.radioButton.setChecked(false);
            }
            // reset
            holder.contentView.setVisibility(View.GONE);
            holder.arrowIcon.setVisibility(View.GONE);
            if (parent.has("checked_content")) {
                // The selection line appears only when checked_content exists and the parent has
                // at least one child. A parent checked directly with has_children 0 therefore
                // shows only its radio button.
                if (childArray.length() > 0) {
                    holder.contentView.setVisibility(View.VISIBLE);
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                    String checkedContent = parent.getString("checked_content");
                    if (checkedContent.equals("")) {
                        holder.contentView.setText("请选择");
                    }
                    else {
                        holder.contentView.setText(checkedContent);
                    }
                }

            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Stores {"id": parentid, "children": childid} under "c-" + parentid, replacing any earlier
     * entry. For example, parent 7 with child 12 gives "c-7" mapped to {"id":7,"children":12}.
     */
    public void putChildState(int parentid, int childid) throws JSONException {
        JSONObject pair = new JSONObject();
        pair.put("id", parentid);
        pair.put("children", childid);
        childStates.put("c-" + parentid, pair);
    }

    /**
     * Does nothing if the parent has no recorded entry.
     */
    public void removeChildState(int parentid) {
        if (childStates.has("c-" + parentid)) {
            childStates.remove("c-" + parentid);
        }
    }

    @Override
    public int getItemCount() {
        return parentItems.size();
    }

    /**
     * Enforces a single choice: every child is cleared, and only childPosition takes isChecked.
     * Example: checking child 2 (id 12, name "A") of parent 7 leaves only that child true, sets
     * checked_content to "A" and records "c-7" with child 12. Unchecking leaves content "" and no
     * entry for the parent. The parent's is_child_checked always follows isChecked, and parents
     * without a children key are ignored.
     */
    @Override
    public void onCheckChanged(int parentPosition, int childPosition, boolean isChecked) {
        JSONObject parent = parentItems.get(parentPosition);
        if (parent.has("children")) {
            try {
                JSONArray childrenArray = parent.getJSONArray("children");
                // 先移除所有子记录
                removeChildState(parent.getInt("id"));
                String checkedContent = "";
                for (int i = 0; i < childrenArray.length(); i++) {
                    childrenArray.getJSONObject(i).put("is_child_checked", false);
                    if (i == childPosition) {
                        childrenArray.getJSONObject(i).put("is_child_checked", isChecked);
                        if (isChecked) {
                            checkedContent = childrenArray.getJSONObject(i).getString("name");
                            // 更新到状态对象
                            putChildState(parent.getInt("id"), childrenArray.getJSONObject(i).getInt("id"));
                        }
                    }
                }
                parent.put("is_child_checked", isChecked);
                parent.put("children", childrenArray);
                parent.put("checked_content", checkedContent);
                // The same parent object goes back at the same index, so list size and order do
                // not change before the row is redrawn.
                parentItems.remove(parentPosition);
                parentItems.add(parentPosition, parent);
                notifyItemChanged(parentPosition);
            } catch (JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Holds the row's views, looked up once so that binding does not search the layout again.
     */
    public class ParentViewHolder extends RecyclerView.ViewHolder {
        LinearLayout parentLayout;
        RecyclerView childRecycler;
        TextView titleView;
        TextView contentView;
        RadioButton radioButton;
        ImageView arrowIcon;
        public ParentViewHolder(View itemView) {
            super(itemView);
            parentLayout = (LinearLayout) itemView.findViewById(R.id.ll_insurance_parent);
            arrowIcon = (ImageView) itemView.findViewById(R.id.iv_insurance_parent);
            titleView = (TextView) itemView.findViewById(R.id.tv_insurance_parent_title);
            childRecycler = (RecyclerView) itemView.findViewById(R.id.rv_insurance_child);
            radioButton = (RadioButton) itemView.findViewById(R.id.rb_insurance_parent);
            contentView = (TextView) itemView.findViewById(R.id.tv_insurence_parent_content);
        }
    }
}
