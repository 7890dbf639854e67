/*
 * A WebView subclass that serves as one browser tab's page view. It sizes itself against the
 * activity's swipe-refresh container, app bar and footer, and passes vertical drags into nested
 * scrolling. It also shows or hides the scroll-to-top divider and the scroll bar as the page
 * scrolls. Work that cannot run right away is stored in fields by setters and carried out later:
 * applyNextUrl handles a URL, saved state or back/forward step, and applyPendingActions handles
 * night, font, bold and media scripts. Scripts sent through runScript are evaluated only while
 * JavaScript is enabled and are also handed to the registered WebEventListener set. Touch,
 * layout-gate and captured-password state lives in static fields shared by every instance.
 */
package net.belvavio.browser.it;

import translate.TranslateManager;

import app.ui2.ToolbarPanel;
import app.ui2.PopupOverlay;

import app.shared.CipherHelper;
import app.shared.GeneralUtils;
import app.shared.PageTools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.autofill.AutofillValue;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import net.belvavio.browser.BackgroundService;
import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.ResourceBlocker;
import net.belvavio.browser.widget.ScrollBar;
import net.belvavio.browser.widget.ScrollGestures;
import net.belvavio.browser.widget.TouchTracker;

import app.popupmenu.MenuAdapter;
import app.history.AutoFillEntry;
import app.history.HistoryDatabase;
import adfilter.AdSettingsDialog;

import app.font.SettingItem;

import events.WebEventListener;

public class BrowserWebView extends WebView implements TabState {
    /**
     * These flags pick onMeasure's branch. When pinned, or when the page cannot scroll vertically,
     * fitToContent false makes the view as tall as its content, and true makes it the container
     * height minus the footer. pinned also stops touch moves and checkRelayout from asking for
     * relayouts on their own.
     */
    public static boolean pinned, fitToContent = true;
    /** Set by the menu panel's page screenshot while the page is laid out at full height; scrollSync is cleared meanwhile. */
    public static boolean fullCapture, scrollSync = true;
    /** Shows the scroll-to-top button (binding.divider) once the page is scrolled past one screen. */
    public static boolean showDivider = true;
    /**
     * Finger position from the last DOWN or adjusted MOVE, so each MOVE's deltaY is measured from
     * it. It is static, so it is shared by all tabs.
     */
    private static int lastTouchX, lastTouchY;
    /**
     * horizontalDrag is set once a move leans sideways or a second pointer lands, and is cleared
     * on UP, CANCEL or resetTouchState. nestedScrolled latches within a gesture so later moves
     * keep feeding nested scrolling.
     */
    private static boolean horizontalDrag, nestedScrolled;
    private static boolean forceZoomEnabled = true, boldText, forceEdge;
    /**
     * null means quick-tap tracking is off. When non-null, each ACTION_DOWN stores the current
     * time here and handleQuickTap compares against it on UP.
     */
    private static Long clickTime;
    /**
     * Appended inside getFontScript's rule, so a custom font keeps bold weight while bold text is
     * on.
     */
    protected static String boldCss = "";
    public static String stargonToken;

    /**
     * Gate read by the requestLayout override: only a call made through requestRelayout reaches
     * super.requestLayout. Other layout requests on this view are dropped.
     */
    private static boolean layoutRequested;

    /**
     * JSON captured by captureAutoPassword. It is handed out by getAutoPw only after
     * armAutoPassword has set the pending flag.
     */
    private static String autoPassword;
    private static boolean autoPasswordPending;

    /**
     * Reused outputs for nested-scroll dispatch; index 1 holds the vertical component.
     */
    private static final int[] scrollConsumed = new int[2];
    private static final int[] scrollOffset = new int[2];

    private final MainActivity activity;
    private final SwipeRefreshLayout swipeRefresh;
    private final ScrollBar scrollBar;

    /**
     * Listeners that receive scripts passed to runScript. notifyListeners iterates them while
     * holding the set's own lock.
     */
    protected final Set<WebEventListener> proxies;
    /**
     * restoreOnResume defers a relayout from a paused size change to onResume. verticalScrollable
     * is recomputed on each ACTION_DOWN. testMode lets onOverScrolled re-enable pull-to-refresh
     * even on an unscrollable page. requirePending gates applyPendingActions.
     */
    private boolean faviconLoaded = false, restoreOnResume, verticalScrollable = true,
            reloading = false, resumed = true , testMode = true, youtubeMode = true,
            clearHistoryPending = false, scriptPending = false, fontRequired = false, requirePending = false;

    /**
     * Until applyNextUrl loads the page, getUrl and getTitle report nextUrl and nextTitle instead
     * of the WebView's own values.
     */
    private String nextUrl, nextTitle, referrer;
    private int nextScroll;

    /**
     * Tri-state: null means nothing is pending; true or false chooses which bold style
     * getBoldScript injects.
     */
    private Boolean boldRequired;
    /**
     * When set, applyNextUrl restores this state instead of loading nextUrl, then drops it.
     */
    private Bundle savedBundle;
    public boolean historyReady = true, canScrollUp = true, restoreEnabled = true;
    /**
     * nightMode 0 means no night mode is pending. goBackForward is the step count passed to
     * goBackOrForward. nowAdCount counts this page's blocked ads and is reset by resetState.
     */
    private int nightMode = 0, goBackForward = 0, nowAdCount = 0;
    /**
     * firstLayout is handed out once by consumeFirstLayout and re-armed by resetState. seenOnce is
     * reported through markSeen.
     */
    private boolean firstLayout = true, seenOnce = false;
    /**
     * Created lazily by addForegroundView. The views are moved into rightFrame on resume and
     * detached on destroy.
     */
    private List<View> foregroundViews;

