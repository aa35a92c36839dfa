// Part of the backend stand-in: the mall's goods and categories, orders, their payment and pickup, points exchange.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import backend.Backend.Answer;

class MallRoutes {

    static void register(Backend b) {
        // With id: the goods' detail (each look counts a view). Else the goods meeting query
        // (price > 0, category, name like, score > 0) in the order asked for.
        b.route("GET", "api/goods/index", call -> {
            if (call.get("id") != null) {
                JSONObject goods = b.find("goods", call.get("id"));
                if (goods == null) {
                    throw Backend.refuse(404, "商品不存在");
                }
                goods.put("view_number", goods.optInt("view_number") + 1);
                JSONObject category = b.find("categories", goods.optInt("category"));
                return Answer.of(row(goods).put("goods", goods(goods).put("brief", goods.optString("brief"))
                                .put("content", goods.optString("content")).put("category", goods.optInt("category")))
                        .put("category_name", category == null ? "" : category.optString("name"))
                        .put("isFavourite", b.isFavourite(b.member(call), 2, goods.getInt("id"))));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject goods : Backend.order(Backend.filter(b.rows("goods"), call, "query"), call, "[\"id ASC\"]")) {
                rows.add(row(goods));
            }
            return Backend.page(call, rows);
        });
        b.route("GET", "api/category/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject category : b.rows("categories")) {
                if (call.get("id") == null || category.optString("id").equals(call.get("id"))) {
                    rows.add(category);
                }
            }
            return Backend.page(call, rows);
        });

        // An order (status 1 open, 2–4 sent, 5 received, 0 cancelled by the member; paid once pay
        // and coin cover fee; pickup_type 1 picks up at a store). fee = the goods' prices × amounts.
        b.route("POST", "api/buy/buy", call -> {
            JSONObject member = b.needPhone(call);
            int pickup = call.getInt("pickup_type", 0);
            if (pickup == 0) {
                Backend.mine(b.addresses, member, call.get("address", ""), "请选择收货地址");
            }
            JSONObject amounts = call.json("goods");
            JSONArray list = new JSONArray();
            double fee = 0;
            for (Iterator<String> ids = amounts.keys(); ids.hasNext(); ) {
                String id = ids.next();
                JSONObject goods = b.find("goods", id);
                if (goods == null || goods.optDouble("price") <= 0 || amounts.optInt(id) < 1) {
                    throw Backend.refuse(400, "商品不可购买: " + id);
                }
                fee += goods.getDouble("price") * amounts.getInt(id);
                list.put(line(goods, amounts.getInt(id)));
            }
            if (list.length() == 0) {
                throw Backend.refuse(400, "请选择商品");
            }
            JSONObject order = order(b, member, pickup, call.getInt("address", 0), Backend.round2(fee), list);
            return Answer.of(Backend.pick(order, "id", "fee", "order_no"));
        });
        // status (the tab): 1 unpaid, 2 paid and on its way, 3 paid and waiting for pickup; cancelled
        // orders are listed under none.
        b.route("GET", "api/buy/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject order : Backend.newest(Backend.mine(b.orders, b.need(call)))) {
                boolean unpaid = due(order) > 0, open = order.optInt("status") >= 1 && order.optInt("status") <= 4;
                int tab = call.getInt("status", 0);
                if (order.optInt("status") > 0 && (tab == 0 || tab == 1 && unpaid && open)
                        || tab > 1 && !unpaid && open && order.optInt("pickup_type") == tab - 2) {
                    JSONObject row = Backend.copy(order);
                    row.remove("pickup_code");
                    rows.add(row);
                }
            }
            return Backend.page(call, rows);
        });
        // type 1 WeChat, 0 Alipay; coin 1 pays with the member's coin when it covers the order.
        b.route("GET", "api/buy/pay", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject order = Backend.mine(b.orders, member, call.get("id", ""), "订单不存在");
            double due = due(order);
            if (due <= 0 || order.optInt("status") < 1 || order.optInt("status") >= 5) {
                throw Backend.refuse(400, due <= 0 ? "该订单已支付" : "该订单已关闭");
            }
            return b.pay(member, order.getString("order_no"), "商城订单", due, call.getInt("coin", 0) == 1,
                    call.getInt("type", 1) == 1, () -> paid(b, order.put("coin", Backend.round2(order.getDouble("coin") + due))));
        });
        b.route("POST", "api/buy/pickup", call -> {
            JSONObject order = Backend.mine(b.orders, b.needPhone(call), call.get("order_id", ""), "订单不存在");
            if (order.optInt("pickup_type") != 1 || due(order) > 0) {
                throw Backend.refuse(400, "该订单不能到店提货");
            }
            if (!order.has("pickup_code")) {
                order.put("pickup_code", order.getString("order_no") + String.format("%06d", b.random.nextInt(1000000)));
            }
            return Answer.of(new JSONObject().put("str", order.getString("pickup_code")));
        });
        b.route("PUT", "api/buy/status", call -> {
            JSONObject order = Backend.mine(b.orders, b.needPhone(call), call.get("id", ""), "订单不存在");
            return Answer.of(Backend.pick(order.put("status", call.getInt("status", order.optInt("status"))), "id", "status"));
        });
        // Points goods: takes the goods' score from the member and makes a paid order sent to the address.
        b.route("POST", "api/buy/exchange", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject goods = b.find("goods", call.get("goods", ""));
            if (goods == null || goods.optInt("score") <= 0) {
                throw Backend.refuse(400, "该商品不能兑换");
            }
            Backend.mine(b.addresses, member, call.get("address", ""), "请选择收货地址");
            if (member.optInt("score") < goods.getInt("score")) {
                throw Backend.refuse(400, "积分不足");
            }
            member.put("score", member.getInt("score") - goods.getInt("score"));
            JSONObject order = order(b, member, 0, call.getInt("address", 0), 0, new JSONArray().put(line(goods, 1)));
            paid(b, order);
            return Answer.of(Backend.pick(order, "id", "order_no").put("score", member.getInt("score")));
        });
    }

    /** The goods' fields as rows carry them; image is the comma list of its images. */
    static JSONObject goods(JSONObject goods) throws Exception {
        return Backend.pick(goods, "id", "name", "price", "score", "reference_price", "view_number")
                .put("image", goods.optString("images", goods.optString("image")));
    }

    static JSONObject row(JSONObject goods) throws Exception {
        return new JSONObject().put("goods", goods(goods)).put("sale_number", goods.optInt("sale_number"));
    }

    private static JSONObject line(JSONObject goods, int number) throws Exception {
        return new JSONObject().put("goods_id", goods.getInt("id")).put("goods_name", goods.optString("name"))
                .put("goods_price", goods.optDouble("price")).put("goods_number", number)
                .put("goods_image", goods.optString("images", goods.optString("image"))).put("og_status", 0);
    }

    private static JSONObject order(Backend b, JSONObject member, int pickup, int address, double fee, JSONArray list)
            throws Exception {
        int id = Backend.nextId(b.orders);
        JSONObject order = new JSONObject().put("id", id).put("order_no", Backend.orderNo("B", id)).put("member", member.getInt("id"))
                .put("fee", fee).put("pay", 0).put("coin", 0).put("pay_time", 0).put("status", 1).put("pickup_type", pickup)
                .put("address", address).put("store_name", "").put("express_name", "").put("express_no", "")
                .put("goods_list", list).put("create_time", Backend.now());
        b.orders.add(order);
        return order;
    }

    /** What is left to pay; pay counts once paid (pay_time set), as the order list reads it. */
    private static double due(JSONObject order) {
        double pay = order.optLong("pay_time") > 0 ? order.optDouble("pay", 0) : 0;
        return Backend.round2(order.optDouble("fee", 0) - pay - order.optDouble("coin", 0));
    }

    /** A settled order: paid, its goods waiting (og_status 1) and counted as sold. */
    private static void paid(Backend b, JSONObject order) throws Exception {
        order.put("pay_time", Backend.now()).put("status", 1);
        JSONArray list = order.getJSONArray("goods_list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject goods = b.find("goods", list.getJSONObject(i).getInt("goods_id"));
            goods.put("sale_number", goods.optInt("sale_number") + list.getJSONObject(i).getInt("goods_number"));
            list.getJSONObject(i).put("og_status", 1);
        }
    }
}
