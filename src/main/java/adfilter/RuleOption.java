/*
 * Parses one filter option into a RequestFilter rule type and, for most types, an ON or OFF state
 * taken from a leading "~". Types are recognised by substring tests in a fixed order, and the
 * first test that passes decides the type.
 */
package adfilter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class RuleOption {
    /**
     * Set only for DOMAIN options. It holds the listed domains, each of which may start with "~".
     */
    protected Set<String> domains;
    /**
     * Stays null for DOMAIN options and for unknown options; every other type sets it to ON or
     * OFF.
     */
    protected RequestFilter.RuleState state;

    RequestFilter.RuleType parseType(String option) {
        String trim = option.trim();
        // Order matters here. The "document" test excludes anything containing "subdocument", so
        // "subdocument" and "~subdocument" fall through to their own branch.
        if (trim.contains("third-party")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.THIRD_PARTY;
        } else if (trim.contains("document") && !trim.contains("subdocument")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.DOCUMENT;
        } else if (trim.contains("script")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.SCRIPT;
        } else if (trim.startsWith("domain")) {
            // Takes the part after "=" and splits it on "|". For example, "domain=a.com|~b.com"
            // gives {"a.com", "~b.com"}, and the set drops duplicates.
            this.domains = new HashSet();
            this.domains.addAll(Arrays.asList(trim.split("=")[1].split("\\|")));
            return RequestFilter.RuleType.DOMAIN;
        } else if (trim.contains("image")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.IMAGE;
        } else if (trim.contains("subdocument")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.SUB_DOCUMENT;
        } else if (trim.contains("xmlhttprequest")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.XML_REQUEST;
        } else if (trim.contains("media")) {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.MEDIA;
        } else if (!trim.contains("stylesheet")) {
            return null;
        } else {
            if (trim.startsWith("~")) {
                this.state = RequestFilter.RuleState.OFF;
            } else {
                this.state = RequestFilter.RuleState.ON;
            }
            return RequestFilter.RuleType.STYLE_SHEET;
        }
    }
}
