/*
 * Fixed fallback answers for tab state queries: every method ignores its argument and returns null
 * or false, so a tab reads as unloaded, insecure and not restoring.
 */
package net.belvavio.browser.it;

/**
 * Default answers for {@link TabState} queries.
 */
public final class TabStateHelper {

    public static net.belvavio.browser.it.BrowserWebView getWebView(net.belvavio.browser.it.TabState state) {
        return null;
    }

    public static boolean isLoaded(net.belvavio.browser.it.TabState state) {
        return false;
    }

    public static boolean isRestore(net.belvavio.browser.it.TabState state) {
        return false;
    }

    public static boolean isSecure(net.belvavio.browser.it.TabState state) {
        return false;
    }
}
