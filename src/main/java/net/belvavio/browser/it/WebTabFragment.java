package net.belvavio.browser.it;

import android.view.View;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.widget.ScrollGestures;

public class WebTabFragment {

    /**
     * With historySwipe on, a swipe off a page whose WebView can go back or forward turns into
     * that navigation; pendingPage holds the page to return to once scrolling stops.
     */
    class PageChangeListener extends ScrollGestures.PageListenerBase {
        private boolean goingBack;
        private int pendingPage = 0;
        @Override
        public void onPageScrolled(int current, int position) {
            // True when moving to a lower index, i.e. toward back history.
            final boolean swipedRight = position > current;
            if (MainActivity.historySwipe) {
                if (ignoreNextChange) {
                    ignoreNextChange = false;
                } else {
                    // A pending close beyond the current page: clear it, trim tabs past current +
                    // 1 and move there 200 ms later.
                    if (skipPreload && current < tabAdapter.getPendingClosePosition()) {
                        skipPreload = false;
                        tabAdapter.setPendingClosePosition(0);
                        tabAdapter.adjustSelection(current + 1);
                        tabAdapter.notifyDataSetChanged();
                        MainActivity.handler.postDelayed(() -> pager.setCurrentItem(current + 1, false), 200);
                        hideProgressBar();
                        return;
                    }
                    BrowserWebView _sTab = tabAdapter.getWebViewAt(position);
                    if (swipedRight) {
                        if (_sTab != null && _sTab.canGoBack() && !_sTab.restoreEnabled) {
                            if (tabAdapter.isSwipeAllowed()) {
                                _sTab.historyReady = false;
                                _sTab.goBack();
                                goingBack = true;
                                pendingPage = position;
                            } else {
                                // Swipe while locked: unlock and snap back to the selected page
                                // instead of navigating.
                                tabAdapter.setLocked(false);
                                tabAdapter.notifyDataSetChanged();
                                pager.setCurrentItem(tabAdapter.getSelectedPosition(), false);
                            }
                            return;
                        }
                    } else {
                        // Forward navigation is skipped while skipPreload is set.
                        if (!skipPreload && _sTab != null && _sTab.canGoForward()) {
                            if (tabAdapter.isSwipeAllowed()) {
                                _sTab.historyReady = false;
                                _sTab.goForward();
                                goingBack = false;
                                pendingPage = position;
                            } else {
                                tabAdapter.setLocked(false);
                                tabAdapter.notifyDataSetChanged();
                                pager.setCurrentItem(tabAdapter.getSelectedPosition(), false);
                            }
                            return;
                        }
                    }
                    navigated = true;
                }
            } else if (current == 2) {
                // Without history swipe, reaching page 2 drops every later page.
                tabAdapter.adjustSelection(2);
                tabAdapter.notifyDataSetChanged();
            }
            boolean adjustTab = tabAdapter.isSelectedAt(current);
            if (!adjustTab && current >= 2) {
                BrowserWebView preTab = tabAdapter.getWebViewAt(position);
                BrowserWebView newTab = tabAdapter.getWebViewAt(current);
                // page not instantiated yet
                if (newTab == null) {
                    // Forces the pager to instantiate the page, which may turn a restorable entry
                    // into a live WebView.
                    tabAdapter.notifyDataSetChanged();
                    newTab = tabAdapter.getWebViewAt(current);
                }
                if (newTab != null) {
                    pauseWebView(preTab);
                    currentWebView = newTab;
                    if (currentWebView.hasNextUrl())
                        configureWebView(currentWebView);
                    if (!swipedRight) tabAdapter.setLocked(false);
                    if (!currentWebView.isResumed())
                        setPageVisible(!skipPreload, false);
                    skipPreload = false;
                    if (!skipTabSuspend) {
                        if (!swipedRight) {
                            // Keeps at most maxTabCount live pages behind and ahead. Example:
                            // maxTabCount 3, moving forward to 6 suspends 3. The guard keeps the
                            // index at 2 or more, so reserved slots are never touched.
                            if (current > maxTabCount + 1)
                                tabAdapter.suspendTabAt(current - maxTabCount);
                        } else if (maxTabCount + current < tabAdapter.getCount())
                            tabAdapter.suspendTabAt(maxTabCount + current);
                        if (!currentWebView.isPageReady())
                            currentWebView.applyPendingActions();
                    }
                }
            } else if (adjustTab || (current == 1 && !firstPageVisible)) {
                hideProgressBar();
                if (activity.hasOverlay())
                    activity.dismissOverlay();
                pauseWebView(currentWebView);
                updateToolbar(false);
                pendingUrl = "";
                activity.clearFocus();
                updateThemeColor(false);
                if (adjustTab) {
                    int p = current - 2;
                    // p > 0 only when current is above 2.
                    if (p > 0 && tabAdapter.getTab(p).isLoaded()) {
                        tabAdapter.removeTab(current);
                        tabAdapter.addTabAt(current, new DefaultTabState());
                        tabAdapter.notifyDataSetChanged();
                    } else {
                        BlankPageView.getInstance().attachTo(pager);
                    }
                } else {
                    tabAdapter.removeTab(tabAdapter.getSelectedPosition());
                    tabAdapter.setSelectedPosition(current);
                    tabAdapter.notifyDataSetChanged();
                }
            } else {
                skipPreload = false;
                MainActivity.handler.post(() -> {
                    if (alive) {
                        // Runs after the current event; position above 0 sends the task to the
                        // background, otherwise, when not alive, the tab overview opens.
                        if (position > 0) {
                            activity.moveTaskToBack(false);
                            movedToBack = true;
                        }
                    } else {
                        activity.showTabOverview(true);
                    }
                });
            }
        }
        @Override
        public void onPageSelected(boolean back) {
            View targetView = tabAdapter.getViewAt(pager.getCurrentItem() + (back ? -1 : 1));
            if (targetView != null && targetView != currentWebView) {
                // The neighbour's visibility follows whether the current page can navigate in the
                // swipe direction.
                toggleVisibility(targetView, back ? currentWebView.canGoBack() : currentWebView.canGoForward());
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            if (state == 0) {
                if (pendingPage == 0) return;  // no history swipe pending
                int target = pendingPage;
                pendingPage = 0;
                // Jumps back without animation to the page whose WebView just navigated.
                pager.setCurrentItem(target, false);
                if (goingBack) {
                    // After going back on the last page, append a page to swipe onto
                    if (pager.getCurrentItem() == tabAdapter.getCount() - 1) {
                        tabAdapter.addTab(new VideoContainer());
                        tabAdapter.notifyDataSetChanged();
                    }
                } else {
                    // After going forward with no forward history left, drop the trailing page
                    if (!currentWebView.canGoForward() && !tabAdapter.isLastTabWeb()) {
                        tabAdapter.removeTab(tabAdapter.getCount() - 1);
                        tabAdapter.notifyDataSetChanged();
                    }
                }
            } else if (!settling && state == 2) {
                lastLinkClickTime = System.currentTimeMillis();
            }
        }
    }
}
