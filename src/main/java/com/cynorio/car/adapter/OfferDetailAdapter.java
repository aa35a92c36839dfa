package com.cynorio.car.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cynorio.car.R;
import com.cynorio.car.views.InsuranceRadioViewHolder;
import com.cynorio.car.views.JsonViewHolder;

import java.util.List;

import org.json.JSONException;

/**
 * Offer detail list adapter whose rows are InsuranceRadioViewHolder views from item_offer_detail,
 * built with the adapter's context. On each bind the holder first receives its row position as the
 * selected index, and then the row's JSON is applied.
 */
public class OfferDetailAdapter extends JsonListAdapter<JsonViewHolder> {
    public OfferDetailAdapter(Context ctx) {
        super(ctx);
    }

    public OfferDetailAdapter(Context ctx, List list) {
        super(ctx, list);
    }

    @Override
    public JsonViewHolder createJsonViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_offer_detail, viewGroup, false);
        return new InsuranceRadioViewHolder(view, context);
    }

    @Override
    public void bindItem(JsonViewHolder holder, int position) {
        if (position > -1 && position < getItemCount()) {
            // setSelectedIndex gets the row's own index, so each holder knows which row it shows;
            // a JSONException from bind is printed and swallowed.
            try {
                ((InsuranceRadioViewHolder) holder).setSelectedIndex(position);
                holder.bind(items.get(position));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
