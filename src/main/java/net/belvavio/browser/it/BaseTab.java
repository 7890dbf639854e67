package net.belvavio.browser.it;

import app.base.BasePage;
import app.base.PageManager;

import android.os.Bundle;

import history.HistoryList;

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

    public int getFlags() {
        return flags;
    }

    public ScrollGestures getContainer2() { return null; }
    protected BrowserWebView getWebView() { return null; }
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

    protected void saveSession() {
        if(MainActivity.sessionDisabled) return;
        if(MainActivity.plainTextSave && MainActivity.plainTextReady)
            MainActivity.sessionStore.saveFile(getPosition()+".txt");
        else MainActivity.sessionStore.saveFile(getPosition()+".bundle");
    }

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
    public void onPageResumed() {
        int val = MainActivity.settings.getViewMode();
        MainActivity mainActivity = MainActivity.getInstance();
        mainActivity.applyViewMode(val);
        if (val == 0) {
            RequestHeaderCache.clearHeaderCache();
            RequestHeaderCache.clearResultCache();
            mainActivity.setToolbarShown(true);
            if (!MainActivity.footerLocked && !WebTabFragment.desktopMode) {
                mainActivity.binding.footerExtra.removeAllViews();
                FooterBehavior.show(mainActivity.binding.footerBar, 200);
            } else {
                BlankPageView.getInstance().attachTo(mainActivity.binding.footerExtra);
            }
            StatusBarTheme c = WebTabFragment.themeColorListener;
            if (c != null) c.resetColor();
            mainActivity.refreshLayout();
        }
        RequestHeaderCache.executor.execute(() -> {
            List<PageManager.PendingAction> copy = new ArrayList<>(BaseTab.pendingCallbacks);
            for (PageManager.PendingAction cb : copy) cb.run();
            BaseTab.pendingCallbacks.clear();
            if(!MainActivity.sessionDisabled) StreamUtils.persist(MainActivity.sessionStore.getEntries());
        });
    }
}