    /**
     * When set, this listener is told the previous and current y of each vertical move before
     * nested dispatch.
     */
    private PipController.ScrollListener scrollListener = null;

    // Pauses and resumes the page again
    private final Runnable pauseResume;

    static boolean isForceZoom() {
        return forceZoomEnabled;
    }

    /**
     * True after setClickEvent(true), until setClickEvent(false) clears it.
     */
    protected static boolean hasClickEvent() {
        return clickTime != null;
    }

    /**
     * Reads the hit-test result of the long-pressed point. An image opens the tab's image menu, a
     * link opens the link menu, and an image inside a link asks for the focused href. When
     * ResourceBlocker is enabled and isBlocking(2), the image is reloaded first and the menu or
     * request follows in its callback. It returns false, so the WebView's own long-press handling
     * still runs.
     */
    private static final View.OnLongClickListener longClickListener = view -> {
        WebTabFragment currentTab = MainActivity.tabManager.getCurrentBrowserPage();
        // With no current tab there is no menu to show.
        if (currentTab == null) return false;

        WebView webView = (WebView) view;
        WebView.HitTestResult result = webView.getHitTestResult();
        String url = result.getExtra();
        int type = result.getType();

        switch (type) {
            case WebView.HitTestResult.IMAGE_TYPE:
                if (ResourceBlocker.enabled && ResourceBlocker.isBlocking(2)) {
                    if (url != null) {
                        ResourceBlocker.reloadImage(webView, url, res -> currentTab.showImageMenu(url));
                    }
                } else {
                    currentTab.showImageMenu(url);
                }
                break;

            case WebView.HitTestResult.SRC_ANCHOR_TYPE:
                if (url != null) {
                    String[] param = new String[1];
                    currentTab.showLinkMenu(url, param);
                }
                break;

            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
                // requestFocusNodeHref fills this message's data with the URL and title at the
                // last tapped point and sends it to the tab's handler.
                Message message = currentTab.getHandler().obtainMessage();
                if (ResourceBlocker.enabled && ResourceBlocker.isBlocking(2)) {
                    if (url != null) {
                        ResourceBlocker.reloadImage(webView, url, response -> webView.requestFocusNodeHref(message));
                    }
                } else {
                    webView.requestFocusNodeHref(message);
                }
                break;
        }
        return false;
    };

    /**
     * Shows the divider once scrollY exceeds one view height. For example, with a height of 1800,
     * scrollY 1801 shows it and 1800 hides it. Visibility is only set when it actually changes.
     */
    private void updateFooterVisibility(int scrollY) {
        View divider = activity.viewBinding.divider;
        if (scrollY > getHeight()) {
            if (divider.getVisibility() == INVISIBLE) {
                divider.setVisibility(VISIBLE);
            }
        } else if (divider.getVisibility() == VISIBLE) {
            divider.setVisibility(INVISIBLE);
        }
    }

    /**
     * Kept in one shared instance so removeCallbacks can cancel a delayed hide before a new one is
     * posted.
     */
    private static final Runnable hideFooterTask = () -> MainActivity.getInstance().viewBinding.divider.setVisibility(INVISIBLE);

    /**
     * Cancels any delayed hide and hides the divider at once, then hides the scroll bar as well.
     */
    protected static void hideFooterNow() {
        View footer = MainActivity.getInstance().viewBinding.divider;
        if (footer.getVisibility() == VISIBLE) {
            footer.removeCallbacks(hideFooterTask);
            footer.setVisibility(INVISIBLE);
        }
        MainActivity.getInstance().viewBinding.scrollBar.hide();
    }

    /**
     * Ends any gesture state: touch is marked released and the horizontal and nested flags are
     * cleared.
     */
    public static void resetTouchState() {
        TouchTracker.setTouch(true);
        horizontalDrag = false;
        nestedScrolled = false;
    }

    /**
     * The swipe-refresh container and scroll bar come from the activity's view binding, so
     * MainActivity.getInstance must already have its binding. The WebView's own vertical bar is
     * shown only while the app's scroll bar is off.
     */
    public BrowserWebView(Context context) {
        super(context);
        pauseResume = () -> {
            onPause();
            onResume();
        };
        activity = MainActivity.getInstance();
        swipeRefresh = activity.viewBinding.swipeRefresh;
        scrollBar = activity.viewBinding.scrollBar;
        proxies = new HashSet<>();
        setNestedScrollingEnabled(true);
        setOnLongClickListener(longClickListener);
        setVerticalScrollBarEnabled(!MainActivity.scrollBarEnabled);
    }

