// Part of the backend stand-in: site settings, articles and members' feedback with its answers.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

class ContentRoutes {

    static void register(Backend b) {
        // A page of the stand-in's own (page/<name>) is named by its path; the answer gives its address.
        b.route("GET", "api/webset/index", call -> {
            JSONObject webset = Backend.copy(b.data.getJSONObject("webset"));
            for (String key : new String[]{"peccancy", "join_url", "recruit_url"}) {
                if (webset.getString(key).startsWith("page/")) {
                    webset.put(key, "http://127.0.0.1:" + b.port() + "/" + webset.getString(key));
                }
            }
            return Answer.of(webset);
        });
        // The stand-in's own web pages (banners and settings link to them), from data's pages.
        b.route("GET", "page/", call -> {
            JSONObject page = b.data.getJSONObject("pages").optJSONObject(call.path.substring("page/".length()));
            if (page == null) {
                throw Backend.refuse(404, "页面不存在");
            }
            Answer answer = Answer.of("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + page.getString("title")
                    + "</title></head><body>" + page.getString("content") + "</body></html>");
            answer.headers.put("Content-Type", "text/html; charset=utf-8");
            return answer;
        });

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
