/*
 * Shows a region's name in one text view, taken from the name key when present; without that key
 * the view keeps its previous text.
 */
package com.cynorio.car.views;

import android.view.View;
import android.widget.TextView;

import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionHolder extends JsonViewHolder{
    private TextView regionNameView;

    public RegionHolder(View view) {
        super(view);

        regionNameView = (TextView)view.findViewById(R.id.region_name);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {
        if (regionNameView != null && json.has("name")) {
            regionNameView.setText(json.getString("name"));
        }
    }
}
