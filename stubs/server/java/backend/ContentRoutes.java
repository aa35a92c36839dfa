// Part of the backend stand-in: site settings, articles and members' feedback with its answers.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

class ContentRoutes {

    static void register(Backend b) {
        b.route("GET", "api/webset/index", call -> Answer.of(b.data.getJSONObject("webset")));

        // With id: the article (each look counts a read). Else the articles meeting params
        // ({"category":N}, {"recommend":1}), newest first unless order says otherwise.
        b.route("GET", "api/article/query", call -> {
            if (call.get("id") != null) {
                JSONObject article = Backend.find(b.rows("articles"), "_id", call.get("id"));
                if (article == null) {
                    throw Backend.refuse(404, "文章不存在");
                }
                article.put("read", article.optInt("read") + 1);
                return Answer.of(article(article));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject article : Backend.order(Backend.filter(b.rows("articles"), call, "params"), call,
                    "[\"create_time DESC\"]")) {
                rows.add(article(article));
            }
            return Backend.page(call, rows);
        });
        b.route("POST", "api/article/share", call -> {
            JSONObject article = Backend.find(b.rows("articles"), "_id", call.get("id", ""));
            if (article == null) {
                throw Backend.refuse(404, "文章不存在");
            }
            return Answer.of(Backend.pick(article.put("share", article.optInt("share") + 1), "_id", "share"));
        });

        b.route("GET", "api/feedback/query", call -> Answer.of(new JSONArray(Backend.filter(Backend.newest(b.feedbacks), call, "params"))));
        // A question with an image, or plain feedback sent as content.
        b.route("POST", "api/feedback/add", call -> {
            JSONObject member = b.need(call);
            String question = call.get("question", call.get("content", ""));
            if (question.isEmpty()) {
                throw Backend.refuse(400, "内容不能为空");
            }
            JSONObject feedback = new JSONObject().put("_id", b.feedbacks.size() + 1).put("question", question)
                    .put("image", call.getInt("image", 0)).put("create_time", Backend.now())
                    .put("creator", Backend.pick(member, "id", "name")).put("answer", new JSONArray());
            b.feedbacks.add(feedback);
            return Answer.of(Backend.pick(feedback, "_id"));
        });
        b.route("POST", "api/feedback/answer", call -> {
            JSONObject member = b.need(call);
            JSONObject feedback = Backend.find(b.feedbacks, "_id", call.get("id", ""));
            if (feedback == null) {
                throw Backend.refuse(404, "反馈不存在");
            }
            feedback.getJSONArray("answer").put(new JSONObject().put("answer", call.get("answer", ""))
                    .put("create_time", Backend.now()).put("creator", Backend.pick(member, "id", "name")));
            return Answer.of(Backend.pick(feedback, "_id"));
        });
    }

    /** An article as callers read it: create_time in seconds. */
    private static JSONObject article(JSONObject article) throws Exception {
        return Backend.copy(article).put("create_time", Backend.seconds(article.getString("create_time")));
    }
}
