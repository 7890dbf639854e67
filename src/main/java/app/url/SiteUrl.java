package app.url;

import java.net.URL;

import okhttp3.HttpUrl;

/**
 * The origin parts of a URL (scheme, host, port) and its registrable domain (eTLD+1, from the
 * public suffix list bundled with OkHttp).
 */
public class SiteUrl {
    private final HttpUrl url;

    private SiteUrl(HttpUrl url) {
        this.url = url;
    }

    /** Throws IllegalArgumentException when the URL is not http(s). */
    public static SiteUrl fromUrl(URL url) {
        HttpUrl parsed = HttpUrl.get(url);
        if (parsed == null) throw new IllegalArgumentException("not an http(s) URL: " + url);
        return new SiteUrl(parsed);
    }

    /** Null when the text is not an http(s) URL. */
    public static SiteUrl parse(String url) {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        return parsed == null ? null : new SiteUrl(parsed);
    }

    public String scheme() {
        return url.scheme();
    }

    public String host() {
        return url.host();
    }

    /** The explicit port, or the scheme's default (443 / 80). */
    public int port() {
        return url.port();
    }

    /** e.g. "example.co.uk" for "a.b.example.co.uk"; null for an IP address or a bare suffix. */
    public String registrableDomain() {
        return url.topPrivateDomain();
    }

    public String getScheme() {
        return scheme();
    }

    public String getHost() {
        return host();
    }

    public String getDomain() {
        return registrableDomain();
    }
}
