/*
 * Lightweight tab that stands in for a saved page without loading it: it reports itself hidden and
 * not loaded, and shows the title and URL of one history entry. setPageInfo reads saved state from
 * the options tag or the session store and picks the current entry. That state is a HistoryList in
 * the new-tab page mode and a WebView Bundle otherwise. onLoadStateChanged converts between the
 * two formats with an offscreen WebView, and setHidden(false) swaps in a real WebTabFragment with
 * the same page info. A tab for which no entry is found removes itself in onInit.
 */
package net.belvavio.browser.it;

import app.ui.Settings;

import app.base.PageManager;

import net.belvavio.browser.it.TabHistory.HistoryEntry;
import net.belvavio.browser.it.TabHistory.HistoryList;

import android.os.Bundle;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class HistoryTab extends BaseTab {

    /**
     * Null until setPageInfo finds saved state; getTitle and getUrl assume it is set.
     */
    private HistoryEntry currentEntry;
    /**
     * True when the saved position is before the first entry or the saved URL is empty. It enables
     * swiping and shifts the index built in onLoadStateChanged down by one.
     */
    private boolean blankPage = false;

    /**
     * An empty or null title falls back to the page-info URL; with no URL, the empty or null title
     * is returned as it is.
     */
    @Override
    public String getTitle() {
        String title = currentEntry.getTitle();
        if (title == null || title.isEmpty()) {
            FileItemOptions pageInfo = this.pageInfo;
            if (pageInfo != null) {
                String url = pageInfo.url;
                if (url != null) {
                    return url;
                }
            }
        }
        return title;
    }

    @Override
    public String getUrl() {
        return currentEntry.getUrl();
    }

    /**
     * Swiping is allowed on a blank page, or when the page URL equals the localized
     * R.string.title_nothing text.
     */
    @Override
    public boolean isSwipeEnabled() {
        if (blankPage) {
            return true;
        }
        FileItemOptions pageInfo = this.pageInfo;
        return pageInfo != null && pageInfo.url != null && pageInfo.url.equals(getString(R.string.title_nothing));
    }

    @Override
    public void setPageInfo(FileItemOptions options) {
        super.setPageInfo(options);

        String tabName = options.name;

        if (MainActivity.pageMainEnabled && MainActivity.newTabMode) {
            HistoryList tabHistory;

            Object tag = options.tag;
            if (tag instanceof HistoryList) {
                tabHistory = (HistoryList) tag;
            } else {
                tabHistory = MainActivity.sessionStore.readHistory(tabName);
            }

            if (tabHistory != null) {
                List<HistoryEntry> entries = tabHistory.getEntries();
                int count = entries.size();
                if (count > 0) {
                    // Once entries are found, the name is cleared and the list is stored as the
                    // tag, so later reads use the tag instead of the session store.
                    options.setName(null);
                    options.setTag(tabHistory);

                    // The saved index is clamped: with 3 entries an index of 5 becomes 2, and -1
                    // becomes 0 and marks the page blank.
                    int current = tabHistory.getCurrentIndex();
                    if (current >= count) {
                        current = count - 1;
                    }
                    if (current < 0) {
                        current = 0;
                        blankPage = true;
                    }

                    currentEntry = entries.get(current);
                }
            }
        } else {
            Bundle savedState;
            Object tag = options.tag;
            if (tag instanceof Bundle) {
                savedState = (Bundle) tag;
            } else {
                savedState = MainActivity.sessionStore.readBundle(tabName);
            }
            // A Bundle with a "url" key describes one page directly, and an empty URL marks it
            // blank. Without that key it is full WebView state: it is restored into a throwaway
            // WebView, stopped before it loads, read for URL and title, then destroyed.
            if (savedState != null && !savedState.isEmpty()) {
                options.setTag(savedState);   // kept for the tab built from it (setHidden) and the next save
                String url = savedState.getString("url");
                if (url != null) {
                    if (url.isEmpty()) {
                        blankPage = true;
                    }
                    currentEntry = new HistoryEntry(url, savedState.getString("title"));
                } else {
                    WebView webView = new WebView(MainActivity.getInstance().getApplicationContext());
                    webView.restoreState(savedState);
                    webView.stopLoading();
                    currentEntry = new HistoryEntry(webView.getUrl(), webView.getTitle());
                    webView.destroy();
                }
            }
        }
    }

    /**
     * When flag and ready are not both true, a HistoryList tag is replayed into an offscreen
     * WebView by HistoryRestoreClient; its callback saves the result as a Bundle, reruns
     * setPageInfo and notifies onScrollChanged. Other tags are left alone. When both are true, a
     * Bundle tag is turned back into a HistoryList built from the restored back-forward list.
     */
    @Override
    public void onLoadStateChanged(boolean flag, boolean ready) {
        if (!flag || !ready) {
            if (!(pageInfo.tag instanceof HistoryList)) {
                return;
            }
            WebView restoreView = new WebView(getContext().getApplicationContext());
            HistoryRestoreClient historyRestoreClient = new HistoryRestoreClient(restoreView, getTabHistory());
            restoreView.setWebViewClient(historyRestoreClient);
            restoreView.setWebChromeClient(null);
            historyRestoreClient.setClientsSwapped(true);
            historyRestoreClient.setCallback(result -> {
                Bundle bundle = new Bundle();
                restoreView.saveState(bundle);
                restoreView.destroy();
                FileItemOptions fileItemOptions = pageInfo;
                fileItemOptions.tag = bundle;
                setPageInfo(fileItemOptions);
                onScrollChanged(true);
            });
            historyRestoreClient.beginRestore();
            return;
        } else if (pageInfo.tag instanceof Bundle) {
            ArrayList arrayList = new ArrayList();
            int index = !blankPage ? 2 : 1;
            WebView webView = new WebView(getContext().getApplicationContext());
            webView.restoreState(getSavedState());
            webView.stopLoading();
            WebBackForwardList copyBackForwardList = webView.copyBackForwardList();
            int size = copyBackForwardList.getSize();
            if (size > 0) {
                if (size > 1) {
                    // Because the current index is below the size, this adds exactly the current
                    // index: size 3 with current 2 gives 2 + 3 - 1 = 4, stored as 4 - 2 = 2. For a
                    // blank page the base is 1, so the stored index is one lower, e.g. -1 for a
                    // single entry, which setPageInfo clamps back to 0 and blank.
                    index += size - Math.abs(copyBackForwardList.getCurrentIndex() - size);
                }
                for (int i2 = 0; i2 < size; i2++) {
                    WebHistoryItem itemAtIndex = copyBackForwardList.getItemAtIndex(i2);
                    arrayList.add(new HistoryEntry(itemAtIndex.getUrl(), itemAtIndex.getTitle()));
                }
            }
            webView.destroy();
            pageInfo.tag = new HistoryList(arrayList, index - 2, 0, getFlags());
            onScrollChanged(true);
            return;
        } else {
            return;
        }
    }

    /**
     * Both getters cast the tag, so callers must know which form it holds; the wrong one throws
     * ClassCastException.
     */
    @Override
    public Bundle getSavedState() {
        return (Bundle) pageInfo.tag;
    }

    @Override
    public HistoryList getTabHistory() {
        return (HistoryList) pageInfo.tag;
    }

    @Override
    public boolean isHidden() {
        return true;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean isVisible() {
        return false;
    }

    /**
     * Deferred to the main handler; the current id is read before this tab is removed and set back
     * afterwards.
     */
    @Override
    public void onInit() {
        if (currentEntry == null) {
            MainActivity.mainHandler.post(() -> {
                int tabId = MainActivity.tabManager.getCurrentId();
                MainActivity.tabManager.removePage(this);
                MainActivity.tabManager.removeFromOrder(this.getTabId());
                MainActivity.tabManager.setCurrentId(tabId);
                MainActivity.tabManager.runActions();
            });
        }
    }

    /**
     * The tab's state is written to storage only when no restart is pending, tab restore is on and
     * there is an entry and tag to save; the session save is queued in every case.
     */
    @Override
    public void removeView() {
        if (!MainActivity.restartPending && Settings.isTabRestore()) {
            FileItemOptions pageInfo = this.pageInfo;
            if (pageInfo != null && pageInfo.tag != null && currentEntry != null) {
                StreamUtils.saveTab(getTabId(), this.pageInfo.tag, getTitle(), getUrl());
            }
        }
        BaseTab.pendingCallbacks.add((PageManager.PendingAction) this::saveSession);
    }

    /**
     * Becoming visible replaces this placeholder with a WebTabFragment built from the same page
     * info, whose tag carries the saved state; the position is reset to 0 after that page info is
     * applied.
     */
    @Override
    public void setHidden(boolean hidden) {
        if (!hidden) {
            BaseTab newTab = new WebTabFragment();
            newTab.setPageInfo(pageInfo);
            pageInfo.setPosition(0);
            MainActivity.tabManager.replacePage(R.id.page_container, this, newTab);
        }
    }
}
