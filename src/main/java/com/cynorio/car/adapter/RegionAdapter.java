package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.RegionHolder;

/**
 * Region list adapter that supplies only the row factory to its JsonListAdapter base. Each row is
 * a RegionHolder inflated from item_region with the parent's context, and binding is left to the
 * base.
 */
public class RegionAdapter extends JsonListAdapter<RegionHolder> {
    public RegionAdapter(Context ctx) {
        super(ctx);
    }

    @Override
    public RegionHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_region, viewGroup, false);
        return new RegionHolder(view);
    }
}
