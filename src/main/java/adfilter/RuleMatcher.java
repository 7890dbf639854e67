/*
 * Stores rules under their lowercase host, each as a trimmed path pattern plus an optional
 * RequestFilter. match tries the request host, then each parent domain made by dropping the
 * leading label. For each rule it globs the path plus query against the pattern. A rule with no
 * options, or whose option returns 1, ends the search at once; a 2 is kept and returned only if no
 * rule gives 1. total is static and shared by all instances: add increments it and setTotal
 * overwrites it.
 */
package adfilter;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Network rules written as "||host^" or "||host/path" (the "||" already removed), keyed by host.
 * A rule for a host also covers its subdomains. match returns 1 when a rule applies to the request,
 * 2 when a matching rule's options exclude it, 0 otherwise.
 */
class RuleMatcher {
    /**
     * Counts rules across every instance, not just this one.
     */
    private static int total;

    /**
     * In each array, index 0 is the path String and index 1 is the RequestFilter, which may be
     * null.
     */
    private final Map<String, List<Object[]>> rules = new HashMap<>();

    static void setTotal(int count) {
        total = count;
    }

    static int getTotal() {
        return total;
    }

    /**
     * The host ends at the first '/', '^', '*' or ':'. What follows is the path pattern: '*' matches
     * any text and '^' a separator or the end.
     */
    void add(String pattern, RequestFilter option) {
        if (pattern == null || pattern.isEmpty()) {
            return;
        }
        int end = pattern.length();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '/' || c == '^' || c == '*' || c == ':') {
                end = i;
                break;
            }
        }
        String host = pattern.substring(0, end).toLowerCase();
        // A pattern such as "/ads" that starts with a separator has no host and is skipped without
        // counting.
        if (host.isEmpty()) {
            return;
        }
        String path = pattern.substring(end);
        if (path.startsWith("^")) {
            path = path.substring(1);
        }
        while (path.endsWith("*") || path.endsWith("^") || path.endsWith("|")) {
            path = path.substring(0, path.length() - 1);
        }
        List<Object[]> list = rules.get(host);
        if (list == null) {
            list = new ArrayList<>();
            rules.put(host, list);
        }
        list.add(new Object[]{path, option});
        total++;
    }

    int match(Uri uri, WebResourceRequest request) {
        String host = uri.getHost();
        if (host == null) {
            return 0;
        }
        host = host.toLowerCase();
        // The glob sees the path and query together, for example "/a?b=1".
        String rest = uri.getEncodedPath() == null ? "" : uri.getEncodedPath();
        if (uri.getEncodedQuery() != null) {
            rest += "?" + uri.getEncodedQuery();
        }
        int result = 0;
        String domain = host;
        while (true) {
            List<Object[]> list = rules.get(domain);
            if (list != null) {
                for (Object[] rule : list) {
                    if (!pathMatches((String) rule[0], rest)) {
                        continue;
                    }
                    RequestFilter option = (RequestFilter) rule[1];
                    int r = (option == null || option.isEmpty()) ? 1 : option.match(uri, request);
                    if (r == 1) {
                        return 1;
                    }
                    if (r == 2) {
                        result = 2;
                    }
                }
            }
            // "a.b.com" is tried, then "b.com", then "com", and the loop stops there.
            int dot = domain.indexOf('.');
            if (dot < 0) {
                break;
            }
            domain = domain.substring(dot + 1);
        }
        return result;
    }

    private static boolean isSeparator(char c) {
        // Anything other than a letter, digit, '_', '-', '.' or '%' counts as a separator, so '/',
        // '?' and '=' all qualify.
        return !(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '%');
    }

    /**
     * The pattern is anchored at the start of the path unless it begins with '*'.
     */
    private static boolean pathMatches(String pattern, String text) {
        if (pattern.isEmpty()) {
            return true;
        }
        return glob(pattern, 0, text, 0, !pattern.startsWith("*"));
    }

    private static boolean glob(String p, int pi, String t, int ti, boolean anchored) {
        // Text left over after the pattern ends still matches, so "/ads" also covers
        // "/ads/banner".
        if (pi == p.length()) {
            return true;
        }
        char c = p.charAt(pi);
        if (c == '*') {
            // The '*' tries every split point, up to and including the end of the text.
            for (int k = ti; k <= t.length(); k++) {
                if (glob(p, pi + 1, t, k, true)) {
                    return true;
                }
            }
            return false;
        }
        if (!anchored) {
            for (int k = ti; k <= t.length(); k++) {
                if (glob(p, pi, t, k, true)) {
                    return true;
                }
            }
            return false;
        }
        // A '^' at the end of the text matches without consuming anything; otherwise it consumes
        // one separator character. So "/ads^" matches "/ads?x" but not "/adsx".
        if (c == '^') {
            if (ti == t.length()) {
                return glob(p, pi + 1, t, ti, true);
            }
            return isSeparator(t.charAt(ti)) && glob(p, pi + 1, t, ti + 1, true);
        }
        // Literal characters compare case-sensitively.
        return ti < t.length() && t.charAt(ti) == c && glob(p, pi + 1, t, ti + 1, true);
    }
}
