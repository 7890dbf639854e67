/*
 * Keeps the ordered slots that make up one tab's browsing chain and serves them to the pager.
 * Slots 0 and 1 hold home or new-tab placeholders, and pages start at index 2. A slot is a live
 * WebPageView, a SavedPageItem holding a suspended page's URL, title, scroll and optional saved
 * state, or a non-web placeholder. suspendItemAt turns live views into saved items, and
 * instantiateItem turns them back when the pager asks. collectHistory flattens the chain from the
 * current position into entries whose step counts goToHistoryOffset uses to split an offset into
 * in-page hops and slot moves, while createHistoryState flattens the whole chain for saving.
 */
package net.belvavio.browser.it;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.StartPage;
import net.belvavio.browser.widget.PagerAdapterBase;
import net.belvavio.browser.widget.TabPager;

public class HistoryPagerAdapter extends PagerAdapterBase {
    private final BrowserController host;
    private final TabPager pager;
    private final List<PageItem> items;
    private final MainActivity activity;
    /**
     * Slot of the current new-tab or home placeholder; it starts at 1, and setHomeMode and
     * adjustSelection reset it to 0 or 1.
     */
    private int selectedIndex = 1;
    private boolean homeFirst = false;
    private boolean swipeLocked = false;
    /**
     * Slot of a web page waiting to be dropped when a new tab is opened; 0 means none, which is
     * what hasPendingIndex tests.
     */
    private int pendingIndex = 0;
    private boolean useItemPosition = true;

    protected HistoryPagerAdapter(BrowserController host) {
        this.activity = MainActivity.getInstance();
        this.host = host;
        this.pager = host.getPager();
        items = new ArrayList<>();
    }

    /**
     * Paused and with network loads blocked, this view is used by collectHistory only as a
     * restoreState target, so saved history can be read without fetching pages.
     */
    private WebView createBlankView() {
        WebView view = new WebView(activity);
        view.onPause();
        view.getSettings().setBlockNetworkLoads(true);
        return view;
    }

    /**
     * Detaches the view before destroying it, so the pager no longer holds a destroyed view.
     */
    private void removeWebView(WebPageView webView) {
        pager.removeView(webView);
        webView.destroy();
    }

    /**
     * Suspends an active page. Its URL, title and vertical scroll go into a HistoryEntry, and its
     * full state goes into a Bundle only if it has back history. The view is then destroyed, and
     * its slot holds the SavedPageItem that instantiateItem later rebuilds from.
     */
    private void saveAndReplaceWebView(WebPageView webView, int index) {
        if (!webView.active) {
            return;
        }
        HistoryEntry entry = new HistoryEntry(webView.getUrl(), webView.getTitle());
        // The steps field carries the scroll offset here; instantiateItem passes it back through
        // setNextScroll.
        entry.setSteps(webView.getScrollY());
        SavedPageItem savedItem;
        if (webView.canGoBack()) {
            Bundle state = new Bundle();
            webView.saveState(state);
            savedItem = new SavedPageItem(entry, state);
        } else {
            savedItem = new SavedPageItem(entry);
        }
        removeWebView(webView);
        items.set(index, savedItem);
    }

