package net.belvavio.browser.it;

/**
 * Default implementation of {@link TabState}.
 * Delegates all queries to {@link TabStateHelper}.
 */
class TabStateAdapter implements TabState {

    /**
     * Every answer comes from TabStateHelper, which currently returns only null or false.
     */
    @Override
    public boolean isLoaded() { return TabStateHelper.isLoaded(this); }

    @Override
    public boolean isSecure() { return TabStateHelper.isSecure(this); }

    @Override
    public BrowserWebView getWebView() { return TabStateHelper.getWebView(this); }

    @Override
    public boolean isRestore() { return TabStateHelper.isRestore(this); }
}
