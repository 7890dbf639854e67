/*
 * Holds the options of one request rule, keyed by option type, and evaluates them against a
 * WebView request. The constructor splits the options string on commas and lets RuleOption parse
 * each part into a type and a state. match derives the host, path, referer host and header-based
 * flags from the request, then checks every option. An option that fits the request and is on sets
 * the result to 1. One that contradicts the request returns 2 at once, and options that do not
 * apply leave the result unchanged.
 */
package adfilter;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.belvavio.browser.it.etc.UrlUtils;

class RequestFilter {
    /**
     * When set, DOCUMENT options also fit requests that are not for the main frame.
     */
    private boolean strict;
    /**
     * Null only for filters made with the no-argument constructor. isEmpty reports that case, and
     * match reads this map without a null check.
     */
    private final Map<RuleType, RuleOption> rules;

    enum RuleState {
        ON,
        OFF
    }

    enum RuleType {
        THIRD_PARTY,
        DOMAIN,
        SCRIPT,
        XML_REQUEST,
        IMAGE,
        SUB_DOCUMENT,
        STYLE_SHEET,
        MEDIA,
        DOCUMENT
    }

    /**
     * Matches a domain or any of its subdomains. "ads.example.com" and "example.com" both match
     * "example.com", while "badexample.com" does not, because the dot is required.
     */
    protected static boolean domainMatches(String host, String domain) {
        return host.endsWith("." + domain) || host.equals(domain);
    }

    /**
     * Reduces the Referer header to a host name through UrlUtils; returns null when the header is
     * absent.
     */
    private static String getReferer(WebResourceRequest request) {
        String referer = request.getRequestHeaders().get("Referer");
        if (referer != null) {
            return UrlUtils.getHost(referer, false);
        }
        return null;
    }

    private boolean isOn(RuleOption ruleOption) {
        return ruleOption.state == RuleState.ON;
    }

    protected boolean isEmpty() {
        return this.rules == null;
    }

    public void setStrict(boolean strict) {
        this.strict = strict;
    }

    // Returns 1 when the options match the request, 2 when an option excludes it, 0 otherwise.
    protected int match(Uri uri, WebResourceRequest request) {
        String host = uri.getHost();
        String path = uri.getPath();
        String referer;
        boolean requestedWith;
        boolean subDocument;
        boolean forMainFrame;
        // Without a request only the host and path are known. The referer is null and every
        // header-based flag is false, so THIRD_PARTY, DOMAIN, XML_REQUEST and SUB_DOCUMENT options
        // never fit.
        if (request != null) {
            referer = getReferer(request);
            Map<String, String> requestHeaders = request.getRequestHeaders();
            String accept = requestHeaders.get("Accept");
            requestedWith = requestHeaders.containsKey("X-Requested-With");
            // A request counts as a sub-document when it is not for the main frame and its Accept
            // header starts with "text/html,a".
            subDocument = !request.isForMainFrame() && accept != null && accept.startsWith("text/html,a");
            forMainFrame = request.isForMainFrame();
        } else {
            referer = null;
            forMainFrame = false;
            requestedWith = false;
            subDocument = false;
        }
        int result = 0;
        // Options are visited in HashMap order, but a 2 returns immediately, so a later exclusion
        // still overrides a 1 already recorded. Inside the switch, break leads to recording 1, and
        // continue moves on to the next option.
        for (RuleType ruleType : this.rules.keySet()) {
            RuleOption ruleOption = this.rules.get(ruleType);
            // parseType returns null for unknown options, so the map can hold a null key, which is
            // skipped here.
            if (ruleType == null || ruleOption == null) {
                continue;
            }
            switch (ruleType) {
                case THIRD_PARTY: {
                    if (referer == null || host == null) {
                        continue;
                    }
                    // sameSite is true when the requested host is the referer host or a subdomain
                    // of it. For host "cdn.example.com" and referer "example.com" it is true, so
                    // an ON option excludes the request. With referer "other.org" it is false, so
                    // an OFF option excludes it.
                    boolean sameSite = domainMatches(host, referer);
                    if (isOn(ruleOption) && sameSite || ruleOption.state == RuleState.OFF && !sameSite) {
                        return 2;
                    }
                    break;
                }
                // A matching "~" domain excludes the request. The first matching plain domain
                // counts; a miss moves on to the next listed domain.
                case DOMAIN: {
                    Collection<String> domains = ruleOption.domains;
                    if (domains == null || referer == null) {
                        continue;
                    }
                    Iterator<String> it = domains.iterator();
                    boolean matched = false;
                    while (it.hasNext()) {
                        String domain = it.next();
                        boolean negated = domain.startsWith("~");
                        if (negated) {
                            domain = domain.substring(1);
                        }
                        boolean domainMatch = domainMatches(referer, domain);
                        if (negated && domainMatch) {
                            return 2;
                        }
                        if (!negated) {
                            if (domainMatch) {
                                matched = true;
                                break;
                            }
                            continue;
                        }
                    }
                    if (!matched) {
                        continue;
                    }
                    break;
                }
                // The type options test the path extension or a header flag. For a request of that
                // type, an ON option counts as a match and an OFF option excludes it. Requests of
                // other types skip the option.
                case SCRIPT:
                    if (path != null && path.endsWith(".js")) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case XML_REQUEST:
                    if (requestedWith) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case IMAGE:
                    if (path != null && (path.endsWith(".jpg") || path.endsWith(".jpeg") || path.endsWith(".gif") || path.endsWith(".png") || path.endsWith(".svg") || path.endsWith(".webp") || path.endsWith(".ico"))) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case SUB_DOCUMENT:
                    if (subDocument) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case STYLE_SHEET:
                    if (path != null && path.endsWith(".css")) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case MEDIA:
                    if (path != null && (path.endsWith(".mp4") || path.endsWith(".mp3") || path.endsWith(".ts") || path.endsWith(".m3u8") || path.endsWith(".ogg"))) {
                        if (isOn(ruleOption)) {
                            break;
                        }
                        return 2;
                    }
                    continue;
                case DOCUMENT:
                    // DOCUMENT applies only to main-frame requests unless strict is set, and it
                    // counts as a match.
                    if (isOn(ruleOption) && (this.strict || forMainFrame)) {
                        break;
                    }
                    continue;
                default:
                    continue;
            }
            result = 1;
        }
        return result;
    }

    /**
     * Parses a comma-separated option list. Options of the same type overwrite earlier ones, so
     * "script,~script" keeps only the OFF entry.
     */
    protected RequestFilter(String options) {
        this.rules = new HashMap();
        for (String option : options.split(",", -1)) {
            RuleOption ruleOption = new RuleOption();
            this.rules.put(ruleOption.parseType(option), ruleOption);
        }
    }

    protected RequestFilter() {
        this.rules = null;
    }
}
