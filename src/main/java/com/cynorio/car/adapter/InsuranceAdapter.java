/*
 * Binds JSON insurance entries to item_insurance rows through InsuranceCoverViewHolder, with list
 * storage, edits and binding all coming from JsonListAdapter.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.InsuranceCoverViewHolder;
import com.cynorio.car.views.JsonViewHolder;

public class InsuranceAdapter extends JsonListAdapter {

    public InsuranceAdapter(Context context) {
        super(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return new InsuranceCoverViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_insurance, parent, false));
    }

    /**
     * Forwards to createJsonViewHolder, so both creation paths build the same holder type.
     */
    @Override
    public JsonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createJsonViewHolder(parent, viewType);
    }
}
