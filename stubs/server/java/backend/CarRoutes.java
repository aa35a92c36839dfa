// Part of the backend stand-in: car models, members' cars and their papers, maintenance plans, bookings and records.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

/**
 * Registers the car, car-paper, maintenance-plan, booking and maintenance-record routes on the
 * backend, each a lambda over the backend's shared lists (cars, carinfos, maintains,
 * maintainOrders) and its stored rows. A booking made through api/maintain/add also appends an
 * unpaid record that points back through its maintain field. Cancelling through
 * api/maintain/status drops that record while it is unpaid, and paying it through
 * api/maintainorder/wechat or alipay marks the booking done. The list routes build their car rows
 * by walking a car's model up through parent_id to its brand.
 */
class CarRoutes {

    static void register(Backend b) {
        // Type 1: the brands grouped by letter, {A:[row],…}; else the models under parent_id.
        b.route("GET", "api/car/modal", call -> {
            // type defaults to 1, so a call without type gets the brand map keyed by letter.
            int type = call.getInt("type", 1);
            JSONObject letters = new JSONObject();
            JSONArray rows = new JSONArray();
            for (JSONObject model : b.rows("car_models")) {
                // With type 1 a model is wanted when its own type is 1; otherwise when its
                // parent_id equals the call's parent_id, read as 0 when absent. The name test then
                // keeps only names containing the name parameter.
                boolean wanted = type == 1 ? model.optInt("type") == 1 : model.optInt("parent_id") == call.getInt("parent_id", 0);
                if (wanted && model.optString("name").contains(call.get("name", ""))) {
                    JSONObject row = Backend.pick(model, "id", "name", "type", "parent_id", "image_name");
                    rows.put(row);
                    if (type == 1) {
                        // optJSONArray gives null for a letter not seen yet, so the first brand of
                        // a letter starts a new array; put(row) returns that same array, so later
                        // brands append in place and the outer put writes it back unchanged.
                        JSONArray letter = letters.optJSONArray(model.optString("letter"));
                        letters.put(model.optString("letter"), (letter == null ? new JSONArray() : letter).put(row));
                    }
                }
            }
            // Type 1 answers an object keyed by letter, any other type a flat array of the
            // matching models.
            return Answer.of(type == 1 ? letters : rows);
        });
        b.route("POST", "api/car/add", call -> {
            JSONObject member = b.needPhone(call);
            // An absent car_modal is looked up as 0, and the car is refused unless car_models has
            // a row with that id.
            if (b.find("car_models", call.getInt("car_modal", 0)) == null) {
                throw Backend.refuse(400, "请选择车型");
            }
            // A new car starts at status 1, the status cars() keeps; mileage defaults to 0 and
            // start_time to the text "0".
            JSONObject car = new JSONObject().put("id", Backend.nextId(b.cars)).put("member", member.getInt("id"))
                    .put("car_modal", call.getInt("car_modal", 0)).put("car_no", call.get("car_no", ""))
                    .put("mileage", call.getInt("mileage", 0)).put("start_time", call.get("start_time", "0")).put("status", 1);
            b.cars.add(car);
            return Answer.of(Backend.pick(car, "id"));
        });
        b.route("GET", "api/car/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            // Only the caller's cars at status 1 are listed; an id parameter narrows them to the
            // car whose id, compared as text, equals it.
            for (JSONObject car : cars(b, b.need(call))) {
                if (call.get("id") == null || car.optString("id").equals(call.get("id"))) {
                    rows.add(row(b, car));
                }
            }
            return Backend.page(call, rows);
        });
        // Removes the car from the member's list; bookings and records made with it keep showing it.
        b.route("PUT", "api/car/status", call -> {
            JSONObject car = Backend.mine(b.cars, b.needPhone(call), call.get("id", ""), "车辆不存在");
            // Status 0 makes cars() skip the car while its row stays in b.cars, which is how
            // withCar still finds it for old bookings and records.
            return Answer.of(Backend.pick(car.put("status", 0), "id", "status"));
        });

