/*
 * Fills company_grid cells with JSON brand entries through SelectableBrandViewHolder, each given
 * the adapter's Context, and relies on JsonListAdapter for the list and the binding.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.JsonViewHolder;
import com.cynorio.car.views.SelectableBrandViewHolder;

public class CompanyGridAdapter extends JsonListAdapter {
    /**
     * -1 means nothing is selected.
     */
    public int selectedIndex = -1;

    public CompanyGridAdapter(Context context) {
        super(context);
    }

    public SelectableBrandViewHolder createItemView(ViewGroup parent, int viewType) {
        SelectableBrandViewHolder holder = new SelectableBrandViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.company_grid, parent, false));

        holder.setContext(context);
        return holder;
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return this.createItemView(parent, viewType);
    }

    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createItemView(parent, viewType);
    }

    /**
     * Only stores the index; no row is notified or redrawn by this call.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }
}
