/*
 * Routes each request by "METHOD path": serve reads it into a Call (query, form or multipart
 * fields and the token header), runs the matching Route, and writes the Answer as JSON or PNG. A
 * Refusal thrown inside a route becomes its status plus an x-api-message header, and any other
 * exception becomes a 500. All route classes register in the constructor and share this object's
 * in-memory lists and maps, so what members store lasts only as long as this instance.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Stand-in for the app's backend (not the real service): a small HTTP server on 127.0.0.1 that
 * answers the calls in ../shared/API.md. The catalogue comes from data.json beside this class;
 * members, cars, orders and the like are kept in memory. The port is the setting `backend.port`
 * (0, the default, takes a free one); start() points the app's `api.base.url` and `image.host`
 * settings at it.
 */
public class Backend {

    /** One call as the server read it: query and form fields together, the caller's token. */
    public static class Call {
        public final String method;
        public final String path;
        public final String token;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, byte[]> files = new HashMap<>();

        Call(String method, String path, String token) {
            this.method = method;
            this.path = path;
            this.token = token;
        }

        public String get(String key) {
            return params.get(key);
        }

        public String get(String key, String def) {
            String value = params.get(key);
            // An empty value counts as absent, so "name=" gives def, while get(key) alone still
            // returns "".
            return value == null || value.isEmpty() ? def : value;
        }

        public int getInt(String key, int def) {
            try {
                return Integer.parseInt(get(key, "" + def).trim());
            } catch (NumberFormatException e) {
                return def;
            }
        }

