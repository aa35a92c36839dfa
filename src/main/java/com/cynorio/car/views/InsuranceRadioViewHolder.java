/*
 * Binds one insurance option JSON to a row with a radio button, a name and a price. The presence
 * of com_id alone decides the checked state, the colours and whether the price is visible. name,
 * child_name and com_price then fill the text. The context is kept only to read colour resources.
 * bind declares JSONException, so a bad value stops binding partway.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class InsuranceRadioViewHolder extends JsonViewHolder {
    private final RadioButton radioButton;
    private final TextView nameView;
    private final TextView moneyView;
    Context context;
    private int selectedIndex;

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public InsuranceRadioViewHolder(View itemView, Context context) {
        super(itemView);

        radioButton = (RadioButton) itemView.findViewById(R.id.rb_insurance);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        moneyView = (TextView) itemView.findViewById(R.id.tv_money);
        this.context = context;
    }

    /**
     * An item with com_id shows the price, the check and the colours; one without it puts them back
     * to the layout's unselected state, so a recycled holder keeps nothing from the previous item.
     */
    @Override
    public void bind(JSONObject json) throws JSONException {

        //含com_id时：显示价格并勾选
        if (json.has("com_id")) {
            moneyView.setTextColor(context.getResources().getColor(R.color.mango));
            moneyView.setVisibility(View.VISIBLE);

            radioButton.setChecked(true);
            nameView.setTextColor(context.getResources().getColor(R.color.blackThree));

        } else {
            moneyView.setVisibility(View.GONE);
            radioButton.setChecked(false);
            nameView.setTextColor(context.getResources().getColor(R.color.greyishTwo));
        }

        // When child_name exists, the name is written again with it appended after a space, e.g.
        // name "A" and child_name "B" show "A B".
        if (json.has("name")) {
            nameView.setText(json.getString("name"));

            if (json.has("child_name"))
                nameView.setText(json.getString("name") + " " + json.getString("child_name"));
        }

        // Without com_price, the price text from an earlier item stays in the view; it is hidden
        // only when com_id is also absent.
        if (json.has("com_price")) {
            moneyView.setText(json.getString("com_price"));
        }
    }
}
