/*
 * Fills one RecyclerView cell from a JSON object. The constructor looks up the body, icon, name
 * and badge views once, and bind writes the name, badge, icon and a top margin chosen by adapter
 * position. Any of these views may be absent from the layout, so each write is guarded by a null
 * check. setContext has to be called before bind whenever a margin can be applied, because the
 * margin is scaled through that context.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.services.AppUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Car Item Holder
 *
 * */
public class CarItemHolder extends RecyclerView.ViewHolder{
    public View body;
    public Context context;
    public SimpleDraweeView icon;
    public TextView name;
    public TextView number;

    public CarItemHolder(View itemView) {
        super(itemView);
        this.body  = itemView.findViewById(R.id.body);
        this.icon = (SimpleDraweeView) itemView.findViewById(R.id.icon);
        this.name = (TextView) itemView.findViewById(R.id.name);
        this.number = (TextView) itemView.findViewById(R.id.number);
    }

    /**
     * Holds the context used only for the density lookup in bind; the constructor does not set it.
     */
    public void setContext(Context context){
        this.context = context;
    }

    /**
     * Throws JSONException when a present key holds a value of the wrong type, such as a
     * non-numeric number or icon.
     */
    public void bind(JSONObject data, int position) throws JSONException {
        if (this.name!=null && data.has("name")) {
            this.name.setText(data.getString("name"));
        }
        // The badge shows only for a positive "number". Position 5 shows a fixed label instead of
        // the count.
        if (data.has("number") && data.getInt("number")>0 && this.number!=null) {
            if(position==5){
                this.number.setText("已绑定");
            }else{
                this.number.setText(data.getString("number"));
            }
            this.number.setVisibility(View.VISIBLE);
        }else{
            if(this.number!=null){
                this.number.setVisibility(View.GONE);
            }
        }
        if(this.icon!=null && data.has("icon")){
            Uri uri = Uri.parse("res:///"+data.getInt("icon"));
            this.icon.setImageURI(uri);
        }
        // Positions above 3 shift down by one before the parity test. For example, 2 gives 2
        // (margin), 4 gives 3 (none) and 5 gives 4 (margin).
        int slot = position>3 ? position-1 :position ;
        if(slot%2==0 && this.body!=null) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) body.getLayoutParams();
            // Ten units scaled by the density from the context; the odd-slot branch does not touch
            // the margin at all.
            layoutParams.topMargin =(int) (10 * AppUtils.getDensity(this.context));
            body.setLayoutParams(layoutParams);
        }
    }
}
