// Stand-in for the shopping server (https://shop.example/shopping/): a local HTTP server on 127.0.0.1 answering shop_home.php and shop_search.php from a small data file.
package stubs.shopping;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * home: {"home":[categories], "home_adpick":[categories]} from the data file, answered as given.
 * search: products of the asked source ("adpick" or the home categories) whose name holds any
 * keyword word, sorted by the number of words matched (ties keep file order), or by price when a
 * "sort" parameter (PRICE_ASC / PRICE_DESC) is sent.
 */
public class ShoppingStubServer implements AutoCloseable {
    private final HttpServer server;
    private final JSONObject data;
    public final List<String> requests = new ArrayList<>();

    public ShoppingStubServer(Path dataFile) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/shopping/", this::handle);
        server.start();
    }

    /** The base URL to set as "shopping.server". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/shopping/";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private void handle(HttpExchange ex) throws IOException {
        synchronized (requests) {
            requests.add(ex.getRequestURI().toString());
        }
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body;
        int status = 200;
        if (path.endsWith("/shop_home.php")) {
            JSONArray cats = data.optJSONArray("home_adpick".equals(q.get("type")) ? "home_adpick" : "home");
            body = cats == null ? "[]" : cats.toString();
        } else if (path.endsWith("/shop_search.php")) {
            try {
                body = search(q.getOrDefault("keyword", ""), "adpick".equals(q.get("source")), q.get("sort")).toString();
            } catch (JSONException e) {
                status = 500;
                body = "";
            }
        } else {
            status = 404;
            body = "";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private JSONArray search(String keyword, boolean adpick, String sort) throws JSONException {
        String[] words = keyword.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray cats = data.optJSONArray(adpick ? "home_adpick" : "home");
        List<JSONObject> hits = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        for (int i = 0; cats != null && i < cats.length(); i++) {
            JSONArray products = cats.getJSONObject(i).optJSONArray("products");
            for (int j = 0; products != null && j < products.length(); j++) {
                JSONObject p = products.getJSONObject(j);
                String name = p.optString("productName").toLowerCase(Locale.ROOT);
                int score = 0;
                for (String w : words) if (!w.isEmpty() && name.contains(w)) score++;
                if (score > 0) {
                    hits.add(p);
                    scores.add(score);
                }
            }
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < hits.size(); i++) order.add(i);
        if ("PRICE_ASC".equals(sort)) {
            order.sort((a, b) -> Long.compare(hits.get(a).optLong("productPrice"), hits.get(b).optLong("productPrice")));
        } else if ("PRICE_DESC".equals(sort)) {
            order.sort((a, b) -> Long.compare(hits.get(b).optLong("productPrice"), hits.get(a).optLong("productPrice")));
        } else {
            order.sort((a, b) -> Integer.compare(scores.get(b), scores.get(a)));
        }
        JSONArray products = new JSONArray();
        for (int i : order) products.put(hits.get(i));
        JSONObject group = new JSONObject();
        group.put("source", adpick ? "adpick" : "coupang");
        group.put("products", products);
        return new JSONArray().put(group);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
