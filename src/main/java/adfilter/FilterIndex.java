/*
 * Indexes URL patterns into three lazily created maps, for substring, prefix and suffix matching,
 * each from pattern to RequestFilter. A request's path and query are matched against them.
 * addFilter picks the map from where a "*" sits and from the contains flag. matchRequest tries
 * substring keys, then prefix keys, then suffix keys, and hands the first hit to its filter.
 * Results follow RequestFilter: 0 means no match, 1 a match and 2 excluded.
 */
package adfilter;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.HashMap;
import java.util.Map;

class FilterIndex {
    /**
     * Each map stays null until its first pattern arrives, so every reader checks it for null.
     */
    private Map<String, RequestFilter> containsRules;
    private Map<String, RequestFilter> prefixRules;
    private Map<String, RequestFilter> suffixRules;

    void addFilter(String pattern, RequestFilter requestFilter, boolean contains) {
        Map<String, RequestFilter> target;
        // Null or empty patterns are ignored.
        if (pattern != null && !pattern.isEmpty()) {
            if (pattern.contains("*")) {
                if (pattern.endsWith("*")) {
                    String prefix = pattern.substring(0, pattern.length() - 1);
                    if (!prefix.contains("*")) {
                        if (this.prefixRules == null) {
                            this.prefixRules = new HashMap();
                        }
                        this.prefixRules.put(prefix, requestFilter);
                        return;
                    }
                    return;
                } else if (pattern.startsWith("*")) {
                    String suffix = pattern.substring(1);
                    if (!suffix.contains("*")) {
                        if (this.suffixRules == null) {
                            this.suffixRules = new HashMap();
                        }
                        this.suffixRules.put(suffix, requestFilter);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
            if (contains) {
                if (this.containsRules == null) {
                    this.containsRules = new HashMap();
                }
                target = this.containsRules;
            } else {
                if (this.prefixRules == null) {
                    this.prefixRules = new HashMap();
                }
                target = this.prefixRules;
            }
            // A repeated pattern replaces the filter stored earlier for it.
            target.put(pattern, requestFilter);
        }
    }

    public int matchRequest(Uri uri, WebResourceRequest request) {
        // The text matched is the path plus "?query" when a query exists, for example
        // "/ads/b.js?x=1"; scheme and host are not part of it.
        StringBuilder sb = new StringBuilder();
        sb.append(uri.getPath());
        sb.append(uri.getQuery() == null ? "" : "?" + uri.getQuery());
        String pathAndQuery = sb.toString();
        Map<String, RequestFilter> contains = this.containsRules;
        if (contains != null) {
            // HashMap iteration order decides which key is tried first, and the first matching key
            // ends the search, so only one filter is consulted per request.
            for (String key : contains.keySet()) {
                if (pathAndQuery.contains(key)) {
                    RequestFilter filter = this.containsRules.get(key);
                    if (filter != null) {
                        return filter.match(uri, request);
                    }
                    // A key stored with a null filter counts as a plain match.
                    return 1;
                }
            }
        }
        Map<String, RequestFilter> prefixes = this.prefixRules;
        if (prefixes != null) {
            for (String key : prefixes.keySet()) {
                if (pathAndQuery.startsWith(key)) {
                    RequestFilter filter = this.prefixRules.get(key);
                    if (filter != null) {
                        return filter.match(uri, request);
                    }
                    return 1;
                }
            }
        }
        Map<String, RequestFilter> suffixes = this.suffixRules;
        if (suffixes != null) {
            for (String key : suffixes.keySet()) {
                if (pathAndQuery.endsWith(key)) {
                    RequestFilter filter = this.suffixRules.get(key);
                    if (filter != null) {
                        return filter.match(uri, request);
                    }
                    return 1;
                }
            }
        }
        // 0 means that no key in any of the three maps matched.
        return 0;
    }

    public int size() {
        int size = this.prefixRules != null ? prefixRules.size() : 0;
        if (this.suffixRules != null) {
            size += suffixRules.size();
        }
        return this.containsRules != null ? size + containsRules.size() : size;
    }
}
