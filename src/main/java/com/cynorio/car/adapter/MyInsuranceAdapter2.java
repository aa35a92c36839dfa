/*
 * Shows JSON items as rows inflated from item_myinsurance and bound by InsuranceViewHolder.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.InsuranceViewHolder;
import com.cynorio.car.views.JsonViewHolder;

public class MyInsuranceAdapter2 extends JsonListAdapter {
    public MyInsuranceAdapter2(Context context) {
        super(context);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        return new InsuranceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myinsurance, parent, false));
    }
}
