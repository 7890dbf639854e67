/*
 * Runs one browser tab. A TouchTracker pager is fed by TabPagerAdapter, and currentWebView is kept
 * pointed at the page being shown. onCreateView adds the two reserved slots, restores pages from
 * pageInfo and shows the start page; loadUrl, goBack, goForward and PageChangeListener then move
 * between pages. A swipe onto a page that can go back or forward becomes a WebView history step,
 * and pages far from the current one are suspended. The inner WebViewClient and WebChromeClient
 * route page events to the toolbar, history database, ad filter and password saver. Static fields
 * hold settings shared by all tabs, and applySettings or refreshSettings push them into every live
 * page.
 */
package net.belvavio.browser.it;

import adfilter.AdBlocker;

import app.download.list.DownloadRow;
import app.history.HistoryDatabase;
import app.imagesearch.LensUploader;
import app.video.VideoFullscreen;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bumptech.glide.Glide;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.TabHistory.HistoryEntry;
import net.belvavio.browser.it.TabHistory.HistoryList;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.it.etc.ReaderModeLoader;
import net.belvavio.browser.it.etc.StatusBarTheme;
import net.belvavio.browser.widget.ScrollGestures;
import net.belvavio.browser.widget.TouchTracker;

/**
 * A browser tab: a pager whose slot 0/1 are the reserved (private / blank home page) slots and
 * whose pages from index 2 on are the tab's history pages, each a {@link BrowserWebView}. It owns
 * the WebView clients, the "stargon" JavaScript bridge and the page tools of its pages.
 */
public class WebTabFragment extends BaseTab {
    /**
     * mobileUserAgent comes from the platform default and desktopUserAgent is derived from it in
     * onCreateView; configureWebView uses desktopUserAgent in desktop mode and userAgent
     * otherwise.
     */
    public static String mobileUserAgent, desktopUserAgent, userAgent;
    public static boolean javaScriptEnabled = true, backgroundPlay, passwordAutoFill = true, desktopMode,
            voiceSearchEnabled, pipLaunchAllowed = true, themeEnabled = true, captureAllowed, safeIconShown;
    /** The Do-Not-Track switch: page loads carry "DNT: 1". */
    public static boolean linkInNewTab;
    public static String adBlockScript, nightScript;
    /**
     * The name WebAppBridge is exposed under to page JavaScript; getMediaScript calls stargon.pip
     * through it.
     */
    public static final String jsInterfaceName = "stargon";
    public static final Map<String, String> extraHeaders = new HashMap<>();
    public static DownloadListener downloadListener;
    public static StatusBarTheme pageColorSync;
    /** Live pages kept on each side of the current one; later pages are suspended. */
    public static int maxTabCount = 3, textZoom = 100, fontScale = 100, startPageMode = 1;
    public static int minTabIndex = 2;
    /** Reader mode opens the article as a new history page instead of replacing the current one. */
    public static boolean readerInNewPage;
    /**
     * A single waiting receiver: a newer callback replaces an older one, and handleResource clears
     * it before delivering, so each result reaches at most one receiver.
     */
    private static ValueCallback<String> javascriptCallback;
    private static ViewGroup tabContainer;

    private MainActivity activity;
    private TouchTracker pager;
    private TabPagerAdapter tabAdapter;
    private BrowserWebView currentWebView;
    final TabStorage storage = new TabStorage();
    VideoFullscreen videoController;
    private PipController pipController;
    private Handler handler;
    /**
     * ignoreNextChange marks the next page change as made by the program; skipTabSuspend keeps the
     * listener from suspending pages during programmatic moves.
     */
    private boolean ignoreNextChange, skipPreload, skipTabSuspend, firstPageVisible, alive = true,
            movedToBack, navigated, settling, loading, external, background;
    /**
     * The typed input or the URL being loaded; the ad filter judges subresource requests against
     * it as the page URL.
     */
    private String pendingUrl = "";
    private long lastLinkClickTime;

    // ---- static helpers -------------------------------------------------------------------

    public static void attachContainer(ViewGroup container) {
        tabContainer = container;
    }

    public static String getMediaScript() {
        // Tags each video once through data-stp so listeners are not added twice; on playing it
        // reports source, index, height and the per-process token from onCreateView to
        // stargon.pip.
        return "(function(){var t='" + BrowserWebView.stargonToken + "';document.querySelectorAll('video').forEach(function(v,i){"
                + "if(v.dataset.stp)return;v.dataset.stp=1;v.setAttribute('sgV',i);v.addEventListener('playing',function(){var r=v.getBoundingClientRect();"
                + "stargon.pip(v.currentSrc||v.src||'',i,r.height,t);});});})();";
    }

    public static void setJavascriptCallback(ValueCallback<String> callback) {
        javascriptCallback = callback;
    }

    public static void setBackgroundTarget(ValueCallback<String> callback) {
        setJavascriptCallback(callback);
    }

    /** Hands a result the page sent through the bridge ("res") to the waiting callback. */
    public static void handleResource(String value) {
        ValueCallback<String> cb = javascriptCallback;
        if (cb != null) {
            javascriptCallback = null;
            cb.onReceiveValue(value);
        }
    }

    public static void buildInjectedScript(BrowserWebView webView) {
        // Only flags the needed actions; onPageFinished runs them through applyPendingActions.
        if (NightMode.isNightActive()) webView.setNightRequire(1);
        if (FontResourceHandler.loaded) webView.setFontRequire(true);
        webView.markPendingActions();
    }

