/*
 * Binds one question JSON to a row that shows its title, an optional image, the creation time and
 * a nested list of answers. Each answer JSON goes to an AnswerAdapter inside the row's own
 * RecyclerView. The add-answer area calls back into the hosting AdvbackActivity with the
 * question's _id. bind stores questionId before it attaches the click listener, so a click sends
 * the id of the last bound item.
 */
package com.cynorio.car.views;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.cynorio.car.R;
import com.cynorio.car.adapter.AnswerAdapter;
import com.cynorio.car.api.ImageApi;
import com.cynorio.car.controllers.activities.AdvbackActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    SimpleDraweeView imageView;
    int currentUserId;
    SimpleDateFormat dateFormat;
    Context context;
    TextView dateView;
    /**
     * Set only by bind when _id exists, so an item without _id that rebinds this holder keeps the
     * earlier id and listener.
     */
    String questionId;
    RecyclerView answersView;
    LinearLayout addAnswerLayout;
    TextView titleView;

    public QuestionViewHolder(View itemView, Context context, int currentUserId) {
        super(itemView);

        this.context = context;
        this.currentUserId = currentUserId;

        dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        titleView = (TextView) itemView.findViewById(R.id.tv_title);
        addAnswerLayout = (LinearLayout) itemView.findViewById(R.id.ll_addquestion);
        dateView = (TextView) itemView.findViewById(R.id.tv_date);
        imageView = (SimpleDraweeView) itemView.findViewById(R.id.img);
        answersView = (RecyclerView) itemView.findViewById(R.id.rv_answers);
    }

    public void bind(JSONObject json) {
        // 内容
        if (json.has("question") && titleView != null) {
            try {
                titleView.setText(json.getString("question"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // question_id
        if (json.has("_id")) {
            try {
                questionId = json.getString("_id");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The listener is attached only when _id exists and is never removed here.
            addAnswerLayout.setOnClickListener(this);
        }

        // image
        if (json.has("image")) {
            try {
                int imageId = json.getInt("image");
                // Only a positive image id shows the picture; zero, a negative id or a missing key
                // hide it, so a recycled row does not keep an old image.
                if (imageId > 0) {
                    imageView.setVisibility(View.VISIBLE);
                    // Passes h and w of 230 to ImageApi as parameters when building the image URL.
                    imageView.setImageURI(Uri.parse(ImageApi.buildImageUrl(imageId,
                            ImageApi.putParam(ImageApi.newParams("h", 230f), "w", 230f))));
                } else {
                    imageView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            imageView.setVisibility(View.GONE);
        }

        // 时间
        if (json.has("create_time") && dateView != null) {
            try {
                long createTime = json.getLong("create_time");
                // create_time is in seconds, so it is multiplied by 1000 for Date.
                Date date = new Date(createTime * 1000);
                String timeStr = dateFormat.format(date);
                dateView.setText(timeStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // 回答
        if (json.has("answer")) {
            try {
                JSONArray array = json.getJSONArray("answer");
                if (array.length() > 0) {
                    answersView.setVisibility(View.VISIBLE);

                    // A new adapter and layout manager are made on every bind that has answers, so
                    // the previous item's list does not carry over.
                    AnswerAdapter adapter = new AnswerAdapter(context, currentUserId);
                    LinearLayoutManager manager = new LinearLayoutManager(context);
                    manager.setOrientation(LinearLayoutManager.VERTICAL);
                    answersView.setLayoutManager(manager);
                    answersView.setAdapter(adapter);

                    // The spacing is added once; a rebound holder keeps the one it has.
                    if (answersView.getItemDecorationCount() == 0) {
                        answersView.addItemDecoration(new SpacingItemDecoration(context, 0.5f, 1));
                    }

                    final List<JSONObject> answerItems = new ArrayList<>();


                    // The length is read once; each element must be an object, otherwise the
                    // JSONException skips setItems and only prints the error.
                    for (int i = 0, length = array.length(); i < length; i++) {
                        answerItems.add(array.getJSONObject(i));
                    }

                    adapter.setItems(answerItems);
                } else {
                    // An empty answer array hides the list, as does a missing key below.
                    answersView.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            answersView.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the hosting activity's question dialog for the id from the last bind; the cast
     * requires the context to be an AdvbackActivity.
     */
    @Override
    public void onClick(View view) {
        ((AdvbackActivity) context).showQuestionDialog(questionId);
    }
}
