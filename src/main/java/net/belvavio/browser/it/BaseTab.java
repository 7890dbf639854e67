package net.belvavio.browser.it;

import app.base.BasePage;
import app.base.PageManager;

import android.os.Bundle;

import net.belvavio.browser.it.TabHistory.HistoryList;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.StatusBarTheme;
import net.belvavio.browser.widget.ScrollGestures;

/**
 * Base class for tab pages.
 * <p>
 * Holds a flag bitmask and a shared list of pending actions that are run on the
 * background executor when a tab is resumed.
 */
public class BaseTab extends BasePage {
    /** Flag bitmask; {@link #setFlag} toggles the {@link #pageFlag} bit. */
    private int flags;
    protected FileItemOptions pageInfo;
    static final List<PageManager.PendingAction> pendingCallbacks = new ArrayList<>();
    /** Bit toggled by {@link #setFlag}. */
    protected static int pageFlag = 0b1;

    /** The tab's id in the page manager (its position). */
    public int getTabId() { return getPosition(); }

    public int getFlags() {
        return flags;
    }

    public ScrollGestures getContainer2() { return null; }
    public BrowserWebView getWebView() { return null; }
    public FileItemOptions getPageInfo() { return pageInfo; }
    public String getTitle() { return null; }
    public String getUrl() { return null; }
    public BrowserWebView getCurrentWebView() { return null; }
    public boolean isSwipeEnabled() { return true; }
    public boolean canClose() { return true; }
    public boolean isLoading() { return false; }
    public void onPause2() {}
    public void setFlags(int flags) {this.flags = flags;}
    public void setFlag(boolean desktop) {
        if (desktop) this.flags |= pageFlag;
        else this.flags &= ~pageFlag;
    }
    public void onFocusChanged2(boolean state) {}
    public void onScrollChanged(boolean height) {}
    public void onSelectionChanged(boolean f1) {}
    public void setPageInfo(FileItemOptions pageInfo) {this.pageInfo = pageInfo;}
    public void onTitleChanged(String title){}
    public void onLoadStateChanged(boolean isLoading, boolean isReady){}
    public void onVisibilityChanged(boolean focused, boolean visibility) {}
    /** PageManager's call: false when the page is shown, true when the activity stops (notifyVisibleLeave). */
    @Override
    public void onVisibilityChanged(boolean leaving) { onVisibilityChanged(false, !leaving); }

    protected void saveSession() {
        if(MainActivity.restartPending) return;
        java.io.File dir = MainActivity.sessionStore.getHistoryDirectory();
        if(MainActivity.pageMainEnabled && MainActivity.newTabMode)
            MainActivity.sessionStore.writeHistory(saveText(), dir, getPosition());
        else MainActivity.sessionStore.writeBundle(saveBundle(), dir, getPosition());
    }

    /** Session state: set when the page changed since the last save. */
    private boolean needsSave = true;
    public boolean needsSave() { return needsSave; }
    public void setNeedsSave(boolean value) { needsSave = value; }
    /** The tab's state for a ".bundle" session file. */
    public Bundle saveBundle() { return getSavedState(); }
    /** The tab's history for a ".txt" session file. */
    public HistoryList saveText() { return getTabHistory(); }

    /** False for a restored placeholder (HistoryTab) whose real tab is built on first show. */
    public boolean isLoaded() { return true; }
    /** Shows this tab (a placeholder then builds its real tab, HistoryTab.setHidden) and optionally selects it. */
    public void load(boolean show, boolean select) {
        if (show) MainActivity.tabManager.queueHide(this);
        if (select) MainActivity.tabManager.setCurrentId(getPosition());
    }
    /** No page shown yet (no URL). */
    public boolean isBlank() { return getUrl() == null; }
    /** 1 when tabs are switched by swiping the bar (MainActivity.swipeEnabled), else 0. */
    protected int openMode;
    public void setOpenMode(int mode) { openMode = mode; }
    /** Session format changed (MainActivity.applySwipeSettings): the tab's state is written again on the next save. */
    public void applySwipeSettings(boolean swipe, boolean pageMain) { setNeedsSave(true); }

    public Bundle getSavedState(){
        return null;
    }

    public HistoryList getTabHistory(){
        return null;
    }

    /**
     * Called when this tab becomes the active page.
     * <p>
     * Applies the current view mode. In mode 0 it also clears the request caches, shows the
     * toolbar, updates the footer, resets the theme color and refreshes the layout.
     * Then runs and clears all {@link #pendingCallbacks} on the background executor and,
     * unless sessions are disabled, persists the session entries.
     */
    @Override
    public void onResume() {
        int val = MainActivity.stackDepth;
        MainActivity mainActivity = MainActivity.getInstance();
        if (val == 0) {
            RequestHeaderCache.clearHeaderCache();
            RequestHeaderCache.clearResultCache();
            if (!WebTabFragment.desktopMode) {
                mainActivity.viewBinding.footerFrame.removeAllViews();
                FooterBehavior.showFooter(mainActivity.viewBinding.softKey, 200);
            } else {
                BlankPageView.getInstance().attachTo(mainActivity.viewBinding.footerFrame);
            }
            StatusBarTheme c = WebTabFragment.pageColorSync;
            if (c != null) c.resetColor();
        }
        RequestHeaderCache.executor.execute(() -> {
            List<PageManager.PendingAction> copy = new ArrayList<>(BaseTab.pendingCallbacks);
            for (PageManager.PendingAction cb : copy) cb.run();
            BaseTab.pendingCallbacks.clear();
            if(!MainActivity.restartPending) MainActivity.mainHandler.post(this::saveSession);
        });
    }
}
