package net.belvavio.browser.it.etc;

import java.net.HttpURLConnection;

/** Response header helpers for DownloadHandler's GET downloads. */
final class StreamUtils {
    private StreamUtils() {}

    static String getContentDisposition(HttpURLConnection conn) {
        return conn.getHeaderField("Content-Disposition");
    }

    /** The MIME type of the response without parameters ("text/html; charset=x" gives "text/html"). */
    static String getMimeType(HttpURLConnection conn) {
        String type = conn.getContentType();
        if (type == null) return null;
        int semi = type.indexOf(';');
        return (semi >= 0 ? type.substring(0, semi) : type).trim();
    }
}
