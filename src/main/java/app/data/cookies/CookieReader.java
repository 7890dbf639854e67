/*
 * Builds Cookie header values by reading the WebView's SQLite cookie store directly, applying its
 * own path, expiry, secure and same-site rules. It falls back to CookieManager when that store is
 * missing or has no samesite column. A single lazily created instance holds the open database. The
 * static entry points reduce an initiator string or a Referer header to a same-site flag and pass
 * it to queryCookies. The same database also backs a paged host list, a host count and per-host
 * deletion.
 */
package app.data.cookies;

import androidx.annotation.Nullable;

import app.shared.GeneralUtils;

import app.history.HistoryEntry;

import app.url.SiteUrl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.CookieManager;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.UrlUtils;

public class CookieReader {

    /**
     * Null when neither cookie file exists. queryCookies does not check it and relies on callers
     * having checked isAvailable first.
     */
    @Nullable
    private final SQLiteDatabase database;
    /**
     * Set by probing for the samesite column, because queryCookies selects that column and cannot
     * run without it.
     */
    private final boolean hasSameSiteColumn;
    private static volatile CookieReader instance;
    private static boolean allowSecureCookies = true;
    private static boolean cookiesEnabled = true;

    /**
     * Matches the filter anywhere in host_key, with percent signs stripped: "goo%gle" becomes
     * "%google%". A null filter yields "%%", which matches every host.
     */
    private String likePattern(String filter) {
        if (filter == null) return "%%";
        return "%" + filter.replace("%", "") + "%";
    }

    private CookieReader(Context context) {
        database = openCookieDatabase(context);
        boolean columnExists = false;
        if (database != null) {
            try {
                // rawQuery compiles the statement, so a missing samesite column throws here and
                // leaves columnExists false. The cursor is never read.
                Cursor cursor = database.rawQuery("SELECT samesite FROM cookies Limit 1", null);
                columnExists = true;
                if (cursor != null) cursor.close();
            } catch (SQLiteException ignored) {}
        }
        hasSameSiteColumn = columnExists;
    }

    public boolean isAvailable() {
        return database != null && hasSameSiteColumn;
    }

    public static @Nullable String getCookie2(Context context, URL url, String initiator) {
        return getCookieForSite(context, url, initiator, false);
    }

    public static @Nullable String getCookieForSite(Context context, URL url, String initiator, boolean isDoc) {
        if (!cookiesEnabled) return null;
        CookieReader instance = getInstance(context);
        if (instance.isAvailable()) {
            // Only the exact initiator "cross-site" counts as cross-site. Null, "same-origin",
            // "same-site" and "none", which computeSameSite can also return, all count as
            // same-site.
            boolean isSameSite = initiator == null || !initiator.equals("cross-site");
            return instance.queryCookies(url, isSameSite, isDoc);
        }
        // Without a usable database, CookieManager's own cookie string is returned and no
        // same-site filtering is applied here.
        return CookieManager.getInstance().getCookie(url.toString());
    }

    public static @Nullable String getCookieWithHeaders(Context context, URL url, Map<String, String> headers) {
        return getCookieWithReferer(context, url, headers, false);
    }

    public static @Nullable String getCookieWithReferer(Context context, URL url, Map<String, String> headers, boolean isDoc) {
        String host = url.getHost();
        if (!cookiesEnabled || host == null) return null;
        CookieReader instance = getInstance(context);
        if (instance.isAvailable()) {
            // A request with no Referer header is treated as same-site.
            boolean isSameSite = true;
            String referer = headers.get("Referer");
            if (referer != null) {
                isSameSite = isSameSite(host, referer);
            }
            return instance.queryCookies(url, isSameSite, isDoc);
        }
        return CookieManager.getInstance().getCookie(url.toString());
    }

