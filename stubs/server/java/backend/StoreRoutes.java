// Part of the backend stand-in: stores (detail, lists by distance) and their comments.
package backend;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

class StoreRoutes {

    static void register(Backend b) {
        // With id: the store's detail, opening hours in seconds as the screens read them. Else the
        // stores meeting query (store.id, store.district, store.name like), nearest first unless
        // order says ["level DESC"].
        b.route("GET", "api/store/index", call -> {
            if (call.get("id") != null) {
                JSONObject store = b.find("stores", call.get("id"));
                if (store == null) {
                    throw Backend.refuse(404, "门店不存在");
                }
                return Answer.of(Backend.copy(store).put("image", store.optString("images", store.optString("image")))
                        .put("start_time", Backend.seconds(store.getString("start_time")))
                        .put("end_time", Backend.seconds(store.getString("end_time")))
                        .put("isFavourite", b.isFavourite(b.member(call), 1, store.getInt("id")))
                        .put("comment_number", comments(b, store).size()));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject store : Backend.filter(b.rows("stores"), call, "query")) {
                rows.add(row(b, store, call));
            }
            return Backend.page(call, Backend.order(rows, call, "[\"distance ASC\"]"));
        });

        b.route("GET", "api/comment/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject comment : Backend.order(Backend.filter(Backend.newest(b.comments), call, "query"), call, "[\"create_time DESC\"]")) {
                rows.add(Backend.pick(comment, "id", "store_id", "member_name", "level", "brief", "create_time"));
            }
            return Backend.page(call, rows);
        });
        // A comment on a store, marking the maintenance record it was made for.
        b.route("POST", "api/comment/add", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject store = b.find("stores", call.get("store_id", ""));
            if (store == null) {
                throw Backend.refuse(404, "门店不存在");
            }
            JSONObject record = call.getInt("maintain_order", 0) > 0
                    ? Backend.mine(b.maintainOrders, member, call.get("maintain_order"), "保养记录不存在") : null;
            if (record != null && !record.optString("comment_id").isEmpty()) {
                throw Backend.refuse(400, "该订单已评价");
            }
            JSONObject comment = new JSONObject().put("id", Backend.nextId(b.comments)).put("store_id", store.getInt("id"))
                    .put("member", member.getInt("id"))
                    .put("member_name", member.optString("name").isEmpty() ? member.optString("mobile") : member.optString("name"))
                    .put("level", call.getInt("level", 0)).put("brief", call.get("brief", ""))
                    .put("anonymous", call.getInt("anonymous", 0)).put("create_time", Backend.now());
            b.comments.add(comment);
            if (record != null) {
                record.put("comment_id", comment.getInt("id"));
            }
            return Answer.of(Backend.pick(comment, "id"));
        });
    }

    /**
     * A store's fields as rows carry them; image is the comma list of its images, opening hours in
     * seconds (the store page opened from a row reads them there).
     */
    static JSONObject store(JSONObject store) throws Exception {
        return Backend.pick(store, "id", "name", "address", "x", "y", "phone", "province", "city", "district")
                .put("image", store.optString("images", store.optString("image")))
                .put("start_time", Backend.seconds(store.getString("start_time")))
                .put("end_time", Backend.seconds(store.getString("end_time")));
    }

    /** A store list row; distance in metres from the call's x (longitude), y (latitude). */
    static JSONObject row(Backend b, JSONObject store, Backend.Call call) throws Exception {
        double x = Double.parseDouble(call.get("x", "0")), y = Double.parseDouble(call.get("y", "0"));
        return new JSONObject().put("store", store(store))
                .put("distance", Math.round(distance(x, y, store.getDouble("x"), store.getDouble("y"))))
                .put("level", store.optDouble("level", 0)).put("main_count", store.optInt("main_count"))
                .put("comment_number", comments(b, store).size())
                .put("province_name", b.regionName(store.optInt("province")))
                .put("city_name", b.regionName(store.optInt("city")))
                .put("district_name", b.regionName(store.optInt("district")));
    }

    private static List<JSONObject> comments(Backend b, JSONObject store) {
        List<JSONObject> comments = new ArrayList<>();
        for (JSONObject comment : b.comments) {
            if (comment.optInt("store_id") == store.optInt("id")) {
                comments.add(comment);
            }
        }
        return comments;
    }

    /** Great-circle distance in metres between two longitude/latitude points. */
    static double distance(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }
}
