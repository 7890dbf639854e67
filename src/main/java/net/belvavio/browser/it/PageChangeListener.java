/*
 * Reacts to pager swipes for one BrowserController, turning a swipe onto a neighbouring page that
 * still has back or forward history into goBack or goForward inside that page. Such a swipe stores
 * the swiped-to slot in pendingPosition. Once the scroll state returns to 0, that slot is removed
 * and the chain's tail is trimmed or extended. Ordinary swipes between page slots make the new
 * slot's view current, suspend one slot preloadRange away and load the current page. Landing on
 * the selected placeholder resets the controller; slot 0 opens the tab list, or sends the task
 * back while closing.
 */
package net.belvavio.browser.it;

import android.view.View;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.StartPage;
import net.belvavio.browser.widget.TabPager;

class PageChangeListener extends TabPager.TabPageListener {
    final BrowserController owner;
    /**
     * Slot to remove once scrolling stops; 0 means none.
     */
    private int pendingPosition = 0;
    /**
     * Direction of the swipe that set pendingPosition, used to choose how the tail is fixed up.
     */
    private boolean pendingForward;

    PageChangeListener(BrowserController owner) {
        this.owner = owner;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == 0) {
            if (pendingPosition != 0) {
                int target = pendingPosition;
                pendingPosition = 0;
                owner.tabPager.removePage(target, false);
                // After a forward in-page navigation that leaves the pager on the last slot, a
                // home placeholder is appended after it.
                if (pendingForward) {
                    if (owner.tabPager.getCurrentItem() == owner.adapter.getCount() - 1) {
                        owner.adapter.addItem(new HomePageItem());
                        owner.adapter.notifyDataSetChanged();
                    }
                } else if (!owner.currentWebView.canGoForward() && !owner.adapter.isLastWebViewLoaded()) {
                    owner.adapter.removeItemAt(owner.adapter.getCount() - 1);
                    owner.adapter.notifyDataSetChanged();
                }
            }
        } else if (!owner.navLocked && state == 2) {
            BrowserController.lastScrollTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onPageScrolled(int oldSelection, int newSelection) {
        boolean forward = newSelection > oldSelection;
        if (!MainActivity.swipeNavigation) {
            // Without swipe navigation, reaching slot 2 drops every slot after it.
            if (oldSelection == 2) {
                owner.adapter.adjustSelection(oldSelection);
                owner.adapter.notifyDataSetChanged();
            }
        } else if (!owner.needsRefresh) {
            // A suppressed selection left before the pending slot truncates after the next slot,
            // removes that slot 200 ms later, and stops here.
            if (owner.suppressSelect && oldSelection < owner.adapter.getPendingIndex()) {
                owner.suppressSelect = false;
                owner.adapter.setPendingIndex(0);
                owner.adapter.adjustSelection(oldSelection + 1);
                owner.adapter.notifyDataSetChanged();
                MainActivity.mainHandler.postDelayed(() -> owner.tabPager.removePage(oldSelection + 1, false), 200);
                owner.resetNavigation();
                return;
            }
            WebPageView previewView = owner.adapter.getWebViewAt(newSelection);
            if (forward) {
                // Swiping forward onto an unpinned page that can go back goes back inside it; the
                // slot itself is removed once scrolling stops.
                if (previewView != null && previewView.canGoBack() && !previewView.pinned) {
                    if (owner.adapter.isSwipeEnabled()){
                        previewView.holdNavigation = false;
                        previewView.goBack();
                        pendingForward = true;
                        pendingPosition = newSelection;
                        return;
                    } else {
                        owner.adapter.setSwipeLocked(false);
                        owner.adapter.notifyDataSetChanged();
                        owner.tabPager.removePage(owner.adapter.getSelectedIndex(), false);
                        return;
                    }
                }
            } else if (!owner.suppressSelect && previewView != null && previewView.canGoForward()) {
                if (owner.adapter.isSwipeEnabled()){
                    previewView.holdNavigation = false;
                    previewView.goForward();
                    pendingForward = false;
                    pendingPosition = newSelection;
                    return;
                } else {
                    owner.adapter.setSwipeLocked(false);
                    owner.adapter.notifyDataSetChanged();
                    owner.tabPager.removePage(owner.adapter.getSelectedIndex(), false);
                    return;
                }
            }
            owner.pageSwiped = true;
        } else  owner.needsRefresh = false;
        boolean selected = owner.adapter.isSelectedIndex(oldSelection);
        if (!selected && oldSelection >= 2) {
            WebPageView previousPage = owner.adapter.getWebViewAt(newSelection);
            WebPageView currentPage = owner.adapter.getWebViewAt(oldSelection);
            // A slot that still held a saved item has no view yet; notifyDataSetChanged lets
            // instantiateItem create it.
            if (currentPage == null) {
                owner.adapter.notifyDataSetChanged();
                currentPage = owner.adapter.getWebViewAt(oldSelection);
            }
            if (currentPage != null) {
                owner.releasePage(previousPage);
                owner.currentWebView = currentPage;
                if(owner.currentWebView.isStartUrl()) owner.prepareWebView(owner.currentWebView);
                if (!forward) {
                    owner.adapter.setSwipeLocked(false);
                }
                if (!owner.currentWebView.isPinned()) {
                    owner.setSwipeState(!owner.suppressSelect, false);
                }
                owner.suppressSelect = false;
                // Suspends the slot preloadRange away from the new one. Backward, this stays at
                // slot 2 or above: with range 2, slot 5 suspends slot 3.
                if (!owner.skipPreload) {
                    if (!forward) {
                        if (oldSelection > BrowserController.preloadRange + 1) {
                            owner.adapter.suspendItemAt(oldSelection - BrowserController.preloadRange);
                        }
                    } else {
                        if (oldSelection + BrowserController.preloadRange < owner.adapter.getCount()) {
                            owner.adapter.suspendItemAt(oldSelection + BrowserController.preloadRange);
                        }
                    }
                    if (!owner.currentWebView.isLoaded()) {
                        owner.currentWebView.load();
                    }
                }
            }
        } else if (selected || (oldSelection == 1 && !owner.allowTabSwitch)) {
            owner.resetNavigation();
            if (owner.activity.isPanelOpen()) owner.activity.closePanel();
            owner.releasePage(owner.currentWebView);
            owner.setLoadingState(false);
            owner.pendingUrl = "";
            owner.activity.updateToolbar();
            owner.setNavVisible(false);

            // Landing on slot 1 removes the old placeholder and makes slot 1 the selection.
            if (!selected) {
                owner.adapter.removeItemAt(owner.adapter.getSelectedIndex());
                owner.adapter.setSelectedIndex(oldSelection);
                owner.adapter.notifyDataSetChanged();
            } else {
                // When the slot two back is a start page, this slot gets a fresh new-tab
                // placeholder; otherwise the start page view is created in the pager.
                if (oldSelection - 2 > 0 && owner.adapter.getItemAt(oldSelection - 2).isStartPage()) {
                    owner.adapter.removeItemAt(oldSelection);
                    owner.adapter.insertItem(oldSelection, new NewTabItem());
                    owner.adapter.notifyDataSetChanged();
                } else StartPage.getInstance().createView(owner.tabPager);
            }
        } else {
            // Slot 0, or slot 1 when tab switching is allowed, is handled after this callback
            // returns. While closing, a newSelection above 0 sends the task back and sets
            // exitPending; otherwise the tab list opens.
            owner.suppressSelect = false;
            MainActivity.mainHandler.post(() -> {
                if(owner.closing) {
                    if (newSelection > 0) {
                        owner.activity.moveTaskToBack(false);
                        owner.exitPending = true;
                    }
                } else owner.activity.showTabList(true);
            });
        }
    }

    @Override
    public void onEdgeChanged(boolean left) {
        // Enables the neighbour on the reached edge only when the current page can go back (left)
        // or forward (right), and leaves the current view itself untouched.
        View view = owner.adapter.getViewAt(owner.tabPager.getCurrentItem() + (left?-1:1));
        if (view != null && view != owner.currentWebView)
            BrowserController.setViewEnabled(view, left ? owner.currentWebView.canGoBack() : owner.currentWebView.canGoForward());
    }

}
