package net.belvavio.browser.it;

import java.util.Map;

/** Per-domain download rules (domain -> rule handed to the download stream); null while none are loaded. */
final class GenericRules {
    static Map<String, String> siteRules;

    private GenericRules() {}
}
