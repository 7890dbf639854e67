package net.belvavio.browser.it;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/**
 * Recently closed tabs, newest last, kept in memory so they can be reopened from the tab
 * switcher. A close-all adds its tabs in one run, so the last n records are that group.
 */
public class ClosedTabs {

    public static class ClosedTab {
        /** The tab that was current when it was closed. */
        public boolean isActive;
        public String title;
        public String url;
        /** Saved page state: a Bundle, or the tab's HistoryList in web-history mode. */
        public Object state;

        /** What the switcher row showed for the tab: its title, or "New tab" for an untitled or blank one. */
        public String getLabel() {
            return title == null || title.isEmpty() ? MainActivity.getInstance().getString(R.string.new_tab) : title;
        }
    }

    private static final ArrayList<ClosedTab> closed = new ArrayList<>();
    private static int pendingIndex = -1;

    /** Marks the id of the tab that is current before tabs are closed. */
    public static void setPendingIndex(int tabId) {
        pendingIndex = tabId;
    }

    /** Records a tab that has just been closed. */
    public static synchronized void addClosed(int tabId, String title, String url, Object state) {
        ClosedTab tab = new ClosedTab();
        tab.isActive = tabId == pendingIndex;
        tab.title = title;
        tab.url = url;
        tab.state = state;
        closed.add(tab);
    }

    /** All closed tabs, oldest first. */
    public static synchronized List<ClosedTab> getClosedTabs() {
        return new ArrayList<>(closed);
    }

    public static synchronized List<ClosedTab> drainClosedTabs() {
        List<ClosedTab> all = new ArrayList<>(closed);
        closed.clear();
        return all;
    }

    /** Takes the last count records, in the order they were closed. */
    public static synchronized List<ClosedTab> drainLastClosed(int count) {
        int from = Math.max(0, closed.size() - count);
        List<ClosedTab> sub = closed.subList(from, closed.size());
        List<ClosedTab> group = new ArrayList<>(sub);
        sub.clear();
        return group;
    }

    public static synchronized ClosedTab removeClosedAt(int index) {
        if (index < 0 || index >= closed.size()) return null;
        return closed.remove(index);
    }

    public static synchronized ClosedTab popClosed() {
        if (closed.isEmpty()) return null;
        return closed.remove(closed.size() - 1);
    }

    public static synchronized boolean isClosedEmpty() {
        return closed.isEmpty();
    }

    public static synchronized void clearClosed() {
        closed.clear();
    }

    /** Deletes the saved tab session files, which are only read while tab restore is on. */
    public static void deleteSavedFiles(Context context) {
        File[] files = new File(context.getFilesDir(), "webViewHistory").listFiles();
        if (files == null) return;
        for (File file : files) {
            if (file.isFile()) file.delete();
        }
    }
}
