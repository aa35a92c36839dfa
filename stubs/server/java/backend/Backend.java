package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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

    private static Backend instance;

    private final Map<String, Route> routes = new HashMap<>();
    private final HttpServer server;
    public final JSONObject data;
    /** token → member id, written by the calls that log a member in. */
    public final Map<String, Integer> sessions = new HashMap<>();
    public final List<JSONObject> members = new ArrayList<>();

    public Backend(int port) throws IOException, JSONException {
        data = new JSONObject(read(Backend.class.getResourceAsStream("data.json")));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
        CatalogueRoutes.register(this);
    }

    /** The one server of this class loader, started on first use, with the app's settings pointed at it. */
    public static synchronized Backend start() throws IOException, JSONException {
        if (instance == null) {
            instance = new Backend(Integer.getInteger("backend.port", 0));
            instance.server.start();
            String base = "http://127.0.0.1:" + instance.port() + "/";
            System.setProperty("api.base.url", base);
            System.setProperty("image.host", base);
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

    /** The member the call's token names, or null. */
    public JSONObject member(Call call) {
        Integer id = sessions.get(call.token);
        if (id == null) {
            return null;
        }
        for (JSONObject member : members) {
            if (member.optInt("id") == id) {
                return member;
            }
        }
        return null;
    }

    /**
     * One page of rows: `size` and `page` (0 first) from the call; the headers carry the total,
     * the size and the next page to fetch.
     */
    public static Answer page(Call call, List<?> rows) {
        int size = Math.max(1, call.getInt("size", 20));
        int page = Math.max(0, call.getInt("page", 0));
        JSONArray body = new JSONArray();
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
            answer = route == null ? Answer.error(404, "没有这个接口: " + call.path) : route.handle(call);
        } catch (Exception e) {
            answer = Answer.error(500, String.valueOf(e.getMessage()));
        }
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
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        Call call = new Call(exchange.getRequestMethod(), path,
                exchange.getRequestHeaders().getFirst("token"));
        decode(exchange.getRequestURI().getRawQuery(), call.params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (type.startsWith("multipart/form-data")) {
            Multipart.parse(body, type.substring(type.indexOf("boundary=") + 9), call.params, call.files);
        } else {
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