        // A car's papers; looked up by car alone, as its caller sends no token.
        b.route("POST", "api/carinfo/query", call -> {
            // A car with no papers answers an empty object instead of an error.
            JSONObject info = Backend.find(b.carinfos, "car", call.get("car", ""));
            return Answer.of(info == null ? new JSONObject() : info);
        });
        b.route("POST", "api/carinfo/add", call -> {
            JSONObject car = Backend.mine(b.cars, b.needPhone(call), call.get("car", ""), "车辆不存在");
            // This route keeps one papers row per car: an existing row is updated in place, and
            // only a car without one gets a new row.
            JSONObject info = Backend.find(b.carinfos, "car", car.getInt("id"));
            if (info == null) {
                // _id is the list size plus one, so with two rows the new one gets 3; member is
                // copied from the car so the update route can find the row among the caller's
                // papers.
                info = new JSONObject().put("_id", b.carinfos.size() + 1).put("car", car.getInt("id")).put("member", car.getInt("member"));
                b.carinfos.add(info);
            }
            // setInfo writes only the fields the call sends, so a second add or an update leaves
            // unsent fields as they were.
            return Answer.of(Backend.pick(setInfo(info, call), "_id"));
        });
        b.route("PUT", "api/carinfo/update", call -> {
            // The id parameter is matched against _id, not id, within the list Backend.mine gives
            // for the caller; no match is a 404.
            JSONObject info = Backend.find(Backend.mine(b.carinfos, b.needPhone(call)), "_id", call.get("id", ""));
            if (info == null) {
                throw Backend.refuse(404, "车辆信息不存在");
            }
            return Answer.of(Backend.pick(setInfo(info, call), "_id"));
        });

        b.route("GET", "api/plan/index", call -> {
            List<JSONObject> plans = Backend.filter(b.rows("plans"), call, "query");
            // With id or query the route answers one plan instead of a page: id looks the plan up
            // directly, ignoring the filter, while query takes the first filtered plan; either way
            // a missing plan is a 404.
            if (call.get("id") != null || call.get("query") != null) {
                JSONObject plan = call.get("id") != null ? b.find("plans", call.get("id")) : plans.isEmpty() ? null : plans.get(0);
                if (plan == null) {
                    throw Backend.refuse(404, "保养套餐不存在");
                }
                // Only the plan's id, its two names and its two prices are exposed.
                return Answer.of(plan(plan));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject plan : plans) {
                rows.add(plan(plan));
            }
            return Backend.page(call, rows);
        });
        // The plan's goods (type 1) or add-ons (type 2): the goods' fields, the goods and the plan row.
        b.route("GET", "api/plan/goods", call -> {
            JSONArray rows = new JSONArray();
            for (JSONObject planGoods : b.rows("plan_goods")) {
                // A row must match both plan and type; an absent plan is read as 0 and an absent
                // type as 1, the goods.
                if (planGoods.optInt("plan") == call.getInt("plan", 0) && planGoods.optInt("type") == call.getInt("type", 1)) {
                    JSONObject goods = MallRoutes.goods(b.find("goods", planGoods.optInt("goods")));
                    // The goods' fields are copied so that adding number to the copy leaves the
                    // goods object nested under goods as MallRoutes.goods shaped it.
                    rows.put(Backend.copy(goods).put("number", planGoods.optInt("number"))
                            .put("goods", goods).put("plangoods", planGoods));
                }
            }
            return Answer.of(rows);
        });