        /** A parameter that holds JSON text (query, params, order), or an empty object. */
        public JSONObject json(String key) {
            try {
                return new JSONObject(get(key, "{}"));
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
    }

    /** An answer: status, JSON body, headers. */
    public static class Answer {
        public int status = 200;
        public Object body = new JSONObject();
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Answer of(Object body) {
            Answer answer = new Answer();
            answer.body = body;
            return answer;
        }

        public static Answer error(int status, String message) {
            Answer answer = new Answer();
            answer.status = status;
            return answer.message(message);
        }

        /** A message for the user: base64 of the URL-encoded UTF-8 text. */
        public Answer message(String text) {
            String encoded = URLEncoder.encode(text, StandardCharsets.UTF_8);
            headers.put("x-api-message",
                    Base64.getEncoder().encodeToString(encoded.getBytes(StandardCharsets.UTF_8)));
            return this;
        }
    }

    public interface Route {
        Answer handle(Call call) throws Exception;
    }

    /** What settling an order changes. */
    interface Paid {
        void run() throws Exception;
    }

    /** Thrown by a route to answer at once with an error status and a message for the user. */
    public static class Refusal extends RuntimeException {
        final Answer answer;

        Refusal(int status, String message) {
            super(message);
            answer = Answer.error(status, message);
        }
    }

    public static Refusal refuse(int status, String message) {
        return new Refusal(status, message);
    }

    private static Backend instance;

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;
    public final JSONObject data;
    /** token → member id, written by the calls that log a member in. */
    public final Map<String, Integer> sessions = new HashMap<>();
    public final List<JSONObject> members = new ArrayList<>();
    /** token → the third-party member (id 0, no phone yet) signed in on that device. */
    final Map<String, JSONObject> guests = new HashMap<>();
    /** openid → the member id it was bound to. */
    final Map<String, Integer> linked = new HashMap<>();
    /** token → captcha text; mobile → SMS code; token → the mobile its last SMS code went to. */
    final Map<String, String> captchas = new HashMap<>(), smsCodes = new HashMap<>(), smsMobiles = new HashMap<>();
    final Map<Integer, byte[]> images = new HashMap<>();
    // What members stored; each row names its member.
    final List<JSONObject> messages = new ArrayList<>(), addresses = new ArrayList<>(), favourites = new ArrayList<>(),
            cars = new ArrayList<>(), carinfos = new ArrayList<>(), maintains = new ArrayList<>(),
            maintainOrders = new ArrayList<>(), comments = new ArrayList<>(), orders = new ArrayList<>(),
            feedbacks = new ArrayList<>(), iobooks = new ArrayList<>(), policies = new ArrayList<>();
    final Random random = new Random();

    public Backend(int port) throws IOException, JSONException {
        data = new JSONObject(read(Backend.class.getResourceAsStream("data.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        CatalogueRoutes.register(this);
        AccountRoutes.register(this);
        MineRoutes.register(this);
        CarRoutes.register(this);
        StoreRoutes.register(this);
        MallRoutes.register(this);
        ContentRoutes.register(this);
        InsuranceRoutes.register(this);
    }

    /** The one server of this class loader, started on first use, with the app's settings pointed at it. */
    public static synchronized Backend start() throws IOException, JSONException {
        if (instance == null) {
            instance = new Backend(Integer.getInteger("backend.port", 0));
            instance.server.start();
            String base = "http://127.0.0.1:" + instance.port() + "/";
            System.setProperty("api.base.url", base);
            System.setProperty("image.host", base);
            // WeChat's sign-in server cannot be had here: its calls come to this stand-in, which refuses them.
            System.setProperty("wechat.api.base", base + "sns/");
        }
        return instance;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void route(String method, String path, Route route) {
        routes.put(method + " " + path, route);
    }

    public JSONArray list(String name) {
        JSONArray list = data.optJSONArray(name);
        return list == null ? new JSONArray() : list;
    }

    /** The member the call's token names (id 0: signed in by a third party, no phone bound), or null. */
    public JSONObject member(Call call) {
        Integer id = sessions.get(call.token);
        if (id == null) {
            return null;
        }
        // A session id of 0 resolves through guests, so a third-party member exists only while
        // that token's guest entry does.
        return id == 0 ? guests.get(call.token) : find(members, "id", id);
    }

    /** The call's member, or a 401 refusal. */
    JSONObject need(Call call) {
        JSONObject member = member(call);
        if (member == null) {
            throw refuse(401, "请先登录");
        }
        return member;
    }

    /** The call's member with a bound phone (a real id): calls that store something for the member need one. */
    JSONObject needPhone(Call call) {
        JSONObject member = need(call);
        if (member.optInt("id") == 0) {
            throw refuse(403, "请先绑定手机号");
        }
        return member;
    }

    /** Test use: the SMS code last sent to this mobile, or null. */
    public String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    /** Test use: the captcha text last drawn for this token, or null. */
    public String captcha(String token) {
        return captchas.get(token);
    }

    JSONObject newMember(String mobile, String name, String password) throws JSONException {
        // A new member starts with 500 points, so exchanging points for coin and points goods can be tried.
        JSONObject member = new JSONObject().put("id", nextId(members)).put("name", name).put("mobile", mobile)
                .put("avatar", 0).put("score", 500).put("money", 0).put("car_number", 0).put("password", password);
        members.add(member);
        messages.add(new JSONObject().put("id", nextId(messages)).put("member", member.getInt("id"))
                .put("message", "欢迎注册").put("create_time", now()));
        return member;
    }

    /** The member as callers see it: no password or openid, car_number counted. */
    JSONObject publicMember(JSONObject member) throws JSONException {
        JSONObject copy = copy(member);
        copy.remove("password");
        copy.remove("openid");
        // car_number is always recounted from the member's cars, whatever the stored row holds.
        return copy.put("car_number", CarRoutes.cars(this, member).size());
    }

    /** The rows of `rows` that belong to the member. */
    static List<JSONObject> mine(List<JSONObject> rows, JSONObject member) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows) {
            // Rows without a member field read as -1, so they never belong to anyone.
            if (row.optInt("member", -1) == member.optInt("id")) {
                result.add(row);
            }
        }
        return result;
    }

    /** The member's row of `rows` with this id, or a 404 refusal. */
    static JSONObject mine(List<JSONObject> rows, JSONObject member, String id, String message) {
        for (JSONObject row : mine(rows, member)) {
            if (row.optString("id").equals(id)) {
                return row;
            }
        }
        throw refuse(404, message);
    }

    boolean isFavourite(JSONObject member, int type, int object) {
        for (JSONObject row : member == null ? new ArrayList<JSONObject>() : mine(favourites, member)) {
            if (row.optInt("type") == type && row.optInt("object") == object) {
                return true;
            }
        }
        return false;
    }

    /** The data list `name` as live rows. */
    List<JSONObject> rows(String name) {
        return rows(list(name));
    }

    static List<JSONObject> rows(JSONArray list) {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            rows.add(list.optJSONObject(i));
        }
        return rows;
    }

    /** The first row whose `key` reads as `value`, or null. */
    static JSONObject find(List<JSONObject> rows, String key, Object value) {
        for (JSONObject row : rows) {
            if (row.has(key) && row.optString(key).equals(String.valueOf(value))) {
                return row;
            }
        }
        return null;
    }

    /** The row of the data list `name` with this id, or null. */
    JSONObject find(String name, Object id) {
        return find(rows(name), "id", id);
    }

    String regionName(int id) {
        JSONObject region = find("regions", id);
        return region == null ? "" : region.optString("name");
    }

    static int nextId(List<JSONObject> rows) {
        int max = 0;
        for (JSONObject row : rows) {
            // Catalogue rows may carry _id instead of id. With rows 1, 2 and 3 the next id is 4,
            // but if row 3 is removed, 3 is handed out again.
            max = Math.max(max, row.optInt("id", row.optInt("_id")));
        }
        return max + 1;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static double round2(double value) {
        return Math.round(value * 100) / 100.0;
    }

    /** An order number: prefix, today's date and the id, e.g. B202609050007. */
    static String orderNo(String prefix, int id) {
        return prefix + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", id);
    }

    /** Seconds since the epoch of a catalogue time: "HH:mm" (today) or "yyyy-MM-dd HH:mm:ss". */
    static long seconds(String text) {
        // Texts of five characters or fewer, like "09:30", are read as today's time; longer ones
        // must match the full pattern, or parsing throws and the route answers 500.
        LocalDateTime time = text.length() <= 5 ? LocalDate.now().atTime(LocalTime.parse(text))
                : LocalDateTime.parse(text, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return time.atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static JSONObject copy(JSONObject row) throws JSONException {
        return new JSONObject(row.toString());
    }

    /** A copy of the row with only these keys (those it has). */
    static JSONObject pick(JSONObject row, String... keys) throws JSONException {
        JSONObject result = new JSONObject();
        for (String key : keys) {
            if (row.has(key)) {
                result.put(key, row.get(key));
            }
        }
        return result;
    }

    /**
     * A field as the callers' query and order texts name it: "goods.price" reads the row's price,
     * "creator.id" the id of the row's creator object.
     */
    static Object value(JSONObject row, String key) {
        if (row.has(key) || key.indexOf('.') < 0) {
            return row.opt(key);
        }
        String head = key.substring(0, key.indexOf('.')), rest = key.substring(key.indexOf('.') + 1);
        // When the head is not an object, the rest is read on the row itself: "goods.price" on a
        // row without goods reads its price.
        return value(row.optJSONObject(head) != null ? row.optJSONObject(head) : row, rest);
    }

    /** Numbers compare as numbers, anything else as text. */
    static int compare(Object a, Object b) {
        try {
            return Double.compare(Double.parseDouble(String.valueOf(a)), Double.parseDouble(String.valueOf(b)));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }

    /**
     * Whether the row meets the query the callers send: {"field": value} for equality,
     * {"field": {">": v}}, {"<": v} or {"like": "{text}"}.
     */
    static boolean matches(JSONObject row, JSONObject query) {
        for (Iterator<String> keys = query.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = value(row, key), wanted = query.opt(key);
            JSONObject condition = wanted instanceof JSONObject ? (JSONObject) wanted : null;
            // A missing field fails every condition, and ">" wins over "<" when both are given.
            // For {"like":"{abc}"}, the outer braces are stripped and the test is whether the
            // value contains "abc".
            boolean ok = value != null && (condition == null ? compare(value, wanted) == 0
                    : condition.has(">") ? compare(value, condition.opt(">")) > 0
                    : condition.has("<") ? compare(value, condition.opt("<")) < 0
                    : String.valueOf(value).contains(condition.optString("like").replaceAll("^\\{|\\}$", "")));
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /** The rows that meet the call's JSON parameter `name` (query or params). */
    static List<JSONObject> filter(List<JSONObject> rows, Call call, String name) {
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject row : rows) {
            if (matches(row, call.json(name))) {
                result.add(row);
            }
        }
        return result;
    }

    /**
     * Sorts rows by the call's `order`: ["field DESC", …] or {"field": -1, …}; without one, by
     * `fallback` in the same form.
     */
    static List<JSONObject> order(List<JSONObject> rows, Call call, String fallback) throws JSONException {
        String text = call.get("order", fallback).trim();
        List<String[]> keys = new ArrayList<>();
        if (text.startsWith("[")) {
            JSONArray list = new JSONArray(text);
            for (int i = 0; i < list.length(); i++) {
                keys.add(list.getString(i).trim().split("\\s+"));
            }
        } else {
            JSONObject object = new JSONObject(text);
            for (Iterator<String> names = object.keys(); names.hasNext(); ) {
                String key = names.next();
                keys.add(new String[]{key, object.getInt(key) < 0 ? "DESC" : "ASC"});
            }
        }
        // Each key is chained after the neutral start, so later keys only break ties of earlier
        // ones.
        Comparator<JSONObject> comparator = (a, b) -> 0;
        for (String[] key : keys) {
            int sign = key.length > 1 && key[1].equalsIgnoreCase("DESC") ? -1 : 1;
            comparator = comparator.thenComparing((a, b) -> sign * compare(value(a, key[0]), value(b, key[0])));
        }
        List<JSONObject> sorted = new ArrayList<>(rows);
        sorted.sort(comparator);
        return sorted;
    }

    /** The rows in reverse order of storing: newest first. */
    static List<JSONObject> newest(List<JSONObject> rows) {
        List<JSONObject> result = new ArrayList<>(rows);
        Collections.reverse(result);
        return result;
    }

    /**
     * Settles `due` of an order. With `useCoin` and the member's coin (money) covering it, the coin
     * is taken, `paid` runs and the answer is 423, which callers read as settled by coin. Otherwise
     * the answer is the payment app's payload for the rest: WeChat's fields or Alipay's request.
     */
    Answer pay(JSONObject member, String orderNo, String subject, double due, boolean useCoin, boolean wechat,
               Paid paid) throws Exception {
        double coin = member.optDouble("money", 0);
        // The half-cent slack lets coin 9.996 cover a due of 10.00, and round2(-0.004) leaves 0.0.
        if (useCoin && coin >= due - 0.005) {
            member.put("money", round2(coin - due));
            paid.run();
            return Answer.error(423, "已使用金币支付");
        }
        // With too little coin, only the rest is asked for and the coin is not taken: due 30 with
        // coin 12.5 gives "17.50".
        String amount = String.format("%.2f", useCoin ? due - coin : due);
        String stamp = "" + now(), nonce = Long.toHexString(random.nextLong());
        if (wechat) {
            // The prepayid and sign are made here, not by WeChat Pay, so the WeChat app would not
            // accept them as a real order.
            JSONObject payload = new JSONObject().put("appid", "YOUR_WECHAT_APP_ID").put("partnerid", "backend-stand-in")
                    .put("prepayid", "wx" + stamp + orderNo).put("package", "Sign=WXPay").put("noncestr", nonce)
                    .put("timestamp", stamp);
            String signed = "appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=backend-stand-in"
                    + "&prepayid=wx" + stamp + orderNo + "&timestamp=" + stamp + "&total_fee=" + amount;
            return Answer.of(payload.put("sign", md5(signed)));
        }
        String content = new JSONObject().put("out_trade_no", orderNo).put("total_amount", amount)
                .put("subject", subject).toString();
        String request = "app_id=backend-stand-in&biz_content=" + URLEncoder.encode(content, StandardCharsets.UTF_8)
                + "&charset=utf-8&method=alipay.trade.app.pay&timestamp=" + stamp;
        return Answer.of(new JSONObject().put("request", request + "&sign=" + md5(request)));
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    /** A small PNG: solid colour from `seed`, with `text` drawn on it when given (captcha). */
    static byte[] png(int width, int height, int seed, String text) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Multiplying by 0.618034 spreads hues: seed 1 gives 0.618 and seed 2 gives 0.236.
        graphics.setColor(Color.getHSBColor((seed * 0.618034f) % 1, 0.45f, 0.85f));
        graphics.fillRect(0, 0, width, height);
        if (text != null) {
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, height * 2 / 3));
            for (int i = 0; i < text.length(); i++) {
                graphics.setColor(Color.getHSBColor(hue(seed, i), 0.9f, 0.35f));
                graphics.drawString(text.substring(i, i + 1), 6 + i * (width - 12) / text.length(), height * 3 / 4);
            }
        }
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static float hue(int seed, int i) {
        return new Random(seed * 31L + i).nextFloat();
    }

    /**
     * One page of rows: `size` and `page` (0 first) from the call; the headers carry the total,
     * the size and the next page to fetch.
     */
    public static Answer page(Call call, List<?> rows) {
        int size = Math.max(1, call.getInt("size", 20));
        int page = Math.max(0, call.getInt("page", 0));
        JSONArray body = new JSONArray();
        // With 45 rows, size 20 and page 2, rows 40 to 44 are sent and x-api-page reads 3.
        for (int i = page * size; i < Math.min(rows.size(), (page + 1) * size); i++) {
            body.put(rows.get(i));
        }
        Answer answer = Answer.of(body);
        answer.headers.put("x-api-total", "" + rows.size());
        answer.headers.put("x-api-size", "" + size);
        answer.headers.put("x-api-page", "" + (page + 1));
        return answer;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Call call = read(exchange);
            Route route = routes.get(call.method + " " + call.path);
            if (route == null) {
                // A route registered with a trailing slash serves every path under it (img/car/<name>).
                route = routes.get(call.method + " " + call.path.substring(0, call.path.lastIndexOf('/') + 1));
            }
            answer = route == null ? Answer.error(404, "没有这个接口: " + call.path) : route.handle(call);
        } catch (Refusal refusal) {
            answer = refusal.answer;
        } catch (Exception e) {
            answer = Answer.error(500, String.valueOf(e.getMessage()));
        }
        // Any byte[] body is sent as image/png.
        byte[] body = answer.body instanceof byte[] ? (byte[]) answer.body
                : answer.body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                answer.body instanceof byte[] ? "image/png" : "application/json; charset=utf-8");
        for (Map.Entry<String, String> header : answer.headers.entrySet()) {
            exchange.getResponseHeaders().set(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(answer.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Call read(HttpExchange exchange) throws IOException {
        // Read from the request line as sent: a path like //api/… would parse as an authority.
        String[] target = exchange.getRequestURI().toString().split("\\?", 2);
        // Leading slashes are stripped, so "/api/x" and "//api/x" both key as "api/x".
        String path = URLDecoder.decode(target[0], StandardCharsets.UTF_8).replaceAll("^/+", "");
        Call call = new Call(exchange.getRequestMethod(), path,
                exchange.getRequestHeaders().getFirst("token"));
        decode(target.length > 1 ? target[1] : null, call.params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), call.params, call.files);
        } else {
            // Body fields are read after the query, so a body field wins over a query field with
            // the same name.
            decode(new String(body, StandardCharsets.UTF_8), call.params);
        }
        return call;
    }

    private static void decode(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            // A key without "=" maps to "", which get(key, def) treats as absent.
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString(StandardCharsets.UTF_8);
    }
}
