package net.belvavio.browser.it;

/** New-tab slot: the shared blank (home) page is shown here. */
class DefaultTabState extends TabStateAdapter {
    @Override
    public boolean isLoaded() { return true; }
}
