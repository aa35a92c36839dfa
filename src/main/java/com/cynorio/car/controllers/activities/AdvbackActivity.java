/*
 * Shows the logged-in member's feedback entries in a vertical list and lets the user reply to one
 * through a popup. onCreate builds the list once, and onStart reloads it each time the screen
 * becomes visible. showQuestionDialog stores the chosen entry id in opinionId, builds the popup
 * only on first use and reuses it afterwards. The popup's submit button sends opinionId with the
 * typed text; on the parse callback it closes the popup and reloads the list. goQuestion opens
 * AddQuestionActivity for a new entry.
 */
package com.cynorio.car.controllers.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import cc.eltanix.core.ApiResponse;
import cc.eltanix.widget.CustomPopup;

import com.cynorio.car.R;
import com.cynorio.car.adapter.OpinionAdapter;
import com.cynorio.car.api.FeedbackApi;
import com.cynorio.car.controllers.BaseActivity;
import com.cynorio.car.views.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvbackActivity extends BaseActivity {
    /**
     * Container for the new-entry control; initViews makes it visible, and it is also the anchor
     * view that showQuestionDialog shows the popup against.
     */
    LinearLayout newQuestionLayout;

    RecyclerView opinionList;

    private OpinionAdapter adapter;
    /**
     * Created on the first showQuestionDialog call and kept for reuse, so its listeners and
     * questionInput are set up only once.
     */
    CustomPopup questionDialog = null;
    /**
     * Id of the entry being answered. It is set on every showQuestionDialog call before the popup
     * shows and read when submit is tapped, so a reused popup always replies to the latest choice.
     */
    String opinionId;
    /**
     * Assigned only by the popup's inflate listener, so it is null until the popup has been built.
     */
    EditText questionInput;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_advback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("意见反馈");
        initViews();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loading here rather than in onCreate refreshes the list each time the activity comes
        // back to the foreground, for example after returning from AddQuestionActivity.
        loadOpinions();
    }

    public void initViews(){
        newQuestionLayout = (LinearLayout) findViewById(R.id.ll_newquestion);
        newQuestionLayout.setVisibility(View.VISIBLE);
        opinionList = (RecyclerView) findViewById(R.id.rv_opinion);
        adapter = new OpinionAdapter(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        opinionList.setLayoutManager(linearLayoutManager);
        opinionList.setAdapter(adapter);
        opinionList.addItemDecoration(new SpacingItemDecoration(this, 5f, LinearLayoutManager.VERTICAL));
    }

    public void loadOpinions(){
        FeedbackApi feedbackApi = new FeedbackApi(this);
        // -1 means no member id. If the stored member JSON lacks an id, or reading it throws, uid
        // stays -1 and no request is sent, which leaves the list unchanged.
        int uid = -1;
        try {
            JSONObject member = localStore.getJson("member");
            if(member.has("id")){
                uid = member.getInt("id");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        if(uid != -1) {
            feedbackApi.listFeedbacks(uid, new ApiResponse() {
                @Override
                public ApiResponse parse() throws JSONException {
                    List<JSONObject> opinions = new ArrayList<>();
                    int len = getJsonArray().length();
                    for (int i = 0; i < len; i++) {
                        opinions.add(getJsonArray().getJSONObject(i));
                    }
                    // setItems gets the whole response array, so each load replaces the list
                    // instead of appending to it.
                    adapter.setItems(opinions);
                    return null;
                }

                @Override
                public ApiResponse parseError() {
                    return null;
                }
            });
        }
    }

    public void goQuestion(View v) {
        Intent intent=new Intent(AdvbackActivity.this,AddQuestionActivity.class);
        startActivity(intent);

    }

    Handler handler = new Handler();

    public void showQuestionDialog(String id){
        // Stored before the reuse check so that both branches answer the id just passed in.
        opinionId = id;
        if (questionDialog != null) {
            questionDialog.showAtGravity(newQuestionLayout);
        } else {
            questionDialog = new CustomPopup.Builder()
                    .setContext(this)
                    .setHandler(handler)
                    .setLayoutId(R.layout.dialog_question)
                    .setFocusable(true)
                    .setDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            // Clearing on dismiss means a reopened popup starts with an empty
                            // input, whether it was closed by the off button or after a successful
                            // submit.
                            questionInput.setText("");
                        }
                    })
                    .setTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // Returning false leaves every touch unconsumed, so the popup handles
                            // it as it normally would.
                            return false;
                        }
                    })
                    .setInflateListener(new CustomPopup.Builder.InflateListener() {
                        @Override
                        public void onInflated(View view) {
                            questionInput = (EditText) view.findViewById(R.id.et_qusiton);
                        }
                    })
                    .setClickListener(R.id.off, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            questionDialog.dismiss();
                        }
                    })
                    .setClickListener(R.id.tijiao, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final FeedbackApi feedbackApi = new FeedbackApi(AdvbackActivity.this);
                            final String content = questionInput.getText().toString();
                            // Empty text is rejected with a toast and no request is sent; text
                            // made only of spaces passes this check.
                            if (content == null || "".equals(content)) {
                                Toast.makeText(appContext, "内容不能玩为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            feedbackApi.answerFeedback(opinionId, content, new ApiResponse() {
                                @Override
                                public ApiResponse parse() throws JSONException {
                                    // Dismissing also clears the input through the dismiss
                                    // listener, and loadOpinions fetches the list again so the
                                    // reply shows up.
                                    questionDialog.dismiss();
                                    loadOpinions();
                                    return null;
                                }

                                @Override
                                public ApiResponse parseError() {
                                    // On failure the popup stays open and keeps the typed text, so
                                    // the user can submit again.
                                    Toast.makeText(appContext, "提交失败", Toast.LENGTH_SHORT).show();
                                    return null;
                                }
                            });
                        }
                    })
                    .build();
            // First use builds the popup and then shows it; later calls take the branch above and
            // only show the kept popup.
            questionDialog.showAtGravity(newQuestionLayout);
        }
    }
}
