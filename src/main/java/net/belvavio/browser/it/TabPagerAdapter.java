/*
 * Keeps a list of page states behind the tab's pager. Index 0 and 1 are reserved slots, and each
 * index from 2 up is a page of the tab's history. An entry is live when isSecure() is true and
 * then holds a BrowserWebView. It can also be a TabState2, which keeps a saved HistoryEntry and an
 * optional Bundle, or another state that shows as the shared blank page. suspendTab turns a live
 * page into a TabState2 at the same index, and instantiateItem turns it back into a live WebView
 * when the pager needs it. saveState and getHistory flatten each page's back/forward list into
 * HistoryEntry lists, and jumpHistory maps a step count in such a list back onto pages.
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
import net.belvavio.browser.it.TabHistory.HistoryEntry;
import net.belvavio.browser.it.TabHistory.HistoryList;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.widget.PagerAdapter;
import net.belvavio.browser.widget.ScrollGestures;

public class TabPagerAdapter extends PagerAdapter {
    private final MainActivity activity;
    private final ScrollGestures pager;
    private final WebTabFragment owner;
    private final List<TabState> tabs;

    /**
     * The selected slot the tab falls back to. setPrivateMode and adjustSelection reset it to 0 in
     * private mode and to 1 otherwise, and openNewTab moves it to the page it inserts.
     */
    private int selectedPosition = 1;
    private boolean isPrivate = false;
    private boolean locked = false;
    /**
     * 0 means no page is queued for closing; hasPendingRemoval tests for a value above 0, so slot
     * 0 can never be queued.
     */
    private int pendingClosePosition = 0;
    /**
     * Only assigned here, so getItemPosition always looks the object up in the list.
     */
    private boolean positionTracking = true;

    protected TabPagerAdapter(WebTabFragment owner) {
        this.activity = MainActivity.getInstance();
        this.owner = owner;
        this.pager = owner.getPagerView();
        this.tabs = new ArrayList<>();
    }

    // Create a lightweight offscreen WebView for history extraction
    private WebView createHiddenWebView() {
        // Paused and barred from network loads, so restoreState on it rebuilds only the
        // back/forward list and fetches no pages; getHistory creates at most one per call and
        // destroys it at the end.
        WebView offscreen = new WebView(activity);
        offscreen.onPause();
        offscreen.getSettings().setBlockNetworkLoads(true);
        return offscreen;
    }

    // Remove a WebView from pager and destroy it
    private void removeWebView(BrowserWebView webView) {
        // Taken out of the pager first so the pager does not keep a destroyed view attached.
        pager.removeView(webView);
        webView.destroy();
    }

    // Replace a live tab with its saved state
    private void suspendTab(BrowserWebView webView, int position) {
        // Returns early unless the page's canScrollUp flag is set, so such pages stay live.
        if (!webView.canScrollUp) return;
        TabState2 restoreTab;
        try {
            // URL, title and scroll position are kept; instantiateItem hands the offset back
            // through setNextScroll when the page is rebuilt.
            HistoryEntry entry = new HistoryEntry(webView.getUrl(), webView.getTitle());
            entry.setOffset(webView.getScrollY());
            // A full Bundle is only worth saving when there are back entries to restore; otherwise
            // the single entry is enough.
            if (webView.canGoBack()) {
                Bundle bundle = new Bundle();
                webView.saveState(bundle);
                restoreTab = new TabState2(entry, bundle);
            } else restoreTab = new TabState2(entry);
        } catch (Exception e) {
            // A failure still leaves a placeholder at this index, so the indexes of later pages do
            // not shift.
            restoreTab = new TabState2(new HistoryEntry(null, null));
        }
        removeWebView(webView);
        // set, not remove, keeps the page at the same index.
        tabs.set(position, restoreTab);
    }

    public TabState getTab(int position) {
        return (position < getCount()) ? tabs.get(position) : null;
    }

    public void jumpHistory(List<HistoryEntry> entries, int targetPosition) {
        // targetPosition is a signed step count in the list from getHistory: negative goes back,
        // positive goes forward, and 0 does nothing.
        int skipCount = Math.abs(targetPosition);
        if (skipCount == 0) return;
        boolean goingBack = targetPosition < 0;
        int entrySize = entries.size();
        int tabIndex = owner.getCurrentItem();
        for (int entryIdx = 0; entryIdx < entrySize; entryIdx++) {
            // getHistory gives every entry of one page the same offset, the length of that page's
            // run in the list; max(…,1) lets a placeholder entry with offset 0 count as one step.
            int historySize = Math.max(entries.get(entryIdx).getOffset(), 1);
            // The target lies inside this page when its run is longer than the steps still to
            // take. Example: -1 on a page whose offset is 3 gives 3 - 1 > 0, so one step back is
            // taken on that page and the loop stops.
            boolean reachedTarget = (historySize - skipCount) > 0;
            if (historySize > 1) {
                // On the target page only the remaining steps are taken; on a page that is passed
                // through, its whole run minus the entry already counted is taken.
                int steps = reachedTarget ? skipCount : historySize - 1;
                TabState tab = getTab(tabIndex);
                if (tab.isSecure()) {
                    BrowserWebView webView = tab.getWebView();
                    int currentPos = webView.getGoBackForward();
                    webView.setGoBackOrForward(goingBack ? currentPos - steps : currentPos + steps);
                } else if (tab.isRestore()) {
                    TabState2 restoreTab = (TabState2) tab;
                    int restorePos = restoreTab.getPosition();
                    restoreTab.setPosition(goingBack ? restorePos - steps : restorePos + steps);
                }
                // Skips the rest of this page's entries, because each of them carries the same
                // offset.
                entryIdx += historySize - 1;
            }
            if (reachedTarget) break;
            // Steps not yet taken carry on into the next page in the direction of travel.
            skipCount -= historySize;
            tabIndex += goingBack ? -1 : 1;
        }
        // The target stays on the current page: the recorded offset is applied right away with
        // goBackOrForward and then reset to 0.
        if (tabIndex == owner.getCurrentItem()) {
            TabState tab = getTab(tabIndex);
            if (tab.isSecure()) {
                BrowserWebView webView = tab.getWebView();
                webView.goBackOrForward(webView.getGoBackForward());
                webView.setGoBackOrForward(0);
            }
        } else if (tabIndex > 0 && tabIndex < getCount()) {
            View view = getWebViewAt(tabIndex);
            // onPageSelected may have left a neighbour page INVISIBLE, so it is shown again before
            // the pager moves there.
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            // Tells the fragment's listener that the next page change comes from the program and
            // is not a history swipe.
            owner.setRestoring(true);
            owner.setCurrentPage(tabIndex, false);
        }
    }

    public boolean isCurrentItem() {
        return selectedPosition == pager.getCurrentItem();
    }

    public boolean isSelectedAt(int position) {
        return selectedPosition == position;
    }

    public boolean isLastTabWeb() {
        return tabs.get(tabs.size() - 1).isSecure();
    }

    public boolean hasPendingRemoval() {
        return pendingClosePosition > 0;
    }

    protected void adjustSelection(int position) {
        // If the selected slot lies past the pages about to be dropped, selection falls back to
        // reserved slot 0 in private mode or slot 1 otherwise.
        if (selectedPosition > position) selectedPosition = isPrivate ? 0 : 1;
        removeTabsAfter(position);
    }

    public boolean isSwipeAllowed() {
        return !locked;
    }

    protected void removeTab(int position) {
        TabState tab = tabs.get(position);
        // A live page's WebView is taken out of the pager and destroyed before its entry goes.
        if (tab.isSecure()) removeWebView(tab.getWebView());
        tabs.remove(position);
    }

    public void setLocked(boolean value) {
        locked = value;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    public void setPendingClosePosition(int position) {
        pendingClosePosition = position;
    }

    /**
     * Does nothing unless privateMode is true; it then swaps the state in slot 1 and moves the
     * selection to 0 (private) or 1.
     */
    public void setPrivateMode(boolean isPrivate, boolean privateMode) {
        if (privateMode) {
            this.isPrivate = isPrivate;
            if (isPrivate) {
                tabs.set(1, new VideoContainer());
                selectedPosition = 0;
            } else {
                tabs.set(1, new DefaultTabState());
                selectedPosition = 1;
            }
        }
    }

    /**
     * Builds the session record: every page from index 2 as flat HistoryEntries, plus the index of
     * the shown entry in that flat list.
     */
    public final HistoryList saveState() {
        List<HistoryEntry> histories = new ArrayList<>();
        // Starts as the pager index and is shifted by the size of every page before it. Example:
        // page 2 live with 3 entries, page 3 shown with 2 entries at current index 1, pager on 3:
        // 3 + 2 + 1 = 6, and 6 - 2 = 4 points at page 3's second entry.
        int currentTabIdx = pager.getCurrentItem();
        final int currentPage = currentTabIdx;
        for (int i = 2; i < tabs.size(); i++) {
            TabState tab = tabs.get(i);
            // A TabState2 adds only its saved item. A Bundle it holds is not expanded, so the page
            // counts as a single entry.
            if (tab.isRestore()) {
                histories.add(((TabState2) tab).getItem());
                continue;
            }
            if (tab.isSecure()) {
                BrowserWebView webView = tab.getWebView();
                // Only live pages whose canScrollUp flag is set add their full back/forward list.
                if (webView.canScrollUp) {
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    int bbfSize = backForwardList.getSize();
                    if (bbfSize > 0) {
                        // Account for the extra history entries of this tab
                        if (bbfSize > 1)
                            currentTabIdx += i < currentPage ? bbfSize - 1 : i == currentPage ? backForwardList.getCurrentIndex() : 0;
                        for (int j = 0; j < bbfSize; j++) {
                            WebHistoryItem historyItem = backForwardList.getItemAtIndex(j);
                            histories.add(new HistoryEntry(historyItem.getUrl(), historyItem.getTitle()));
                        }
                        continue;
                    } else {
                        // An empty back/forward list falls back to the page's current URL, if it
                        // has one.
                        String url = webView.getUrl();
                        if (url != null) {
                            histories.add(new HistoryEntry(url, webView.getTitle()));
                            continue;
                        }
                    }
                }
                if (currentPage <= i) continue;
            } else if (currentPage <= i) continue;
            currentTabIdx--;
        }
        // The 2 reserved slots are subtracted from the index; the current page's scroll position
        // and the private flag are stored alongside.
        return new HistoryList(histories, currentTabIdx - 2, owner.getScrollContainer().getScrollY(), owner.isPrivateMode());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view. The WebView stays in the list, and instantiateItem attaches it
        // again later.
        if (object instanceof View) {
            container.removeView((View) object);
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // Objects not in the list, and views that are not TabStates, report -2.
        if (positionTracking && (object instanceof TabState)) {
            int position = tabs.indexOf(object);
            if (position > -1) return position;
        }
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Live pages reuse their WebView, TabState2 pages are rebuilt, and states with isLoaded
        // set show the shared blank page; anything else returns the state itself, which matches no
        // view.
        TabState tab = tabs.get(position);
        if (tab.isSecure()) {
            View view = tab.getWebView();
            ViewParent parent = view.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(view);
            }
            container.addView(view);
            return view;
        } else if (tab.isRestore()) {
            TabState2 sTab = (TabState2) tab;
            HistoryEntry item = sTab.getItem();
            BrowserWebView newTab = new BrowserWebView(activity);
            newTab.setNextTitle(item.getTitle());
            newTab.setNextUrl(item.getUrl());
            newTab.setNextScroll(item.getOffset());
            // The saved Bundle and its pending history step only apply when the page was suspended
            // with back history.
            if (sTab.hasState()) {
                newTab.setBundle(sTab.getState());
                newTab.setGoBackOrForward(sTab.getPosition());
            }
            if (NightMode.isNightActive() && NightMode.isDarkForced())
                newTab.setBackgroundColor(Color.TRANSPARENT);
            // The list now holds the live page, so later lookups such as getWebViewAt find it.
            tabs.set(position, newTab);
            container.addView(newTab);
            return newTab;
        } else if (tab.isLoaded() && owner.canShowBlank()) {
            return BlankPageView.getInstance().attachTo(container);
        }
        return tab;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity check, so a state object returned by instantiateItem matches no view.
        return view == object;
    }

    protected void addTabAt(int position, TabState tab) {
        tabs.add(position, tab);
    }

    protected void addTab(TabState tab) {
        tabs.add(tab);
    }

    /**
     * Inserts a fresh DefaultTabState after the shown page and moves the pager onto it; if the
     * selected slot is the shown page, it moves one page back instead. Nothing happens on page 1.
     */
    public void openNewTab() {
        int targetPage;
        int currentPos = pager.getCurrentItem();
        if (currentPos == 1) return;
        int newPos = currentPos + 1;
        if (selectedPosition != currentPos) {
            if (MainActivity.historySwipe && MainActivity.tidyTabs) {
                // With history swipe and tidy tabs on, an older selected page is removed when it
                // is not live; the target shifts down by one when the removed page lay before it.
                if (selectedPosition > 1 && newPos != selectedPosition) {
                    if (getCount() > selectedPosition && !tabs.get(selectedPosition).isSecure()) {
                        tabs.remove(selectedPosition);
                        targetPage = newPos > selectedPosition ? newPos - 1 : newPos;
                    } else {
                        targetPage = newPos;
                    }
                } else {
                    targetPage = newPos;
                }
                // A queued page is removed only if it is still live and in range; the queue is
                // then cleared and the loading flag dropped.
                if (pendingClosePosition > 0 && getCount() > pendingClosePosition) {
                    TabState close = tabs.get(pendingClosePosition);
                    if (close != null && close.isSecure()) {
                        removeWebView(close.getWebView());
                        tabs.remove(pendingClosePosition);
                        owner.setLoading(false);
                        pendingClosePosition = 0;
                    }
                }
                newPos = targetPage;
            }
            // targetPage is reused as the page count before insertion, so newPos is clamped and
            // add() stays in range.
            targetPage = getCount();
            if (targetPage < newPos) newPos = targetPage;
            // Blocks history swipes; the fragment's listener unlocks after a forward move, or
            // bounces back to the selected slot when a swipe tries to navigate.
            setLocked(true);
            selectedPosition = newPos;
            tabs.add(newPos, new DefaultTabState());
            // A page right after the new one that is neither live nor restorable is dropped.
            if (newPos < targetPage) {
                TabState tab = tabs.get(newPos + 1);
                if (!(tab.isSecure() || tab.isRestore()))
                    tabs.remove(newPos + 1);
            }
            notifyDataSetChanged();
        } else newPos = currentPos - 1;
        // The move below is a program change, not a history swipe.
        owner.setRestoring(true);
        pager.setCurrentItem(newPos);
        owner.updateThemeColor(false);
        activity.viewBinding.bottomFrame.setEnabled(false);
    }

    protected void removeTabsAfter(int position) {
        // Walks back from the end so removing does not shift indexes still to be visited. Example:
        // size 5 and position 2 removes 4, then 3.
        for (int i = tabs.size() - 1; position < i; i--) {
            TabState tab = tabs.get(i);
            if (tab != null && tab.isSecure()) tab.getWebView().destroy();
            tabs.remove(i);
        }
    }

    /**
     * Returns true only if pages were actually removed; nothing happens when position is already
     * the last page.
     */
    protected boolean closeTabsBeyond(int position) {
        int size = tabs.size();
        if (position < size - 1) {
            adjustSelection(position);
            return size != tabs.size();
        }
        return false;
    }

    protected void suspendInactiveTabs() {
        int count = getCount();
        int currentPos = owner.getPagerView().getCurrentItem();
        // Every page from index 2 except the shown one is suspended; suspendTab replaces entries
        // in place, so count stays valid.
        for (int i = 2; i < count; i++) {
            if (i == currentPos) continue;
            suspendTabAt(i);
        }
    }

    protected void suspendTabAt(int position) {
        TabState tab = tabs.get(position);
        if (tab.isSecure()) suspendTab(tab.getWebView(), position);
    }

    /**
     * indexOf matches by equals; the parameter hides the field of the same name.
     */
    protected void suspendTabOf(BrowserWebView owner) {
        int position = tabs.indexOf(owner);
        if (position > -1) suspendTabAt(position);
    }

    /**
     * biggest true walks from the shown page back to index 0, false walks forward to the end,
     * taking at most 20 pages. Each page adds its entries from its current one outward. Example:
     * current index 2 of 4 gives 3 back entries with offset 3, or entries 2 and 3 forward with
     * offset 2.
     */
    public List<HistoryEntry> getHistory(boolean biggest) {
        int boundary, step;
        if (biggest) {
            boundary = 0;
            step = -1;
        } else {
            boundary = getCount();
            step = 1;
        }
        int current = owner.getCurrentItem();
        int count = 0;
        List<HistoryEntry> result = new ArrayList<>();
        WebView backEnd = null; // lazy init, only created if needed
        // The condition keeps current >= 0 going back and current < count going forward; count++ <
        // 20 caps the walk.
        for (; biggest == (current >= boundary) && count++ < 20; current += step) {
            final TabState tab = getTab(current);
            HistoryAccessor access = null;
            if (tab != null) {
                if (tab.isSecure()) {
                    BrowserWebView webView = tab.getWebView();
                    // A live page that still holds an unapplied Bundle has its history read by
                    // restoring that Bundle into the hidden WebView.
                    if (webView.getBundle() != null) {
                        if (backEnd == null) backEnd = createHiddenWebView();
                        access = new HistoryAccessor(backEnd.restoreState(webView.getBundle()), webView.getGoBackForward());
                        backEnd.stopLoading();
                    } else {
                        // A page with a URL not loaded yet has no list to read, so it adds a
                        // single entry.
                        if (webView.hasNextUrl()) {
                            result.add(new HistoryEntry(webView.getUrl(), webView.getTitle()));
                            continue;
                        }
                        access = new HistoryAccessor(webView.copyBackForwardList(), webView.getGoBackForward());
                    }
                } else if (tab.isRestore()) {
                    TabState2 rsTab = (TabState2) tab;
                    if (rsTab.getState() == null) {
                        HistoryEntry item = rsTab.getItem();
                        result.add(new HistoryEntry(item.getUrl(), item.getTitle()));
                        continue;
                    }
                    if (backEnd == null) backEnd = createHiddenWebView();
                    access = new HistoryAccessor(backEnd.restoreState(rsTab.getState()), rsTab.getPosition());
                    backEnd.stopLoading();
                }
            }
            // A page without readable history still adds one empty entry, so jumpHistory counts it
            // as a single step.
            if (access == null || access.getSize() <= 0) {
                result.add(new HistoryEntry(null, null));
            } else {
                int sizeFront = biggest ? 0 : access.getSize();
                int goBack = access.getCurrentPosition();
                for (int index = goBack; biggest == (index >= sizeFront); index += step) {
                    WebHistoryItem item = access.getItemAt(index);
                    HistoryEntry entry = new HistoryEntry(item.getUrl(), item.getTitle());
                    entry.setOffset(biggest ? goBack + 1 : access.getSize() - goBack);
                    result.add(entry);
                }
            }
        }
        // The shared hidden WebView is destroyed once, after all pages have been read.
        if (backEnd != null) backEnd.destroy();
        return result;
    }

    /**
     * A live page gives its WebView and a state with isLoaded set gives the shared blank page;
     * anything else, or an index past the end, gives null.
     */
    public View getViewAt(int position) {
        if (position < getCount()) {
            TabState tab = tabs.get(position);
            if (tab != null) {
                if (tab.isSecure())
                    return tab.getWebView();
                if (tab.isLoaded())
                    return BlankPageView.getInstance();
            }
        }
        return null;
    }

    public BrowserWebView getWebViewAt(int position) {
        if (position < getCount()) {
            TabState tab = tabs.get(position);
            if (tab != null && tab.isSecure())
                return tab.getWebView();
        }
        return null;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public int getPendingClosePosition() {
        return pendingClosePosition;
    }
}
