package backend;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the backend stand-in: the catalogue calls the splash screen makes (banners, region match).
 */
class CatalogueRoutes {

    static void register(Backend backend) {
        // Banners of the type in query {"type":"N"}: 1 home, 2 mall, 6 splash.
        backend.route("GET", "api/banner/index", call -> {
            String type = call.json("query").optString("type", null);
            JSONArray banners = new JSONArray();
            JSONArray all = backend.list("banners");
            for (int i = 0; i < all.length(); i++) {
                JSONObject banner = all.getJSONObject(i);
                if (type == null || type.equals(banner.optString("type"))) {
                    // A page of the stand-in's own is named by its path; the answer gives its address.
                    // A banner without a page has no url (callers open a page only for one that has).
                    String url = banner.optString("url");
                    JSONObject row = new JSONObject(banner.toString());
                    row.remove("url");
                    banners.put(url.isEmpty() ? row : row.put("url",
                            url.startsWith("http") ? url : "http://127.0.0.1:" + backend.port() + "/" + url));
                }
            }
            return Backend.Answer.of(banners);
        });
        // The city of a location fix: by its city code (bid), else by its name.
        backend.route("GET", "api/region/match", call -> {
            JSONArray regions = backend.list("regions");
            for (String field : new String[]{"code", "name"}) {
                String wanted = call.get(field.equals("code") ? "bid" : "name", "");
                for (int i = 0; i < regions.length() && !wanted.isEmpty(); i++) {
                    JSONObject region = regions.getJSONObject(i);
                    if (region.optInt("level") == 2 && wanted.equals(region.optString(field))) {
                        return Backend.Answer.of(region);
                    }
                }
            }
            return Backend.Answer.error(404, "没有找到该城市");
        });
    }
}