    /**
     * Applies an offset over entries from collectHistory in the same direction, where every entry
     * of a page carries that page's step count. A page either absorbs the rest of the offset as a
     * hop inside its own history, or gives up steps-1 hops plus one move to the next slot.
     * Example: offset -3, a current page with steps 2, and a previous page with steps 1. The
     * current page is marked -1, remaining goes 3 to 1 to 0, and the pager selects the slot two
     * before.
     */
    public void goToHistoryOffset(List<HistoryEntry> sourceEntries, int offset) {
        int remaining = Math.abs(offset);
        if (remaining == 0) {
            return;
        }
        boolean backward = offset < 0;
        int totalEntries = sourceEntries.size();
        int targetPosition = host.getCurrentPosition();
        // Walk pages until the offset lands inside one page's own back/forward history
        for (int i = 0; i < totalEntries; i++) {
            // Zero or negative step counts count as one entry.
            int steps = Math.max(sourceEntries.get(i).getSteps(), 1);
            // True when the remaining offset ends inside this page's history; when steps equals
            // remaining, the walk moves on to the next slot.
            boolean partialHop = (steps - remaining) > 0;
            if (steps > 1) {
                int hopCount = (partialHop ? remaining : steps - 1);
                PageItem page = getItemAt(targetPosition);
                if (page.isWebPage()) {
                    WebPageView webView = page.getWebView();
                    // Hops are only added to the page's pending offset here; only the current
                    // page's offset is run, below.
                    webView.setGoBackOrForward(webView.getGoBackForward() + (backward ? (-hopCount) : hopCount));
                } else if (page.isRestore()) {
                    SavedPageItem savedItem = (SavedPageItem) page;
                    // A saved page keeps the offset, and instantiateItem hands it to the rebuilt
                    // view together with its Bundle.
                    savedItem.setBackOffset(savedItem.getBackOffset() + (backward ? (-hopCount) : hopCount));
                }
                // Skips the other entries of this same page, which all share its step count.
                i += steps - 1;
            }
            if (partialHop) {
                break;
            }
            // Each page costs its full step count: steps-1 hops inside it and one move to the
            // neighbouring slot.
            remaining -= steps;
            targetPosition += backward ? -1 : 1;
        }
        // Still on the same slot, so the accumulated hop is run now and the pending offset is
        // cleared. For example, offset -1 with steps 2 gives one back hop here.
        if (targetPosition == host.getCurrentPosition()) {
            PageItem page = getItemAt(targetPosition);
            if (page.isWebPage()) {
                WebPageView webView = page.getWebView();
                webView.goBackOrForward(webView.getGoBackForward());
                webView.setGoBackOrForward(0);
            }
        } else if (targetPosition > 0 && targetPosition < getCount()) {
            View currentPage = getWebViewAt(targetPosition);
            if (currentPage != null && currentPage.getVisibility() != View.VISIBLE) {
                currentPage.setVisibility(View.VISIBLE);
            }
            this.host.setNavigating(true);
            this.host.selectPage(targetPosition, false);
        }
    }


    public boolean isCurrentSelected(){
        return selectedIndex == pager.getCurrentItem();
    }

    public boolean isSelectedIndex(int index) {
        return selectedIndex == index;
    }

    /**
     * Reads the last slot, so the list must not be empty.
     */
    public boolean isLastWebViewLoaded() {
        return items.get(items.size() - 1).isWebPage();
    }

    public boolean hasPendingIndex() {
        return pendingIndex > 0;
    }

    /**
     * Drops every slot after index. A selection inside the dropped range falls back to slot 0 or
     * slot 1, depending on homeFirst.
     */
    protected void adjustSelection(int index) {
        if (selectedIndex > index) {
            selectedIndex = homeFirst ? 0 : 1;
        }
        removeItemsAfter(index);
    }

    public boolean isSwipeEnabled() {
        return !swipeLocked;
    }

    /**
     * Live views are destroyed as well as removed; saved items and placeholders are simply
     * dropped.
     */
    protected void removeItemAt(int index) {
        PageItem item = items.get(index);
        if (item.isWebPage()) {
            removeWebView(item.getWebView());
        }
        items.remove(index);
    }

