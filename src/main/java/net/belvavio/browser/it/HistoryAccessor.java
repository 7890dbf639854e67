/*
 * Wraps a WebView back/forward list. Only getCurrentPosition adds the stored offset, e.g. index 2
 * with offset 3 gives 5, while getItemAt and getSize use the list's own indexes.
 */
package net.belvavio.browser.it;

import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

class HistoryAccessor {
    private final WebBackForwardList history;
    private final int offset;

    HistoryAccessor(WebBackForwardList list, int offset) {
        history = list;
        this.offset = offset;
    }
    int getCurrentPosition() {
        return history.getCurrentIndex() + offset;
    }
    WebHistoryItem getItemAt(int pos) {
        return history.getItemAtIndex(pos);
    }

    int getSize() {
        return history.getSize();
    }
}
