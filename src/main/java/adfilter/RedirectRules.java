/*
 * Two parallel lists hold one rule per index: the host in hosts and, in params, either a compiled
 * Pattern or a literal parameter name. add parses a filter line into one entry at the same index
 * of both lists. apply splits a URL's query into pairs, drops each pair that any host-matching
 * rule selects, and rebuilds the URL.
 */
package adfilter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * "$removeparam" rules: query parameters removed from page URLs. A rule without a host pattern
 * applies to every site; an empty parameter removes the whole query.
 */
class RedirectRules {
    private final List<String> hosts = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    /**
     * pattern is the text before "$removeparam" ("||example.com^" or ""); option is
     * "removeparam=name", "removeparam=/regex/" or plain "removeparam".
     */
    void add(String pattern, String option) {
        // Anything from '$' on is cut off, so "||example.com^$removeparam=x" becomes
        // "||example.com^".
        String host = pattern;
        int dollar = host.indexOf('$');
        if (dollar > -1) {
            host = host.substring(0, dollar);
        }
        if (host.startsWith("||")) {
            host = host.substring(2);
        }
        int end = host.length();
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            if (c == '/' || c == '^' || c == '*' || c == ':') {
                end = i;
                break;
            }
        }
        // "example.com^" gives "example.com"; an empty pattern gives "", which matches every host.
        host = host.substring(0, end).toLowerCase();
        // The option must start with "removeparam": "removeparam=utm_source" gives "utm_source"
        // after the '=' is dropped, and plain "removeparam" gives "", which removes every pair.
        String value = option.substring("removeparam".length());
        if (value.startsWith("=")) {
            value = value.substring(1);
        }
        Object param;
        // "/^utm_/i" gives the regex "^utm_", compiled case-insensitive; a regex that fails to
        // compile adds nothing to either list, so the lists stay the same length.
        if (value.startsWith("/") && value.lastIndexOf('/') > 0) {
            String regex = value.substring(1, value.lastIndexOf('/'));
            try {
                param = Pattern.compile(regex, value.endsWith("/i") ? Pattern.CASE_INSENSITIVE : 0);
            } catch (Exception e) {
                return;
            }
        } else {
            int comma = value.indexOf(',');
            // "a,b" keeps only "a".
            param = comma > -1 ? value.substring(0, comma) : value;
        }
        hosts.add(host);
        params.add(param);
    }

    int size() {
        return hosts.size();
    }

    private static boolean hostMatches(String host, String rule) {
        return rule.isEmpty() || host != null && (host.equals(rule) || host.endsWith("." + rule));
    }

    /**
     * Returns the URL without the matching query parameters (the fragment is kept).
     */
    String apply(String url, String host) {
        int q = url.indexOf('?');
        if (q < 0) {
            return url;
        }
        String lowerHost = host == null ? null : host.toLowerCase();
        // '#' is searched only after '?', so "a?x=1#f" gives the query "x=1" and the fragment
        // "#f".
        int hash = url.indexOf('#', q);
        String fragment = hash > -1 ? url.substring(hash) : "";
        String query = hash > -1 ? url.substring(q + 1, hash) : url.substring(q + 1);
        StringBuilder kept = new StringBuilder();
        for (String pair : query.split("&")) {
            // Empty pairs from "&&" or a trailing '&' are dropped, so they never reach the output.
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq > -1 ? pair.substring(0, eq) : pair;
            boolean remove = false;
            for (int i = 0; i < hosts.size() && !remove; i++) {
                if (!hostMatches(lowerHost, hosts.get(i))) {
                    continue;
                }
                Object param = params.get(i);
                if (param instanceof Pattern) {
                    // The regex is run with find on the whole "name=value" pair, so it is
                    // unanchored and can match on the value too.
                    remove = ((Pattern) param).matcher(pair).find();
                } else {
                    String p = (String) param;
                    remove = p.isEmpty() || p.equals(name);
                }
            }
            if (!remove) {
                if (kept.length() > 0) {
                    kept.append('&');
                }
                kept.append(pair);
            }
        }
        String base = url.substring(0, q);
        // When every pair is removed the '?' goes as well: "a?utm=1#f" becomes "a#f".
        return (kept.length() > 0 ? base + "?" + kept : base) + fragment;
    }
}