    public void setSwipeLocked(boolean locked) {
        swipeLocked = locked;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public void setPendingIndex(int pendingIndex) {
        this.pendingIndex = pendingIndex;
    }

    /**
     * Does nothing unless add is set. Slot 1 is replaced, so at least two slots must already
     * exist.
     */
    public void setHomeMode(boolean home, boolean add) {
        if (!add) {
            return;
        }
        homeFirst = home;
        if (home) {
            items.set(1, new HomePageItem());
            selectedIndex = 0;
        } else{
            items.set(1, new NewTabItem());
            selectedIndex = 1;
        }
    }

    /**
     * Converts the pager position into an index in the flattened list. currentIndex starts at the
     * pager position. Slots before the current one that add no entry subtract one, multi-entry
     * pages before it add historySize-1, and the current page adds its own history index. Finally
     * 2 is taken off for the leading slots. Example: slots [0, 1, A with 3 entries, B with 1] with
     * the pager on B at 3 give 3+2 = 5, minus 2 = 3, which is B's place after A's three entries.
     */
    public final HistoryState createHistoryState() {
        List<HistoryEntry> entries = new ArrayList<>();
        int currentPage = pager.getCurrentItem();
        int currentIndex = currentPage;

        for (int index = 2; index < items.size(); index++) {
            PageItem page = items.get(index);
            if (page.isRestore()) {
                // A saved page adds its one stored entry and leaves the count unchanged.
                entries.add(((SavedPageItem) page).getEntry());
                continue;
            } else if (!page.isWebPage()) {
                // Placeholders add nothing; only those before the current slot fall through to the
                // decrement.
                if (currentPage <= index) {
                    continue;
                }
            } else {
                WebPageView webView = page.getWebView();
                if (webView.active) {
                    WebBackForwardList webHistory = webView.copyBackForwardList();
                    int historySize = webHistory.getSize();
                    // A view without a history list yet contributes its URL when it has one.
                    if (historySize <= 0) {
                        String url = webView.getUrl();
                        if (url != null) {
                            entries.add(new HistoryEntry(url, webView.getTitle()));
                            continue;
                        } else if (currentPage <= index) {
                            continue;
                        }
                    } else {
                        if (historySize > 1) {
                            // A page before the current one adds its extra entries; the current
                            // page adds its own current index. Later pages add nothing.
                            if (index < currentPage) {
                                currentIndex += historySize - 1;
                            } else if (index == currentPage) {
                                currentIndex += webHistory.getCurrentIndex();
                            }
                        }
                        // Every item in the page's history is added, whatever the page's position
                        // relative to the current slot.
                        for (int historyIndex = 0; historyIndex < historySize; historyIndex++) {
                            WebHistoryItem historyItem = webHistory.getItemAtIndex(historyIndex);
                            entries.add(new HistoryEntry(historyItem.getUrl(), historyItem.getTitle()));
                        }
                        continue;
                    }
                } else if (currentPage <= index) {
                    continue;
                }
            }
            currentIndex--;
        }

        return new HistoryState(entries, currentIndex - 2, host.getPageView().getScrollY(), host.getHomeFlag());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only views are removed from the container; the list itself is not touched.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Looks the object up by identity; live views match because they are stored in the list as
        // items. Anything not found gives -2.
        if (useItemPosition && object instanceof PageItem) {
            int position = items.indexOf(object);
            if (position > -1) {
                return position;
            }
        }
        return -2;
    }

    /**
     * Live views are moved into the container. A saved item is rebuilt into a new WebPageView that
     * replaces it in the list, so the next call for that slot takes the first branch. Start pages
     * return the shared start page view when the host shows it; anything else returns the item
     * itself.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageItem item = items.get(position);
        if (item.isWebPage()) {
            View webView = item.getWebView();
            ViewParent parent = webView.getParent();
            // A view can have only one parent, so it is detached from any earlier container before
            // being added.
            if (parent != null) {
                 ((ViewGroup) parent).removeView(webView);
            }
            container.addView(webView);
            return webView;
        }
        if (item.isRestore()) {
            SavedPageItem savedItem = (SavedPageItem) item;
            HistoryEntry entry = savedItem.getEntry();
            WebPageView webView = new WebPageView(activity);
            webView.setNextTitle(entry.getTitle());
            webView.setNextUrl(entry.getUrl());
            webView.setNextScroll(entry.getSteps());
            // Only pages suspended with back history have a Bundle, so only they regain that
            // history and any offset set by goToHistoryOffset.
            if (savedItem.hasBundle()) {
                webView.setBundle(savedItem.getBundle());
                webView.setGoBackOrForward(savedItem.getBackOffset());
            }
            if (ThemeUtil.isDarkTheme() && ThemeUtil.isDarkSupported()) {
                webView.setBackgroundColor(Color.TRANSPARENT);
            }
            items.set(position, webView);
            container.addView(webView);
            return webView;
        }
        if (item.isStartPage() && host.showStartPage()) {
            return StartPage.getInstance().createView(container);
        }
        return item;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    protected void insertItem(int index, PageItem item) {
        items.add(index, item);
    }

    protected void addItem(PageItem item) {
        items.add(item);
    }

    /**
     * Inserts a new-tab placeholder just after the current slot and moves the pager to it; nothing
     * happens while already on slot 1. If the current slot is itself the selected placeholder, the
     * pager moves one slot back instead.
     */
    public void addNewTab() {
        int nextIndex = pager.getCurrentItem();
        if (nextIndex == 1) {
            return;
        }
        int targetIndex = nextIndex + 1;
        if (selectedIndex != nextIndex) {
            if (MainActivity.swipeNavigation && MainActivity.reuseNewTab) {
                // With reuse on, a stale placeholder at the old selection is dropped first, and a
                // target beyond it shifts down. Example: current 4, selection 3, target 5 becomes
                // 4 once slot 3 is removed.
                if (selectedIndex > 1 && targetIndex != selectedIndex && getCount() > selectedIndex && !items.get(selectedIndex).isWebPage()) {
                    items.remove(selectedIndex);
                    if (targetIndex > selectedIndex) {
                        targetIndex = nextIndex;
                    }
                }
                // A pending live page is destroyed and removed too, moving the target down when it
                // lay after that page.
                if (pendingIndex > 0 && getCount() > pendingIndex) {
                    PageItem pendingPage = items.get(pendingIndex);
                    if (pendingPage != null && pendingPage.isWebPage()) {
                        removeWebView(pendingPage.getWebView());
                        items.remove(pendingIndex);
                        if (targetIndex > pendingIndex) {
                            targetIndex--;
                        }
                        host.setTabBarVisible(false);
                        pendingIndex = 0;
                    }
                }
            }
            nextIndex = targetIndex;
            int lastIndex = getCount();
            // Clamps the insert position to the list size, the largest index List.add accepts.
            if (lastIndex < nextIndex) {
                nextIndex = lastIndex;
            }
            setSwipeLocked(true);
            selectedIndex = nextIndex;
            items.add(nextIndex, new NewTabItem());
            // A placeholder directly after the new one is removed, so the two do not sit side by
            // side.
            if (nextIndex < lastIndex) {
                PageItem nextItem = items.get(nextIndex + 1);
                if (!nextItem.isWebPage() && !nextItem.isRestore()) {
                    items.remove(nextIndex + 1);
                }
            }
            notifyDataSetChanged();
        } else {
            nextIndex--;
        }
        host.setNavigating(true);
        pager.setCurrentItem(nextIndex);
        host.setNavVisible(false);
        activity.views.actionButton.setEnabled(false);
    }

    /**
     * Removes from the end backwards, so each removal leaves the lower indices valid. Live views
     * are destroyed here but not detached from the pager.
     */
    protected void removeItemsAfter(int index) {
        int lastIndex = items.size() - 1;
        while (index < lastIndex) {
            PageItem currentItem = items.get(lastIndex);
            if (currentItem != null && currentItem.isWebPage()) {
                currentItem.getWebView().destroy();
            }
            items.remove(lastIndex--);
        }
    }

    /**
     * Returns false when index is the last slot or beyond. Otherwise it truncates through
     * adjustSelection and reports whether the list shrank.
     */
    protected boolean removeItemIfNotLast(int index) {
        int itemCount = items.size();
        if (index >= itemCount - 1) {
            return false;
        }
        adjustSelection(index);
        return itemCount != items.size();
    }

    /**
     * Targets every page slot except the current one; suspendItemAt ignores non-web slots, and
     * saveAndReplaceWebView ignores inactive views.
     */
    protected void suspendBackgroundItems() {
        int pageCount = getCount();
        int currentIndex = host.getPager().getCurrentItem();
        for (int index = 2; index < pageCount; index++) {
            if (index != currentIndex) {
                suspendItemAt(index);
            }
        }
    }

    protected void suspendItemAt(int index) {
        PageItem item = items.get(index);
        if (item.isWebPage()) {
            saveAndReplaceWebView(item.getWebView(), index);
        }
    }

    /**
     * Walks at most 20 slots from the current one toward slot 0 or the end. A page's back/forward
     * list comes from its live view or, if it has a Bundle, from restoring it into one shared
     * offline view, passed with its pending offset. Entries run from the current index toward the
     * start or end, each with that direction's count including the current entry. Example: size 4
     * at index 1 gives 2 entries with steps 2 backward, or 3 with steps 3 forward. Slots without
     * any history add a null entry, so every slot still counts.
     */
    public List<HistoryEntry> collectHistory(boolean backward) {
        List<HistoryEntry> entries = new ArrayList<>();
        int targetPosition = backward ? 0 : getCount();
        int step = backward ? -1 : 1;
        int currentPosition = host.getCurrentPosition();
        // Saved bundles are restored into an offline WebView only to read their history
        WebView sharedRestoreView = null;
        int processedCount = 0;
        // Backward, the walk runs while the position is at least 0; forward, while it is below
        // getCount().
        while (backward == (currentPosition >= targetPosition) && processedCount++ < 20) {
            PageItem page = getItemAt(currentPosition);
            RestoredHistory restoredHistory = null;
            if (page != null) {
                if (page.isWebPage()) {
                    WebPageView webView = page.getWebView();
                    if (webView.getBundle() != null) {
                        if (sharedRestoreView == null) {
                            sharedRestoreView = createBlankView();
                        }
                        restoredHistory = new RestoredHistory(sharedRestoreView.restoreState(webView.getBundle()), webView.getGoBackForward());
                        // Stops any load that restoreState started, since the view is only used to
                        // read the list.
                        sharedRestoreView.stopLoading();
                    } else if (webView.isStartUrl()) {
                        entries.add(new HistoryEntry(webView.getUrl(), webView.getTitle()));
                        currentPosition += step;
                        continue;
                    } else {
                        restoredHistory = new RestoredHistory(webView.copyBackForwardList(), webView.getGoBackForward());
                    }
                } else if (page.isRestore()) {
                    SavedPageItem savedItem = (SavedPageItem) page;
                    if (savedItem.getBundle() != null) {
                        if (sharedRestoreView == null) {
                            sharedRestoreView = createBlankView();
                        }
                        restoredHistory = new RestoredHistory(sharedRestoreView.restoreState(savedItem.getBundle()), savedItem.getBackOffset());
                        sharedRestoreView.stopLoading();
                    } else {
                        HistoryEntry entry = savedItem.getEntry();
                        entries.add(new HistoryEntry(entry.getUrl(), entry.getTitle()));
                        currentPosition += step;
                        continue;
                    }
                }
            }
            if (restoredHistory != null && restoredHistory.getSize() > 0) {
                int startIndex = backward ? 0 : restoredHistory.getSize();
                int currentIndex = restoredHistory.getCurrentIndex();
                for (int historyIndex = currentIndex; backward == (historyIndex >= startIndex); historyIndex += step) {
                    WebHistoryItem historyItem = restoredHistory.getItemAt(historyIndex);
                    HistoryEntry entry = new HistoryEntry(historyItem.getUrl(), historyItem.getTitle());
                    entry.setSteps(backward ? (currentIndex + 1) : (restoredHistory.getSize() - currentIndex));
                    entries.add(entry);
                }
            } else {
                entries.add(new HistoryEntry(null, null));
            }
            currentPosition += step;
        }
        // The shared view is created lazily and destroyed once, after the walk.
        if (sharedRestoreView != null) {
            sharedRestoreView.destroy();
        }
        return entries;
    }

    /**
     * Returns null past the end or for slots that are neither live pages nor start pages; start
     * pages map to the shared start page view.
     */
    public View getViewAt(int index) {
        View view = null;
        if (index < getCount()) {
            PageItem item = items.get(index);
            if (item != null) {
                if (item.isWebPage()) {
                    view = item.getWebView();
                } else if (item.isStartPage()) {
                    view = StartPage.getInstance();
                }
            }
        }
        return view;
    }

    public WebPageView getWebViewAt(int index) {
        WebPageView webView = null;
        if (index < getCount()) {
            PageItem item = items.get(index);
            if (item != null && item.isWebPage()) {
                webView = item.getWebView();
            }
        }
        return webView;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public int getPendingIndex() {
        return pendingIndex;
    }

    /**
     * Returns null past the end instead of throwing.
     */
    public PageItem getItemAt(int index) {
        if (index < getCount()) {
            return items.get(index);
        } else {
            return null;
        }
    }
}
