/*
 * Opens an HttpURLConnection to the URL, switches it to HEAD with 10-second connect and read
 * timeouts, and adds any caller headers. It then copies the status code and response headers into
 * a new immutable-field holder. The connection is disconnected in every case, whether the call
 * returns or throws.
 */
package app.shared;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Sends a HEAD request and returns the status and response headers. */
public final class HttpHeadClient {
    public final int code;
    public final Map<String, List<String>> headers;

    private HttpHeadClient(int code, Map<String, List<String>> headers) {
        this.code = code;
        this.headers = headers;
    }

    public static HttpHeadClient headRequest(String url, Map<String, String> requestHeaders) throws java.io.IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("HEAD");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (requestHeaders != null)
                for (Map.Entry<String, String> e : requestHeaders.entrySet()) conn.setRequestProperty(e.getKey(), e.getValue());
            // This call sends the request and blocks until the status line arrives or a timeout
            // throws.
            int code = conn.getResponseCode();
            Map<String, List<String>> headers = new HashMap<>();
            // HttpURLConnection files the status line under a null key, so that entry is skipped.
            for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet())
                if (e.getKey() != null) headers.put(e.getKey(), e.getValue());
            // Header names are case-insensitive; callers ask for the canonical form.
            for (String k : new java.util.ArrayList<>(headers.keySet()))
                if (k.equalsIgnoreCase("content-disposition")) headers.put("Content-Disposition", headers.get(k));
            return new HttpHeadClient(code, headers);
        } finally {
            conn.disconnect();
        }
    }
}
