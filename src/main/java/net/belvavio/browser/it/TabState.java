package net.belvavio.browser.it;

/**
 * State queries for a browser tab.
 */
public interface TabState {
    /**
     * Default answers come from TabStateHelper through TabStateAdapter.
     */
    boolean isLoaded();
    boolean isSecure();
    net.belvavio.browser.it.BrowserWebView getWebView();
    boolean isRestore();
}
