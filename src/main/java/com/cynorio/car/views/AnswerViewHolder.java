/*
 * Binds one answer JSON object to a RecyclerView row, filling the content text, the creation time
 * and the author label. The constructor looks up the three views once and stores the viewer's user
 * id. bind reads each optional key on its own, so a missing key leaves that view unchanged. A bad
 * value only prints its JSONException.
 */
package com.cynorio.car.views;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cc.eltanix.widget.MTextView;

import com.cynorio.car.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AnswerViewHolder extends RecyclerView.ViewHolder {
    MTextView contentView;
    TextView nameView;
    TextView timeView;
    int currentUserId = -1;
    SimpleDateFormat dateFormat;

    public AnswerViewHolder(View itemView, int currentUserId) {
        super(itemView);

        this.currentUserId = currentUserId;

        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        contentView = (MTextView) itemView.findViewById(R.id.tv_content);
        nameView = (TextView) itemView.findViewById(R.id.tv_name);
        timeView = (TextView) itemView.findViewById(R.id.tv_answer_data);
    }

    public void bind(JSONObject json) {
        // 内容
        if (json.has("answer") && contentView != null) {
            try {
                contentView.setMText(json.getString("answer"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 时间
        if (json.has("create_time") && contentView != null) {
            try {
                long createTime = json.getLong("create_time");
                // create_time is in seconds and Date takes milliseconds, so 1500000000 becomes
                // 1500000000000 before formatting.
                Date date = new Date(createTime * 1000);
                String timeStr = dateFormat.format(date);
                timeView.setText(timeStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 名字
        if (json.has("creator") && nameView != null) {
            try {
                JSONObject user = json.getJSONObject("creator");

                // These defaults stand when creator lacks a key: no id gives -1, and no name gives
                // the label ": ".
                int id = -1;
                String name = "";

                if (user.has("id")) {
                    id = user.getInt("id");
                }

                if (user.has("name")) {
                    name = user.getString("name");
                }

                String nameStr = "";
                // The viewer's own answers get the label "我: " instead of their name, e.g. id 7
                // with currentUserId 7.
                if (id == currentUserId) {
                    nameStr = "我: ";
                } else {
                    nameStr = name + ": ";
                }

                nameView.setText(nameStr);

                if (contentView != null) {
                    // The same label also goes to the content view as its head, so it appears in
                    // both views.
                    contentView.sethead(nameStr);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