    /**
     * The script runs once after DOMContentLoaded, waits 99 ms, then rebuilds the viewport meta
     * content from only its width, initial-scale and minimum-scale entries. For example,
     * "width=device-width, initial-scale=1, maximum-scale=1, user-scalable=no" becomes
     * "width=device-width,initial-scale=1,", which drops the maximum-scale and user-scalable
     * limits.
     */
    static String getForceZoom() {
        return "window.addEventListener('DOMContentLoaded',function(){setTimeout(function(){var v=document.querySelector('meta[name=viewport]');var c=v.getAttribute('content');if(!c){c='initial-scale=1';}var i=new RegExp('initial-scale=[0-9.]{1,3}','i').exec(c);var j=new RegExp('width=[a-z0-9\\-]{3,12}','i').exec(c);var k=new RegExp('minimum-scale=[0-9.]{1,3}','i').exec(c);if(i){i=i+',';v.setAttribute('content','initial-scale=1.1');}else{i='';}if(j)j=j+',';else j='';if(!k)k='';v.setAttribute('content',''+j+''+i+k);},99);},{once:true});";
    }

    /**
     * Updates both the CSS fragment used by getFontScript and the flag returned by isBoldText.
     */
    static void setBoldTag(boolean t) {
        boldCss = t ? "font-weight:bold !important;" : "";
        boldText = t;
    }

    /**
     * 0 marks tracking as on before any touch; each ACTION_DOWN then replaces it with the real
     * time.
     */
    protected static void setClickEvent(boolean t){
        clickTime = t ? 0L : null;
    }

    public static void setForceEdge(boolean edgeForce) {
        forceEdge = edgeForce;
    }

    public static void setForceZoom(boolean forceZoom) {
        forceZoomEnabled = forceZoom;
    }

    @Override
    public boolean isSecure() {
        return true;
    }

