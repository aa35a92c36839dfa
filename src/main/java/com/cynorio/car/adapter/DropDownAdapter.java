/*
 * Presents JSON options in item_drop_down rows via DropDownViewHolder, and selectItem leaves at
 * most one option marked through each option's "active" flag.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.DropDownViewHolder;
import com.cynorio.car.views.JsonViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class DropDownAdapter extends JsonListAdapter {
    public DropDownAdapter(Context context) {
        super(context);
    }

    public DropDownViewHolder createItemView(ViewGroup parent, int viewType) {
        return new DropDownViewHolder(
                context,
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_drop_down, parent, false));
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemView(parent, viewType);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * Writes every row's flag and notifies each row, so any previous selection is cleared without
     * tracking it. Example: three rows and position 1 give false, true, false and three row
     * updates; a position outside the list leaves all three false.
     */
    public void selectItem(int position) throws JSONException {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            JSONObject item = (JSONObject) items.get(i);
            if (i != position) {
                item.put("active", false);
            } else {
                item.put("active", true);
            }
            replaceItem(item, i);
        }
    }
}
