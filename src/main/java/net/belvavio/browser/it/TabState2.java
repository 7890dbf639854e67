package net.belvavio.browser.it;

import android.os.Bundle;

import net.belvavio.browser.it.TabHistory.HistoryEntry;

/**
 * A suspended history page: its entry, the saved WebView state when it had back history, and the
 * back/forward step to apply once it is live again.
 */
class TabState2 implements TabState {
    private final HistoryEntry item;
    private final Bundle state;
    private int position;

    TabState2(HistoryEntry item) {
        this(item, null);
    }

    TabState2(HistoryEntry item, Bundle state) {
        this.item = item;
        this.state = state;
    }

    HistoryEntry getItem() { return item; }
    Bundle getState() { return state; }
    boolean hasState() { return state != null; }
    int getPosition() { return position; }
    void setPosition(int position) { this.position = position; }

    @Override public boolean isLoaded() { return false; }
    @Override public boolean isSecure() { return false; }
    @Override public BrowserWebView getWebView() { return null; }
    @Override public boolean isRestore() { return true; }
}
