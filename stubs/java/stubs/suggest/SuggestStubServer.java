// Stand-in for the online search-suggestion server: an HTTP server on 127.0.0.1 that answers "?q=" with the Firefox-client JSON shape ["q", [phrases starting with q]], matched from the phrases it was given.
package stubs.suggest;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class SuggestStubServer implements AutoCloseable {
    private final HttpServer server;
    private final List<String> phrases;
    /** Queries received, in order. */
    public final List<String> queries = new CopyOnWriteArrayList<>();

    public SuggestStubServer(List<String> phrases) throws Exception {
        this.phrases = new ArrayList<>(phrases);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/complete/search", exchange -> {
            String q = "";
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String part : raw.split("&"))
                if (part.startsWith("q=")) q = URLDecoder.decode(part.substring(2), StandardCharsets.UTF_8.name());
            queries.add(q);
            JSONArray matches = new JSONArray();
            String lower = q.toLowerCase(Locale.ROOT);
            for (String phrase : this.phrases)
                if (phrase.toLowerCase(Locale.ROOT).startsWith(lower)) matches.put(phrase);
            byte[] body = new JSONArray().put(q).put(matches).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) { os.write(body); }
        });
        server.start();
    }

    /** The value for the "suggest.url" system property: the query text is appended to it. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/complete/search?client=firefox&q=";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