    /**
     * Padding is reset to zero each time insets are applied, and the insets are returned
     * unchanged.
     */
    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        setPadding(0,0,0,0);
        return insets;
    }

    /**
     * Listeners hear a script only while ConnectionHeaders.active and JavaScript are both on; null
     * entries are skipped.
     */
    @SuppressLint("RequiresFeature")
    private void notifyListeners(String script) {
        if (ConnectionHeaders.active && WebTabFragment.javaScriptEnabled) {
            synchronized(proxies) {
                for (WebEventListener proxy : proxies) {
                    if (proxy != null) proxy.onScript(script);
                }
            }
        }
    }

    /**
     * Clearing resumed makes onSizeChanged defer relayout and stops onWindowVisibilityChanged from
     * forcing VISIBLE.
     */
    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        hideFooterNow();
    }

    /**
     * clickTime holds the ACTION_DOWN time. A down at 1000 ms and an up at 1150 ms gives 150 <
     * 200, so the bridge is marked trusted. If clickTime is still 0, the difference is huge and
     * nothing changes.
     */
    private void handleQuickTap() {
        if (System.currentTimeMillis() - clickTime < 200L) {
            WebAppBridge.setTrusted(true);
        }
    }

    /**
     * A size change while paused is not laid out right away; onResume handles it through
     * restoreOnResume.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!resumed) {
            restoreOnResume = true;
        }
    }

    /**
     * resumed is set before super.onResume. A relayout is requested if the size changed while
     * paused, or if the footer height is 0 after the first layout. Foreground views are then
     * re-added and the scroll bar is reattached to this view.
     */
    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
        if (restoreOnResume || (FooterBehavior.getFooterHeight() == 0 && !firstLayout)) {
            requestRelayout();
        }
        addForegroundViews();
        scrollBar.setView(this);
    }

    /**
     * Carries out deferred navigation and returns true when it loaded, restored or reloaded
     * something. The history-clear check and the nextUrl load exclude each other. A pending
     * back/forward step runs in both cases.
     */
    public boolean applyNextUrl() {
        boolean restored = false;
        if (clearHistoryPending) {
            clearHistoryPending = false;
            // The check uses the last entry in the list (size - 1) and needs at least two entries.
            // If that entry's URL contains "/#" or "sbfbu=", history is cleared and the page
            // reloaded.
            WebBackForwardList history = copyBackForwardList();
            int currentIndex = history.getSize() - 1;
            if (currentIndex > 0) {
                WebHistoryItem currentItem = history.getItemAtIndex(currentIndex);
                String currentUrl = currentItem.getUrl();
                if (currentUrl != null && (currentUrl.contains("/#") || currentUrl.contains("sbfbu="))) {
                    clearHistory();
                    reload();
                    restored = true;
                }
            }
        } else if (nextUrl != null) {
            // Without a saved bundle the URL is loaded directly. Otherwise the saved state is
            // restored, restoreEnabled is cleared, and the bundle is dropped so it is not restored
            // twice.
            if (savedBundle == null) {
                loadUrl(nextUrl);
            } else {
                restoreEnabled = false;
                restoreState(savedBundle);
                savedBundle = null;
            }
            nextUrl = null;
            attachScrollBar();
            restored = true;
        }
        if (goBackForward != 0) {
            goBackOrForward(goBackForward);
            goBackForward = 0;
        }
        // Once a page is loading, getTitle falls back to the WebView's own title.
        if (restored) {
            nextTitle = null;
        }
        if (!historyReady) {
            historyReady = true;
        }
        return restored;
    }

    @Override
    public boolean isRestore() {
        return TabStateHelper.isRestore(this);
    }

    /**
     * The measure specs are ignored: width always equals the container's measured width, and
     * height is chosen by case. For a scrollable, unpinned page with an auto-hiding,
     * non-fullscreen footer, height is container minus app bar, e.g. 2000 - 150 = 1850. Otherwise
     * the bottom padding is subtracted only while the keyboard shows. A pinned or unscrollable
     * page takes its full content height when fitToContent is false, or container minus footer
     * otherwise.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int offset = 0;
        int measuredHeight;
        int height;
        if (verticalScrollable && !pinned) {
            if (FooterBehavior.autoHide && !FooterBehavior.fullscreen) {
                measuredHeight = swipeRefresh.getMeasuredHeight();
                offset = activity.viewBinding.appBarLayout.getHeight();
            } else {
                measuredHeight = swipeRefresh.getMeasuredHeight();
                if (PageTools.isKeyboardShown()) {
                    offset = FooterBehavior.getBottomPadding();
                }
            }
            height = measuredHeight - offset;
        } else if (!fitToContent) {
            // Full content height
            height = computeVerticalScrollRange();
        } else {
            measuredHeight = swipeRefresh.getMeasuredHeight();
            if (!FooterBehavior.fullscreen) {
                offset = FooterBehavior.getFooterHeight();
            }
            height = measuredHeight - offset;
        }
        setMeasuredDimension(swipeRefresh.getMeasuredWidth(), height);
    }

    /**
     * The divider and scroll bar follow the new top offset t. The bar is left alone while the user
     * drags it.
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (showDivider) {
            updateFooterVisibility(t);
        }
        if (MainActivity.scrollBarEnabled && !scrollBar.isDragging()) {
            scrollBar.setScrollT(t);
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        // In this method deltaY is positive when the finger moves up, i.e. the page should scroll
        // down.
        int x = (int) event.getX(), y = (int) event.getY();
        int action = event.getActionMasked(), viewHeight = getHeight();
        Integer.toHexString(System.identityHashCode(this));
        switch (action) {
            // Pull-to-refresh is turned off for the gesture; onOverScrolled turns it back on at
            // the top. Scrollability is recomputed, nested vertical scrolling starts, and the down
            // time is stored when quick-tap tracking is on.
            case MotionEvent.ACTION_DOWN:
                swipeRefresh.setEnabled(false);
                if (getContentHeight() > 0) TouchTracker.setTouch(false);
                if (!isFocused()) requestFocus();
                verticalScrollable = computeVerticalScrollRange() > viewHeight;
                nestedScrolled = false;
                lastTouchX = x;
                lastTouchY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                if (forceEdge) TouchTracker.checkEdge(x, getWidth());
                if (clickTime != null) clickTime = System.currentTimeMillis();
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_MOVE:
                int deltaY = lastTouchY - y;
                // The drag becomes horizontal when sideways travel beats vertical by more than the
                // fling distance. With a distance of 20, dx 60 and dy 30: 60 - 20 = 40 > 30, so it
                // is horizontal.
                if (!horizontalDrag && Math.abs(lastTouchX - x) - ScrollGestures.getDefaultFlingDistance() > Math.abs(deltaY)) {
                    horizontalDrag = true;
                }
                if (!horizontalDrag && !PageTools.isKeyboardShown()) {
                    if (scrollListener != null) {
                        scrollListener.onScroll(this, lastTouchY, y);
                    }
                    // Nested dispatch runs while the page scrolls, once it has started this
                    // gesture, or when the footer has no height.
                    if (verticalScrollable || nestedScrolled || FooterBehavior.getFooterHeight() == 0) {
                        nestedScrolled = true;
                        // The parent first takes part of the move in pre-scroll, then gets the
                        // rest. lastTouchY is shifted by what was consumed, so the next delta only
                        // counts movement the parent did not take.
                        if (dispatchNestedPreScroll(0, deltaY, scrollOffset, scrollConsumed)) {
                            deltaY -= scrollOffset[1];
                            lastTouchY = y - scrollConsumed[1];
                        }

                        if (dispatchNestedScroll(0, scrollConsumed[1], 0, deltaY, scrollConsumed)) {
                            lastTouchY -= scrollConsumed[1];
                        }
                        // Relayout when an unscrollable page, or one with a collapsed footer, no
                        // longer has a height matching container minus footer.
                        if (!pinned && (!verticalScrollable || FooterBehavior.getFooterHeight() == 0) && swipeRefresh.getHeight() - FooterBehavior.getFooterHeight() != viewHeight) {
                            requestRelayout();
                        }
                    } else if (!pinned && ScrollGestures.getDefaultFlingDistance() < deltaY && swipeRefresh.getHeight() - FooterBehavior.getFooterHeight() != viewHeight) {
                        requestRelayout();
                    }
                }
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger marks the gesture as non-vertical, so pinches do not drive
                // nested scrolling.
                horizontalDrag = true;
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_POINTER_UP:
                return super.onTouchEvent(event);
            case MotionEvent.ACTION_UP:
                // After the quick-tap check, UP falls through to the CANCEL cleanup: nested
                // scrolling stops, touch is released, a divider hide is scheduled and the bar's
                // visibility is updated.
                swipeRefresh.onStopNestedScroll(this);
                if (clickTime != null) handleQuickTap();
                // fall through
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                TouchTracker.setTouch(true);
                scheduleHideFooter();
                scrollBar.updateVisibility(false);
                horizontalDrag = false;
                return super.onTouchEvent(event);
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The script calls stargon.s with the token on a keydown in an input holding more than two
     * characters, and on any paste.
     */
    protected String getPasswordChangeEventScript() {
        return "(function(){var t='" + stargonToken + "';document.addEventListener('keydown',function(e){if(e.target.nodeName=='INPUT'&&e.target.value.length>2)stargon.s(t);},false);" +
                "document.addEventListener('paste',function(e){stargon.s(t);},false);})();";
    }

    /**
     * Removes the star_font element that getFontScript adds, so a new font replaces the old one
     * instead of stacking.
     */
    void removeFontScript() {
        runScript("(function(){var e=document.getElementById('star_font');if(e){e.parentNode.removeChild(e);}})();");
    }

    /**
     * Runs once per arming: the flag is cleared first, then night mode, font, bold and media
     * scripts are applied in that order. Each one only runs if its own field is set.
     */
    @SuppressLint("RequiresFeature")
    public void applyPendingActions() {
        if (!requirePending) return;
        requirePending = false;

        // Apply deferred nightMode
        if (nightMode != 0) {
            // nightMode is cleared even when no NightMode instance exists, so that request is
            // dropped.
            NightMode nm = MainActivity.mediaPlayer;
            if (nm != null) {
                nm.applyNightMode(this, nightMode);
                View translateBar = TranslateManager.findBarView(this);
                if (translateBar != null) {
                    TranslateManager.applyTheme(translateBar);
                }
            }
            nightMode = 0;
        }

        // Apply deferred fontRequired
        if (fontRequired) {
            fontRequired = false;
            // The old font is always removed, but a new one is injected only when
            // FontResourceHandler has loaded a source.
            removeFontScript();
            if (FontResourceHandler.loaded) {
                SettingItem font = FontResourceHandler.getSource();
                String fontPath = font.getPath();
                String fontName = font.getName();
                runScript(getFontScript(fontName, fontPath));
            }
        }

        // Apply deferred boldRequired
        if (boldRequired != null) {
            runScript(getBoldScript(boldRequired));
            boldRequired = null;
        }

        // Apply deferred scriptPending
        if (scriptPending) {
            scriptPending = false;
            runScript(WebTabFragment.getMediaScript());
        }
    }

    public void setYoutube(boolean value){
        this.youtubeMode = value;
    }

    public boolean isYoutube() {
        return youtubeMode;
    }

    /** True once the page has finished loading (MainActivity.reloadOrClear reloads only then). */
    @Override
    public boolean isLoaded() {
        return !reloading;
    }

    /**
     * Commands 0 to 3 pause, play, or move the element found by queryMediaState back or forward by
     * 10 s. The script is posted to run later on the UI thread. Command 4 pauses this WebView
     * instead, and with background true it also calls pauseTimers, which pauses timers for every
     * WebView in the process. Other values run an empty function.
     */
    public void controlMedia(int command, boolean background) {
        StringBuilder build = new StringBuilder();
        build.append("(function(){");
        switch (command) {
            case 0:
                build.append("if(a1254){a1254.pause();}");
                break;
            case 1:
                build.append("if(a1254){a1254.play();}");
                break;
            case 2:
                build.append("if(a1254){a1254.currentTime -=10;}");
                break;
            case 3:
                build.append("if(a1254){a1254.currentTime +=10;}");
                break;
            case 4:
                onPause();
                if(background){
                    pauseTimers();
                }
                return;
        }
        build.append("})();");
        post(() -> {
            runScript(build.toString());
        });
    }

    public boolean hasNextUrl() {
        return nextUrl != null;
    }

    /**
     * The list is created on first use; duplicates are not checked.
     */
    public void addForegroundView(View view) {
        if (foregroundViews == null) {
            foregroundViews = new ArrayList<>();
        }
        foregroundViews.add(view);
    }

    /**
     * Foreground views are detached after the WebView itself is destroyed, and the list is
     * dropped.
     */
    @Override
    public void destroy() {
        super.destroy();
        clearForegroundViews();
    }

    /**
     * Detaches each view from whatever parent holds it, but keeps the list so addForegroundViews
     * can re-add them later.
     */
    public void removeForegroundViews() {
        if (foregroundViews != null) {
            for (int i = foregroundViews.size()-1; i >-1; i--) {
                View view = foregroundViews.get(i);
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
        }
    }

    public void clearForegroundViews() {
        removeForegroundViews();
        foregroundViews = null;
    }

    /**
     * Restarts a 2 s hide timer, but only while the divider is visible and the page is scrolled
     * past one screen.
     */
    public void scheduleHideFooter() {
        if (showDivider && (getScrollY() > getHeight())) {
            View footer = activity.viewBinding.divider;
            if (footer.getVisibility() == VISIBLE) {
                footer.removeCallbacks(hideFooterTask);
                footer.postDelayed(hideFooterTask, 2000L);
            }
        }
    }

    /**
     * Debounced: repeated calls within 400 ms collapse into a single pause and resume.
     */
    public void schedulePauseResume() {
        removeCallbacks(pauseResume);
        postDelayed(pauseResume, 400L);
    }

    /**
     * Unless forced or pinned, the view relayouts only when the page cannot scroll. For example, a
     * content range of 1500 in an 1800 container gives false. Once false, the flag stays false
     * here until the next ACTION_DOWN recomputes it.
     */
    public void checkRelayout(boolean force) {
        if (!force && !pinned) {
            if (verticalScrollable) {
                verticalScrollable = computeVerticalScrollRange() > swipeRefresh.getMeasuredHeight();
            }
            if (!verticalScrollable) {
                requestRelayout();
            }
            return;
        }
        requestRelayout();
    }

    boolean isBoldText() {
        return boldText;
    }

    public boolean hasFavicon() {
        return faviconLoaded;
    }

    /**
     * True only on the first call after construction or resetState.
     */
    boolean consumeFirstLayout() {
        if (firstLayout) {
            firstLayout = false;
            return true;
        }
        return false;
    }

    public boolean isReloading() {
        return reloading;
    }

    public boolean isResumed() {
        return resumed;
    }

    /** True once the deferred per-page scripts (night, font, bold, media) have run. */
    public boolean isPageReady() {
        return !requirePending;
    }

    /**
     * Returns false on the first call and true on every later one.
     */
    boolean markSeen() {
        if (seenOnce) return true;
        seenOnce = true;
        return false;
    }

    /**
     * Passes the current text selection and the token to the page's stargon.search.
     */
    public void searchInPage() {
        runScript("(function(){stargon.search(window.getSelection().toString(),'"+stargonToken+"');})();");
    }

    public void findInPage() {
        runScript("(function(){stargon.find(window.getSelection().toString(),'"+stargonToken+"');})();");
    }

    /**
     * Once the framework fills the fields, the page is read for the entered credentials when
     * password autofill is on.
     */
    @Override
    public void autofill(SparseArray<AutofillValue> values) {
        super.autofill(values);
        if (WebTabFragment.passwordAutoFill) {
            captureAutoPassword();
        }
    }

    /**
     * The result reaches the callback registered with WebTabFragment, not the evaluateJavascript
     * callback. The script stores in a1254 the first video or audio (or the first one inside an
     * iframe) with readyState above 2. It reports 2 if that element is playing and unmuted,
     * otherwise 0.
     */
    public void queryMediaState(ValueCallback<String> valueCallback) {
        WebTabFragment.setJavascriptCallback(valueCallback);
        runScript("var k1254;var a1254;function p2456(){var el=document.querySelectorAll('video,audio,iframe');for(var i=0;i<el.length;i++){" +
                "if(el[i].tagName=='IFRAME'){ k1254=el[i].contentWindow.document.querySelectorAll('video,audio')[0];}else{k1254=el[i];}" +
                "if(k1254!=null&&k1254.tagName.match(/(VIDEO|AUDIO)/)&&k1254.readyState>2){a1254=k1254;break;}}if(a1254&&!a1254.muted){" +
                "return a1254.paused?0:2;}return 0;}(function(){return stargon.res(p2456(),'"+stargonToken+"');})();");
    }

    /**
     * The bold variant falls back to pushing onto the page's start array when there is no head
     * yet.
     */
    static String getBoldScript(boolean t) {
        return t ? "(function(){var e=document.createElement('style');e.textContent='*{font-weight:bold !important;}';if(document.head){document.head.appendChild(e);}else{start.push(e);}})();" :
                "(function(){var e=document.createElement('style');e.textContent='*{font-weight:normal !important;}';document.head.appendChild(e);})();";
    }

    /**
     * Passing null clears any pending bold change, though applyPendingActions still runs once.
     */
    public void setBoldRequire(Boolean t) {
        requirePending = true;
        boldRequired = t;
    }

    static String getFontScript(String name, String path) {
        return "(function(){var e=document.createElement('style');e.setAttribute('id','star_font');e.textContent=\"@font-face{font-family:'" + name + "';src:url('/" + path + "');}" +
                "body,body *:not([class*='icon']):not([class^='material-']):not([class^='fa']):not([class*='DPvwYc']):not(ion-icon){font-family:'" + name + "' !important;"+ boldCss +"}\";" +
                "if(document.head){document.head.appendChild(e);}else{start.push(e);}})();";
    }

    public void setFontRequire(boolean font) {
        requirePending = true;
        fontRequired = font;
    }

    public int getGoBackForward() {
        return goBackForward;
    }

    /**
     * A non-zero step also arms clearHistoryPending, so applyNextUrl checks the last history entry
     * as well as stepping.
     */
    public void setGoBackOrForward(int number) {
        goBackForward = number;
        if (number != 0) setClearHistory(true);
    }

    public void setClearHistory(boolean t) {
        clearHistoryPending = t;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        if (clampedX) {
            TouchTracker.setTouch(true);
        }
        // At the top, pull-to-refresh returns only when the toolbar is fully shown. With
        // bottomCombined, that means the soft-key bar is untranslated; otherwise the app bar top
        // is 0, or both low bits of featureFlags are set (e.g. 7 & 3 == 3).
        if (clampedY && (scrollY == 0) && (verticalScrollable || testMode)) {
            if (MainActivity.bottomCombined
                    ? activity.viewBinding.softKey.getTranslationY() == 0
                    : activity.viewBinding.appBarLayout.getTop() == 0 || (MainActivity.featureFlags & 3) == 3) {
                swipeRefresh.setEnabled(true);
            }
        }
    }

    protected void setBundle(Bundle bundle) {
        savedBundle = bundle;
    }

    protected Bundle getBundle() {
        return savedBundle;
    }

    /**
     * After 100 ms it checks the page for a password input. If one exists, no URL is pending and
     * the URL has not changed, the stored entries are looked up. One entry is filled directly.
     * Several open a panel listing decrypted user ids: a tap fills that entry, and a long press
     * offers a delete item.
     */
    protected void autoFillPasswords() {
        postDelayed(() -> {
            evaluateJavascript("(function(){return document.querySelector('input[type=\"password\"]')!=null;})();", has -> {
                // evaluateJavascript delivers the boolean as the JSON string "true".
                if (has.equals("true") && nextUrl == null) {
                    final String url = getUrl();
                    ArrayList<AutoFillEntry> list = HistoryDatabase.getInstance(activity).getAutoFillEntries(url);
                    if (list != null && url != null && url.equals(getUrl())) {
                        if (list.size() == 1) {
                            AutoFillEntry e = list.get(0);
                            try {
                                String passwordScript = HistoryDatabase.getInstance(activity).buildAutoFillScript(e.getIdField(), e.getPasswordField(), e.getUserId(), e.getPassword());
                                evaluateJavascript(passwordScript, null);
                            } catch (Exception ignored) {}
                        } else if (list.size() > 1 && !PopupOverlay.isShowing()) {
                            ToolbarPanel p = new ToolbarPanel(activity);
                            for (int i = 0; i < list.size(); i++) {
                                AutoFillEntry e = list.get(i);
                                // Each entry has its own catch, so one failing entry does not stop
                                // the rest from being listed.
                                try {
                                    View newPassword = p.addTextItem(CipherHelper.decrypt(e.getUserId()));
                                    newPassword.setOnClickListener(view -> {
                                        p.dismiss();
                                        try {
                                            String passwordScript = HistoryDatabase.getInstance(activity).buildAutoFillScript(e.getIdField(), e.getPasswordField(), e.getUserId(), e.getPassword());
                                            evaluateJavascript(passwordScript, null);
                                        } catch (Exception ignored) {}
                                    });
                                    newPassword.setOnLongClickListener(view -> {
                                        MenuAdapter menu = new MenuAdapter(activity);
                                        menu.addItem(0, 0, 2131886240);
                                        menu.setOnItemClickListener((item, resourceId) -> {
                                            item.dismiss();
                                            HistoryDatabase.getInstance(activity).deleteAutoFill(e.getSite(), e.getEntryId());
                                            p.removeItem(newPassword);
                                        });
                                        menu.showAt(view, Gravity.END);
                                        return true;
                                    });
                                } catch (Exception ignored) {}
                            }
                            p.setTitleTextSize(14);
                            p.setTitle(activity.getString(2131886693));
                            p.show();
                        }
                    }
                }
            });
        }, 100L);
    }

    /**
     * Arms applyPendingActions and makes it rerun the media script.
     */
    protected void markPendingActions() {
        requirePending = true;
        scriptPending = true;
    }

    /**
     * Before applyNextUrl runs, the deferred title is shown in place of the WebView's empty one.
     */
    public String getTitle() {
        if (nextTitle != null) return nextTitle;
        return super.getTitle();
    }

    @Override
    public String getUrl() {
        if (nextUrl != null) return nextUrl;
        return super.getUrl();
    }

    public void setNextUrl(String nextUrl) {
        this.nextUrl = nextUrl;
    }

    public void setNextTitle(String nextTitle) {
        this.nextTitle = nextTitle;
    }

    void setFavicon(boolean b) {
        faviconLoaded = b;
    }

    void setScrollEventListener(PipController.ScrollListener listener) {
        scrollListener = listener;
    }

    public int getNextScroll() {
        return nextScroll;
    }

    public void setNextScroll(int y) {
        nextScroll = y;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String ref) {
        referrer = ref;
    }

    public int getProxiesSize() {
        return proxies.size();
    }

    public void setReLoad(boolean b) {
        reloading = b;
    }

    public void setRezRequest(boolean b) {
        restoreOnResume = b;
    }

    /**
     * Any non-zero value is applied by applyPendingActions; 0 leaves night mode alone.
     */
    public void setNightRequire(int night) {
        requirePending = true;
        nightMode = night;
    }

    /**
     * Setting the gate and then calling requestLayout lets exactly this request reach the
     * framework. The override clears the gate again at once.
     */
    public void requestRelayout() {
        layoutRequested = true;
        requestLayout();
    }

    @Override
    public void requestLayout() {
        if (layoutRequested) {
            layoutRequested = false;
            super.requestLayout();
        }
    }

    /**
     * Prepares for a new page load: the page counts as loading, layout and favicon start over, and
     * foreground views are dropped.
     */
    void resetState() {
        reloading = true;
        firstLayout = true;
        faviconLoaded = false;
        testMode = true;
        nowAdCount = 0;
        clearForegroundViews();
    }

    public void attachScrollBar() {
        scrollBar.setView(this);
    }

    /**
     * If night mode is active and dark mode is not forced, NightMode's script is run with false.
     * After 200 ms the callback learns whether that happened.
     */
    public void setSaveNight(ValueCallback<Boolean> result) {
        boolean needsSave = NightMode.isNightActive() && !NightMode.isDarkForced();
        if (needsSave) runScript(NightMode.buildNightScript(false));
        postDelayed(() -> result.onReceiveValue(needsSave), 200L);
    }

    public void setTest(boolean test) {
        testMode = test;
    }

    void armAutoPassword() {
        autoPasswordPending = true;
    }

    /**
     * Finds a password field holding a value and a likely user-id field: email, username or names
     * and ids ending in id or Id, falling back to the first text input. It returns the URL, both
     * field names and both values as JSON. A result of six characters or fewer, such as "null", is
     * ignored.
     */
    protected void captureAutoPassword() {
        post(() -> evaluateJavascript("(function(){var url=" + JSONObject.quote(getUrl()) + ";var p=document.querySelector('input[type=\"password\"]');if(p&&p.value.length>0){" +
                "var d=document.querySelectorAll('input[type=\"email\"],input[name=\"email\"],input[autocomplete=\"username\"],input[id$=\"Id\"]:not([type=\"hidden\"]),input[id$=\"id\"]:not([type=\"hidden\"]),input[name$=\"id\"]:not([type=\"hidden\"]),input[name$=\"Id\"]:not([type=\"hidden\"])');if(d.length==0){" +
                "d=document.querySelector('input[type=\"text\"]');}else{d=d[0];}if(d){return JSON.stringify({u:url,i:d.name,id:d.value,p:p.name,pw:p.value});}}})();", n -> {
            if (n.length() > 6) autoPassword = n;
        }));
    }

    /**
     * Hands out the unescaped capture only when armed. Both fields are cleared either way, so each
     * capture is used at most once.
     */
    String getAutoPw() {
        if (autoPasswordPending) {
            autoPasswordPending = false;
            if (autoPassword != null) {
                String result = GeneralUtils.unescapeQuoted(autoPassword);
                autoPassword = null;
                return result;
            }
        }
        autoPassword = null;
        return null;
    }

    /**
     * With JavaScript disabled the script is dropped and resultCallback is never called.
     */
    @Override
    public void evaluateJavascript(String script, ValueCallback<String> resultCallback) {
        if (WebTabFragment.javaScriptEnabled) {
            super.evaluateJavascript(script, resultCallback);
        }
    }
    public void runScript(String script) {
        evaluateJavascript(script, null);
        notifyListeners(script);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // While background play is on, the view is resumed and a BackgroundService is current, the
        // WebView is told its window is still visible.
        if (WebTabFragment.backgroundPlay && resumed && BackgroundService.hasCurrent()) {
            super.onWindowVisibilityChanged(VISIBLE);
        } else {
            super.onWindowVisibilityChanged(visibility);
        }
    }

    public ActionMode startActionMode(ActionMode.Callback callback) {
        ActionMode mode = super.startActionMode(callback);
        // Adds the app's own items to the text-selection action mode that the WebView creates.
        new ContextMenuCallback(activity).addMenuItemsSafely(mode);
        return mode;
    }

    public ActionMode startActionMode(ActionMode.Callback callback, int type) {
        ActionMode mode = super.startActionMode(callback, type);
        new ContextMenuCallback(activity).addMenuItemsSafely(mode);
        return mode;
    }

    @Override
    public void loadUrl(String url, Map<String, String> headers) {
        // headers must be a non-null mutable map, because a DNT entry is put into it when
        // linkInNewTab is on.
        if (WebTabFragment.linkInNewTab) {
            headers.put("DNT", "1");
        }
        super.loadUrl(url, headers);
    }

    @Override
    public void loadUrl(String url) {
        // Routes through the headers overload with a fresh map, so the DNT header is added there.
        if (WebTabFragment.linkInNewTab) {
            loadUrl(url, new HashMap<>());
        } else super.loadUrl(url);
    }

    @Override
    public void reload() {
        // Marks the page as loading, so isLoaded stays false until setReLoad(false).
        reloading = true;
        super.reload();
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // In private mode the keyboard is asked not to learn from typed text.
        if (MainActivity.privateMode) {
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
        }
        return inputConnection;
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    @Override
    public BrowserWebView getWebView() {
        return this;
    }

    public List<View> getForeGroundViews() {
        return foregroundViews;
    }

    /**
     * Moves each view into rightFrame at index 0, iterating from last to first. For a list [A, B],
     * B is inserted and then A in front of it, so they keep their list order ahead of the existing
     * children.
     */
    public void addForegroundViews() {
        if (foregroundViews != null) {
            for (int i = foregroundViews.size() - 1; i > -1; i--) {
                View view = foregroundViews.get(i);
                ViewParent parent = view.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(view);
                }
                activity.viewBinding.rightFrame.addView(view, 0);
            }
        }
    }

    public int getNowAdCount() {
        return nowAdCount;
    }

    /**
     * Counts one blocked ad both in the app-wide total and for the current page.
     */
    void incrementAdCount() {
        AdSettingsDialog.adCount++;
        nowAdCount++;
    }
}
