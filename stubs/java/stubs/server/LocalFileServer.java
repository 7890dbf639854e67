// Stand-in for the download hosts: a small HTTP file server on 127.0.0.1 (port 0) that serves registered bytes with Range support.
package stubs.server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalFileServer implements AutoCloseable {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final HttpServer server;
    private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    private final Map<String, String> types = new ConcurrentHashMap<>();
    private final Map<String, Integer> chunkDelays = new ConcurrentHashMap<>();
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    /** Each request as "METHOD path Range-header-or-empty". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The headers of each request, in the order of requests (getFirst is case-insensitive). */
    public final List<Headers> requestHeaders = new CopyOnWriteArrayList<>();

    public LocalFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void put(String path, byte[] body, String contentType) {
        bodies.put(path, body);
        types.put(path, contentType);
    }

    /** Answers every request for path (any method) with 302 and this Location. */
    public void redirect(String path, String location) {
        redirects.put(path, location);
    }

    /** Sends the body of path in 4 KiB chunks with delayMs between them. */
    public void throttle(String path, int delayMs) {
        chunkDelays.put(path, delayMs);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String range = ex.getRequestHeaders().getFirst("Range");
        requestHeaders.add(ex.getRequestHeaders());
        requests.add(ex.getRequestMethod() + " " + path + " " + (range == null ? "" : range));
        String location = redirects.get(path);
        if (location != null) {
            ex.getRequestBody().readAllBytes();
            ex.getResponseHeaders().set("Location", location);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        byte[] body = bodies.get(path);
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", types.get(path));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int start = 0, end = body.length - 1, code = 200;
        Matcher m = range == null ? null : RANGE.matcher(range);
        // Only a single range of the form bytes=N- or bytes=N-M is honored; a suffix range such as
        // bytes=-500, a multi-range header or any other form falls through to a full 200 response,
        // and If-Range is never checked.
        if (m != null && m.matches()) {
            start = Integer.parseInt(m.group(1));
            if (!m.group(2).isEmpty()) end = Math.min(end, Integer.parseInt(m.group(2)));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + body.length);
        }
        int len = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, len);
            Integer delay = chunkDelays.get(path);
            try (OutputStream os = ex.getResponseBody()) {
                for (int off = start; off <= end; off += 4096) {
                    os.write(body, off, Math.min(4096, end + 1 - off));
                    os.flush();
                    if (delay != null) {
                        try {
                            Thread.sleep(delay);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            } catch (IOException ignored) {
                // the client stopped reading
            }
        }
        ex.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
