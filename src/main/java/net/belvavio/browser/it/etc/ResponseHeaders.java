package net.belvavio.browser.it.etc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Headers of pages the app answers itself (the ad filter's blocked page).
 */
public class ResponseHeaders {
    public static final Map<String, String> PAGE;

    static {
        Map<String, String> page = new HashMap<>();
        page.put("Cache-Control", "no-store");
        PAGE = Collections.unmodifiableMap(page);
    }
}
