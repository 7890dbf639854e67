/*
 * Collects element-hiding CSS in two forms: a global stylesheet built from appended selectors and
 * closed by finish, and per-domain selector lists with per-domain exception lists. getStyle serves
 * the global sheet, and buildStyle assembles a sheet from the rules of the given domains. Both
 * strip exception selectors through removeDomains and escape quotes the same way. appendSelector
 * must be called before finish, because finish sets the builder and the counter to null.
 */
package adfilter;

import java.util.HashMap;
import java.util.Map;

class CosmeticFilter {
    /**
     * Global stylesheet; it stays empty until finish appends the builder contents to it.
     */
    private String css = "";
    private Integer count = 0;
    private StringBuilder builder = new StringBuilder();
    private final Map<String, String> rules = new HashMap();
    private final Map<String, String> exceptions = new HashMap();

    /**
     * Deletes each comma-separated entry of selectors from css where it sits between two commas,
     * or at the very start followed by a comma. For css "a,b,c{...}" and selectors "b", ",b,"
     * becomes "," and the result is "a,c{...}".
     */
    private String removeDomains(String selectors, String css) {
        for (String selector : selectors.split(",", -1)) {
            css = css.replace("," + selector + ",", ",");
            if (css.indexOf(selector + ",") == 0) {
                css = css.substring(selector.length() + 1);
            }
        }
        return css;
    }

    void addRule(String domains, String selector) {
        for (String domain : domains.split(",", -1)) {
            if (domain.startsWith("~")) {
                addException(domain.substring(1), selector);
            }
            // Each domain keeps one merged string, and a selector already contained in it is
            // skipped. A selector ending in "}" goes after a closing hide block for the current
            // list. Any other selector gets a comma first, unless the list already ends in "}".
            String existing = this.rules.get(domain);
            if (existing != null) {
                if (!existing.contains(selector)) {
                    if (selector.endsWith("}")) {
                        this.rules.put(domain, existing + "{display:none !important}" + selector);
                    } else {
                        this.rules.put(domain, existing + (existing.endsWith("}") ? "" : ",") + selector);
                    }
                }
            } else {
                this.rules.put(domain, selector);
            }
        }
    }

    void appendSelector(String selector) {
        this.builder.append(selector);
        Integer previous = this.count;
        this.count = Integer.valueOf(previous.intValue() + 1);
        // previous is the count before this selector. Values 0 to 99 add a trailing comma, and 100
        // ends the group and restarts the count at 0.
        if (previous.intValue() < 100) {
            this.builder.append(",");
            return;
        }
        // Closes the current rule after every 101 selectors.
        this.count = 0;
        this.builder.append("{display:none !important}");
    }

    void finish() {
        // The fixed id selector absorbs the trailing comma left by appendSelector and closes the
        // last group. Quotes are then escaped: ' becomes \' and each backslash-quote pair becomes
        // \0022.
        this.builder.append("#ad0689{display:none !important}");
        this.css += this.builder.toString().replace("'", "\\'").replace("\\\"", "\\0022");
        this.builder = null;
        this.count = null;
    }

    public String getStyle(String[] domains) {
        for (String domain : domains) {
            // Only the first domain that has exceptions is applied, because the method returns at
            // that point.
            String excluded = this.exceptions.get(domain);
            if (excluded != null) {
                return removeDomains(excluded, this.css);
            }
        }
        return this.css;
    }

    public String buildStyle(String[] domains) {
        StringBuilder sb = null;
        for (String domain : domains) {
            String selectors = this.rules.get(domain);
            if (selectors != null) {
                if (sb == null) {
                    sb = new StringBuilder();
                }
                sb.append(selectors);
                if (!selectors.endsWith("}")) {
                    sb.append(",");
                }
            }
        }
        // Returns null rather than an empty string when none of the domains has rules.
        if (sb == null) {
            return null;
        }
        String style = sb.append("#ad0689{display:none !important}").toString();
        for (String domain : domains) {
            String excluded = this.exceptions.get(domain);
            if (excluded != null) {
                style = removeDomains(excluded, style);
            }
        }
        return style.replace("'", "\\'").replace("\\\"", "\\0022");
    }

    void addException(String domains, String selector) {
        for (String domain : domains.split(",", -1)) {
            String existing = this.exceptions.get(domain);
            if (existing != null) {
                if (!existing.contains(selector)) {
                    this.exceptions.put(domain, existing + "," + selector);
                }
            } else {
                this.exceptions.put(domain, selector);
            }
        }
    }
}
