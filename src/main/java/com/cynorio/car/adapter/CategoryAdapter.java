/*
 * Shows JSON category tabs through TabViewHolder in one of three layouts, fixed for the whole
 * adapter by the viewType given at construction rather than by RecyclerView's per-row view type.
 * selectItem moves the single selection by clearing the "active" flag on the previously selected
 * row and then replacing the newly chosen row.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.TabViewHolder;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryAdapter extends JsonListAdapter {
    public static final int TYPE_CATEGORY = 0;
    public static final int TYPE_MASK_CATEGORY = 1;
    public static final int TYPE_TABLE = 2;
    /**
     * Index of the row currently treated as selected; it starts at row 0, so the first selectItem
     * call clears row 0's flag.
     */
    public int selectedIndex = 0;
    public int viewType;

    public CategoryAdapter(Context context, int viewType) {
        super(context);
        this.viewType = viewType;
    }

    public TabViewHolder createItemView(ViewGroup parent, int viewType) {
        if (this.viewType == TYPE_MASK_CATEGORY) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_mask_category, parent, false));
        } else if (this.viewType == TYPE_CATEGORY) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category, parent, false));
        } else if (this.viewType == TYPE_TABLE) {
            return new TabViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_category_table, parent, false));
        }

        return null;
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemView(parent, viewType);
    }

    /**
     * The old row is cleared first, so when position equals selectedIndex the caller's item is
     * written last and wins. Example: with selectedIndex 0, selectItem(x, 3) sets row 0's "active"
     * to false and redraws it, puts x at row 3 and stores 3.
     */
    public void selectItem(JSONObject item, int position) {
        JSONObject selectedItem = getItem(this.selectedIndex);
        try {
            selectedItem.put("active", false);
            this.replaceItem(selectedItem, this.selectedIndex);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        this.replaceItem(item, position);

        this.selectedIndex = position;
    }
}
