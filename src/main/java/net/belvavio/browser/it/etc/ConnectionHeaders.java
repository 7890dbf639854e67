package net.belvavio.browser.it.etc;

/** While active, scripts injected into a page are also handed to the page's WebEventListeners. */
public final class ConnectionHeaders {
    public static boolean active;

    private ConnectionHeaders() {}

    /** The Content-Disposition header of a response, or null. */
    public static String getContentDisposition(java.net.HttpURLConnection conn) {
        return conn.getHeaderField("Content-Disposition");
    }

    /** The media type of a response without its parameters ("text/plain; charset=utf-8" gives "text/plain"), or null. */
    public static String getContentType(java.net.HttpURLConnection conn) {
        String type = conn.getContentType();
        if (type == null) return null;
        int semi = type.indexOf(';');
        return (semi > -1 ? type.substring(0, semi) : type).trim();
    }

    /**
     * Keeps the cookies a response outside the WebView set (its Set-Cookie headers) in the
     * WebView's cookie store under the request URL, so later page and download requests send them.
     */
    public static void storeResponseHeaders(String url, java.util.Map<String, java.util.List<String>> headers) {
        if (url == null || headers == null) return;
        for (java.util.Map.Entry<String, java.util.List<String>> e : headers.entrySet()) {
            if (e.getKey() == null || !e.getKey().equalsIgnoreCase("Set-Cookie") || e.getValue() == null) continue;
            android.webkit.CookieManager cm = android.webkit.CookieManager.getInstance();
            for (String cookie : e.getValue()) cm.setCookie(url, cookie);
        }
    }

    /** Undoes a gzip or deflate Content-Encoding; other encodings are returned as read. */
    public static java.io.InputStream decodeStream(String encoding, java.io.InputStream in) throws java.io.IOException {
        if (encoding == null) return in;
        switch (encoding.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "gzip":
            case "x-gzip":
                return new java.util.zip.GZIPInputStream(in);
            case "deflate":
                return new java.util.zip.InflaterInputStream(in);
            default:
                return in;
        }
    }
    /**
     * GETs url with the given request headers and returns the response (status, headers, decoded
     * body), or null when the request fails. useCaches lets the connection use the HTTP cache.
     */
    public static android.webkit.WebResourceResponse fetch(String url, java.util.Map<String, String> headers, boolean useCaches) {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            conn.setUseCaches(useCaches);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (headers != null)
                for (java.util.Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
            int code = conn.getResponseCode();
            java.util.Map<String, String> responseHeaders = new java.util.HashMap<>();
            for (java.util.Map.Entry<String, java.util.List<String>> e : conn.getHeaderFields().entrySet())
                if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) responseHeaders.put(e.getKey(), e.getValue().get(0));
            java.io.InputStream body = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            String reason = conn.getResponseMessage();
            return new android.webkit.WebResourceResponse(getContentType(conn), null,
                    code, reason == null || reason.isEmpty() ? "OK" : reason, responseHeaders,
                    body == null ? null : decodeStream(conn.getContentEncoding(), body));
        } catch (Exception e) {
            return null;
        }
    }
}
