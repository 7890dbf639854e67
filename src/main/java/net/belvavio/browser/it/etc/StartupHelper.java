package net.belvavio.browser.it.etc;

import java.util.UUID;

import net.belvavio.browser.it.BrowserWebView;

/**
 * Process-start setup for the tab pages: the per-process token the injected page scripts pass back
 * to the JavaScript bridge (BrowserWebView.stargonToken), so pages cannot call the bridge unasked.
 */
public final class StartupHelper {
    private StartupHelper() {
    }

    public static void init() {
        if (BrowserWebView.stargonToken == null) BrowserWebView.stargonToken = UUID.randomUUID().toString();
    }
}