    private @Nullable String queryCookies(URL url, boolean isSameSite, boolean isDoc) {
        String host = url.getHost();
        String hostArg = String.valueOf(host);
        ArrayList<String> args = new ArrayList<>();
        // Matches cookies stored for the exact host and for the host as a domain cookie. It also
        // matches "." plus each segment splitDotSegments returns after the first. Every value is
        // bound as a parameter.
        StringBuilder whereClause = new StringBuilder("WHERE host_key=? or host_key=?");
        args.add(hostArg);
        args.add("." + hostArg);
        String[] segments = GeneralUtils.splitDotSegments(host);
        for (int i = 1; i < segments.length; i++) {
            whereClause.append(" or host_key=?");
            args.add("." + segments[i]);
        }
        // Ordering by creation_utc puts older cookies first in the header.
        String query = "SELECT name, value, path, expires_utc, is_secure, samesite FROM cookies " + whereClause + " order by creation_utc";
        try (Cursor cursor = database.rawQuery(query, args.toArray(new String[0]))) {
            if (cursor.moveToFirst()) {
                StringBuilder stringBuilder = new StringBuilder();
                String path = url.getPath();
                // An empty URL path is treated as the root, so root-scoped cookies still match.
                if (path.isEmpty()) path = "/";
                boolean isSecureURL = url.getProtocol().equals("https");
                long now = webkitTimeNow();
                while (!cursor.isAfterLast()) {
                    String cookiePath = cursor.getString(2);
                    boolean valid;
                    // A cookie path ending in "/" matches any request path with that prefix.
                    // Otherwise the request path must equal it or continue with "/": "/docs"
                    // matches "/docs" and "/docs/a" but not "/docsx".
                    if (cookiePath.endsWith("/")) {
                        valid = path.startsWith(cookiePath);
                    } else {
                        valid = path.startsWith(cookiePath + "/");
                        if (!valid) valid = path.equals(cookiePath);
                    }
                    // An expires_utc of 0 is treated as never expiring. Any other value is
                    // compared with the current time on the same microsecond scale.
                    boolean expired = cursor.getLong(3) != 0 && cursor.getLong(3) <= now;
                    // Cookies whose secure column is nonzero are only sent over https.
                    if (valid && !expired && (isSecureURL || cursor.getInt(4) == 0)) {
                        boolean isSendability = false;
                        int ss = cursor.getInt(5);
                        // With samesite 0, a cookie is sent only if it is secure and secure
                        // cookies are allowed or the request is same-site. Values 1 and -1 send
                        // for document or same-site requests, value 2 only for same-site, and any
                        // other value never.
                        if (ss != -1) {
                            switch (ss) {
                                case 0:
                                    if (cursor.getInt(4) == 1 && (allowSecureCookies || isSameSite))
                                        isSendability = true;
                                    break;
                                case 1:
                                    isSendability = isDoc || isSameSite;
                                    break;
                                case 2:
                                    if (isSameSite) isSendability = true;
                                    break;
                            }
                        } else {
                            isSendability = isDoc || isSameSite;
                        }
                        if (isSendability) {
                            // Each pair ends with "; ", which the final substring removes: "a=1;
                            // b=2; " becomes "a=1; b=2". If nothing passed, the builder stays
                            // empty and null is returned.
                            stringBuilder.append(cursor.getString(0)).append("=").append(cursor.getString(1)).append("; ");
                        }
                    }
                    cursor.moveToNext();
                }
                if (stringBuilder.length() > 1)
                    return stringBuilder.substring(0, stringBuilder.length() - 2);
            }
        }
        return null;
    }

    /**
     * Double-checked locking on the volatile field creates one reader per process. The first
     * caller's context decides which cookie file is opened.
     */
    public static CookieReader getInstance(Context context) {
        if (instance == null) {
            synchronized (CookieReader.class) {
                if (instance == null) {
                    instance = new CookieReader(context);
                }
            }
        }
        return instance;
    }

    public static String computeSameSite(URL url, String initiator) {
        // A missing initiator gives "none", and a URL or initiator that SiteUrl cannot parse gives
        // "cross-site".
        if (initiator == null || initiator.isEmpty()) {
            return "none";
        }
        SiteUrl origin = null;
        try {
            origin = SiteUrl.fromUrl(url);
        } catch (IllegalArgumentException ignored) {}
        if (origin == null) {
            return "cross-site";
        }
        SiteUrl originInitiator = SiteUrl.parse(initiator);
        if (originInitiator == null) {
            return "cross-site";
        }
        if (isSameOrigin(origin, originInitiator)) {
            return "same-origin";
        }
        if (isSameSite(origin.host(), initiator)) {
            return "same-site";
        }
        return "cross-site";
    }

    /**
     * Two origins match only when scheme, host and port are all equal.
     */
    public static boolean isSameOrigin(SiteUrl u1, SiteUrl u2) {
        return u1.scheme().equals(u2.scheme()) && u1.host().equals(u2.host())
                && u1.port() == u2.port();
    }

    public static boolean isSameSite(String host, String initiator) {
        SiteUrl initiatorUrl = SiteUrl.parse(initiator);
        if (initiatorUrl == null) return false;
        // With a registrable domain, the host must equal it or end with "." plus it:
        // "a.example.com" matches "example.com", but "notexample.com" does not. Without a
        // registrable domain, only an exact host match counts.
        String initiatorHost = initiatorUrl.registrableDomain();
        if (initiatorHost != null) {
            return host.equals(initiatorHost) || host.endsWith("." + initiatorHost);
        }
        return host.equals(initiatorUrl.host());
    }

