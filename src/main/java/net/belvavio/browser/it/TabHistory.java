package net.belvavio.browser.it;

import java.io.Serializable;
import java.util.List;

/** A tab's back/forward history as saved with the session. */
public final class TabHistory {
    private TabHistory() {}

    /** One back/forward entry; offset is the entry count of its page, or the scroll Y of a suspended page. */
    public static class HistoryEntry implements Serializable {
        private final String url;
        private final String title;
        private int offset;

        public HistoryEntry(String url, String title) {
            this.url = url;
            this.title = title;
        }

        public String getUrl() { return url; }
        public String getTitle() { return title; }
        public int getOffset() { return offset; }
        public void setOffset(int offset) { this.offset = offset; }
    }

    /** Flattened history of a tab; index is 0-based, -1 is the blank page. */
    public static class HistoryList implements Serializable {
        private final List<HistoryEntry> entries;
        private final int index;
        private final int scrollY;
        private final int flags;

        public HistoryList(List<HistoryEntry> entries, int index, int scrollY, boolean privateMode) {
            this(entries, index, scrollY, privateMode ? 1 : 0);
        }

        public HistoryList(List<HistoryEntry> entries, int index, int scrollY, int flags) {
            this.entries = entries;
            this.index = index;
            this.scrollY = scrollY;
            this.flags = flags;
        }

        public List<HistoryEntry> getEntries() { return entries; }
        public int getIndex() { return index; }
        public int getCurrentIndex() { return index; }
        public int getScrollY() { return scrollY; }
        public int getFlags() { return flags; }
    }
}
