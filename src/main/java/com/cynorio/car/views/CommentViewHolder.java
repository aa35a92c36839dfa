/*
 * Fills a comment row with the comment text, its time, a row of star images and a masked nickname.
 * The constructor computes the star gap from the display density once. bind calls showStars to
 * rebuild the stars on every call, so a recycled row never keeps stars from an earlier bind.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.eltanix.services.AppUtils;
import cc.eltanix.services.DateUtils;
import cc.eltanix.services.ValidationUtils;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentViewHolder extends JsonViewHolder {
    public TextView nicknameText;
    public TextView commentTimeText;
    public TextView commentText;
    public LinearLayout starsLayout;

    public Context context;
    /**
     * Gap in pixels between stars, 10 dp scaled by density, e.g. density 3 gives 30.
     */
    public int starSpacing;

    public CommentViewHolder(View itemView, Context context) {
        super(itemView);

        nicknameText=(TextView)itemView.findViewById(R.id.nickname);
        commentTimeText=(TextView)itemView.findViewById(R.id.comment_time);
        commentText=(TextView)itemView.findViewById(R.id.comment_text);
        starsLayout=(LinearLayout)itemView.findViewById(R.id.stars);

        this.context=context;
        this.starSpacing=(int)(10*AppUtils.getDensity(context));
    }

    @Override
    public void bind(JSONObject data) throws JSONException {

        // An empty or missing "brief" hides the text view, so a recycled row does not show an
        // earlier comment.
        if(data.has("brief") && commentText!=null){
            if(data.getString("brief").length()>0){
                commentText.setText(data.getString("brief"));
                commentText.setVisibility(View.VISIBLE);
            }
            else{
                commentText.setVisibility(View.GONE);
            }
        }
        else if(commentText!=null){
            commentText.setVisibility(View.GONE);
        }

        if(data.has("create_time") && commentTimeText!=null){
            long time=data.getLong("create_time");
            String formatTime= DateUtils.formatTime(time*1000,"yyyy-MM-dd HH:mm");
            commentTimeText.setText(formatTime);
        }

        if(data.has("level") && starsLayout!=null){
            // "level" is read as a string and parsed, so a value of "4" draws four stars.
            int score = ValidationUtils.parseIntOrZero(data.getString("level"));
            showStars(score);
        }

        if(data.has("member_name") && nicknameText!=null){
            String memberName=data.getString("member_name");

            int len=memberName.length();
            String formatName="";

            // Only the first character stays visible, plus the last one for names of three or more
            // characters: "ab" shows "a***" and "abcde" shows "a***e".
            if(len<3){
                formatName=memberName.substring(0,1)+"***";
            }
            else{
                formatName=memberName.substring(0,1)+"***"+memberName.substring(len-1);
            }

            nicknameText.setText(formatName);
        }
    }

    protected void showStars(int star) {
        // Old stars are removed first, and the last star gets no right margin so the row ends
        // flush; a count of 0 or less leaves the row empty.
        starsLayout.removeAllViews();

        for (int i = 0; i < star; i++) {
            View starView = LayoutInflater.from(context).inflate(R.layout.item_star, null);
            SimpleDraweeView starImage = (SimpleDraweeView) starView.findViewById(R.id.item_star);
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) starImage.getLayoutParams();
            if (i == star - 1) {
                lp.rightMargin = 0;
            } else {
                lp.rightMargin = starSpacing;
            }
            starImage.setLayoutParams(lp);
            starsLayout.addView(starView);
        }
    }
}