    public static boolean isAllowSecureCookies() {
        return allowSecureCookies;
    }

    // Current time in microseconds since 1601-01-01, as stored in the cookie database
    private long webkitTimeNow() {
        return (System.currentTimeMillis() + 11644473600000L) * 1000;
    }

    private @Nullable SQLiteDatabase openCookieDatabase(Context context) {
        // MainActivity.restartPending chooses which of the two WebView data directories is read.
        String sub = !MainActivity.restartPending ? "app_webview" : "app_webview_secret";
        String dataDir = context.getFilesDir().getParent() + "/";
        File cookieFile = new File(dataDir + sub + "/Default", "Cookies");
        // The file is looked for under the Default profile folder first, then directly in the
        // WebView directory.
        if (!cookieFile.exists()) {
            cookieFile = new File(dataDir + sub, "Cookies");
            if (!cookieFile.exists()) return null;
        }
        // The database is opened read-write because deleteCookies can run a DELETE against it.
        return SQLiteDatabase.openDatabase(cookieFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private void deleteCookies(String HOST) {
        CookieManager instance = CookieManager.getInstance();
        // When CookieManager reports cookies for the URL, each name is rewritten with an empty
        // value and a past expiry, then flushed. Rows are deleted from the database only when it
        // reports none.
        String cookieString = instance.getCookie(HOST);
        if (cookieString != null) {
            if (cookieString.contains(";")) {
                String[] cookies = cookieString.split(";", -1);
                for (String cookie : cookies) {
                    // Only the name before the first "=" is kept, and trim removes the space left
                    // after each ";".
                    String[] cl = cookie.split("=", -1);
                    instance.setCookie(HOST, cl[0].trim() + "=; Expires=Tue, 30 Oct 2018 23:59:59 GMT");
                }
            } else {
                String[] cookie = cookieString.split("=", -1);
                instance.setCookie(HOST, cookie[0].trim() + "=; Expires=Tue, 30 Oct 2018 23:59:59 GMT");
            }
            instance.flush();
        } else if(database != null) database.execSQL("DELETE FROM cookies WHERE host_key=?", new Object[]{UrlUtils.getHost(HOST, false)});
    }

    /**
     * This switch is process-wide: when false, both lookup paths return null without touching the
     * database or CookieManager.
     */
    public static void setCookiesEnabled(boolean enabled) {
        cookiesEnabled = enabled;
    }

    public static void setCookie2(String url, String cookie) {
        CookieManager.getInstance().setCookie(url, cookie);
    }

    public static void setAllowSecureCookies(boolean value) {
        allowSecureCookies = value;
    }

    private static final int COOKIE_HOST_LIMIT = 30;

    public ArrayList<HistoryEntry> searchHosts(String filter, int page) {
        ArrayList<HistoryEntry> result = new ArrayList<>();
        if (database == null) return result;
        String sql;
        String[] args;
        if (filter == null) {
            // SQLite reads "LIMIT a, b" as offset a and count b, so page is a row offset: 0
            // returns the first 30 hosts and 30 returns the next 30.
            sql = "SELECT DISTINCT host_key FROM cookies ORDER BY last_access_utc DESC LIMIT " + page + ", " + COOKIE_HOST_LIMIT;
            args = null;
        } else {
            sql = "SELECT DISTINCT host_key FROM cookies WHERE host_key LIKE ? ORDER BY last_access_utc DESC LIMIT " + page + ", " + COOKIE_HOST_LIMIT;
            args = new String[]{likePattern(filter)};
        }
        try (Cursor cursor = database.rawQuery(sql, args)) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    String host = cursor.getString(0);
                    // The leading dot of a domain cookie is shown as a wildcard, so ".example.com"
                    // displays as "*.example.com".
                    String displayHost = host.replaceAll("^\\.", "*.");
                    result.add(new HistoryEntry(displayHost, null));
                    cursor.moveToNext();
                }
            }
        }
        return result;
    }

    public void deleteHost(String hostname) {
        // Removing "*" turns a displayed "*.example.com" back into ".example.com" before both
        // schemes are tried.
        hostname = hostname.replace("*", "");
        try {
            deleteCookies("https://" + hostname);
            deleteCookies("http://" + hostname);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int countHosts(String filter) {
        if (database != null) {
            String sql = "SELECT COUNT(DISTINCT host_key) FROM cookies WHERE host_key LIKE ?";
            // A null filter becomes "%%", so every distinct host is counted.
            return (int) DatabaseUtils.longForQuery(database, sql, new String[]{likePattern(filter)});
        }
        return 0;
    }
}
