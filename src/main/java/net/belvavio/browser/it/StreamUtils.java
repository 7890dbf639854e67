package net.belvavio.browser.it;

import android.os.Bundle;

import java.io.File;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.TabHistory.HistoryList;

/** Session writer for tabs that were never shown again (restored HistoryTabs). */
final class StreamUtils {
    private StreamUtils() {}

    /** Writes a tab's saved state (history list or WebView Bundle) under its id. */
    static void saveTab(int tabId, Object state, String title, String url) {
        File dir = MainActivity.sessionStore.getHistoryDirectory();
        if (state instanceof HistoryList) {
            MainActivity.sessionStore.writeHistory((HistoryList) state, dir, tabId);
        } else if (state instanceof Bundle) {
            MainActivity.sessionStore.writeBundle((Bundle) state, dir, tabId);
        }
    }
}
