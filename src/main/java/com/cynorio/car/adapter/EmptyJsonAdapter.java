/*
 * A JsonListAdapter that holds JSON items, optionally given at construction, but supplies no row
 * holder: both creation methods return null, so it offers list storage and a count without a row
 * layout.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.ViewGroup;

import com.cynorio.car.views.JsonViewHolder;

import java.util.List;

public class EmptyJsonAdapter extends JsonListAdapter {
    public EmptyJsonAdapter(Context context, List items) {
        super(context, items);
    }

    public EmptyJsonAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    @Override
    public JsonViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return createJsonViewHolder(parent, viewType);
    }
}
