package net.belvavio.browser.it.etc;

import java.util.Locale;

import app.ui.Settings;

/** URL checks and formatting shared by the address bar and the tab pages. */
public final class UrlUtils {
    private UrlUtils() {
    }

    /** True for http and https URLs (any case of the scheme). */
    public static boolean isWebUrl(String url) {
        if (url == null) return false;
        String u = url.toLowerCase(Locale.ROOT);
        return u.startsWith("http://") || u.startsWith("https://");
    }

    /** "https://example.com/a" gives "example.com/a"; other schemes are left as they are. */
    public static String stripScheme(String url) {
        if (url == null) return null;
        String u = url.toLowerCase(Locale.ROOT);
        if (u.startsWith("https://")) return url.substring(8);
        if (u.startsWith("http://")) return url.substring(7);
        return url;
    }

    /** Host of a URL (null when there is none); {@code stripWww} drops a leading "www.". */
    public static String getHost(String url, boolean stripWww) {
        if (url == null) return null;
        String host;
        try {
            host = android.net.Uri.parse(hasScheme(url) ? url : "http://" + url).getHost();
        } catch (Exception e) {
            return null;
        }
        if (host != null && stripWww && host.startsWith("www.")) host = host.substring(4);
        return host;
    }

    public static String getHost(String url) {
        return getHost(url, false);
    }

    public static String extractHost(String url, boolean stripWww) {
        return getHost(url, stripWww);
    }

    public static String extractHost(String url) {
        return getHost(url, false);
    }

    public static String getDomain(String url, boolean stripWww) {
        return getHost(url, stripWww);
    }

    public static String getDomain(String url) {
        return getHost(url, true);
    }

    /** "scheme://host[:port]" of a URL; without {@code withScheme} just the host[:port]. */
    public static String getOrigin(String url, boolean withScheme) {
        if (url == null) return null;
        android.net.Uri uri = android.net.Uri.parse(url);
        if (uri.getHost() == null) return null;
        String hostPort = uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort();
        return withScheme && uri.getScheme() != null ? uri.getScheme() + "://" + hostPort : hostPort;
    }

    /** True when the text starts with a scheme ("x://", "data:", "about:", "javascript:"...). */
    public static boolean hasScheme(String url) {
        return url != null && url.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*:.*") && !url.matches("(?s)^[^:/]+:\\d+.*");
    }

    public static boolean isAbsoluteUrl(String url) {
        return url != null && url.matches("(?s)^[a-zA-Z][a-zA-Z0-9+.-]*://.*");
    }

    public static boolean isHttpUrl(String url) {
        return isWebUrl(url);
    }

    /** A well-formed http(s) URL. */
    public static boolean isValidUrl(String url) {
        return isWebUrl(url) && getHost(url) != null && !url.contains(" ");
    }

    /**
     * What a tab loads for typed or shared text: a URL as it is (https:// added to a bare host such as
     * "example.com/a"), any other text as a search with the chosen engine's query prefix
     * (Settings.getOffer(), e.g. "https://duckduckgo.com/?q=").
     */
    public static String toLoadableUrl(String input) {
        if (input == null) return null;
        String text = input.trim();
        if (text.isEmpty()) return text;
        if (isUrl(text)) return hasScheme(text) ? text : "https://" + text;
        return Settings.getOffer() + android.net.Uri.encode(text);
    }

    /** Text that reads as a URL: a scheme, or a dotted host without spaces. */
    public static boolean isUrl(String text) {
        if (text == null || text.isEmpty() || text.trim().contains(" ")) return false;
        if (isAbsoluteUrl(text) || text.startsWith("about:") || text.startsWith("data:")) return true;
        String host = getHost(text);
        return host != null && host.contains(".") && !host.startsWith(".") && !host.endsWith(".");
    }

    /** Display form: decoded, without scheme (unless {@code keepScheme}) and trailing slash. */
    public static String toDisplayUrl(String url, boolean keepScheme) {
        if (url == null) return null;
        String s = url;
        try {
            s = java.net.URLDecoder.decode(url, "UTF-8");
        } catch (Exception ignored) {
        }
        if (!keepScheme) s = stripScheme(s);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static String formatUrl(String url, boolean keepScheme) {
        return toDisplayUrl(url, keepScheme);
    }

    /** Comparison key: no scheme, no "www.", no trailing slash; the fragment is dropped unless {@code keepFragment}. */
    public static String normalizeUrl(String url, boolean keepFragment) {
        if (url == null) return null;
        String s = stripScheme(url);
        if (s.startsWith("www.")) s = s.substring(4);
        if (!keepFragment) {
            int hash = s.indexOf('#');
            if (hash >= 0) s = s.substring(0, hash);
        }
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static String normalize(String url) {
        return normalizeUrl(url, false);
    }

    /** {"scheme://host", host} of a URL, or null without a host. */
    public static String[] splitUrl(String url) {
        if (url == null) return null;
        android.net.Uri uri = android.net.Uri.parse(url);
        String host = uri.getHost();
        if (host == null) return null;
        return new String[]{(uri.getScheme() == null ? "https" : uri.getScheme()) + "://" + host, host};
    }

    public static String[] splitBaseAndHost(String url) {
        return splitUrl(url);
    }
}
