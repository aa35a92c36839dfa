/*
 * A holder whose bind does nothing, so its layout shows exactly as inflated.
 */
package com.cynorio.car.views;

import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

public class EmptyViewHolder extends JsonViewHolder {
    public EmptyViewHolder(View itemView) {
        super(itemView);
    }

    @Override
    public void bind(JSONObject json) throws JSONException {

    }
}
