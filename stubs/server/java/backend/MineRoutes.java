// Part of the backend stand-in: points and coin, uploaded images, regions, messages, addresses and favourites.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

class MineRoutes {

    /** Uploaded images take ids from here up, clear of the catalogue's image ids. */
    private static final int FIRST_UPLOAD = 10001;

    static void register(Backend b) {
        b.route("GET", "api/member/score", call -> {
            JSONObject member = b.need(call);
            return Answer.of(Backend.pick(member, "score", "money"));
        });
        // The coin balance is the member's money.
        b.route("GET", "api/member/coin", call ->
                Answer.of(new JSONObject().put("total_coin", b.need(call).optDouble("money", 0))));
        // `coin` is the coin asked for, as the mine tab computes it: points / exchange_rebate.
        b.route("POST", "api/member/exchange", call -> {
            JSONObject member = b.needPhone(call);
            double coin = Backend.round2(Double.parseDouble(call.get("coin", "0")));
            long score = Math.round(coin * b.data.getJSONObject("webset").getDouble("exchange_rebate"));
            if (coin <= 0 || score < 1) {
                throw Backend.refuse(400, "请输入要兑换的积分");
            }
            if (score > member.optLong("score")) {
                throw Backend.refuse(400, "积分不足");
            }
            member.put("score", member.optLong("score") - score);
            member.put("money", Backend.round2(member.optDouble("money", 0) + coin));
            // The member's system messages (api/alertmessage/query) tell of each exchange.
            b.messages.add(new JSONObject().put("id", Backend.nextId(b.messages)).put("member", member.getInt("id"))
                    .put("message", "您已用" + score + "积分兑换" + coin + "金币").put("create_time", Backend.now()));
            return Answer.of(Backend.pick(member, "score", "money"));
        });

        b.route("POST", "api/file/image", call -> {
            byte[] image = call.files.get("image");
            if (image == null || image.length == 0) {
                throw Backend.refuse(400, "请选择图片");
            }
            int id = FIRST_UPLOAD + b.images.size();
            b.images.put(id, image);
            return Answer.of(new JSONObject().put("success", true).put("image", id));
        });
        // An uploaded image as sent; a catalogue image id a plain square of a colour of its own.
        b.route("GET", "api/file/image", call -> {
            int id = call.getInt("id", 0);
            byte[] image = b.images.get(id);
            return Answer.of(image != null ? image : Backend.png(64, 64, id, null));
        });
        b.route("GET", "img/car/", call -> Answer.of(Backend.png(64, 64, call.path.hashCode(), null)));

        b.route("GET", "api/region/all", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject region : b.rows("regions")) {
                if (region.optInt("level") == call.getInt("level", 2) && region.optString("name").contains(call.get("name", ""))) {
                    rows.add(Backend.pick(region, "id", "name", "name_en"));
                }
            }
            rows.sort((x, y) -> x.optString("name_en").compareTo(y.optString("name_en")));
            return Answer.of(new JSONArray(rows));
        });
        b.route("GET", "api/region/query", call -> {
            String key = call.get("id") != null ? "id" : "parent_id";
            JSONArray rows = new JSONArray();
            for (JSONObject region : b.rows("regions")) {
                if (region.optString(key).equals(call.get(key, "0"))) {
                    rows.put(Backend.pick(region, "id", "name", "level", "parent_id"));
                }
            }
            return Answer.of(rows);
        });

        b.route("GET", "api/alertmessage/query", call ->
                Backend.page(call, Backend.newest(Backend.mine(b.messages, b.need(call)))));

        b.route("GET", "api/address/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject address : Backend.newest(Backend.mine(b.addresses, b.need(call)))) {
                rows.add(new JSONObject().put("address", Backend.pick(address, "id", "name", "phone", "address", "province", "city", "district"))
                        .put("province_name", b.regionName(address.optInt("province")))
                        .put("city_name", b.regionName(address.optInt("city")))
                        .put("district_name", b.regionName(address.optInt("district"))));
            }
            return Answer.of(new JSONArray(rows));
        });
        b.route("POST", "api/address/add", call -> {
            JSONObject address = new JSONObject().put("id", Backend.nextId(b.addresses)).put("member", b.needPhone(call).getInt("id"));
            b.addresses.add(setAddress(address, call));
            return Answer.of(Backend.pick(address, "id"));
        });
        b.route("PUT", "api/address/edit", call -> {
            JSONObject address = Backend.mine(b.addresses, b.needPhone(call), call.get("id", ""), "地址不存在");
            return Answer.of(Backend.pick(setAddress(address, call), "id"));
        });

        // Favourites: type 1 stores (rows as the store list gives them, distance from x, y), type 2 goods.
        b.route("GET", "api/favourite/list", call -> {
            List<JSONObject> rows = new ArrayList<>();
            int type = call.getInt("type", 2);
            for (JSONObject favourite : Backend.newest(Backend.mine(b.favourites, b.need(call)))) {
                if (favourite.optInt("type") == type) {
                    rows.add(type == 1 ? StoreRoutes.row(b, b.find("stores", favourite.optInt("object")), call)
                            : MallRoutes.row(b.find("goods", favourite.optInt("object"))));
                }
            }
            return Backend.page(call, rows);
        });
        b.route("POST", "api/favourite/favourite", call -> {
            JSONObject member = b.needPhone(call);
            int type = call.getInt("type", 0), object = call.getInt("object", 0);
            if (b.find(type == 1 ? "stores" : "goods", object) == null) {
                throw Backend.refuse(404, type == 1 ? "门店不存在" : "商品不存在");
            }
            if (!b.isFavourite(member, type, object)) {
                b.favourites.add(new JSONObject().put("id", Backend.nextId(b.favourites)).put("member", member.getInt("id"))
                        .put("type", type).put("object", object).put("create_time", Backend.now()));
            }
            return Answer.of(new JSONObject().put("isFavourite", true));
        });
        b.route("PUT", "api/favourite/favourite", call -> {
            JSONObject member = b.needPhone(call);
            for (JSONObject favourite : Backend.mine(b.favourites, member)) {
                if (favourite.optInt("type") == call.getInt("type", 0) && favourite.optInt("object") == call.getInt("object", 0)) {
                    b.favourites.remove(favourite);
                }
            }
            return Answer.of(new JSONObject().put("isFavourite", false));
        });
    }

    private static JSONObject setAddress(JSONObject address, Backend.Call call) throws Exception {
        for (String key : new String[]{"name", "phone", "address"}) {
            address.put(key, call.get(key, address.optString(key)));
        }
        for (String key : new String[]{"province", "city", "district"}) {
            address.put(key, call.getInt(key, address.optInt(key)));
        }
        return address;
    }
}
