package net.belvavio.browser.it;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Headers of scripts the app serves to pages (the ad filter's injected script).
 */
public class WebHeaders {
    public static final Map<String, String> SCRIPT;

    static {
        Map<String, String> script = new HashMap<>();
        script.put("Cache-Control", "no-store");
        script.put("Access-Control-Allow-Origin", "*");
        SCRIPT = Collections.unmodifiableMap(script);
    }
}