    public static void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) MainActivity.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText(null, text));
    }

    public static void copyToClipboard(String text) {
        copyText(text);
    }

    public static void copyUrl(String url) {
        copyText(url);
    }

    public static String decodeUrl(String url) {
        try {
            // URLDecoder turns '+' into a space and throws on malformed percent sequences, in
            // which case the URL is returned unchanged.
            return URLDecoder.decode(url, "UTF-8");
        } catch (Exception e) {
            return url;
        }
    }

    /** The address-bar form of a URL: decoded, without a trailing slash. */
    public static String formatDisplayUrl(String url) {
        if (url == null) return null;
        String s = decodeUrl(url);
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    public static void setUserAgent(String agent) {
        userAgent = agent;
    }

    /** Re-reads the static page settings into every open tab. */
    public static void refreshSettings() {
        // Nothing happens before the tab manager exists.
        if (MainActivity.tabManager == null) return;
        for (app.base.BasePage page : MainActivity.tabManager.getPages()) {
            if (page instanceof WebTabFragment) ((WebTabFragment) page).applySettings();
        }
    }

    // ---- pages ------------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent) {
        activity = MainActivity.getInstance();
        // Long-press data arrives as Messages on the main thread and goes to onHrefMessage.
        handler = new Handler(Looper.getMainLooper(), this::onHrefMessage);
        if (mobileUserAgent == null) mobileUserAgent = WebSettings.getDefaultUserAgent(activity);
        // Desktop mode's agent: the mobile one as a desktop Linux browser (nothing else set it).
        if (desktopUserAgent == null) desktopUserAgent = mobileUserAgent.replace("Mobile ", "").replaceFirst("\\((.*?)\\)", "(X11; Linux x86_64)");
        // One random token per process, shared by every tab and embedded in getMediaScript.
        if (BrowserWebView.stargonToken == null) BrowserWebView.stargonToken = UUID.randomUUID().toString();
        if (downloadListener == null) {
            // First tab of the process: the WebView download handler, and the data saver's saved
            // choice is armed again (ResourceBlocker.restore had no caller).
            downloadListener = new DownloadHandler();
            net.belvavio.browser.it.etc.ResourceBlocker.restore();
        }
        pipController = new PipController(activity);
        prepareSettings(null);
        pager = new TouchTracker(activity);
        // Swiping between pages is only on in open mode 1; applySwipeSettings changes it later.
        pager.setPagingEnabled(openMode == 1);
        tabAdapter = new TabPagerAdapter(this);
        // The two reserved slots go in first, so restorePages can place restored pages from index
        // 2 and its returned index matches.
        tabAdapter.addTab(new VideoContainer());
        tabAdapter.addTab(new DefaultTabState());
        int start = restorePages();
        pager.setAdapter(tabAdapter);
        pager.setOnPageChangeListener(new PageChangeListener());
        // The first move must not suspend pages that were only just restored.
        skipTabSuspend = true;
        showPage(start);
        skipTabSuspend = false;
        // Null when the start page is slot 1, in which case the blank page is attached instead.
        currentWebView = tabAdapter.getWebViewAt(start);
        if (currentWebView != null) {
            currentWebView.applyNextUrl();
            // A tab opened in the background loads its page but stays paused until it is shown.
            if (background) pauseWebView(currentWebView);
        } else {
            BlankPageView.getInstance().attachTo(pager);
        }
        return pager;
    }

    /** Moves to a page without the swipe's history navigation (see PageChangeListener). */
    private void showPage(int item) {
        // ignoreNextChange is set only around setCurrentItem, so the listener call this triggers
        // skips history navigation.
        if (item == pager.getCurrentItem()) return;
        ignoreNextChange = true;
        pager.setCurrentItem(item, false);
        ignoreNextChange = false;
    }

    /**
     * Fills the pager from the page info (url, saved Bundle or history list, or the session file it names);
     * returns the page to show. The info is used up: a built tab has none (duplicateTab then copies its pages).
     */
    private int restorePages() {
        FileItemOptions info = pageInfo;
        // The info is cleared before use, so it is applied only once.
        pageInfo = null;
        if (info == null) return 1;
        // With only a session name, the tag is read from the session store: a history list when
        // page-main and new-tab modes are both on, otherwise a Bundle.
        if (info.tag == null && info.name != null) info.tag = MainActivity.pageMainEnabled && MainActivity.newTabMode
                ? MainActivity.sessionStore.readHistory(info.name) : MainActivity.sessionStore.readBundle(info.name);
        if (info.tag instanceof HistoryList) {
            HistoryList list = (HistoryList) info.tag;
            for (HistoryEntry e : list.getEntries()) tabAdapter.addTab(new TabState2(e));
            int index = list.getIndex();
            if (index < 0 || list.getEntries().isEmpty()) return 1;
            // Two is added for the reserved slots. Example: 5 entries with saved index 7 gives
            // min(7, 4) + 2 = 6, the last page.
            return Math.min(index, list.getEntries().size() - 1) + 2;
        }
        if (info.tag instanceof Bundle) {
            Bundle state = (Bundle) info.tag;
            String url = state.getString("url");
            // An empty "url" marks a blank page, as written by getSavedState.
            if (url != null && url.isEmpty()) return 1;
            BrowserWebView web = newWebView();
            if (url != null) {
                web.setNextUrl(url);
                web.setNextTitle(state.getString("title"));
            } else {
                // Without a "url" key the whole Bundle is WebView state, restored when the page is
                // configured; info.url, or "", becomes the next URL.
                web.setBundle(state);
                web.setNextUrl(info.url == null ? "" : info.url);
            }
            tabAdapter.addTab(web);
            return 2;
        }
        if (info.url != null && !info.url.isEmpty()) {
            BrowserWebView web = newWebView();
            // Plain input is turned into a loadable URL first.
            web.setNextUrl(net.belvavio.browser.it.etc.UrlUtils.toLoadableUrl(info.url));
            if (info.title != null) web.setNextTitle(info.title);
            tabAdapter.addTab(web);
            return 2;
        }
        return 1;
    }

    BrowserWebView newWebView() {
        BrowserWebView web = new BrowserWebView(activity);
        configureWebView(web);
        return web;
    }

    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    void configureWebView(BrowserWebView web) {
        // The tag marks a WebView as configured, so clients and the bridge are attached once; the
        // settings below are re-applied on every call.
        if (web.getTag() == null) {
            web.setTag(this);
            web.setWebViewClient(new TabWebViewClient());
            web.setWebChromeClient(new TabChromeClient());
            web.setDownloadListener(downloadListener);
            web.addJavascriptInterface(new WebAppBridge(this, web), jsInterfaceName);
        }
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(javaScriptEnabled);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Overview mode is used only in desktop mode.
        s.setLoadWithOverviewMode(isDesktopMode());
        s.setUseWideViewPort(true);
        s.setTextZoom(textZoom);
        s.setUserAgentString(isDesktopMode() ? desktopUserAgent : userAgent);
        s.setMediaPlaybackRequiresUserGesture(!app.ui.Settings.isAutoPlay());
        s.setJavaScriptCanOpenWindowsAutomatically(app.ui.Settings.isPopup());
        s.setSaveFormData(app.ui.Settings.isSaveFormData());
        s.setSafeBrowsingEnabled(app.ui.Settings.isSafeBrowsing());
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, app.ui.Settings.isOtherCookie());
        // Runs last so a pending URL loads with the settings above already in place.
        web.applyNextUrl();
    }

    public void applySettings() {
        if (tabAdapter == null) return;
        // Starts at 2 to skip the reserved slots; non-live pages have no WebView and are skipped.
        for (int i = 2; i < tabAdapter.getCount(); i++) {
            BrowserWebView w = tabAdapter.getWebViewAt(i);
            if (w != null) configureWebView(w);
        }
    }

    /** Loads a URL in this tab: in the current web page, or in a new history page in place of the blank page. */
    public void loadUrl(String url) {
        if (url == null) return;
        // Before the view exists, the URL is stored and used by restorePages.
        if (pager == null) {
            // Not shown yet: the page is created with the URL when the view is built.
            if (pageInfo == null) pageInfo = new FileItemOptions();
            pageInfo.setUrl(url);
            return;
        }
        int current = pager.getCurrentItem();
        BrowserWebView web = tabAdapter.getWebViewAt(current);
        if (web == null) {
            web = newWebView();
            // A blank page among the history pages is replaced; from the reserved slots the new
            // page starts the history at index 2. Later pages are dropped either way.
            int pos = Math.max(current, 2);
            // Example: from slot 1, pos is 2, every history page is dropped and the new page
            // becomes index 2; from a blank page at 3, pages from 3 on are dropped and the new one
            // takes 3.
            tabAdapter.removeTabsAfter(pos - 1);
            tabAdapter.addTab(web);
            // The selection goes back to the reserved slot.
            tabAdapter.setSelectedPosition(isPrivateMode() ? 0 : 1);
            tabAdapter.notifyDataSetChanged();
            skipTabSuspend = true;
            showPage(pos);
            skipTabSuspend = false;
            currentWebView = web;
        }
        web.loadUrl(url);
        // Recorded so subresource requests are judged against this URL by the ad filter until
        // onPageStarted replaces it.
        pendingUrl = url;
        updateToolbar(true);
    }

    /** Opens a page made from {@code html} (reader mode) after the current page. */
    public void loadDataInNewTab(String baseUrl, String html) {
        BrowserWebView web = newWebView();
        // Everything after the current page is dropped, so the appended page sits directly after
        // it.
        tabAdapter.removeTabsAfter(pager.getCurrentItem());
        tabAdapter.addTab(web);
        tabAdapter.notifyDataSetChanged();
        showPage(tabAdapter.getCount() - 1);
        currentWebView = web;
        web.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    /** Back goes back in the tab's pages; only a tab that cannot go back is dismissed. */
    @Override
    public boolean isDismissible() { return !goBack(); }
    /** Only the blank page is a new tab in the tab switcher. */
    @Override
    public boolean isSwipeEnabled() { return isBlank(); }

    public boolean goBack() {
        BrowserWebView web = currentWebView;
        // The page's own history comes first; only then does the pager move one page back.
        if (web != null && !isBlank() && web.canGoBack()) {
            web.goBack();
            return true;
        }
        // Stops at page 1, so from the blank page goBack returns false and the tab may be
        // dismissed.
        if (pager != null && pager.getCurrentItem() > 1) {
            showPage(pager.getCurrentItem() - 1);
            return true;
        }
        return false;
    }

    public void goForward() {
        BrowserWebView web = currentWebView;
        // Likewise: the page's own forward history first, then the next pager page if one exists.
        if (web != null && !isBlank() && web.canGoForward()) web.goForward();
        else if (pager != null && pager.getCurrentItem() + 1 < tabAdapter.getCount())
            showPage(pager.getCurrentItem() + 1);
    }

    public void reload() {
        if (currentWebView != null && !isBlank()) currentWebView.reload();
    }

    /** Before a reload (MainActivity.reloadOrClear; only a long press also clears the cache): the progress bar shows it. */
    public void prepareReload() {
        showProgressBar();
    }

    public void loadHome() {
        if (pager != null) showPage(1);
    }

    public void setPendingInput(String input) {
        pendingUrl = input;
    }

    public void submitInput() {
        String input = pendingUrl;
        if (input != null && !input.isEmpty()) loadUrl(net.belvavio.browser.it.etc.UrlUtils.toLoadableUrl(input));
    }

    /** 1 while the blank page shows, 2 on a web page. */
    public int getLoadState() {
        return isBlank() ? 1 : 2;
    }

    public void setLoadState(int state, boolean main) {
        // State 2 submits pending input or, from the blank page, shows the first history page; any
        // other state shows page 1.
        if (state == 2) {
            if (pendingUrl != null && !pendingUrl.isEmpty()) submitInput();
            else if (isBlank() && tabAdapter.getCount() > 2) showPage(2);
        } else loadHome();
    }

    // ---- queries used by the pager, the bridge and the activity ------------------------------

    @Override
    public BrowserWebView getCurrentWebView() { return currentWebView; }
    @Override
    public BrowserWebView getWebView() { return currentWebView; }
    public BrowserWebView getPageData() { return currentWebView; }
    public TabPagerAdapter getTabAdapter() { return tabAdapter; }
    /** The tab's bridge store (CertificateDialog clears a site's entries with its site data). */
    public TabStorage getDownloadCallback() { return storage; }
    @Override
    public ScrollGestures getContainer2() { return pager; }
    public ScrollGestures getPagerView() { return pager; }
    public View getScrollContainer() { return currentWebView != null ? currentWebView : pager; }
    public int getCurrentItem() { return pager.getCurrentItem(); }
    public void setCurrentItem(int item, boolean smooth) { pager.setCurrentItem(item, smooth); }
    public void setCurrentPage(int item, boolean smooth) { pager.setCurrentItem(item, smooth); }
    /** The page layer on top of this tab in the page manager (a popup tab opened from it), if any. */
    public BaseTab getCurrentTabPage() { return MainActivity.tabManager.getCurrentPageLayer(); }
    public boolean isTabSelected() { return MainActivity.tabManager != null && MainActivity.tabManager.getCurrentPageLayer() == this; }
    public Handler getHandler() { return handler; }
    public MainActivity getHostActivity() { return activity; }
    public Context getHostContext() { return activity; }
    public boolean isPrivateMode() { return MainActivity.privateMode; }
    public boolean canShowBlank() { return true; }
    @Override
    public boolean isBlank() { return pager == null ? pageInfo == null || pageInfo.url == null || pageInfo.url.isEmpty() : tabAdapter.getWebViewAt(pager.getCurrentItem()) == null; }
    public boolean isHomePage() { return isBlank(); }
    public boolean isExternalLaunch() { return external; }
    public void setExternal(boolean value) { external = value; }
    /** Opened in the background (MainActivity.openBackgroundTab): the page loads but the WebView stays paused. */
    public void setBackground(boolean value) { background = value; }
    /**
     * Desktop mode is the pageFlag bit of the tab's flags.
     */
    public boolean isDesktopMode() { return (getFlags() & pageFlag) != 0; }
    /** Permanent-tab mode of the menu panel, set on every web tab when it is toggled. */
    private boolean permanent;
    public void setPermanent(boolean permanent) { this.permanent = permanent; }
    /** False in desktop mode: the main menu then shows the check on its "desktop site" item. */
    public boolean hasShortcut() { return !isDesktopMode(); }
    /** The next page change is made by the program (history jump, new tab), not a swipe to navigate. */
    public void setRestoring(boolean value) { ignoreNextChange = value; }
    public void setLoading(boolean value) { loading = value; }
    @Override
    public boolean isLoading() { return loading; }
    public List<HistoryEntry> getHistory(boolean back) { return tabAdapter.getHistory(back); }
    public void goTo(List<HistoryEntry> entries, int position) { tabAdapter.jumpHistory(entries, position); }

    @Override
    public String getUrl() {
        if (currentWebView != null && !isBlank()) return currentWebView.getUrl();
        // Without a page, a URL is reported only before the view is built, from the stored page
        // info.
        return pageInfo != null && pager == null ? pageInfo.url : null;
    }

    @Override
    public String getTitle() {
        if (currentWebView != null && !isBlank()) return currentWebView.getTitle();
        return pageInfo != null && pager == null ? pageInfo.title : null;
    }

    public String getDisplayUrl() { return formatDisplayUrl(getUrl()); }

    public String getShareText() {
        String title = getTitle();
        // Title and URL on two lines, or the URL alone when there is no title.
        return title == null || title.isEmpty() ? getUrl() : title + "\n" + getUrl();
    }

    /** Switches the tab's desktop mode; {@code current} is the mode it is in now. */
    public void toggleDesktopMode(boolean current) {
        // Sets the shared default as well as this tab's flag, reconfigures every live page for the
        // new agent, then reloads.
        desktopMode = !current;
        setFlag(!current);
        applySettings();
        reload();
    }

    public void setFontFace(Object ignored) {
        if (currentWebView != null) {
            currentWebView.setFontRequire(true);
            currentWebView.applyPendingActions();
        }
    }

    public void applyFontSize() {
        applySettings();
    }

    public void setAutoPlay(boolean enabled) {
        for (int i = 2; i < tabAdapter.getCount(); i++) {
            BrowserWebView w = tabAdapter.getWebViewAt(i);
            if (w != null) w.getSettings().setMediaPlaybackRequiresUserGesture(!enabled);
        }
    }

    public void setBoldFont(boolean bold, boolean apply) {
        BrowserWebView.setBoldTag(bold);
        if (currentWebView != null) {
            currentWebView.setBoldRequire(bold);
            if (apply) currentWebView.applyPendingActions();
        }
    }

    /** Applies the Safe Browsing setting to every page of the tab. */
    public void applySafeBrowsing() {
        applySafeBrowsing(app.ui.Settings.isSafeBrowsing());
    }

    public void applySafeBrowsing(boolean enabled) {
        for (int i = 2; i < tabAdapter.getCount(); i++) {
            BrowserWebView w = tabAdapter.getWebViewAt(i);
            if (w != null) w.getSettings().setSafeBrowsingEnabled(enabled);
        }
    }

    @Override
    public void applySwipeSettings(boolean swipe, boolean pageMain) {
        super.applySwipeSettings(swipe, pageMain);
        setOpenMode(swipe ? 1 : 0);
        if (pager != null) pager.setPagingEnabled(swipe);
    }

    public void updatePageColor(boolean apply) {
        updateThemeColor(apply);
    }

    public void updateThemeColor(boolean apply) {
        StatusBarTheme theme = pageColorSync;
        if (theme == null) return;
        // JavaScript string results come back JSON-quoted, so a missing tag arrives as "\"\""
        // (length 2) and resets the color.
        if (!apply || currentWebView == null || isBlank()) theme.resetColor();
        else currentWebView.evaluateJavascript("(function(){var m=document.querySelector('meta[name=theme-color]');return m?m.content:'';})();",
                color -> {
                    if (color != null && color.length() > 2) theme.applyPageColor(color.replace("\"", ""));
                    else theme.resetColor();
                });
    }

    /** Reads the stored settings every page shares: JavaScript, Do-Not-Track, text size, cookies. */
    public void prepareSettings(View anchor) {
        javaScriptEnabled = app.ui.Settings.isJavascript();
        linkInNewTab = app.ui.Settings.isDNT();
        textZoom = app.ui.Settings.getFontSize();
        CookieManager.getInstance().setAcceptCookie(app.ui.Settings.isCookie());
    }

    public void updateBottomInset(boolean inset) {
        if (currentWebView != null) currentWebView.requestRelayout();
    }

    public void setEdgeToEdge(boolean edge) {
        BrowserWebView.setForceEdge(edge);
    }

    public void updateTabLayout(int videoIndex, float videoHeight) {
        pipController.showPipButton(this, videoIndex, videoHeight);
    }

    /** Reader mode: the article of the current page in a new page. */
    public void showReaderMode() {
        new ReaderModeLoader(this).extractArticle();
    }

    // ---- session -----------------------------------------------------------------------------


    @Override
    public Bundle getSavedState() {
        Bundle b = new Bundle();
        // A WebView state alone, or "url" = "" for the blank page (HistoryTab reads it the same way).
        if (currentWebView != null && !isBlank()) currentWebView.saveState(b);
        else b.putString("url", "");
        return b;
    }

    @Override
    public HistoryList getTabHistory() {
        // Before the view is built, history exists only as a HistoryList tag in pageInfo.
        if (tabAdapter == null) {
            Object tag = pageInfo == null ? null : pageInfo.tag;
            return tag instanceof HistoryList ? (HistoryList) tag : null;
        }
        return tabAdapter.saveState();
    }


    // ---- lifecycle ---------------------------------------------------------------------------

    @Override
    public void onResume() {
        super.onResume();
        // Only the shown page is resumed; other pages are resumed when the listener switches to
        // them.
        if (currentWebView != null && !isBlank()) {
            currentWebView.onResume();
            currentWebView.applyNextUrl();
        }
        alive = true;
        updateToolbar(false);
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        // A tab shown again (e.g. one opened in the background) resumes its paused page.
        if (!hidden && currentWebView != null && !isBlank() && !currentWebView.isResumed()) currentWebView.onResume();
    }

    @Override
    public void onPause() {
        // Only the shown page is paused here; the listener pauses pages as it leaves them.
        if (currentWebView != null) pauseWebView(currentWebView);
    }

    @Override
    public void removeView() {
        alive = false;
        // A tab held for the switcher's undo keeps its pages; clearPendingTab destroys its WebView if the undo lapses.
        if (tabAdapter != null && net.belvavio.browser.TabSwitcherFragment.pendingTab != this) tabAdapter.removeTabsAfter(1);
        super.removeView();
    }

    void pauseWebView(BrowserWebView web) {
        // The isResumed check keeps a page from being paused twice.
        if (web != null && web.isResumed()) web.onPause();
    }

    /** Shown by the page manager (BaseTab.onVisibilityChanged): the address bar shows this tab's page. */
    @Override
    public void onVisibilityChanged(boolean focused, boolean visibility) {
        if (visibility) updateToolbar(false);
    }

    void setPageVisible(boolean visible, boolean force) {
        // Resumes the shown page and loads any URL it was given but has not loaded yet.
        firstPageVisible = visible;
        if (currentWebView != null) {
            currentWebView.onResume();
            currentWebView.applyNextUrl();
        }
        updateToolbar(force);
    }

    void toggleVisibility(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    void hideProgressBar() {
        if (activity != null && activity.viewBinding != null) activity.hideProgress(false);
    }

    /** Pull to refresh: the page progress bar shows the reload. */
    public void showProgressBar() {
        // Starts the bar at 5.
        showProgressBar(5);
    }

    void showProgressBar(int progress) {
        if (activity == null || activity.viewBinding == null) return;
        activity.viewBinding.progressBar.setVisibility(View.VISIBLE);
        activity.viewBinding.progressBar.setProgress(progress);
    }

    void updateToolbar(boolean force) {
        if (activity == null || activity.viewBinding == null) return;
        // Only the tab on top updates the address bar, unless forced.
        if (!force && !isTabSelected()) return;
        if (isBlank()) activity.hideProgress(true);
        else activity.updateAddressBar(getUrl());
    }

    // ---- long press --------------------------------------------------------------------------

    private boolean onHrefMessage(Message msg) {
        Bundle data = msg.getData();
        String url = data.getString("url");
        String src = data.getString("src");
        // A link press carries its URL and perhaps an image src; an image-only press carries just
        // src.
        if (url != null) showLinkMenu(url, new String[]{src});
        else if (src != null) showImageMenu(src);
        return true;
    }

    public void showLinkMenu(String url, String[] image) {
        // Only the first image source is offered for saving.
        final String img = image != null && image.length > 0 ? image[0] : null;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        // Labels and actions are kept in parallel lists, so showMenu runs the action at the index
        // of the item tapped.
        labels.add(activity.getString(R.string.open_a_new_tab));
        actions.add(() -> activity.newTab(url, false, false));
        labels.add(activity.getString(R.string.open_tab));
        actions.add(() -> activity.openBackgroundTab(url, null));
        labels.add(activity.getString(R.string.copy_link));
        actions.add(() -> copyText(url));
        labels.add(activity.getString(R.string.share_link));
        actions.add(() -> shareText(url));
        labels.add(activity.getString(R.string.download));
        actions.add(() -> startDownload(url));
        if (img != null) {
            labels.add(activity.getString(R.string.save_image));
            actions.add(() -> startDownload(img));
        }
        showMenu(url, labels, actions);
    }

    public void showImageMenu(String url) {
        if (url == null) return;
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(activity.getString(R.string.open_a_new_tab));
        actions.add(() -> activity.newTab(url, false, false));
        labels.add(activity.getString(R.string.copy_link));
        actions.add(() -> copyText(url));
        labels.add(activity.getString(R.string.share_link));
        actions.add(() -> shareText(url));
        labels.add(activity.getString(R.string.save_image));
        actions.add(() -> startDownload(url));
        labels.add(activity.getString(R.string.image_search));
        actions.add(() -> {
            DownloadRow row = new DownloadRow();
            row.setUrl(url);
            // The image search uses a DownloadRow carrying only the URL.
            new LensUploader(activity).searchImage(Glide.with(activity), row);
        });
        showMenu(url, labels, actions);
    }

    private void showMenu(String title, List<String> labels, List<Runnable> actions) {
        new AlertDialog.Builder(activity).setTitle(title)
                .setItems(labels.toArray(new String[0]), (d, which) -> actions.get(which).run())
                .show();
    }

    private void shareText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, null));
    }

    private void startDownload(String url) {
        if (downloadListener != null)
            downloadListener.onDownloadStart(url, userAgent == null ? mobileUserAgent : userAgent, null, null, 0);
    }

    // ---- clients -----------------------------------------------------------------------------

    /** The tab's WebViewClient: navigation, page start/finish, history, ad filter and fonts. */
    class TabWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String scheme = uri.getScheme();
            // Web schemes and a missing scheme return false, so the WebView loads them itself.
            if (scheme == null || scheme.equals("http") || scheme.equals("https") || scheme.equals("about")
                    || scheme.equals("data") || scheme.equals("blob") || scheme.equals("file")) {
                lastLinkClickTime = System.currentTimeMillis();
                return false;
            }
            try {
                // intent: URIs are parsed into their Intent; other schemes become a VIEW intent on
                // the URI.
                Intent intent = scheme.equals("intent") ? Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // Component and selector are cleared and CATEGORY_BROWSABLE added, so the page
                // cannot name an exact component and only browsable activities can be picked.
                intent.setComponent(null);
                intent.setSelector(null);
                activity.startActivity(intent);
            } catch (Exception e) {
                String fallback = uri.toString().contains("browser_fallback_url=")
                        ? Uri.decode(uri.toString().replaceAll(".*browser_fallback_url=([^;]*).*", "$1")) : null;
                if (fallback != null && fallback.startsWith("http")) view.loadUrl(fallback);
            }
            // Any non-web scheme is handled here, so the WebView never loads it.
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            BrowserWebView web = (BrowserWebView) view;
            web.resetState();
            loading = true;
            // Only the shown page drives the progress bar and address bar; background pages load
            // quietly.
            if (web == currentWebView) {
                pendingUrl = url;
                showProgressBar(5);
                updateToolbar(false);
            }
            pipController.detachFromPage(web);
            if (BrowserWebView.isForceZoom()) web.runScript(BrowserWebView.getForceZoom());
            // The filter loads its lists on first use, so the UI thread only uses a loaded one.
            if (AdBlocker.isBlockEnabled() && AdBlocker.isInitialized()) AdBlocker.getInstance(activity).injectScript(web, url);
            if (passwordAutoFill) {
                // A password typed on the previous page (captured through stargon.s) is offered
                // for saving once the form navigates; then capturing starts for this page.
                String typed = web.getAutoPw();
                if (typed != null) offerSavePassword(typed);
                web.armAutoPassword();
                web.runScript(web.getPasswordChangeEventScript());
            }
            // Flags night mode, fonts and similar actions again for the new document;
            // onPageFinished runs them.
            web.markPendingActions();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            BrowserWebView web = (BrowserWebView) view;
            loading = false;
            web.setReLoad(false);
            web.applyPendingActions();
            // History is recorded only outside private mode and only for http(s) pages, with the
            // URL standing in for a missing title.
            if (!MainActivity.privateMode && url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                String title = web.getTitle();
                HistoryDatabase.getInstance(activity).addHistory(title == null || title.isEmpty() ? url : title, url);
            }
            // Saved logins are filled only where the database holds an entry for the URL.
            if (passwordAutoFill && url != null && HistoryDatabase.getInstance(activity).hasAutoFill(url))
                web.autoFillPasswords();
            if (web == currentWebView) {
                hideProgressBar();
                updateToolbar(false);
                updateThemeColor(themeEnabled);
            }
            onLoadStateChanged(false, true);
            // Title and finished pages both mark the session for saving, so the pager state is
            // written out.
            setNeedsSave(true);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String url = uri.toString();
            String path = uri.getPath();
            // This fixed path is answered with the ad filter's own script instead of a network
            // request.
            if ("/dygKce2437.js".equals(path)) return AdBlocker.getInstance(activity).getFilterScript();
            if (FontResourceHandler.loaded && path != null && path.equals(FontResourceHandler.getPath()))
                return FontResourceHandler.createResponse();
            // Request headers per URL, for downloads and the media finder of this page.
            if (request.getRequestHeaders() != null && (url.startsWith("http://") || url.startsWith("https://")))
                net.belvavio.browser.it.etc.RequestHeaderCache.putHeaders(url, new HashMap<>(request.getRequestHeaders()));
            if (AdBlocker.isBlockEnabled()) {
                AdBlocker blocker = AdBlocker.getInstance(activity);
                // A main-frame request gets a redirect or the blocked-page notice, or else loads
                // normally; the resource blocker below never sees it.
                if (request.isForMainFrame()) {
                    // Tracking parameters are dropped by a redirect; a blocked page gets the notice page.
                    WebResourceResponse redirect = blocker.getRedirect(url);
                    if (redirect != null) return redirect;
                    if (blocker.shouldBlock(request, url)) return blocker.getBlockedPage(activity);
                    return null;
                }
                // Subresources are matched against the page URL in pendingUrl, or "" when it is
                // null.
                String page = pendingUrl == null ? "" : pendingUrl;
                if (blocker.shouldBlock(request, page)) {
                    ((BrowserWebView) view).post(((BrowserWebView) view)::incrementAdCount);
                    // An empty body stands in for the blocked resource.
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                }
            }
            if (net.belvavio.browser.it.etc.ResourceBlocker.enabled && !request.isForMainFrame()) {
                Map<String, String> headers = request.getRequestHeaders();
                String accept = headers == null ? null : headers.get("Accept");
                if (net.belvavio.browser.it.etc.ResourceBlocker.shouldBlock(url, accept == null ? "*/*" : accept, headers))
                    return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
            }
            return null;
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            // Redirects and history changes on the shown page update the address bar.
            if (view == currentWebView) updateToolbar(false);
        }
    }

    /**
     * Asks whether to keep a login typed on a page: {u: page url, i/p: field names, id/pw: values}.
     * Saved encrypted per origin; "never" blocks the origin.
     */
    void offerSavePassword(String json) {
        try {
            // Bad JSON is ignored, and so is a URL with no origin or one the user chose never to
            // save for.
            org.json.JSONObject o = new org.json.JSONObject(json);
            String origin = net.belvavio.browser.it.etc.UrlUtils.getOrigin(o.getString("u"), true);
            HistoryDatabase db = HistoryDatabase.getInstance(activity);
            if (origin == null || db.isOriginBlocked(origin)) return;
            String user = o.optString("id"), password = o.optString("pw");
            app.ui2.DialogItemView dialog = new app.ui2.DialogItemView(activity, activity.getString(R.string.save_password, origin));
            dialog.setMessage(user);
            dialog.setClickListeners(v -> {
                dialog.dismiss();
                try {
                    // Both values are encrypted before saving; if encryption fails, nothing is
                    // stored.
                    db.saveAutoFill(origin, o.optString("i"), app.shared.CipherHelper.encrypt(user),
                            o.optString("p"), app.shared.CipherHelper.encrypt(password));
                } catch (Exception ignored) {
                }
            }, v -> {
                dialog.dismiss();
                db.blockOrigin(origin);
            });
            dialog.setFirstButtonTextRes(R.string.save);
            dialog.setSecondButtonTextRes(R.string.never);
            dialog.show();
        } catch (org.json.JSONException ignored) {
        }
    }

    /** The tab's WebChromeClient: progress, title, favicon, file chooser, fullscreen video, permissions. */
    class TabChromeClient extends WebChromeClient {
        private View customView;

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (view == currentWebView) {
                // 100 hides the bar; lower values show it at that progress.
                if (newProgress >= 100) hideProgressBar();
                else showProgressBar(newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (view == currentWebView) onTitleChanged(title);
            setNeedsSave(true);
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            ((BrowserWebView) view).setFavicon(true);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            new FileChooser(filePathCallback).showChooserDialog(params.getAcceptTypes(),
                    params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE);
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // Only one fullscreen view at a time: a second request is told at once that its view
            // was hidden.
            if (customView != null) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            // The fullscreen overlay goes into the window's decor view, above the whole activity,
            // and the activity is given it as its video callback.
            videoController = new VideoFullscreen(currentWebView, view, callback);
            ((ViewGroup) activity.getWindow().getDecorView()).addView(videoController.getOverlayView());
            videoController.setupControls();
            activity.setVideoCallback(videoController);
        }

        @Override
        public void onHideCustomView() {
            customView = null;
            // Cleared first: teardownVideo reports the exit to the WebView, which may call back here.
            VideoFullscreen video = videoController;
            videoController = null;
            activity.setVideoCallback(null);
            if (video != null) video.teardownVideo();
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Each requested resource is handled on its own: microphone and camera go to the
            // handler's checks, protected media is allowed, and anything else is denied.
            PermissionHandler handler = new PermissionHandler(activity, request);
            for (String resource : request.getResources()) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) handler.handleAudioPermission(resource);
                else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) handler.requestCamera(resource);
                else if (PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID.equals(resource)) handler.allowResource(resource);
                else handler.denyResource(resource);
            }
        }
    }

    /** The per-tab key-value store of the bridge's getItem/setItem/... calls, one map per namespace. */
    public static final class TabStorage {
        /**
         * The methods are synchronized because bridge calls from JavaScript arrive on a background
         * thread, not the UI thread.
         */
        private final Map<String, LinkedHashMap<String, String>> spaces = new HashMap<>();

        synchronized void clear(String key) { spaces.remove(key); }

        /** Drops a namespace (a site's data when its site data is cleared). */
        public void remove(String key) { clear(key); }

        synchronized String getItem(String key, String node) {
            Map<String, String> m = spaces.get(key);
            return m == null ? null : m.get(node);
        }

        synchronized void setItem(String key, String node, String value) {
            // A LinkedHashMap keeps insertion order, and re-putting a key does not move it, so
            // key(i) indexes items in the order first set.
            LinkedHashMap<String, String> m = spaces.get(key);
            if (m == null) spaces.put(key, m = new LinkedHashMap<>());
            m.put(node, value);
        }

        synchronized void removeItem(String key, String node) {
            Map<String, String> m = spaces.get(key);
            if (m != null) m.remove(node);
        }

        synchronized String key(String key, int i) {
            Map<String, String> m = spaces.get(key);
            if (m == null || i < 0 || i >= m.size()) return null;
            // Example: setting "a", "b", "c" in a namespace makes key(ns, 1) return "b"; an index
            // out of range returns null.
            return new ArrayList<>(m.keySet()).get(i);
        }

        synchronized int length(String key) {
            Map<String, String> m = spaces.get(key);
            return m == null ? 0 : m.size();
        }
    }

    /**
     * Turns pager page changes into history steps and page upkeep. In onPageScrolled, current is
     * the page arrived at and position the page left, so position > current means a move to a
     * lower index.
     */
    class PageChangeListener extends ScrollGestures.PageListenerBase {
        private boolean goingBack;
        private int pendingPage = 0;
        @Override
        public void onPageScrolled(int current, int position) {
            final boolean swipedRight = position > current;
            if (MainActivity.historySwipe) {
                // A program-made change is consumed once and skips the history-swipe handling.
                if (ignoreNextChange) {
                    ignoreNextChange = false;
                } else {
                    if (skipPreload && current < tabAdapter.getPendingClosePosition()) {
                        skipPreload = false;
                        tabAdapter.setPendingClosePosition(0);
                        tabAdapter.adjustSelection(current + 1);
                        tabAdapter.notifyDataSetChanged();
                        MainActivity.mainHandler.postDelayed(() -> pager.setCurrentItem(current + 1, false), 200);
                        hideProgressBar();
                        return;
                    }
                    BrowserWebView _sTab = tabAdapter.getWebViewAt(position);
                    if (swipedRight) {
                        // Moving to a lower index from a page that can go back makes that WebView
                        // go back instead. pendingPage lets onPageScrollStateChanged return the
                        // pager to it once scrolling stops.
                        if (_sTab != null && _sTab.canGoBack() && !_sTab.restoreEnabled) {
                            if (tabAdapter.isSwipeAllowed()) {
                                _sTab.historyReady = false;
                                _sTab.goBack();
                                goingBack = true;
                                pendingPage = position;
                            } else {
                                // While openNewTab's lock is on, a history swipe is refused: the
                                // lock is lifted and the pager jumps straight to the selected
                                // slot.
                                tabAdapter.setLocked(false);
                                tabAdapter.notifyDataSetChanged();
                                pager.setCurrentItem(tabAdapter.getSelectedPosition(), false);
                            }
                            return;
                        }
                    } else {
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
                // Without history swipe, reaching the first history page drops every page after
                // it.
                tabAdapter.adjustSelection(2);
                tabAdapter.notifyDataSetChanged();
            }
            // True when the page arrived at is the selected slot; that case, and page 1 before it
            // has been seen, reset the address bar below.
            boolean adjustTab = tabAdapter.isSelectedAt(current);
            if (!adjustTab && current >= 2) {
                BrowserWebView preTab = tabAdapter.getWebViewAt(position);
                BrowserWebView newTab = tabAdapter.getWebViewAt(current);
                // page not instantiated yet
                if (newTab == null) {
                    tabAdapter.notifyDataSetChanged();
                    newTab = tabAdapter.getWebViewAt(current);
                }
                if (newTab != null) {
                    // The page left is paused and the new one becomes current; a page with an
                    // unloaded URL is configured, which also starts its load.
                    pauseWebView(preTab);
                    currentWebView = newTab;
                    if (currentWebView.hasNextUrl())
                        configureWebView(currentWebView);
                    if (!swipedRight) tabAdapter.setLocked(false);
                    if (!currentWebView.isResumed())
                        setPageVisible(!skipPreload, false);
                    skipPreload = false;
                    if (!skipTabSuspend) {
                        // Keeps at most maxTabCount live pages on each side. Example with 3:
                        // moving forward to page 6 suspends page 3, since 6 > 4; moving back to
                        // page 2 suspends page 5 when the list is longer than 5.
                        if (!swipedRight) {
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
                if (activity.isOverlayOpen())
                    activity.closeOverlayPanel();
                pauseWebView(currentWebView);
                updateToolbar(false);
                pendingUrl = "";
                activity.viewBinding.urlField.clearFocus();
                updateThemeColor(false);
                if (adjustTab) {
                    int p = current - 2;
                    // If the page two slots back has isLoaded set, the arrived slot is replaced
                    // with a fresh DefaultTabState; otherwise the shared blank page is attached to
                    // the pager.
                    if (p > 0 && tabAdapter.getTab(p).isLoaded()) {
                        tabAdapter.removeTab(current);
                        tabAdapter.addTabAt(current, new DefaultTabState());
                        tabAdapter.notifyDataSetChanged();
                    } else {
                        BlankPageView.getInstance().attachTo(pager);
                    }
                } else {
                    // Arriving at page 1 with another slot selected removes that slot and makes
                    // page 1 the selected one.
                    tabAdapter.removeTab(tabAdapter.getSelectedPosition());
                    tabAdapter.setSelectedPosition(current);
                    tabAdapter.notifyDataSetChanged();
                }
            } else {
                skipPreload = false;
                // Any other arrival (slot 0 or a repeat at page 1) is handled after the current
                // event: a live tab reached from a later page moves the task to the back, and a
                // removed tab opens the tab list.
                MainActivity.mainHandler.post(() -> {
                    if (alive) {
                        if (position > 0) {
                            activity.moveTaskToBack(false);
                            movedToBack = true;
                        }
                    } else {
                        activity.toggleTabList();
                    }
                });
            }
        }
        @Override
        public void onPageSelected(boolean back) {
            // The neighbour page in the swipe direction is shown only if the current page can
            // itself go back or forward, so that swipe reads as a history step.
            View targetView = tabAdapter.getViewAt(pager.getCurrentItem() + (back ? -1 : 1));
            if (targetView != null && targetView != currentWebView) {
                toggleVisibility(targetView, back ? currentWebView.canGoBack() : currentWebView.canGoForward());
            }
        }
        @Override
        public void onPageScrollStateChanged(int state) {
            // When scrolling stops after a history swipe, the pager returns to the page that
            // navigated, which now shows the new entry.
            if (state == 0) {
                if (pendingPage == 0) return;  // no history swipe pending
                int target = pendingPage;
                pendingPage = 0;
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
                // State 2 while not settling counts as a navigation gesture and stamps
                // lastLinkClickTime.
                lastLinkClickTime = System.currentTimeMillis();
            }
        }
    }
}
