/*
 * Shows JSON items as rows inflated from item_insurance_new and bound by InsuranceAdViewHolder. It
 * can start empty or with a given item list.
 */
package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.InsuranceAdViewHolder;
import com.cynorio.car.views.JsonViewHolder;

import java.util.List;

import org.json.JSONObject;

public class InsuranceNewAdapter extends JsonListAdapter {
    public InsuranceNewAdapter(Context context) {
        super(context);
    }

    public InsuranceNewAdapter(Context context, List<JSONObject> itemList) {
        super(context, itemList);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent without attaching it, so RecyclerView can add the view
        // itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_insurance_new, parent, false);
        return new InsuranceAdViewHolder(view);
    }
}
