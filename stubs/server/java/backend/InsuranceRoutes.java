// Part of the backend stand-in: insurance offers, companies and coverages, quote requests (iobooks) and policies.
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import backend.Backend.Answer;

class InsuranceRoutes {

    static void register(Backend b) {
        b.route("GET", "api/insurance/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject insurance : Backend.filter(b.rows("insurances"), call, "query")) {
                rows.add(new JSONObject().put("insurance", insurance));
            }
            return Backend.page(call, rows);
        });
        b.route("GET", "api/insurancecompany/index", call -> Backend.page(call, b.rows("insurance_companies")));
        b.route("GET", "api/commercial/index", call -> {
            JSONArray rows = new JSONArray();
            for (JSONObject coverage : b.rows("commercial")) {
                JSONArray children = new JSONArray();
                for (int i = 0; i < coverage.getJSONArray("children").length(); i++) {
                    children.put(Backend.pick(coverage.getJSONArray("children").getJSONObject(i), "id", "name"));
                }
                rows.put(Backend.pick(coverage, "id", "name", "has_children").put("children", children));
            }
            return Answer.of(rows);
        });

        // A quote request, priced from the coverages' prices: the compulsory cover (交强险) always,
        // plus the commercial covers chosen (a child's price where one is chosen); price is the
        // total, commercial_price the commercial part, coin (earned on paying) a tenth of the total.
        // like_last=1 repeats the covers of the member's last request for the car, if any.
        b.route("POST", "api/iobook/add", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject car = Backend.mine(b.cars, member, call.get("car_id", ""), "请选择车辆");
            JSONArray chosen = new JSONArray(call.get("commercial", "[]"));
            boolean likeLast = "1".equals(call.get("like_last"));
            for (JSONObject last : Backend.newest(Backend.mine(b.iobooks, member))) {
                if (likeLast && last.optInt("car_id") == car.getInt("id")) {
                    chosen = last.getJSONArray("chosen");
                    break;
                }
            }
            double compulsory = 0, commercial = 0;
            JSONArray covers = new JSONArray();
            for (JSONObject coverage : b.rows("commercial")) {
                if (coverage.optString("name").equals("交强险")) {
                    compulsory = coverage.optDouble("price", 0);
                }
            }
            for (int i = 0; i < chosen.length(); i++) {
                JSONObject coverage = b.find("commercial", chosen.getJSONObject(i).optInt("cid"));
                if (coverage == null || coverage.optString("name").equals("交强险")) {
                    continue;
                }
                JSONObject child = Backend.find(Backend.rows(coverage.getJSONArray("children")), "id", chosen.getJSONObject(i).optInt("children"));
                double price = (child == null ? coverage : child).optDouble("price", 0);
                commercial += price;
                covers.put(new JSONObject().put("com_id", coverage.getInt("id")).put("com_name", coverage.optString("name"))
                        .put("com_price", String.format("%.2f", price)).put("child_name", child == null ? "" : child.optString("name")));
            }
            JSONObject company = b.find("insurance_companies", call.get("insurance", ""));
            JSONObject insurance = b.find("insurances", call.get("insurance", ""));
            String companyName = company == null ? "" : company.optString("name");
            double total = compulsory + commercial;
            int id = Backend.nextId(b.iobooks);
            JSONObject iobook = new JSONObject().put("id", id).put("member", member.getInt("id"))
                    .put("car_id", car.getInt("id")).put("car_no", car.optString("car_no"))
                    .put("insurance", call.get("insurance", "")).put("company_name", companyName)
                    .put("insurance_name", insurance == null ? companyName : insurance.optString("name"))
                    .put("like_last", likeLast ? "1" : "0").put("chosen", chosen).put("commercial", covers)
                    .put("price", String.format("%.2f", total)).put("commercial_price", String.format("%.2f", commercial))
                    .put("coin", Backend.round2(total / 10)).put("pay_status", 0).put("allow", 1).put("reason", "")
                    .put("create_time", Backend.now());
            for (String key : new String[]{"store", "city", "owner", "owner_id", "owner_mobile", "owner_image", "owner_image_opposite"}) {
                iobook.put(key, call.get(key, ""));
            }
            b.iobooks.add(iobook);
            return Answer.of(Backend.pick(iobook, "id", "price"));
        });
        // With id: {price} of that request. Else the member's requests meeting query
        // (iobook.id, iobook.pay_status: 0 unpaid, 1 paid, 2 refused), newest first.
        b.route("GET", "api/iobook/index", call -> {
            JSONObject member = b.need(call);
            if (call.get("id") != null) {
                return Answer.of(Backend.pick(Backend.mine(b.iobooks, member, call.get("id"), "报价不存在"), "id", "price"));
            }
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject iobook : Backend.filter(Backend.newest(Backend.mine(b.iobooks, member)), call, "query")) {
                JSONObject row = Backend.copy(iobook);
                row.remove("chosen");
                rows.add(row);
            }
            return Backend.page(call, rows);
        });
        b.route("PUT", "api/iobook/edit", call -> {
            JSONObject iobook = Backend.mine(b.iobooks, b.needPhone(call), call.get("id", ""), "报价不存在");
            if (iobook.optInt("pay_status") != 0) {
                throw Backend.refuse(400, "该报价已处理");
            }
            iobook.put("allow", call.getInt("allow", 0)).put("reason", call.get("reason", "")).put("pay_status", 2);
            return Answer.of(Backend.pick(iobook, "id", "pay_status"));
        });
        // type 1 WeChat, 0 Alipay. Coin that covers the whole price pays it (the caller sends no coin
        // choice), else the payment app pays it all. Paying makes the policy,
        // in force from now for 365 days, and adds the request's coin to the member's.
        b.route("POST", "api/iobook/pay", call -> {
            JSONObject member = b.needPhone(call);
            JSONObject iobook = Backend.mine(b.iobooks, member, call.get("id", ""), "报价不存在");
            if (iobook.optInt("pay_status") != 0) {
                throw Backend.refuse(400, "该报价已支付或已拒绝");
            }
            double price = iobook.getDouble("price");
            return b.pay(member, "I" + iobook.getInt("id"), "车险", price, member.optDouble("money", 0) >= price,
                    call.getInt("type", 1) == 1, () -> {
                iobook.put("pay_status", 1);
                JSONObject info = Backend.find(b.carinfos, "car", iobook.getInt("car_id"));
                int id = Backend.nextId(b.policies);
                b.policies.add(Backend.pick(iobook, "member", "car_no", "price", "commercial_price", "coin", "company_name", "insurance_name")
                        .put("id", id).put("io_book", iobook.getInt("id")).put("order_no", Backend.orderNo("P", id))
                        .put("vincode", info == null ? "" : info.optString("vincode")).put("create_time", Backend.now())
                        .put("effective_time", Backend.now()).put("expires", 365));
                member.put("money", Backend.round2(member.optDouble("money", 0) + iobook.getDouble("coin")));
            });
        });
        b.route("GET", "api/insuranceorder/index", call -> {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject policy : Backend.newest(Backend.mine(b.policies, b.need(call)))) {
                rows.add(Backend.pick(policy, "company_name", "insurance_name").put("insuranceorder", policy));
            }
            return Backend.page(call, rows);
        });
        // The latest policy of the member's car with this number: when it runs out (seconds).
        b.route("GET", "api/insuranceorder/car", call -> {
            for (JSONObject policy : Backend.newest(Backend.mine(b.policies, b.need(call)))) {
                if (policy.optString("car_no").equals(call.get("order", ""))) {
                    return Answer.of(new JSONObject().put("order_no", policy.getString("order_no"))
                            .put("out_date", policy.getLong("effective_time") + policy.getLong("expires") * 86400));
                }
            }
            throw Backend.refuse(404, "该车辆暂无保单");
        });
    }
}