        // A booking (status 0 booked, 2 done, 3 cancelled) makes its maintenance record at once,
        // unpaid: fee = the plan's online_price, the price of booking it online. Paying the record
        // marks the booking done; cancelling drops the unpaid record.
        b.route("POST", "api/maintain/add", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject car = Backend.mine(b.cars, member, call.get("car_id", ""), "请选择车辆");
            JSONObject store = b.find("stores", call.get("store_id", ""));
            JSONObject plan = b.find("plans", call.get("plan", ""));
            // When both are missing, the store's message wins, as the store is tested first.
            if (store == null || plan == null) {
                throw Backend.refuse(404, store == null ? "请选择门店" : "请选择保养套餐");
            }
            int id = Backend.nextId(b.maintains);
            // type defaults to 2 and status starts at 0, booked; maintain_start and maintain_end
            // are read as numbers, 0 when absent.
            JSONObject maintain = new JSONObject().put("id", id).put("maintain_no", Backend.orderNo("M", id))
                    .put("member", member.getInt("id")).put("car", car.getInt("id")).put("store", store.getInt("id"))
                    .put("plan", plan.getInt("id")).put("type", call.getInt("type", 2)).put("status", 0)
                    .put("maintain_start", call.getInt("maintain_start", 0)).put("maintain_end", call.getInt("maintain_end", 0))
                    .put("create_time", Backend.now());
            b.maintains.add(maintain);
            // The record takes its own id from maintainOrders, an order number with prefix R, and
            // the booking's id as maintain; with pay 0, a plan whose online_price is 199 leaves
            // 199 due.
            int recordId = Backend.nextId(b.maintainOrders);
            b.maintainOrders.add(new JSONObject().put("id", recordId).put("order_no", Backend.orderNo("R", recordId))
                    .put("member", member.getInt("id")).put("maintain", id).put("car", car.getInt("id"))
                    .put("store", store.getInt("id")).put("fee", plan.getDouble("online_price")).put("pay", 0).put("coin", 0)
                    .put("pay_time", 0).put("comment_id", "").put("create_time", Backend.now()));
            return Answer.of(Backend.pick(maintain, "id", "maintain_no"));
        });
        b.route("GET", "api/maintain/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject maintain : Backend.filter(Backend.newest(Backend.mine(b.maintains, b.need(call))), call, "query")) {
                rows.add(withCar(b, maintain, new JSONObject().put("maintain",
                        Backend.pick(maintain, "id", "maintain_no", "maintain_start", "maintain_end", "status", "type"))));
            }
            return Backend.page(call, rows);
        });
        b.route("PUT", "api/maintain/status", call -> {
            JSONObject maintain = Backend.mine(b.maintains, b.needPhone(call), call.get("id", ""), "预约不存在");
            // Only a booking below status 2 can be cancelled; done or already cancelled bookings
            // are refused with 400.
            if (maintain.optInt("status") >= 2) {
                throw Backend.refuse(400, "该预约已完成或已取消");
            }
            maintain.put("status", 3);
            JSONObject record = Backend.find(b.maintainOrders, "maintain", maintain.getInt("id"));
            // A record is removed only while its pay is still 0, so a paid record survives the
            // cancel.
            if (record != null && record.optDouble("pay") == 0) {
                b.maintainOrders.remove(record);
            }
            return Answer.of(Backend.pick(maintain, "id", "status"));
        });
        b.route("GET", "api/maintainorder/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject record : Backend.newest(Backend.mine(b.maintainOrders, b.need(call)))) {
                // comment_id is given twice, at the top level and inside maintainorder.
                rows.add(withCar(b, record, new JSONObject().put("comment_id", record.opt("comment_id")).put("maintainorder",
                        Backend.pick(record, "id", "order_no", "fee", "pay", "coin", "pay_time", "create_time", "comment_id"))));
            }
            return Backend.page(call, rows);
        });
        // A record paid in full has pay = fee; coin tells how much of it was coin.
        for (String channel : new String[]{"wechat", "alipay"}) {
            // Each channel gets its own route, and the lambda captures its channel, so only the
            // wechat route passes true to b.pay.
            b.route("POST", "api/maintainorder/" + channel, call -> {
                JSONObject member = b.needPhone(call);
                JSONObject record = Backend.mine(b.maintainOrders, member, call.get("id", ""), "保养记录不存在");
                // due is the unpaid part of the fee rounded to two places: fee 199 and pay 0 give
                // 199; after payment pay equals fee, due is 0 and a second payment is refused.
                double due = Backend.round2(record.getDouble("fee") - record.getDouble("pay"));
                if (due <= 0) {
                    throw Backend.refuse(400, "该订单已支付");
                }
                // Coin use is chosen by whether a coin parameter is present at all, not by its
                // value.
                return b.pay(member, record.getString("order_no"), "汽车保养", due, call.get("coin") != null,
                        channel.equals("wechat"), () -> {
                            // Payment sets pay to the whole fee and stamps pay_time, then the
                            // booking named by the record's maintain becomes status 2, done.
                            record.put("coin", Backend.round2(record.getDouble("coin") + due)).put("pay", record.getDouble("fee"))
                                    .put("pay_time", Backend.now());
                            Backend.find(b.maintains, "id", record.getInt("maintain")).put("status", 2);
                        });
            });
        }
    }

    /** The member's cars not removed. */
    static List<JSONObject> cars(Backend b, JSONObject member) {
        List<JSONObject> cars = new ArrayList<>();
        for (JSONObject car : Backend.mine(b.cars, member)) {
            // Status 1 is set on add; status 0 from api/car/status leaves the car out here.
            if (car.optInt("status") == 1) {
                cars.add(car);
            }
        }
        return cars;
    }

    /** A car as the lists give it: the car, its brand's logo, brand name and model name. */
    static JSONObject row(Backend b, JSONObject car) throws Exception {
        List<JSONObject> chain = new ArrayList<>();
        // Walks from the car's model up parent_id until find gives null, inserting each at the
        // front, so the brand ends first: model 12 under brand 3 gives [3, 12].
        for (JSONObject model = b.find("car_models", car.optInt("car_modal")); model != null;
             model = b.find("car_models", model.optInt("parent_id"))) {
            chain.add(0, model);
        }
        // A car whose model is missing gets an empty brand, so the logo and brand name come out
        // empty; two_name is the link under the brand, or empty when the chain has one link.
        JSONObject brand = chain.isEmpty() ? new JSONObject() : chain.get(0);
        return new JSONObject().put("car", Backend.pick(car, "id", "car_no", "car_modal", "mileage", "start_time"))
                .put("car_logo", brand.optString("image_name")).put("one_name", brand.optString("name"))
                .put("two_name", chain.size() > 1 ? chain.get(1).optString("name") : "");
    }

    /** A booking's or record's row: `row` with its store, its car and the car's logo. */
    private static JSONObject withCar(Backend b, JSONObject source, JSONObject row) throws Exception {
        JSONObject car = Backend.find(b.cars, "id", source.optInt("car"));
        // A car missing from b.cars still gets a row with an empty car_no and logo, so listing its
        // booking or record does not fail.
        JSONObject carRow = car == null ? new JSONObject().put("car", new JSONObject().put("car_no", "")).put("car_logo", "") : row(b, car);
        // Of the car row only car and car_logo are used; the brand and model names are left out.
        return row.put("store", StoreRoutes.store(b.find("stores", source.optInt("store"))))
                .put("car", carRow.getJSONObject("car")).put("car_logo", carRow.getString("car_logo"));
    }

    private static JSONObject plan(JSONObject plan) throws Exception {
        return Backend.pick(plan, "id", "package_name", "plan_name", "total_price", "online_price");
    }

    private static JSONObject setInfo(JSONObject info, Backend.Call call) throws Exception {
        // Only these five keys are copied, each only when the call sends it.
        for (String key : new String[]{"vincode", "engine", "start_time", "license_image", "transfer"}) {
            if (call.get(key) != null) {
                info.put(key, call.get(key));
            }
        }
        if (call.get("city") != null) {
            // city is read with call.json instead of call.get, unlike the other fields.
            info.put("city", call.json("city"));
        }
        return info;
    }
}
