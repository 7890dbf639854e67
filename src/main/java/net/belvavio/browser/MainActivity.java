/*
 * Hosts the browser screen: it builds the address bar, the footer toolbar and the page container,
 * keeps every tab and overlay page in one static PageManager, and turns clicks, incoming intents
 * and settings results into page operations. onCreate stores a weak self-reference, the AppUtils
 * session store and the page manager, then runs initUi, which copies Settings into static flags,
 * restores the saved session and posts setupListeners. Page changes go through tabManager: calls
 * such as removePage, queueHide, queueShow, addToOrder and attachPageView are followed by
 * runActions, and closePage drops such a batch with clearActions instead. Many static fields here
 * are shared with other classes, and onDestroy resets several of them (tab counter, stack depth,
 * singletons) so the next activity starts from a known state.
 */
package net.belvavio.browser;

import common.LifecycleTracker;
import app.ui.PatternLockGuard;
import app.ui.Settings;
import app.ui.VerticalSwipeDismissListener;
import app.ui.TabSwipeListener;
import app.ui.ScreenHost;
import common.TabOptionsDialog;

import app.settings.BrowserDataCleaner;
import app.settings.ToolbarController;

import app.ui2.DialogItemView;
import app.share.ShareMenu;

import util.AppShutdown;
import app.shared.AppUtils;
import app.shared.LocaleUtils;
import util.SessionSaver;
import app.shared.PageTools;
import util.SystemUiWatcher;
import app.shared.GeneralUtils;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import compat.ActivityCallback;
import app.attrs.PipParamsFactory;
import app.browser.compat.AnnotatedParams;
import app.attrs.WindowCutoutUtils;

import app.download.DownloadNotifier;
import app.download.DownloadController;

import adfilter.AdBlocker;

import app.font.SettingItem;

import app.history.HistoryDatabase;

import app.findbar.BrowserSearchBar;
import app.findbar.HistorySearchBar;
import app.findbar.WebFindBar;
import app.findbar.BaseSearchBar;
import app.findbar.ListSearchBar;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.search.SearchEngines;
import app.search.SuggestPopup;

import app.base.BasePage;
import app.base.PageManager;

import translate.TranslateManager;

import video.VideoCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.CacheCleaner;
import net.belvavio.browser.it.HistoryTab;
import net.belvavio.browser.it.FilterNightMode;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.NightModeHandler;
import net.belvavio.browser.it.FileItemOptions;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.it.etc.StatusBarTheme;
import app.ui.CertificateDialog;
import net.belvavio.browser.it.etc.ReaderModeLoader;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.widget.BookmarkView;

import ui.binding.BrowserBinding;

import app.bookmark.SiteItem;
import app.bookmark.EditBookmarkDialog;
import app.bookmark.BookmarkDb;

import voice.VoiceSearchHelper;

/**
 * Acts as the click and long-click target for the toolbar views bound in setupListeners, and as
 * the ActivityCallback that pages use for video mode, picture-in-picture requests and fullscreen
 * changes.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, ActivityCallback {
    /**
     * Runs work on the UI thread after the current call returns; openPage, setupListeners, the
     * font updates and the tab switch after a swipe all go through it, so their page changes
     * happen on a later pass of the main loop.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Assigned in initUi, so it is still null while the terms view is shown; keyboardHidden and
     * focusAddressBar dereference it without a check.
     */
    public static InputMethodManager inputMethodManager;
    /**
     * A weak reference, so the static field does not keep a destroyed activity alive. getInstance
     * dereferences it directly, so it must not be called before the first onCreate, and it returns
     * null once the activity has been collected.
     */
    private static WeakReference<MainActivity> activityRef;
    /**
     * tabCounter is the last tab id handed out: newTab, openPage(10) and openBackgroundTab
     * pre-increment it, so with the initial -1 the first tab gets id 0; restoreSession sets it
     * from the saved index and onDestroy puts it back to -1. featureFlags holds the bit set from
     * Settings.getFullScreen1 that applyFullscreenMode, setVideoMode and the address-field touch
     * handler test. footerMargin is the divider's bottom margin that applyFooterSize sets.
     */
    public static int stackDepth, tabCounter = -1, featureFlags, footerMargin = 0;
    /**
     * restartPending makes saveSession return at once, locks the close-tabs box in the exit dialog
     * and stops restoreSession from reopening saved tabs. pageMainEnabled and newTabMode together
     * pick the text session format and the submitInput path in loadInput; bottomCombined means the
     * address bar sits inside the footer.
     */
    public static boolean fullscreenEnabled, scrollBarEnabled, restartPending, swipeEnabled, pageMainEnabled, newTabMode, bottomCombined;
    /** Tab pager: swiping off a page navigates its WebView history (historySwipe); tidyTabs drops unused new-tab pages. */
    public static boolean historySwipe = true, tidyTabs = true;
    /** Read by the history page, history store and suggestion popup (no setting writes them yet). */
    public static boolean hideHistory, searchDisabled, flipVertical, scrollToTopOnUpdate;
    /**
     * Created in onCreate before anything else here uses it; gives the session directory, theme
     * attribute lookups and the toast-style messages.
     */
    public static AppUtils sessionStore;
    /**
     * Id of the restored tab that is built as a real WebTabFragment rather than a placeholder.
     * restoreTab compares it as an int, so it must be set before restoreTab runs. The value -1000
     * matches no restored id. onResume sets it back to null.
     */
    private static Integer pendingTabId;
    /**
     * Static, so the close-tabs-on-start check in restoreSession runs once per process rather than
     * again each time the activity is recreated.
     */
    private static boolean startupDone;
    /**
     * freshLaunch is set true by onResume when the app comes back and by onNewIntent for launcher
     * or content intents, and false again in onStop; back handling and the session save in onPause
     * run only while it is true.
     */
    public static boolean privateMode, freshLaunch;
    /** Set by the Page loading choice (Settings, Home page): fast page. */
    public static boolean fastPage;
    // Flags the download and locker code reads or sets: titleLocked keeps a download's page title, noSavedName
    // keeps stored names, fromLocker/openLocalFile mark a file opened from the locker.
    public static boolean titleLocked, noSavedName, fromLocker, openLocalFile;
    // Set by the ad filter settings page and the shopping page when they close; reverseLayout
    // swaps the shopping page's two columns.
    public static boolean settingsChanged, refreshOnResume, reverseLayout;
    /**
     * Set when the user exits: 1 ends the process in onDestroy unless a download is running, 2 even
     * during a download. onDestroy puts it back to 0.
     */
    public static int exitMode;
    /** Set by ResultLauncher when a launched activity returns a result. */
    public static boolean returnedFromChild;
    /**
     * Chosen in initUi only when night mode is active: a FilterNightMode when dark mode is forced,
     * otherwise a NightModeHandler that is applied to the page container.
     */
    public static NightMode mediaPlayer;
    /**
     * Cached typeface for the whole UI; applyTypeface loads it only while it is null, and
     * applyFontFace clears it first so a changed font is loaded anew.
     */
    public static Typeface customTypeface;
    /**
     * Replaced with a new PageManager on each onCreate and emptied by destroyAll in onDestroy.
     */
    public static PageManager tabManager;

    private PatternLockGuard patternSearch;
    /**
     * The one search bar that is open (find in page, bookmark search or tab search); each open
     * method dismisses the previous bar before replacing it, unless the same mode is already
     * showing.
     */
    private BaseSearchBar overlayPanel;
    /**
     * Built only when applyIncognito runs with enabled true, so updateAddressFocus checks it for
     * null.
     */
    private View loadingIndicatorView;
    private ToolbarController toolbarController;
    private TabSwipeListener swipeGestures;
    public BrowserBinding viewBinding;
    /**
     * Set while a page plays video in fullscreen; onResume re-enters video mode and
     * onUserLeaveHint enters picture-in-picture only while it is non-null.
     */
    private VideoCallback videoCallback;
    /**
     * Registered only while in picture-in-picture; each mode change unregisters the previous
     * receiver first.
     */
    private BroadcastReceiver pipReceiver;
    /**
     * Despite its name it holds the navigation bar colour captured on the first applyNightMode
     * call; the light branch there restores it.
     */
    private Integer statusBarColor;
    /**
     * Screen brightness saved when video mode starts and written back when it ends.
     */
    private float savedBrightness;
    /**
     * Created on API levels below 30 when fullscreen mode bit 1 is on, and released when that bit
     * is off.
     */
    private SystemUiWatcher orientationLock;
    private SuggestPopup suggestionPopup;
    public LinearLayout.LayoutParams toolbarParams;
    /**
     * Set in onDestroy when the activity is only being recreated, so applyFullscreenMode ignores
     * any later calls on this instance.
     */
    private boolean ignoreLeave;
    private String searchPattern;
    private boolean patternActive;
    /**
     * False while the terms view is shown: back then just finishes the activity and onNewIntent
     * ignores intents.
     */
    private boolean setupComplete;
    /**
     * True when onCreate received saved state; initUi then opens no default tab for a plain
     * intent, and restoreSession clears it when done.
     */
    private boolean restoredFromBundle;
    private TermsAgreementView setupFlow = null;
    public final ResultLauncher<Intent, ActivityResult> activityResultLauncher =
            ResultLauncher.forActivityIntent(this);
    /**
     * True until restoreSession finishes; while it is true newTab keeps a null URL instead of the
     * home URL and, for fa calls, marks the new tab as not enabled.
     */
    private boolean firstLoad = true;

    /**
     * Adds one extra entry (group -1, id 0) to the text selection menu of the address field and
     * search bars, titled with the platform's "websearch" string; choosing it opens the selected
     * text in a new tab.
     */
    private final ActionMode.Callback selectionActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // If looking up the string or adding the item throws, returning false cancels the
            // selection mode instead of showing a broken menu.
            try {
                menu.add(-1, 0, 7, getInstance().getResources()
                        .getIdentifier("websearch", "string", "android"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getGroupId() == -1 && item.getItemId() == 0) {
                // Reads the selection from the open search bar's field when one exists, otherwise
                // from the address field, so start and end index the same text they were taken
                // from.
                EditText input = overlayPanel == null ? viewBinding.urlField
                        : overlayPanel.getEditText();
                int start = input.getSelectionStart(), end = input.getSelectionEnd();
                String text = input.getText().toString().substring(start, end);
                suggestionPopup.dismiss(true);
                newTab(text, false, false);
                return true;
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
        }
    };

    /**
     * Runs at construction, before onCreate, so locale setup and the permission launcher exist
     * before any lifecycle callback needs them.
     */
    public MainActivity() {
        LocaleUtils.init(this);
        activityResultLauncher.registerPermissionLauncher(this);
    }

    /**
     * Builds the swipe handler that the tab swipe listener delegates to when the footer is
     * translucent; applyFooterStyle makes a new one on each call. When a swipe is dismissed it
     * clears the footer frame's padding and makes the swiped view fully opaque again.
     */
    private VerticalSwipeDismissListener createScrollController() {
        VerticalSwipeDismissListener scroll = new VerticalSwipeDismissListener(
                this, new VerticalSwipeDismissListener.SwipeCallback() {
            @Override
            public boolean canStartSwipe() {
                return true;
            }

            @Override
            public void setScrollingEnabled(boolean visible) {

            }

            @Override
            public void onSwipeDismissed(View view, int newState) {
                viewBinding.footerFrame.setPadding(0, 0, 0, 0);
                view.setAlpha(1f);
            }
        });
        // Down-swipe mode off, so this controller only reacts to swipes in its other direction.
        scroll.setDownSwipeMode(false);
        return scroll;
    }

    /**
     * Handles clicks on the main menu built in showMainMenu.
     */
    private final MenuAdapter.OnItemClickListener popupListener = new MenuActionListener(this);

    /**
     * Writes the open tabs to the session directory and then an index of their file names.
     * Example: order [3, 5] in text mode gives names "3.txt" and "5.txt"; only tabs whose
     * needsSave is true rewrite their files, but both names go into the index with the current id.
     * With no tabs nothing is written, and a tab id with no page leaves a null slot, which
     * restoreSession skips.
     */
    protected static void saveSession() {
        if (restartPending) return;
        List<Integer> ids = tabManager.getOrder();
        File session = sessionStore.getHistoryDirectory();
        int tabCount = ids.size();
        if (tabCount > 0) {
            int currentIdx = tabManager.getCurrentId();
            String[] sessionNames = new String[tabCount];
            for (int i = 0; i < tabCount; i++) {
                int tabId = ids.get(i);
                BaseTab tab = tabManager.getTypedPage(tabId);
                if (tab != null) {
                    // The file format depends on pageMainEnabled and newTabMode;
                    // applySwipeSettings clears the session store whenever those change, so files
                    // of both formats are not mixed.
                    if (pageMainEnabled && newTabMode) {
                        if (tab.needsSave()) {
                            sessionStore.writeHistory(tab.saveText(), session, tabId);
                        }
                        sessionNames[i] = tabId + ".txt";
                    } else {
                        if (tab.needsSave()) {
                            sessionStore.writeBundle(tab.saveBundle(), session, tabId);
                        }
                        sessionNames[i] = tabId + ".bundle";
                    }
                    // Cleared so an unchanged tab skips rewriting its file on the next save.
                    tab.setNeedsSave(false);
                }
            }
            // restoreSession reads this index back with readStargonPot.
            sessionStore.writeStargonPot(session, currentIdx, sessionNames);
        }
    }

    public static MainActivity getInstance() {
        return activityRef.get();
    }

    /**
     * Toggles the history page: if it is the top page it is removed and nothing else happens; if
     * another non-tab page is on top, that one is removed and history opens in its place. The
     * first element of getPages is treated as the top page.
     */
    public static void togglePatternPage() {
        List<BasePage> tabs = tabManager.getPages();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof HistoryFragment) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof BaseTab)) {
                removeFirstPage(tabs);
            }
        }
        openPage(16);
    }

    /**
     * Removes the given list's first page and applies the change at once.
     */
    private static void removeFirstPage(List<BasePage> tabs) {
        tabManager.removePage(tabs.get(0));
        tabManager.runActions();
    }

    /**
     * Shows the tab with the given id. While overlay pages are stacked, every non-tab page is
     * queued for removal first. A loaded tab is passed to queueHide; an unloaded placeholder (such
     * as a restored HistoryTab) is loaded with load(true, true). runActions runs even for an
     * unknown id so the queued removals still take effect.
     */
    public static void switchToTab(int id) {
        if (MainActivity.stackDepth > 0)
            for (BasePage tab : tabManager.getPages()) {
                if (!(tab instanceof BaseTab)) {
                    tabManager.removePage(tab);
                }
            }
        BaseTab tab = tabManager.getTypedPage(id);
        if (tab != null) {
            if (tab.isLoaded()) {
                tabManager.queueHide(tab);
            } else {
                tab.load(true, true);
            }
            tabManager.setCurrentId(id);
        }
        tabManager.runActions();
    }

    /**
     * Returns null while any overlay page is stacked over the tabs, unlike getCurrentTab.
     */
    public static WebTabFragment getVisibleBrowserTab() {
        return MainActivity.stackDepth == 0 ? tabManager.getCurrentBrowserPage() : null;
    }

    static WebTabFragment getCurrentTab() {
        return tabManager.getCurrentBrowserPage();
    }

    /**
     * Shows the exit dialog, or with diff false and the per-exit box saved as checked, runs its
     * confirm action at once with the saved choices and never shows it. On confirm the choices are
     * stored, tabs are either cleared or saved, and the activity finishes after the selected
     * cleanups report back.
     */
    public void showExitDialog(boolean diff) {
        DialogItemView pref = new DialogItemView(this);
        CheckBox keepCookie = pref.checkBoxFromResource(2131886217, 10);
        CheckBox historyBox = pref.checkBoxFromResource(2131886211, 10);
        historyBox.setChecked(Settings.isClearHistory());
        CheckBox cacheBox = pref.checkBoxFromResource(2131886210, 10);
        cacheBox.setChecked(Settings.isClearCache());
        CheckBox cookieBox = pref.checkBoxFromResource(2131886209, 10);
        cookieBox.setChecked(Settings.isClearCookie());
        boolean useTheme = Settings.isPerExit();
        CheckBox className = pref.checkBoxFromResource(2131886517, 0);
        className.setChecked(useTheme);
        // During a pending restart the close-tabs box is forced on and greyed out; the history,
        // cache and cookie boxes are not added to the dialog, and cache and cookies are cleared
        // regardless.
        if (restartPending) {
            keepCookie.setChecked(true);
            keepCookie.setEnabled(false);
            keepCookie.setAlpha(0.6f);
        } else {
            keepCookie.setChecked(Settings.isCloseTabs());
            keepCookie.setOnClickListener(v -> keepCookie.setChecked(keepCookie.isChecked()));
        }
        pref.setTitle(getString(2131886296));
        pref.setCancelable(true);
        pref.setClickListeners(v -> {
            // Dismisses only when the dialog was actually shown; in the automatic case it never
            // was.
            if (diff || !useTheme) {
                pref.dismiss();
            }
            if (!restartPending) {
                Settings.setCloseTabs(keepCookie.isChecked());
            }
            Settings.setClearHistory(historyBox.isChecked());
            Settings.setClearCache(cacheBox.isChecked());
            Settings.setClearCookie(cookieBox.isChecked());
            if (!restartPending) {
                // With close-tabs checked the session store is emptied and SessionSaver is
                // started; otherwise the current tabs are saved for the next launch.
                if (keepCookie.isChecked()) {
                    sessionStore.clearHistory();
                    SessionSaver.getInstance().start(getInstance());
                } else {
                    saveSession();
                }
                if (historyBox.isChecked()) {
                    // History is cleared only outside a pending restart and only when its box is
                    // checked.
                    HistoryDatabase.getInstance(getInstance()).clearHistoryRange(4);
                }
            }
            Settings.setPerExit(className.isChecked());
            boolean cache = cacheBox.isChecked() || restartPending,
                    cookie = cookieBox.isChecked() || restartPending;
            // Counts the cleanups still running. Both counts are added before any cleaner starts,
            // so a cleaner that calls back right away cannot reach zero early. Example: cache and
            // cookies both selected gives 2; the first callback brings it to 1 and only the
            // second, at 0, stops the saver, runs shutdown and finishes. With neither selected the
            // count stays 0 and the same steps run at once.
            AtomicInteger pending = new AtomicInteger(0);

            // Finishes once every pending cleanup has reported back
            Runnable exitTask = () -> {
                if (pending.decrementAndGet() == 0) {
                    SessionSaver.stop();
                    AppShutdown.run();
                    MainActivity.exitMode = 1;
                    this.finish();
                }
            };
            if (cache) pending.incrementAndGet();
            if (cookie) pending.incrementAndGet();
            if (pending.get() == 0) {
                SessionSaver.stop();
                AppShutdown.run();
                MainActivity.exitMode = 1;
                this.finish();
            } else {
                BrowserDataCleaner cleaner = new BrowserDataCleaner(getInstance());
                if (cache) cleaner.clearCacheThen(exitTask);
                if (cookie) cleaner.clearCookiesThen(exitTask);
            }
        }, v -> pref.dismiss());

        // Automatic mode: perform the confirm action now instead of showing the dialog.
        if (!diff && useTheme) {
            pref.performFirstClick();
            return;
        }
        // Rows are added in this order; in a pending restart only the close-tabs and per-exit
        // boxes appear.
        pref.addExtraView(keepCookie);
        if (!restartPending) {
            pref.addExtraView(historyBox);
            pref.addExtraView(cacheBox);
            pref.addExtraView(cookieBox);
        }
        pref.addExtraView(className);
        pref.show();
    }

    /**
     * Binds the toolbar and address-bar handlers and reads the refresh and suggestion settings.
     * initUi posts it, so it runs after the session has been restored and the first tab created.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        viewBinding.swipeRefresh.setDistanceToTriggerSync(Settings.getRefreshSens());
        viewBinding.swipeRefresh.setSuperEnable(Settings.isRefreshSwitch());
        MainActivity.fullscreenEnabled = Settings.isPostTopSwitch();
        SuggestPopup.historyEnabled = Settings.isHSuggestion();
        SuggestPopup.onlineEnabled = Settings.isSSuggestion();
        viewBinding.leftIcon.setOnClickListener(this);
        viewBinding.rightIconC.setOnClickListener(this);
        viewBinding.iconC.setOnClickListener(this);
        viewBinding.rightIconB.setOnClickListener(this);
        viewBinding.rightIconD.setOnClickListener(this);
        viewBinding.rightIconA.setOnClickListener(this);
        viewBinding.iconE.setOnClickListener(this);
        toolbarController.bind();
        viewBinding.leftImage.setOnClickListener(this);
        viewBinding.iconF.setOnClickListener(this);
        viewBinding.divider.setOnClickListener(this);
        viewBinding.bookmarkView.setOnClickListener(this);
        viewBinding.bookmarkView.setOnLongClickListener(this);
        viewBinding.iconA.setOnClickListener(this);
        viewBinding.iconB.setOnClickListener(this);
        viewBinding.iconB.setOnLongClickListener(this);
        viewBinding.iconH.setOnClickListener(this);
        viewBinding.iconI.setOnClickListener(this);
        viewBinding.iconG.setOnClickListener(this);
        viewBinding.iconD.setOnClickListener(this);
        viewBinding.urlField.setOnLongClickListener(this);
        viewBinding.divider.setOnLongClickListener(this);
        viewBinding.softKey.setOnTouchListener(swipeGestures);
        viewBinding.urlField.setOnTouchListener((view, event) -> {
            // Lifting a finger on the address field closes an open overlay page unless
            // featureFlags bit 2 is set. Returning false lets the field still handle the touch
            // itself.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && (featureFlags & 2) != 2) {
                closeOverlayPage();
            }
            return false;
        });
        viewBinding.urlField.setOnEditorActionListener((view, actionId, event) -> {
            // Handles IME_ACTION_GO, any action with no key event, and the Enter key. Example: a
            // Done action with a null event is handled; a Done action from another key event is
            // passed on.
            if (actionId != EditorInfo.IME_ACTION_GO && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            String url = view.getText().toString().trim();
            // An empty field loads nothing and moves focus to the page container instead.
            if (!url.isEmpty()) loadInput(url);
            else viewBinding.leftFrame.requestFocus();
            return true;
        });
        viewBinding.urlField.setOnFocusChangeListener((v, focus) -> {
            // The URL is read before the focus UI changes; a blank tab gives null, so on focus the
            // text is left as it is and on losing focus the field is emptied.
            WebTabFragment tab = getCurrentTab();
            String getUrl = null;
            if (tab != null && !tab.isBlank()) getUrl = tab.getDisplayUrl();
            updateAddressFocus(focus);
            if (focus) {
                if (getUrl != null) {
                    viewBinding.urlField.setText(getUrl);
                    viewBinding.urlField.selectAll();
                }
                // The search engine icon is loaded from Settings the first time the field gains
                // focus; showEngineMenu sets it later when the engine changes.
                if (viewBinding.iconD.getDrawable() == null) {
                    int icon = new SearchEngines().getEngineIconId(Settings.getOffer());
                    viewBinding.iconD.setImageResource(icon);
                }
                viewBinding.iconD.setVisibility(View.VISIBLE);
                viewBinding.leftIcon.setVisibility(View.INVISIBLE);
                viewBinding.iconI.setVisibility(View.VISIBLE);
            } else {
                keyboardHidden(viewBinding.urlField);
                viewBinding.urlField.setText(getUrl);
                viewBinding.iconD.setVisibility(View.GONE);
                viewBinding.iconI.setVisibility(View.GONE);
                viewBinding.leftIcon.setVisibility(View.VISIBLE);
            }
        });
        viewBinding.urlField.setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void initUi() {
        // A non-null setupFlow means this call ends the terms flow, so setup is marked complete
        // and back navigation works normally from here on.
        if (setupFlow != null) {
            setupComplete = true;
            setupFlow = null;
        }
        // The binding must be inflated before any viewBinding access below.
        viewBinding = BrowserBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());
        // Below API 30 a decor-view layout listener is registered; on newer versions the keyboard
        // height comes from the inset listener below. onDestroy unregisters the listener on every
        // version.
        if (Build.VERSION.SDK_INT < 30) {
            PageTools.registerLayoutListener(getWindow()
                    .getDecorView());
        }
        // Pads the root by the system insets. On API 30+ the bottom pad is the larger of the two
        // inset kinds (48 vs 0 gives 48), and that second bottom value is handed to PageTools.
        ViewCompat.setOnApplyWindowInsetsListener(viewBinding.getRoot(), (view, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.systemBars()), extra;
            if (Build.VERSION.SDK_INT >= 30) {
                extra = insets.getInsets(WindowInsetsCompat.Type.ime());
                view.setPadding(inset.left, inset.top, inset.right, Math.max(inset.bottom, extra.bottom));
                PageTools.updateKeyboardState(extra.bottom);
            } else
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            return insets;
        });
        bottomCombined = Settings.isTCombine();
        // Page colour sync is created only for theme mode 1 with the address bar at the top.
        if (Settings.isWebTheme() && Settings.mode == 1 && !bottomCombined)
            WebTabFragment.pageColorSync = new StatusBarTheme(this);

        pageMainEnabled = Settings.isSwipeSwitch();
        newTabMode = Settings.hasSavedPages();
        swipeEnabled = Settings.isLinkSwitch();
        searchPattern = Settings.getPattern();
        // Locks the screen behind the saved pattern if one is set.
        startPatternLock();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        toolbarParams = (LinearLayout.LayoutParams) viewBinding.linearContainer.getLayoutParams();
        scrollBarEnabled = Settings.isScrollBarSwitch();
        featureFlags = Settings.getFullScreen1();
        privateMode = Settings.isSecretSwitch();
        suggestionPopup = new SuggestPopup(this, viewBinding.urlField);
        // Attaches FooterBehavior to the swipe-refresh container so it reacts to scrolling inside
        // the coordinator layout.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewBinding.swipeRefresh.getLayoutParams();
        params.setBehavior(new FooterBehavior(this, null));
        WebTabFragment.backgroundPlay = Settings.isBackgroundPlay();
        if (MainActivity.pageMainEnabled)
            BrowserWebView.setForceEdge(Settings.isPagerForceEdge());
        // In right-to-left locales the directional toolbar icons are mirrored.
        if (LocaleUtils.isRtl()) {
            viewBinding.rightIconC.setRotationY(180f);
            viewBinding.iconC.setRotationY(180f);
            viewBinding.rightIconB.setRotationY(180f);
            viewBinding.rightIconD.setRotationY(180f);
            viewBinding.rightIconA.setRotationY(180f);
            viewBinding.iconB.setRotationY(180f);
        }
        // Created before applyFooterStyle and applyFooterSize below, which use it.
        toolbarController = new ToolbarController(Settings.getBOrder0());
        // Swiping on the toolbar switches tabs only when more than one tab exists; the switch is
        // posted so it runs after the touch event is finished.
        swipeGestures = new TabSwipeListener(new TabSwipeListener.SwipeCallback() {
            @Override
            public boolean canSwipe() {
                return tabManager.getOrderCount() > 1;
            }

            @Override
            public void onTabSwiped(int id) {
                mainHandler.post(() -> switchToTab(id));
            }
        });
        // With the address bar at the top, the toolbar scroll flags are set, the bar gets the
        // swipe listener and the footer is updated; otherwise the bar is moved into the footer.
        if (!bottomCombined) {
            updateToolbarScroll(false);
            viewBinding.addAppBar.setOnTouchListener(swipeGestures);
            FooterBehavior.updateFooterLater(null);
        } else {
            setBarCombinedLayout(true);
        }
        NightMode.mode = Settings.getDarkMode();
        applyFooterStyle();
        applyFooterSize();
        applyIncognito(restartPending, false);
        viewBinding.rightFrame.addView(suggestionPopup.getContainer());
        viewBinding.bottomFrame.setOnClickListener(this);
        // Takes the launch text from EXTRA_TEXT, then the data URI, then the "query" extra.
        // Non-empty text gives type 1 (open it), empty text or an assist intent gives 2 (new start
        // tab), and a plain launch gives 0 (restore only), or -1 when restored from saved state.
        // Example: a shared link gives 1; an empty share gives 2.
        Intent intent = getIntent();
        String text = null;
        int tabType = -1;
        if (intent != null) {
            text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) {
                Uri uri = intent.getData();
                if (uri != null) {
                    text = uri.toString();
                } else if (intent.getExtras() != null) {
                    text = intent.getExtras().getString("query");
                }
            }
            if (text != null) {
                tabType = text.isEmpty() ? 2 : 1;
            } else if (Objects.equals(intent.getAction(), Intent.ACTION_ASSIST)) {
                tabType = 2;
            } else {
                tabType = restoredFromBundle ? -1 : 0;
            }
        } else if (!restoredFromBundle) {
            tabType = 0;
        }
        // Later getIntent calls see null, so this launch text is handled only once; the local copy
        // is still used below for the widget check.
        setIntent(null);
        // Night mode is set up before the session is restored so restored pages start with it
        // applied.
        if (NightMode.isNightActive()) {
            NightMode.loadDarkFlags();
            if (NightMode.isDarkForced()) {
                mediaPlayer = new FilterNightMode(NightMode.mode);
            } else {
                mediaPlayer = new NightModeHandler(NightMode.mode);
                mediaPlayer.applyNightGroup(viewBinding.leftFrame, true);
            }
            applyNightMode(NightMode.mode == 1, null);
        }
        // The page container is attached before restoreSession, which adds tabs to it.
        WebTabFragment.attachContainer(viewBinding.leftFrame);
        // Runs the restore with the tab type and launch text worked out above.
        restoreSession(tabType, text);
        // Launches from the widget also focus the address bar and ask for the keyboard.
        if (intent != null && intent.getBooleanExtra("fromWidget", false)) {
            focusAddressBar();
        }
        // Posted so the listeners are bound only after the restore and first tab creation above
        // have run.
        mainHandler.post(this::setupListeners);
    }

    /**
     * Maps each view id bound in setupListeners to its action; several ids share an action, such
     * as the two that open the main menu and the two that reload.
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == 2131362247) {
            onBackPressed();
        } else if (viewId == 2131362555) {
            toggleTabList();
        } else if (viewId == 2131362605 || viewId == 2131362271) {
            showMainMenu(v);
        } else if (viewId == 2131362210) {
            goHome();
        } else if (viewId == 2131362400) {
            goForward();
        } else if (viewId == 2131362522) {
            toggleBookmarks();
        } else if (viewId == 2131362185) {
            toggleWarningPage();
        } else if (viewId == 2131362397 || viewId == 2131362670) {
            reloadOrClear(false);
        } else if (viewId == 2131362395 || viewId == 2131361996) {
            handleSiteButton();
        } else if (viewId == 2131361920 || viewId == 2131362422) {
            onBookmarkButton();
        } else if (viewId == 2131362374) {
            scrollToTop();
        } else if (viewId == 2131361963 || viewId == 2131362656) {
            showTabOptions();
        }
    }

    /**
     * Returns true to consume the long press, except for the id that focuses the address field,
     * which returns false so the field's own long-press handling still runs.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == 2131362210) {
            loadInput(Settings.getHomeUrl());
        } else if (id == 2131362555) {
            newTab(null, false, true);
        } else if (id == 2131362425) {
            if (!viewBinding.urlField.isFocused()) {
                viewBinding.urlField.requestFocus();
            }
            return false;
        } else if (id == 2131362374) {
            viewBinding.divider.setVisibility(View.INVISIBLE);
        } else if (id == 2131362397) {
            // A long action stored for the reload slot runs as on the other slots.
            if (toolbarController.getItem(1).getLongAction() > 0) toolbarController.onLongClick(v);
            else reloadOrClear(true);
        } else if (id == 2131361920 && !viewBinding.bookmarkView.isBookmarked()) {
            addBookmark();
        }
        return true;
    }

    /**
     * A long press on back runs the action chosen for it on the bottom-bar settings page (the back
     * history by default) instead of going back.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            toolbarController.runSelected();
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Restores saved tabs, then opens a tab according to type: 1 opens the given text, 2 opens a
     * start tab, 0 opens nothing. A background task cleans the session directory first unless a
     * restart is pending. At least two files are needed (the index plus one tab), otherwise any
     * type but 1 becomes 2. Example: type 0 with files for tabs 3 and 5 restores both and makes
     * the saved current tab visible.
     */
    void restoreSession(int type, String intent) {
        File session = sessionStore.getHistoryDirectory();
        if (!restartPending)
            RequestHeaderCache.executor.execute(() -> CacheCleaner.clean(session));
        if (!startupDone) {
            startupDone = true;
            // Once per process, with close-tabs on and a normal last exit, the saved tabs are
            // dropped; after a crash or a system kill they are kept.
            if (!restartPending && !restoredFromBundle && Settings.isCloseTabs() && !wasAbnormalExit()) {
                sessionStore.clearHistory();
                SessionSaver.getInstance().start(this);
            }
        }
        File[] files = session.exists() ? session.listFiles() : null;
        if (files != null && files.length > 1) {
            AnnotatedParams state = sessionStore.readStargonPot(session);
            if (state != null) {
                tabCounter = state.getSize();
                if (!restartPending) {
                    String current = state.getName();
                    String[] urls = state.getValues();
                    // When a new tab will be opened (type 1 or 2) the id is set to -1000, which
                    // matches no saved tab, so every restored tab stays a placeholder and the new
                    // tab becomes current.
                    pendingTabId = Integer.parseInt(type < 1 ? current : "-1000");
                    if (urls != null) {
                        for (String url : urls) {
                            if (url != null) restoreTab(url);
                        }
                        // Applies all the queued restores before the saved current id is set.
                        tabManager.runActions();
                        tabManager.setCurrentId(Integer.parseInt(current));
                    }
                } else {
                    // With a restart pending, no tabs are restored and a new tab is opened
                    // instead: with the text when there is some, otherwise a start tab.
                    type = intent != null ? 1 : 2;
                }
            }
            // Updates the tab counter in the toolbar to the restored count.
            setTabCount(tabManager.getOrderCount());
        } else if (type != 1) {
            type = 2;
        }
        if (type != 0) {
            if (type == 1) {
                closeOverlayPage();
                newTab(intent, true, false);
            } else if (type == 2) {
                // startPageMode 2 opens the home URL; mode 0 opens a tab with privateMode set true
                // just for the newTab call, then puts the old value back; other modes open a tab
                // without a URL.
                if (WebTabFragment.startPageMode == 2) {
                    newTab(Settings.getHomeUrl(), false, true);
                } else {
                    boolean pri = privateMode;
                    if (WebTabFragment.startPageMode == 0) privateMode = true;
                    newTab(null, false, true);
                    privateMode = pri;
                }
            }
        } else {
            // Type 0 only hides the progress bar and leaves the restored tabs as they are.
            hideProgress(false);
        }
        // From here on newTab uses the home URL for tabs opened without a URL.
        this.firstLoad = false;
        restoredFromBundle = false;
    }

    private void restoreTab(String saveName) {
        // The tab id is the file name before the first dot, so "7.bundle" gives 7; a name without
        // a dot makes the substring call throw.
        int id = Integer.parseInt(saveName.substring(0, saveName.indexOf(".")));
        // Unboxes pendingTabId, which restoreSession set just before the loop.
        boolean current = pendingTabId == id;
        FileItemOptions pageState = new FileItemOptions();
        // Only the current tab loads now. Every other tab becomes a detached HistoryTab placeholder
        // with deferred loading, and switchToTab loads it on first use.
        pageState.setCount(current ? 0 : 1);
        pageState.setName(saveName);
        if (!current) {
            HistoryTab newTab = new HistoryTab();
            newTab.setPageInfo(pageState);
            tabManager.registerPage(newTab, id);
        } else {
            BaseTab newTab = new WebTabFragment();
            newTab.setPageInfo(pageState);
            tabManager.attachPageView(viewBinding.leftFrame, newTab, id);
        }
        // Appended in saved order, so the order matches the index.
        tabManager.addToOrder(id, true);
    }

    public SuggestPopup getSuggestionPopup() {
        return suggestionPopup;
    }

    /**
     * Applies the footer settings: closes an open search bar, updates FooterBehavior flags and
     * sets the toolbar height to 35 dp scaled by the size percent. Example: at 3 px per dp and
     * size 80, 105 px becomes 84 px. Opacity 100 uses the theme background with no swipe delegate;
     * anything lower uses a translucent background, capped at 20 in night mode, plus a fresh swipe
     * controller.
     */
    private void applyFooterStyle() {
        if (overlayPanel != null) closeOverlayPanel();
        int opa = Settings.getBottomOpa();
        NightMode.setForcedDark(NightMode.mode != 0);
        FooterBehavior.autoHide = !Settings.isFixSwitch();
        FooterBehavior.fullscreen = opa != 100;
        toolbarParams.height = Settings.dpToPx(35f) * Settings.getBottomSize() / 100;
        viewBinding.linearContainer.requestLayout();
        if (opa == 100) {
            viewBinding.softKey.setBackgroundResource(sessionStore.getThemeResourceId(2130968697));
            swipeGestures.setTouchDelegate(null);
        } else {
            if (NightMode.isNightActive())
                setFooterBackground(viewBinding.softKey, Math.min(20, opa));
            else
                setFooterBackground(viewBinding.softKey, opa);
            VerticalSwipeDismissListener scroll = createScrollController();
            swipeGestures.setTouchDelegate(scroll);
        }
    }

    /**
     * Builds a solid background from one theme colour used at both gradient ends, with alpha opa /
     * 100 × 255. Example: opa 60 gives 153. The alpha is stored in FooterBehavior for later use.
     */
    private static void setFooterBackground(View view, int opa) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                sessionStore.getThemeData(2130968698), sessionStore.getThemeData(2130968698)
        });
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setAlpha((int) (opa / 100.0F * 255.0F));
        view.setBackground(gd);
        FooterBehavior.backgroundAlpha = gd.getAlpha();
    }

    /**
     * Opens bookmark search, or just shows the keyboard if a search bar in mode 1 is already open;
     * any other bar is dismissed first.
     */
    public void openBookmarkSearch(BookmarkFragment page) {
        BaseSearchBar panel = overlayPanel;
        if (panel != null) {
            if (panel.isModeActive(1)) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismissBar();
        }
        overlayPanel = new HistorySearchBar(this, viewBinding.addAppBar);
        overlayPanel.open(page, null);
        overlayPanel.getEditText().setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    /**
     * Same as openBookmarkSearch but for the tab switcher, with mode 3.
     */
    public void openTabSearch(TabSwitcherFragment page) {
        BaseSearchBar panel = overlayPanel;
        if (panel != null) {
            if (panel.isModeActive(3)) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismissBar();
        }
        overlayPanel = new BrowserSearchBar(this, viewBinding.addAppBar);
        overlayPanel.open(page, null);
        overlayPanel.getEditText().setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    /**
     * Opens find-in-page on the current tab. An open find bar is reused only when saved is empty;
     * with saved text it is replaced so that text goes into a new bar. saved must be non-null when
     * a bar is open. The overlay page is closed on a later pass so the page is visible behind the
     * bar.
     */
    public void openFindInPage(String saved) {
        BaseSearchBar panel = overlayPanel;
        if (panel != null) {
            if (panel.isModeActive(0) && saved.isEmpty()) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismissBar();
        }
        overlayPanel = new WebFindBar(this, viewBinding.addAppBar);
        overlayPanel.open(getCurrentTab(), saved);
        overlayPanel.getEditText().setCustomSelectionActionModeCallback(selectionActionCallback);
        mainHandler.post(MainActivity::closeOverlayPage);
    }

    /**
     * Removes the page when it can be closed and applies the change; otherwise discards the queued
     * actions, including any the caller queued, and returns false.
     */
    private static boolean closePage(int id) {
        BasePage tab = tabManager.getPage(id);
        if (tab != null && tab.isClosable()) {
            tabManager.removePage(tab);
            tabManager.runActions();
            return true;
        } else {
            tabManager.clearActions();
            return false;
        }
    }

    /**
     * Returns true when nothing was closed (no tabs, no current page, or a page that refuses to
     * close); closeTab and handleBack then move the task to the back. tabCount is read before
     * removal, so when two or more tabs existed, the page that becomes current is passed to
     * queueHide.
     */
    private static boolean closeCurrentTab() {
        int tabCount = tabManager.getOrderCount();
        if (tabCount > 0) {
            BasePage prev = tabManager.getCurrentPage();
            if (prev != null) {
                int id = prev.getPosition();
                tabManager.removeFromOrder(id);
                if (closePage(id)) {
                    if (tabCount > 1) {
                        prev = tabManager.getCurrentPage();
                        if (prev != null) {
                            tabManager.queueHide(prev);
                            tabManager.runActions();
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * If an overlay page was open, closing it is the whole action. Otherwise a visible tab in load
     * state 1 is moved to state 2; any other state goes forward in the tab's history.
     */
    public static void goForward() {
        if (!closeOverlayPage()) {
            WebTabFragment tab = getVisibleBrowserTab();
            if (tab != null) {
                if (tab.getLoadState() == 1)
                    tab.setLoadState(2, MainActivity.pageMainEnabled);
                else tab.goForward();
            }
        }
    }

    /**
     * Applies the font setting everywhere: a "default" path means the system font. Without a
     * custom font, customTypeface is set to DEFAULT only long enough to reset the content views
     * and then cleared, so later setContentView calls apply nothing. Each web tab then gets the
     * same SettingItem, or null for the default.
     */
    private void applyFontFace() {
        SettingItem ff = Settings.getFontStyle();
        if (ff != null && !ff.getPath().isEmpty()) {
            if (ff.getPath().equals("default"))
                ff = null;
        }
        MainActivity.customTypeface = null;
        if (ff == null) {
            MainActivity.customTypeface = Typeface.DEFAULT;
            GeneralUtils.applyTypefaceToTextViews(viewBinding.contentFrame);
            MainActivity.customTypeface = null;
        } else {
            applyTypeface(ff);
        }
        if (BlankPageView.hasInstance())
            BlankPageView.getInstance().refresh();
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                ((WebTabFragment) tab).setFontFace(ff);
            }
        }
    }

    /**
     * Loads the typeface only when none is cached. A font from another package is read from that
     * package's assets, under "fonts/" for one package prefix; otherwise the path is read as a
     * file. Any load failure leaves the cache null. The root view is updated whenever the binding
     * exists.
     */
    private void applyTypeface(SettingItem ff) {
        if (MainActivity.customTypeface == null) {
            if (ff == null) {
                return;
            }
            try {
                if (!ff.getPackageName().isEmpty()) {
                    String dir = ff.getPackageName().startsWith("com.monotype.") ? "fonts/" : "";
                    Context targetContext = createPackageContext(ff.getPackageName(), 0);
                    MainActivity.customTypeface = Typeface.createFromAsset(targetContext.getAssets(), dir + ff.getPath());
                } else {
                    MainActivity.customTypeface = Typeface.createFromFile(ff.getPath());
                }
            } catch (Exception ignored) {
            }
        }
        if (viewBinding != null) {
            GeneralUtils.applyTypefaceToTextViews(viewBinding.getRoot());
        }
    }

    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    /**
     * Maps a page flag to a new page; any other flag returns null. Non-tab pages get the negative
     * flag as their id, so the bookmark page (12) is registered as -12, which toggleBookmark looks
     * up.
     */
    private static BasePage createPage(int nextFlag) {
        BasePage tab = null;
        switch (nextFlag) {
            case 10:
                tab = new WebTabFragment();
                break;
            case 11:
                tab = new TabSwitcherFragment();
                break;
            case 12:
                tab = new BookmarkFragment();
                break;
            case 14:
                tab = new ImageDownloadFragment();
                break;
            case 15:
                tab = new DownloadListFragment();
                break;
            case 16:
                tab = new HistoryFragment();
                break;
            case 20:
                tab = new BrowserMenuFragment();
                break;
        }
        return tab;
    }

    /** Opens the history page (HistoryFragment). */
    public static void openHistory() {
        openPage(16);
    }

    /**
     * Creates the page on a later main-thread pass. Flag 10 adds a new web tab with the next tab
     * id; any other flag attaches an overlay page and turns off pull-to-refresh while it is open.
     * The activity is fetched when the task runs, not when it is posted.
     */
    public static void openPage(int nextFlag) {
        mainHandler.post(() -> {
            BasePage tab = createPage(nextFlag);
            if (nextFlag == 10) {
                tabManager.addToOrder(++tabCounter, true);
                tabManager.attachPageView(activityRef.get().viewBinding.leftFrame, tab, tabCounter);
            } else {
                activityRef.get().viewBinding.swipeRefresh.setEnabled(false);
                tabManager.attachPageView(activityRef.get().viewBinding.leftFrame, tab, -nextFlag);
            }
            tabManager.runActions();
        });
    }

    /**
     * Posts a font-size update to every web tab.
     */
    public static void applyFontSize() {
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                mainHandler.post(((WebTabFragment) tab)::applyFontSize);
            }
        }
    }

    /**
     * Applies the autoplay setting to every web tab.
     */
    private static void applyAutoPlay(boolean enabled) {
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                ((WebTabFragment) tab).setAutoPlay(enabled);
            }
        }
    }

    /**
     * Applies the bold-font setting to every web tab.
     */
    private static void applyBoldFont() {
        boolean bold = Settings.isFontBold();
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                ((WebTabFragment) tab).setBoldFont(bold, true);
            }
        }
    }

    /**
     * Posts the safe-browsing change to each web tab's WebView; the setting is read when each task
     * runs.
     */
    private static void applySafeBrowsing() {
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                WebTabFragment b = (WebTabFragment) tab;
                b.getWebView().post(() -> b.applySafeBrowsing(Settings.isSafeBrowsing()));
            }
        }
    }

    /**
     * Removes only the first non-tab page in getPages order, and only while pages are stacked.
     */
    public static void closeTopPage() {
        if (MainActivity.stackDepth != 0) {
            for (BasePage tab : tabManager.getPages()) {
                if (!(tab instanceof BaseTab)) {
                    tabManager.removePage(tab);
                    tabManager.runActions();
                    break;
                }
            }
        }
    }

    /**
     * Hides the keyboard only when it is serving the given view.
     */
    public static void keyboardHidden(View view) {
        if (inputMethodManager.isActive(view)) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Toggles the bookmarks page with the same rules as togglePatternPage.
     */
    public void toggleBookmarks() {
        keyboardHidden(viewBinding.urlField);
        List<BasePage> tabs = tabManager.getPages();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof BookmarkFragment) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof BaseTab)) {
                removeFirstPage(tabs);
            }
        }
        openPage(12);
    }

    /**
     * Closes an open menu page (the browser menu or another non-tab page on top), as the ad panel
     * does before it opens the ad filter settings.
     */
    public static void dismissMenus() {
        if (tabManager == null) return;
        List<BasePage> tabs = tabManager.getPages();
        if (!tabs.isEmpty() && !(tabs.get(0) instanceof BaseTab)) {
            removeFirstPage(tabs);
        }
    }

    /**
     * Toggles the browser menu page with the same rules as togglePatternPage.
     */
    public void toggleWarningPage() {
        keyboardHidden(viewBinding.urlField);
        List<BasePage> tabs = tabManager.getPages();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof BrowserMenuFragment) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof BaseTab)) {
                removeFirstPage(tabs);
            }
        }
        openPage(20);
    }

    /**
     * Toggles the tab switcher; the keyboard is hidden only when the address field has focus.
     */
    public void toggleTabList() {
        if (viewBinding.urlField.isFocused()) {
            keyboardHidden(viewBinding.urlField);
        }
        List<BasePage> tabs = tabManager.getPages();
        if (!tabs.isEmpty()) {
            BasePage tab = tabs.get(0);
            if (tab instanceof TabSwitcherFragment) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tab instanceof BaseTab)) {
                removeFirstPage(tabs);
            }
        }
        openPage(11);
    }

    /**
     * Opens the tab options dialog for the current web tab, if there is one.
     */
    private static void showTabOptions() {
        WebTabFragment tab = getCurrentTab();
        if (tab == null) return;
        new TabOptionsDialog(activityRef.get(), tab).show();
    }

    /**
     * Handles intents delivered to the running activity once setup is complete, reading text in
     * the same order as initUi. Empty text or an assist intent opens a start tab. Other text opens
     * a new tab; a launcher intent or content text sets freshLaunch, and the current tab is closed
     * first when it was itself opened from outside. The new tab is locked unless freshLaunch is
     * set.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (setupComplete && intent != null) {
            String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) {
                final Uri uri = intent.getData();
                if (uri != null) {
                    text = uri.toString();
                } else if (intent.getExtras() != null) {
                    text = intent.getExtras().getString("query");
                }
            }
            if (text != null && text.isEmpty()) {
                LifecycleTracker.markExternal();
                newTab(null, false, true);
            } else if (text != null) {
                LifecycleTracker.markExternal();
                if (intent.getAction() != null) {
                    if (intent.getAction().equals(Intent.ACTION_MAIN)) {
                        freshLaunch = true;
                    } else if (text.startsWith("content")) {
                        freshLaunch = true;
                    }
                    if (tabManager.getOrderCount() > 0) {
                        BaseTab t = tabManager.getCurrentPageLayer();
                        if (t instanceof WebTabFragment && ((WebTabFragment) t).isExternalLaunch()) {
                            closeTab(false);
                        }
                    }
                }
                newTab(text, !freshLaunch, false);
            } else if (intent.getAction() != null
                    && intent.getAction().equals(Intent.ACTION_ASSIST)) {
                LifecycleTracker.markExternal();
                newTab(null, false, true);
            }
            if (intent.getBooleanExtra("fromWidget", false)) {
                focusAddressBar();
            }
        }
    }

    /**
     * Applies results from the layout settings screens. Each "<key>@" extra marks that "<key>"
     * changed. Example: "tCombine@" true with "tCombine" 1 while bottomCombined is false stores
     * the choice, resets the page colour and moves the bar into the footer. The footer style and
     * size are reapplied only when something changed, but the footer update runs for any "bar"
     * intent.
     */
    public void applyLayoutSettings(Intent it) {
        if (it != null) {
            if (it.getBooleanExtra("bar", false)) {
                boolean change = false;
                if (it.getBooleanExtra("tFixSwitch@", false)) {
                    Settings.setTFixSwitch(it.getBooleanExtra("tFixSwitch", false));
                    updateToolbarScroll(true);
                    change = true;
                }
                if (it.getBooleanExtra("tCombine@", false)) {
                    boolean comb = it.getIntExtra("tCombine", 0) == 1;
                    if (comb != bottomCombined) {
                        bottomCombined = comb;
                        Settings.setTCombine(comb);
                        StatusBarTheme sync = WebTabFragment.pageColorSync;
                        if (sync != null)
                            sync.resetColor();
                        setBarCombinedLayout(bottomCombined);
                        change = true;
                    }
                }
                if (it.getBooleanExtra("fixSwitch@", false)) {
                    Settings.setFixSwitch(it.getBooleanExtra("fixSwitch", false));
                    change = true;
                }
                if (it.getBooleanExtra("bottomSize@", false)) {
                    Settings.setBottomSize(it.getIntExtra("bottomSize", Settings.getBottomSize()));
                    Settings.setBottomOpa(it.getIntExtra("bottomOpa", Settings.getBottomOpa()));
                    change = true;
                }
                if (change) {
                    applyFooterStyle();
                    applyFooterSize();
                }
                FooterBehavior.updateFooterLater(null);
            }
            if (it.getBooleanExtra("swipeSwitch", false)) {
                boolean beforeb = Settings.hasSavedPages();
                boolean bb = it.getBooleanExtra("page_main", beforeb),
                        beforea = Settings.isSwipeSwitch(),
                        a = it.getBooleanExtra("swipe", beforea),
                        ac = a != beforea, bc = beforeb != bb;
                // Stores only the switches that changed, then resets tabs through
                // applySwipeSettings, which also empties the session store.
                if (ac || bc) {
                    if (ac) Settings.setSwipeSwitch(a);
                    if (bc) Settings.setPageMain(bb);
                    // The message is shown for any change made while swipe was off before,
                    // including a change to page_main alone.
                    if (!beforea) sessionStore.showMessage(2131886642);
                    applySwipeSettings(a, bb);
                }
            }
            if (it.getBooleanExtra("forceSwitch", false)) {
                Settings.setForceSwitch(it.getBooleanExtra("force", Settings.isForceSwitch()));
                applyForceZoom();
            }
            if (it.getBooleanExtra("scrollBarSwitch", false)) {
                scrollBarEnabled = it.getBooleanExtra("scrollBar", Settings.isScrollBarSwitch());
                Settings.setScrollBarSwitch(scrollBarEnabled);
                refreshTabSettings();
            }
            if (it.getBooleanExtra("font", false)) {
                if (it.getBooleanExtra("fontSize", false)) {
                    // 100 is used when the size extra is missing.
                    Settings.setFontSize(it.getIntExtra("fontS", 100));
                    WebTabFragment.textZoom = it.getIntExtra("fontS", 100);
                    applyFontSize();
                }
                if (it.getBooleanExtra("fontStyle", false)) {
                    Settings.setFontStyle((SettingItem) it.getSerializableExtra("fontFace"));
                    // Font face and bold are posted so the setting is stored before tabs read it.
                    mainHandler.post(this::applyFontFace);
                }
                if (it.getBooleanExtra("fontBold", false)) {
                    Settings.setFontBold(it.getBooleanExtra("fontB", Settings.isFontBold()));
                    mainHandler.post(MainActivity::applyBoldFont);
                }
            }
            if (it.getBooleanExtra("autoPlayUpdate", false)) {
                mainHandler.post(() -> applyAutoPlay(Settings.isAutoPlay()));
            }
            if (it.getBooleanExtra("webSettingUpdate", false)) {
                boolean play = Settings.isWebTheme();
                // Page colour sync starts only for theme mode 1 with the bar at the top; turning
                // the setting off resets the colour and drops the sync.
                if (play && WebTabFragment.pageColorSync == null && !bottomCombined) {
                    if (Settings.mode == 1) {
                        WebTabFragment.pageColorSync = new StatusBarTheme(this);
                        WebTabFragment tab = getCurrentTab();
                        if (tab != null) tab.updatePageColor(true);
                    }
                } else if (!play) {
                    StatusBarTheme sync = WebTabFragment.pageColorSync;
                    if (sync != null) {
                        sync.resetColor();
                        WebTabFragment.pageColorSync = null;
                    }
                }
                refreshTabSettings();
            }
            if (it.getBooleanExtra("finish", false)) {
                finish();
            }
        }
    }

    /**
     * diff true moves the address bar from the collapsing toolbar into the footer (at index 0),
     * removes its swipe listener and puts the progress bar at the bottom; false reverses this. The
     * suggestion popup reads bottomCombined rather than diff, so callers set that field first.
     */
    private void setBarCombinedLayout(boolean diff) {
        FrameLayout.LayoutParams param =
                (FrameLayout.LayoutParams) viewBinding.progressBar.getLayoutParams();
        if (diff) {
            setFullscreenLayout(true);
            viewBinding.collapsingToolbar.removeView(viewBinding.addAppBar);
            viewBinding.softKey.addView(viewBinding.addAppBar, 0);
            viewBinding.addAppBar.setOnTouchListener(null);
            param.gravity = Gravity.BOTTOM;
        } else {
            viewBinding.softKey.removeView(viewBinding.addAppBar);
            viewBinding.collapsingToolbar.addView(viewBinding.addAppBar);
            setFullscreenLayout(false);
            viewBinding.addAppBar.setOnTouchListener(swipeGestures);
            param.gravity = Gravity.TOP;
        }
        viewBinding.progressBar.setLayoutParams(param);
        suggestionPopup.setInverted(bottomCombined);
    }

    /**
     * true hides the top app bar: it scrolls on the next layout, is collapsed without animation,
     * and after layout is hidden and moved up by its scroll range; with featureFlags bit 1, the
     * divider gets a 28 dp margin and a combined address bar is hidden. false shows the top bar
     * again when it is not combined, makes the address bar visible and restores the divider
     * margin.
     */
    private void setFullscreenLayout(boolean restore) {
        ViewGroup.MarginLayoutParams lP = (FrameLayout.LayoutParams) viewBinding.divider.getLayoutParams();
        if (restore) {
            if ((featureFlags & 1) == 1) {
                if (bottomCombined)
                    viewBinding.addAppBar.setVisibility(View.GONE);
                lP.setMargins(0, 0, 0, Settings.dpToPx(28f));
            }
            FooterBehavior.updateFooterLater(Boolean.FALSE);
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) viewBinding.collapsingToolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            viewBinding.collapsingToolbar.setLayoutParams(params);
            viewBinding.appBarLayout.setExpanded(false, false);
            viewBinding.appBarLayout.post(() -> {
                viewBinding.appBarLayout.setVisibility(View.GONE);
                viewBinding.appBarLayout.setTop(-viewBinding.appBarLayout.getTotalScrollRange());
            });
        } else {
            if (!bottomCombined) {
                updateToolbarScroll(true);
                viewBinding.appBarLayout.setExpanded(true, false);
                viewBinding.appBarLayout.setVisibility(View.VISIBLE);
            }
            if (viewBinding.addAppBar.getVisibility() != View.VISIBLE)
                viewBinding.addAppBar.setVisibility(View.VISIBLE);
            lP.setMargins(0, 0, 0, MainActivity.footerMargin);
            FooterBehavior.updateFooterLater(null);
        }
    }

    /**
     * A fixed top bar gets no scroll flags; otherwise it scrolls, comes back on any upward scroll
     * and snaps. Without force and with the bar not fixed, the existing flags are kept.
     * FooterBehavior.forceShow is set on every call.
     */
    private void updateToolbarScroll(boolean force) {
        boolean fixed = Settings.isTFixSwitch();
        FooterBehavior.forceShow = !fixed;
        if (force || fixed) {
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) viewBinding.collapsingToolbar.getLayoutParams();
            params.setScrollFlags(fixed ? 0 :
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                            AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            viewBinding.collapsingToolbar.setLayoutParams(params);
        }
    }

    /**
     * The first web tab found prepares shared settings with the page container once; then every
     * web tab gets a posted applySettings.
     */
    public void refreshTabSettings() {
        boolean first = true;
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof WebTabFragment) {
                WebTabFragment t = (WebTabFragment) tab;
                if (first) {
                    t.prepareSettings(viewBinding.leftFrame);
                    first = false;
                }
                mainHandler.post(t::applySettings);
            }
        }
    }

    /**
     * Each new content view gets the cached or saved font.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyTypeface(Settings.getFontStyle());
    }

    /**
     * If Settings is not initialized the whole process ends here. The theme is set from the stored
     * mode (0 means follow the system) before super.onCreate so views are created with it. Passing
     * null to super.onCreate keeps FragmentActivity from restoring old fragments;
     * restoredFromBundle only records that state existed. The history database and ad blocker
     * start on the background executor.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        MainActivity.activityRef = new WeakReference<>(this);
        sessionStore = new AppUtils(this);
        if (!Settings.isInitialized()) {
            finishAffinity();
            System.exit(0);
            return;
        }
        Settings.mode = Settings.getThemeBase();
        if (Settings.mode == 0)
            Settings.mode =
                    PageTools.getThemeMode(getResources());
        int theme = Settings.mode;
        if (theme != 1) {
            if (theme == 2) {
                setTheme(2131951838);
                LockerActivity.setSystemBarsDark(getWindow());
            }
        } else {
            setTheme(2131951624);
            if (Build.VERSION.SDK_INT >= 27) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, 2131099850));
            }
        }
        Settings.init(this);
        super.onCreate(null);
        RequestHeaderCache.executor.execute(() -> HistoryDatabase.getInstance(this));
        if (arg0 != null) {
            restoredFromBundle = true;
        }
        tabManager = new PageManager(new ScreenHost(this));
        AdBlocker.loadSettings();
        if (!AdBlocker.isInitialized()) {
            RequestHeaderCache.executor.execute(() -> AdBlocker.getInstance(this));
        }
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        // Assigns and tests in one step: with terms accepted the UI is built now, otherwise the
        // terms view is shown and initUi is left to that flow.
        if (setupComplete = Settings.isTermsAccepted()) {
            initUi();
        } else {
            setupFlow = new TermsAgreementView(this, sessionStore);
            setupFlow.setupTermsView();
        }
    }

    /**
     * Always enabled. Before setup it finishes the activity. Otherwise it closes, in order, the
     * suggestions popup or an open find bar; only when neither is open and freshLaunch is set does
     * it go back through handleBack.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (!setupComplete) {
                finish();
            } else {
                if (suggestionPopup.isShown()) {
                    suggestionPopup.dismiss(true);
                } else if (overlayPanel != null && overlayPanel instanceof WebFindBar) {
                    closeOverlayPanel();
                } else if (freshLaunch) {
                    handleBack();
                }
            }
        }
    };

    /**
     * Enters or leaves video mode. Status and system bars are hidden unless featureFlags has both
     * bits 1 and 8; navigation bars stay only when bit 4 is also set. Example: flags 0 hides both,
     * 9 hides only navigation, 13 hides neither. Below API 30 a listener hides the bars again
     * whenever they reappear. Brightness is saved on entry and written back on exit.
     */
    @Override
    public void setVideoMode(boolean in) {
        int v = Build.VERSION.SDK_INT;
        boolean version = v < Build.VERSION_CODES.R;
        int flags = featureFlags;
        boolean applyStatus = (flags & 9) != 9;
        boolean applyDisplay = (flags & 4) != 4;
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams attrs = window.getAttributes();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        if (in) {
            savedBrightness = attrs.screenBrightness;
            if (v >= Build.VERSION_CODES.P) {
                WindowCutoutUtils.setCutoutMode(attrs, 1);
            }
            if (applyStatus) {
                insetsController.hide(WindowInsetsCompat.Type.systemBars());
                if (version) {
                    decorView.setOnSystemUiVisibilityChangeListener(vi -> insetsController.hide(WindowInsetsCompat.Type.systemBars()));
                }
            }
            if (applyStatus || applyDisplay) {
                insetsController.hide(WindowInsetsCompat.Type.navigationBars());
                insetsController.setSystemBarsBehavior(2);
            }
        } else {
            attrs.screenBrightness = savedBrightness;
            if (v >= Build.VERSION_CODES.P) {
                WindowCutoutUtils.setCutoutMode(attrs, 0);
            }
            if (applyStatus) {
                insetsController.show(WindowInsetsCompat.Type.systemBars());
                if (version) {
                    decorView.setOnSystemUiVisibilityChangeListener(null);
                }
            }
            if (applyStatus || applyDisplay) {
                insetsController.show(WindowInsetsCompat.Type.navigationBars());
            }
        }
        // The changed cutout mode and brightness take effect only once the attributes are set back
        // on the window.
        window.setAttributes(attrs);
    }

    /**
     * Formats the count with the app locale so digits match the UI language.
     */
    public void setTabCount(int count) {
        viewBinding.titleText.setText(String.format(LocaleUtils.locale, "%d", count));
    }

    /**
     * Empties the session store, because the saved file format depends on these flags, then
     * updates the flags, refreshes the shared tab settings and applies them to every tab.
     */
    private static void applySwipeSettings(boolean swipe, boolean pageMain) {
        sessionStore.clearHistory();
        pageMainEnabled = swipe;
        newTabMode = pageMain;
        WebTabFragment.refreshSettings();
        for (BasePage tab : tabManager.getPages()) {
            if (tab instanceof BaseTab) {
                ((BaseTab) tab).applySwipeSettings(swipe, pageMain);
            }
        }
    }

    /**
     * A complete trim drops cancelled tasks from the background executor's queue; the running
     * levels pass false to every page through applyToAll.
     */
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                RequestHeaderCache.executor.purge();
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                tabManager.applyToAll(false);
                break;
        }
    }

    /**
     * When coming back from the background: sets freshLaunch, resumes the first page, clears
     * pendingTabId so newTab stops referring to the restored tab, hides the bars again if a video
     * is in fullscreen, and stops background playback if it belongs to the current tab. The first
     * resume only records the event.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (LifecycleTracker.isReturning()) {
            freshLaunch = true;
            tabManager.resumeFirst();
            pendingTabId = null;
            if (videoCallback != null) {
                setVideoMode(true);
            }
            if (WebTabFragment.backgroundPlay) {
                WebTabFragment tab = getCurrentTab();
                if (tab != null && tab.getWebView() == BackgroundService.getCurrent()) stopBackgroundService();
            }
        } else {
            LifecycleTracker.onResume();
        }
    }

    /**
     * Saves the session only while freshLaunch is set. With background play on, and unless
     * finishing or in picture-in-picture (checked from API 26), playback of the current tab is
     * handed off. Cookies are flushed to storage.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause();
        tabManager.pauseVisible();
        super.onPause();
        if (freshLaunch) saveSessionIfNeeded();
        if (WebTabFragment.backgroundPlay) {
            if (!this.isFinishing() && (Build.VERSION.SDK_INT < 26 || !isInPictureInPictureMode())) {
                handOffPlayback(getCurrentTab(), null);
            }
        }
        CookieManager.getInstance().flush();
    }

    /**
     * Clears the recorded WebView and stops the playback service only when one is recorded.
     */
    public void stopBackgroundService() {
        if (BackgroundService.hasCurrent()) {
            BackgroundService.setCurrent(null);
            stopService(
                    new Intent(getApplicationContext(), BackgroundService.class));
        }
    }

    /**
     * Asks the page for its media state. A non-numeric answer counts as 0. A nonzero index records
     * the WebView and starts the foreground playback service; "root" is true when there is no
     * callback, as when called from onPause. With 0 the WebView is paused; without a callback its
     * timers are paused too, otherwise the callback gets TRUE. A refused service start is ignored.
     */
    public void handOffPlayback(WebTabFragment tab, ValueCallback<Boolean> callback) {
        if (tab != null) {
            BrowserWebView web = tab.getWebView();
            if (web != null) {
                web.queryMediaState(index -> {
                    // The JavaScript result hook is cleared first so it is used only once.
                    WebTabFragment.setJavascriptCallback(null);
                    int i = 0;
                    try {
                        i = Integer.parseInt(index);
                    } catch (Exception ignored) {
                    }
                    if (i != 0) {
                        BackgroundService.setCurrent(web);
                        Intent intent =
                                new Intent(getApplicationContext(), BackgroundService.class);
                        intent.putExtra("Play", i);
                        intent.putExtra("root", callback == null);
                        try {
                            ContextCompat.startForegroundService(MainActivity.this, intent);
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        web.onPause();
                        if (callback == null) {
                            web.pauseTimers();
                        } else {
                            callback.onReceiveValue(Boolean.TRUE);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        LifecycleTracker.onStop();
        tabManager.notifyVisibleLeave();
        // Cleared so the next onPause does not save unless onResume or onNewIntent sets it again.
        freshLaunch = false;
    }

    /**
     * Ends the process when the activity is finishing and either is not the task root, or an exit
     * was requested with no active download, or exitMode is 2. Example: exitMode 1 with a download
     * running keeps the process. Otherwise static state is reset (tab counter, stack depth, page
     * colour sync, singletons) and all pages are destroyed, so a later activity starts clean.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && (!isTaskRoot() || (MainActivity.exitMode > 0 && (!DownloadController.hasActiveDownloads() || MainActivity.exitMode == 2)))) {
            finishAffinity();
            System.exit(0);
            return;
        }
        MainActivity.exitMode = 0;
        PageTools.unregisterLayoutListener(getWindow().getDecorView());
        if (isFinishing()) {
            RequestHeaderCache.executor.shutdown();
            RequestHeaderCache.executor.purge();
            // Services still running in this process and the next activity need a live executor.
            RequestHeaderCache.executor = RequestHeaderCache.newExecutor();
            // Asks the DNS VPN service to stop when the user leaves for good.
            DNSVPNService.stopRequested = true;
        }
        WebTabFragment.safeIconShown = true;
        WebTabFragment.pageColorSync = null;
        MainActivity.tabCounter = -1;
        MainActivity.stackDepth = 0;
        if (WebTabFragment.backgroundPlay) stopBackgroundService();
        MainActivity.tabManager.destroyAll();
        // On recreation this instance is marked to ignore late fullscreen callbacks.
        if (!isFinishing()) {
            ignoreLeave = true;
        }
        AppShutdown.run();
        SessionSaver.stop();
        BookmarkDb.resetInstance();
        HistoryDatabase.clearInstance();
        AdBlocker.reset();
        DownloadNotifier.unregisterReceiver(this);
        TranslateManager.reset();
        LifecycleTracker.release();
        BlankPageView.clearInstance();
    }

    /**
     * Moves the task to the back when no tab was closed and clearStack is true, then updates the
     * tab count.
     */
    public void closeTab(boolean clearStack) {
        if (closeCurrentTab() && clearStack) {
            moveTaskToBack(false);
        }
        setTabCount(tabManager.getOrderCount());
    }

    /**
     * Opens a new web tab with the given URL; typ locks it, and fa true with private mode or first
     * load marks it not enabled. Example: fa true after startup outside private mode gives enabled
     * true; fa false always gives true. A null URL becomes the home URL outside private mode after
     * first load. The current page is passed to cacheThumbnail and queueShow, or, with no current
     * page, the pending restored tab if it exists.
     */
    public void newTab(String intent, boolean typ, boolean fa) {
        closeOverlayPage();
        if (!privateMode && !firstLoad && intent == null)
            intent = Settings.getHomeUrl();
        if (tabManager.getOrderCount() > 0) {
            BaseTab b = tabManager.getCurrentPageLayer();
            if (b != null) {
                TabSwitcherFragment.cacheThumbnail(b);
                tabManager.queueShow(b);
            } else {
                Integer pending = MainActivity.pendingTabId;
                // -1000 passes this check but matches no page, so getPage returns null and nothing
                // is queued.
                if (pending != null && pending != -1) {
                    BasePage item = tabManager.getPage(MainActivity.pendingTabId);
                    if (item != null) tabManager.queueShow(item);
                }
            }
        }
        FileItemOptions is = new FileItemOptions();
        is.setUrl(intent);
        is.setLocked(typ);
        is.setEnabled(!fa || !(privateMode || firstLoad));
        BaseTab n = new WebTabFragment();
        n.setPageInfo(is);
        n.setOpenMode(swipeEnabled ? 1 : 0);
        // false here, unlike restoreTab's true, for a newly opened tab.
        tabManager.addToOrder(++tabCounter, false);
        tabManager.attachPageView(viewBinding.leftFrame, n, tabCounter);
        setTabCount(tabManager.getOrderCount());
        tabManager.runActions();
        StatusBarTheme sync = WebTabFragment.pageColorSync;
        if (sync != null) sync.resetColor();
    }

    /**
     * Returns true whenever overlay pages are stacked, even if the top page is not dismissible and
     * stays; goForward and handleBack then stop there.
     */
    public static boolean closeOverlayPage() {
        if (MainActivity.stackDepth != 0) {
            BasePage tab = tabManager.getFirstPage();
            if (tab != null && tab.isDismissible()) {
                tabManager.removePage(tab);
                tabManager.runActions();
            }
            return true;
        }
        return false;
    }

    /**
     * Resets the address bar to its empty state: bookmark star marked and shown, site and scheme
     * icons hidden, text cleared.
     */
    public void resetAddressBar() {
        viewBinding.bookmarkView.setBookmarked(true);
        viewBinding.bookmarkView.setVisibility(View.VISIBLE);
        viewBinding.iconA.setVisibility(View.GONE);
        viewBinding.leftImage.setVisibility(View.GONE);
        if (viewBinding.iconF.getVisibility() == View.VISIBLE) {
            viewBinding.iconF.setVisibility(View.GONE);
        }
        viewBinding.urlField.setText("");
    }

    /**
     * Secure pages get the theme's lock icon with 7.5 dp side padding; others get a fixed drawable
     * with 6 dp.
     */
    public void setSecureIcon(boolean https) {
        if (https) {
            viewBinding.iconA.setImageResource(sessionStore.getThemeResourceId(2130969361));
            int mr = Settings.dpToPx(7.5f);
            viewBinding.iconA.setPadding(mr, 0, mr, 0);
        } else {
            viewBinding.iconA.setImageResource(2131230909);
            int mr = Settings.dpToPx(6.0f);
            viewBinding.iconA.setPadding(mr, 0, mr, 0);
        }
    }

    /**
     * Focus in hides the bookmark and site icons and shows the search and clear icons; the
     * incognito indicator's animation is cleared and it is hidden. The site icon changes only
     * between VISIBLE and INVISIBLE, so a GONE icon from resetAddressBar stays gone. Focus out
     * restores the icons and shows the indicator without restarting its animation.
     */
    private void updateAddressFocus(boolean in) {
        if (in) {
            viewBinding.bookmarkView.setVisibility(View.INVISIBLE);
            viewBinding.iconB.setVisibility(View.INVISIBLE);
            if (viewBinding.iconA.getVisibility() == View.VISIBLE) {
                viewBinding.iconA.setVisibility(View.INVISIBLE);
            }
            viewBinding.iconG.setVisibility(View.VISIBLE);
            viewBinding.iconH.setVisibility(View.VISIBLE);
            if (loadingIndicatorView != null) {
                if (loadingIndicatorView.getAnimation() != null)
                    loadingIndicatorView.clearAnimation();
                loadingIndicatorView.setVisibility(View.GONE);
            }
        } else {
            if (!viewBinding.bookmarkView.isVisibleFlag()) {
                viewBinding.bookmarkView.setVisibility(View.VISIBLE);
                viewBinding.iconB.setVisibility(View.VISIBLE);
            } else {
                viewBinding.iconB.setVisibility(View.VISIBLE);
            }
            if (viewBinding.iconA.getVisibility() == View.INVISIBLE) {
                viewBinding.iconA.setVisibility(View.VISIBLE);
            }
            viewBinding.iconG.setVisibility(View.GONE);
            viewBinding.iconH.setVisibility(View.GONE);
            if (loadingIndicatorView != null)
                loadingIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    /**
     * In private mode the tab's own home page is loaded; otherwise the home URL from Settings.
     */
    public void goHome() {
        keyboardHidden(viewBinding.urlField);
        closeOverlayPage();
        if (privateMode)
            loadHome();
         else loadInput(Settings.getHomeUrl());
    }

    /**
     * Stops any fling, then animates scrollY from its current value to 0 over 200 ms and shows the
     * footer; the scroll divider is hidden.
     */
    public void scrollToTop() {
        WebTabFragment tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            int[] scroll = new int[2];
            BrowserWebView web = tab.getWebView();
            viewBinding.divider.setVisibility(View.INVISIBLE);
            web.flingScroll(0, 0);
            scroll[0] = web.getScrollY();
            scroll[1] = 0;
            ObjectAnimator.ofInt(web, "scrollY", scroll)
                    .setDuration(200L).start();
            showFooter();
        }
    }

    /**
     * With the address field focused it copies the URL; when the secure icon is shown it opens the
     * certificate dialog. Otherwise an https URL is offered to one fixed package, falling back to
     * any handler if that start throws; other URLs do nothing.
     */
    public void handleSiteButton() {
        WebTabFragment tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            if (viewBinding.urlField.isFocused()) {
                WebTabFragment.copyToClipboard(tab.getUrl());
            } else if (WebTabFragment.safeIconShown) {
                new CertificateDialog(this, tab).showDialog();
            } else {
                String url = tab.getUrl();
                if (url.startsWith("https://")) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setPackage("com.google.android.youtube");
                        startActivity(intent);
                    } catch (Exception e) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                }
            }
        }
    }

    /**
     * The same button selects a search engine while the engine icon is shown (address field
     * focused), and otherwise bookmarks a non-blank page when the star is visible.
     */
    private void onBookmarkButton() {
        if (viewBinding.iconD.getVisibility() == View.VISIBLE) {
            showEngineMenu();
        } else if (viewBinding.bookmarkView.isVisibleFlag()) {
            WebTabFragment tab = getCurrentTab();
            if (tab != null && !tab.isBlank()) {
                toggleBookmark(tab.getWebView());
            }
        }
    }

    /**
     * With the address field focused it clears the text and suggestions, or, if already empty,
     * moves focus to the page. Otherwise it reloads a loaded, non-blank tab while the star is
     * visible; capt true, from a long press, also clears the WebView's in-memory cache (false
     * keeps disk files).
     */
    public void reloadOrClear(boolean capt) {
        if (viewBinding.urlField.isFocused()) {
            if (!viewBinding.urlField.getText().toString().isEmpty()) {
                viewBinding.urlField.setText("");
                viewBinding.urlField.requestFocus();
                suggestionPopup.dismiss(false);
            } else {
                viewBinding.leftFrame.requestFocus();
            }
        } else {
            WebTabFragment tab = getCurrentTab();
            if (tab != null && !tab.isBlank()) {
                closeOverlayPage();
                if (viewBinding.bookmarkView.isVisibleFlag()) {
                    BrowserWebView web = tab.getWebView();
                    if (web != null && web.isLoaded()) {
                        tab.prepareReload();
                        if (capt) web.clearCache(false);
                        web.reload();
                    }
                }
            }
        }
    }

    /**
     * Replaces the field text with the query extracted from it when they differ and puts the
     * cursor at the end. The menu resource is inflated into a MenuBuilder only to read its items,
     * which are copied into a MenuAdapter in order. Picking an engine stores its URL and shows its
     * icon.
     */
    @SuppressLint("RestrictedApi")
    private void showEngineMenu() {
        String text = viewBinding.urlField.getText().toString();
        String replaced = SearchEngines.extractSearchQuery(text);
        if (!replaced.equals(text)) {
            viewBinding.urlField.setText(replaced);
            viewBinding.urlField.setSelection(replaced.length());
        }
        final Menu menu = new MenuBuilder(this);
        MenuInflater mi = new MenuInflater(this);
        mi.inflate(2131623936, menu);
        final MenuAdapter popup = new MenuAdapter(this);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            CharSequence title = item.getTitle();
            Objects.requireNonNull(title);
            popup.addMenuItem(item.getItemId(), i, icon, title.toString(), null);
        }
        popup.setOnItemClickListener((shown, item) -> {
            shown.dismiss();
            Settings.setOffer(
                    new SearchEngines().getEngineUrl(item.getItemId()));
            viewBinding.iconD.setImageDrawable(item.getIcon());
        });
        popup.showAt(viewBinding.addAppBar, Gravity.BOTTOM);
    }

    /**
     * Without address focus it shows the main menu, whose items depend on whether a tab exists,
     * whether it is blank, private mode or capture permission, and whether its URL is a web URL.
     * The shortcut item gets the check icon only when the tab has no shortcut. With focus it
     * starts speech recognition instead and loads the first result.
     */
    @SuppressLint("RestrictedApi")
    public void showMainMenu(View v) {
        if (!viewBinding.urlField.isFocused()) {
            final MenuAdapter popup = new MenuAdapter(this);
            final WebTabFragment tab = getCurrentTab();
            popup.addItemWithIcon(0, 0, 2130969533, 2131886136);
            VoiceSearchHelper voiceHelper = null;
            if (tab != null) {
                popup.addItemWithIconAndDrawable(
                        8, 4, 2130968898, 2131886261, tab.hasShortcut() ? null : popup.getCheckIcon());
                if (!tab.isBlank()) {
                    popup.addItemWithIcon(1, 1, 2130969062, 2131886630);
                    if (MainActivity.privateMode || WebTabFragment.captureAllowed)
                        popup.addItemWithIcon(2, 2, 2130968983, 2131886130);
                    popup.addItemWithIcon(3, 3, 2130968984, R.string.addBookmark);
                    popup.addItemWithIcon(4, 4, 2130969379, 2131886537);
                    popup.addItemWithIcon(5, 5, 2130968991, 2131886655);
                    if (UrlUtils.isWebUrl(tab.getUrl())) {
                        MenuItem2 searchItem =
                                popup.addItemWithIcon(6, 7, 2130968855, 2131886437);
                        if (NightMode.isNightActive())
                            searchItem.getIcon().setAlpha(200);
                        voiceHelper = new VoiceSearchHelper(this);
                        popup.addItemWithIconAndDrawable(7, 6, 2130969426, 2131886438, voiceHelper.getIcon());
                    }
                }
            }
            popup.setOnItemClickListener(popupListener);
            popup.showAt(v, Gravity.BOTTOM);
            if (voiceHelper != null) {
                // Attached after the popup is shown, with the voice item's id 7.
                voiceHelper.attach(popup, 7);
            }
        } else {
            viewBinding.urlField.setText("");
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3000);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LocaleUtils.locale.toLanguageTag());
            try {
                activityResultLauncher.launch(i, r -> {
                    if (r.getResultCode() == RESULT_OK) {
                        Intent speech = r.getData();
                        if (speech == null) return;
                        ArrayList<String> res =
                                speech.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                        if (res != null && !res.isEmpty()) loadInput(res.get(0));
                    }
                });
            } catch (ActivityNotFoundException e) {
                // Shown when no activity handles speech recognition.
                sessionStore.showMessage(
                        getString(2131886520, "(Speech recognition) "));
            }
        }
    }

    /**
     * Shares the WebView's URL and title; a null WebView does nothing.
     */
    final void shareWebView(BrowserWebView web) {
        if (web == null) return;
        new ShareMenu(this).shareText(web.getUrl(), web.getTitle());
    }

    protected void hideSuggestions() {
        if (suggestionPopup.isShown()) {
            suggestionPopup.dismiss(true);
        }
    }

    /**
     * Posted so it runs on the main thread after the caller; reset also clears the address field.
     */
    public void hideProgress(boolean reset) {
        mainHandler.post(() -> {
            if (reset)
                viewBinding.urlField.setText("");
            if (suggestionPopup.isShown())
                suggestionPopup.dismiss(true);
            viewBinding.progressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void startPatternLock() {
        // Starts at most once while active, and never for a null or empty pattern. An existing
        // PatternLockGuard instance is reused.
        if (!patternActive && searchPattern != null && !searchPattern.isEmpty()) {
            patternActive = true;
            if (patternSearch == null) {
                patternSearch = new PatternLockGuard(this, this.searchPattern);
            }
            patternSearch.lock();
        }
    }

    /**
     * Reports whether the main process last ended for a reason other than unknown, its own exit, a
     * user request or a user stop. Example: a low-memory kill gives true, so restoreSession keeps
     * the tabs. Below API 30, with no ActivityManager, no record, or on any exception it returns
     * false. Up to five recent exit records are read.
     */
    private boolean wasAbnormalExit() {
        if (Build.VERSION.SDK_INT < 30) {
            return false;
        }
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            String packageName = getPackageName();
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(packageName, 0, 5)) {
                if (!packageName.equals(info.getProcessName())) {
                    continue;
                }
                // Only the latest exit of the main process counts
                int reason = info.getReason();
                return reason != ApplicationExitInfo.REASON_UNKNOWN
                        && reason != ApplicationExitInfo.REASON_EXIT_SELF
                        && reason != ApplicationExitInfo.REASON_USER_REQUESTED
                        && reason != ApplicationExitInfo.REASON_USER_STOPPED;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Loads the current tab's own home page and then closes any overlay page.
     */
    private void loadHome() {
        WebTabFragment tab = getCurrentTab();
        if (tab != null) {
            tab.loadHome();
            closeOverlayPage();
        }
    }

    /**
     * Closes an overlay page if one is open and stops there. Otherwise it tries to close the
     * current tab when no browser tab is visible, the page cannot be closed, or the page is
     * dismissible; if nothing was closed the task goes to the back. The tab count is refreshed in
     * each case.
     */
    private void handleBack() {
        if (!closeOverlayPage()) {
            BasePage current = getVisibleBrowserTab();
            if ((current == null || !current.isClosable() || current.isDismissible()) && closeCurrentTab()) {
                moveTaskToBack(false);
            }
            setTabCount(tabManager.getOrderCount());
        }
    }

    /**
     * Refreshes shared tab settings and sets the WebView force-zoom flag from Settings.
     */
    private static void applyForceZoom() {
        WebTabFragment.refreshSettings();
        BrowserWebView.setForceZoom(Settings.isForceSwitch());
    }

    /**
     * Hides or shows the navigation bar; below API 30 a visibility listener hides it again
     * whenever it comes back, and showing removes that listener.
     */
    private static void setImmersive(Window window, View view, boolean hide) {
        boolean legacy = Build.VERSION.SDK_INT < 30;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
        if (hide) {
            controller.hide(WindowInsetsCompat.Type.navigationBars());
            controller.setSystemBarsBehavior(2);
            if (legacy) {
                view.setOnSystemUiVisibilityChangeListener(visibility -> {
                    controller.hide(WindowInsetsCompat.Type.navigationBars());
                    controller.setSystemBarsBehavior(2);
                });
            }
        } else {
            controller.show(WindowInsetsCompat.Type.navigationBars());
            if (legacy) {
                view.setOnSystemUiVisibilityChangeListener(null);
            }
        }
    }

    /**
     * Undoes the cutout setting from applyFullscreenMode and lets the decor fit system windows
     * again.
     */
    private void resetCutoutMode(Window window, WindowManager.LayoutParams params) {
        WindowCutoutUtils.setCutoutMode(params, 0);
        WindowCompat.setDecorFitsSystemWindows(window, true);
    }

    public void setOverlayPanel(BaseSearchBar panel) {
        overlayPanel = panel;
    }

    /**
     * Copies the current page's URL unless the page is blank.
     */
    public void copyCurrentUrl() {
        BaseTab tab = tabManager.getCurrentPageLayer();
        if (tab != null && !tab.isBlank()) {
            WebTabFragment.copyToClipboard(tab.getUrl());
        }
    }

    /**
     * Makes the site icon visible, then stops for a null URL. For a web URL the https icon or the
     * plain scheme icon is shown and the field shows the formatted URL without its scheme. Any
     * other URL hides both icons and empties the field.
     */
    public void updateAddressBar(String url) {
        if (viewBinding.iconA.getVisibility() == View.GONE) {
            viewBinding.iconA.setVisibility(View.VISIBLE);
        }
        if (url == null) {
            return;
        }
        if (UrlUtils.isWebUrl(url)) {
            if (url.startsWith("https://")) {
                if (viewBinding.leftImage.getVisibility() != View.VISIBLE) {
                    if (viewBinding.iconF.getVisibility() == View.VISIBLE) {
                        viewBinding.iconF.setVisibility(View.GONE);
                    }
                    viewBinding.leftImage.setVisibility(View.VISIBLE);
                }
            } else if (viewBinding.iconF.getVisibility() == View.GONE) {
                viewBinding.leftImage.setVisibility(View.INVISIBLE);
                viewBinding.iconF.setVisibility(View.VISIBLE);
            }
            viewBinding.urlField.setText(WebTabFragment.formatDisplayUrl(UrlUtils.stripScheme(url)));
            return;
        }
        if (viewBinding.leftImage.getVisibility() == View.VISIBLE) {
            viewBinding.leftImage.setVisibility(View.INVISIBLE);
        }
        if (viewBinding.iconF.getVisibility() == View.VISIBLE) {
            viewBinding.iconF.setVisibility(View.GONE);
        }
        viewBinding.urlField.setText("");
    }

    /**
     * restart true stores the private setting, saves the session, sets restartPending and starts a
     * new task before ending the process. The save comes first because saveSession returns early
     * once restartPending is set. With restart false and enabled true it adds the private-mode
     * indicator to the address bar.
     */
    public void applyIncognito(boolean enabled, boolean restart) {
        if (restart) {
            Settings.setSecretSwitch(enabled);
            saveSession();
            restartPending = true;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            Runtime.getRuntime().exit(0);
            return;
        }
        if (enabled) {
            loadingIndicatorView = new ImageView(this);
            loadingIndicatorView.setId(View.generateViewId());
            loadingIndicatorView.setBackgroundResource(sessionStore.getThemeResourceId(2130969398));
            // A 15×18 dp indicator placed between the views whose ids onClick sends to
            // handleSiteButton and onLongClick sends to address focus; the address field and site
            // icon are then constrained to it.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(Settings.dpToPx(15.0F), Settings.dpToPx(18.0F));
            lp.setMarginStart(Settings.dpToPx(4.0F));
            lp.setMarginEnd(Settings.dpToPx(4.0F));
            lp.endToStart = 2131362395;
            lp.startToEnd = 2131362425;
            lp.topToTop = 0;
            lp.bottomToBottom = 0;
            viewBinding.addAppBar.addView(loadingIndicatorView, lp);
            ConstraintLayout.LayoutParams inputParams = (ConstraintLayout.LayoutParams) viewBinding.urlField.getLayoutParams();
            inputParams.endToStart = loadingIndicatorView.getId();
            viewBinding.urlField.setLayoutParams(inputParams);
            ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) viewBinding.iconA.getLayoutParams();
            iconParams.startToEnd = loadingIndicatorView.getId();
            viewBinding.iconA.setLayoutParams(iconParams);
            loadingIndicatorView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.loading_pulse));
            // From API 26 the keyboard is told not to learn from what is typed in the address
            // field.
            if (Build.VERSION.SDK_INT >= 26) {
                TextView input = viewBinding.urlField;
                input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            }
        }
    }

    /**
     * Enters picture-in-picture the same way as when the user leaves the app.
     */
    @Override
    public void requestPip() {
        onUserLeaveHint();
    }

    /**
     * Saves unless the activity is finishing, but still saves while AppShutdown is pending.
     */
    public synchronized void saveSessionIfNeeded() {
        if (!isFinishing() || AppShutdown.isPending()) {
            saveSession();
        }
    }

    /**
     * Ignored after a non-finishing destroy. A negative mode only restores the layout. With bit 1:
     * cutout mode 1 on API 35+, on 28–34 only with bit 0x10 plus edge-to-edge (or reset if it was
     * 1); bit 8 sets FLAG_FULLSCREEN, bit 2 hides the top bar, bit 4 hides navigation. Example:
     * mode 7 on API 33 clears the full-screen flag and hides both bars. Without bit 1 everything
     * is undone and the watcher released.
     */
    @Override
    public void applyFullscreenMode(int mode) {
        if (!ignoreLeave) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            WindowManager.LayoutParams attributes = window.getAttributes();
            if (mode < 0) {
                setFullscreenLayout(false);
                return;
            }
            if ((mode & 1) == 1) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 35) {
                    WindowCutoutUtils.setCutoutMode(attributes, 1);
                } else if (sdk >= 28) {
                    if ((mode & 0x10) == 16) {
                        WindowCutoutUtils.setCutoutMode(attributes, 1);
                        WindowCompat.setDecorFitsSystemWindows(window, false);
                    } else if (attributes.layoutInDisplayCutoutMode == 1) {
                        resetCutoutMode(window, attributes);
                    }
                }
                if ((mode & 8) == 8) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                setFullscreenLayout((mode & 2) == 2);
                setImmersive(window, decorView, (mode & 4) == 4);
                // Below API 30 a single SystemUiWatcher is kept while fullscreen is on.
                if (sdk < 30 && orientationLock == null) {
                    orientationLock = new SystemUiWatcher(this);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 28) {
                    resetCutoutMode(window, attributes);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setFullscreenLayout(false);
                // Mode 0 skips showing navigation bars.
                if (mode != 0) {
                    setImmersive(window, decorView, false);
                }
                SystemUiWatcher watcher = orientationLock;
                if (watcher != null) {
                    watcher.release();
                    orientationLock = null;
                }
            }
        }
    }

    public void openReader() {
        WebTabFragment tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            new ReaderModeLoader(tab).extractArticle();
        }
    }

    /**
     * Sets the toolbar height to 35 dp scaled by the size percent and the divider margin to 28 dp.
     * With a translucent, fixed footer the scroll bar is raised by the footer height, plus 45 dp
     * in combined mode. Example: 105 px footer at 3 px per dp gives 105 px, or 240 px combined.
     * Fullscreen mode is reapplied when featureFlags bit 1 is set.
     */
    public void applyFooterSize() {
        boolean fixed = Settings.isFixSwitch();
        int opa = Settings.getBottomOpa();
        int size = Settings.getBottomSize();
        int height = Settings.dpToPx(35.0F) * size / 100;
        toolbarParams.height = height;
        toolbarController.setHeight(height);
        FooterBehavior.autoHide = !fixed;
        FooterBehavior.fullscreen = opa != 100;
        MainActivity.footerMargin = Settings.dpToPx(28.0F);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewBinding.divider.getLayoutParams();
        if (layoutParams.bottomMargin != MainActivity.footerMargin) {
            layoutParams.bottomMargin = MainActivity.footerMargin;
            viewBinding.divider.setLayoutParams(layoutParams);
        }
        if (FooterBehavior.fullscreen && fixed) {
            viewBinding.scrollBar.setBottomMargin(bottomCombined ? height + Settings.dpToPx(45.0F) : height);
        } else {
            viewBinding.scrollBar.setBottomMargin(0);
        }
        viewBinding.linearContainer.requestLayout();
        int flags = MainActivity.featureFlags;
        if ((flags & 1) == 1) {
            applyFullscreenMode(flags);
        }
    }

    /**
     * Enters picture-in-picture only with an active video, on API 26+, and when the device has the
     * feature. A state of -1 leaves the controls unchanged; 1 means playing. The bars and
     * brightness from video mode are then restored.
     */
    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (this.videoCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                this.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            enterPictureInPictureMode(PipParamsFactory.create().build());
            VideoCallback callback = videoCallback;
            if (callback != null) {
                callback.queryState(i -> {
                    if (i > -1) VideoPlayerActivity.updatePipParams(this, i == 1);
                });
            }
            setVideoMode(false);
        }
    }

    /**
     * Drops the old control receiver on every mode change and registers a new one only on entering
     * picture-in-picture; on API 33+ it is not exported. Control 0 pauses, 1 plays, 2 skips
     * forward and 3 skips back, and play or pause updates the window's controls.
     */
    @Override
    @SuppressLint({"UnspecifiedRegisterReceiverFlag"})
    public void onPictureInPictureModeChanged(boolean inPP, Configuration cf) {
        super.onPictureInPictureModeChanged(inPP, cf);
        if (this.pipReceiver != null) {
            unregisterReceiver(this.pipReceiver);
            this.pipReceiver = null;
        }
        if (inPP) {
            this.pipReceiver = new BroadcastReceiver() {
                @Override
                @SuppressLint("NewApi")
                public void onReceive(Context context, Intent intent) {
                    if (MainActivity.this.videoCallback != null && intent != null && "media_control".equals(intent.getAction())) {
                        switch (intent.getIntExtra("control", -1)) {
                            case 0: {
                                MainActivity.this.videoCallback.pause();
                                VideoPlayerActivity.updatePipParams(
                                        MainActivity.this, false
                                );
                                break;
                            }
                            case 1: {
                                MainActivity.this.videoCallback.play();
                                VideoPlayerActivity.updatePipParams(
                                        MainActivity.this, true
                                );
                                break;
                            }
                            case 2: {
                                MainActivity.this.videoCallback.skipForward();
                                break;
                            }
                            case 3: {
                                MainActivity.this.videoCallback.skipBackward();
                                break;
                            }
                        }
                    }
                }
            };
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                this.registerReceiver(
                        this.pipReceiver, new IntentFilter("media_control"),
                        RECEIVER_NOT_EXPORTED
                );
            } else {
                this.registerReceiver(this.pipReceiver, new IntentFilter("media_control"));
            }
        }
    }

    public void setVideoCallback(VideoCallback call) {
        videoCallback = call;
    }

    /**
     * Recomputes the footer size before dismissing the open search bar, then restores the toolbar
     * scroll flags without forcing them and schedules a footer update.
     */
    public void closeOverlayPanel() {
        applyFooterSize();
        if (overlayPanel != null) {
            overlayPanel.dismissBar();
            overlayPanel = null;
        }
        updateToolbarScroll(false);
        FooterBehavior.updateFooterLater(null);
    }

    /**
     * Switches the window and views to dark (in true or night mode active) or light colours.
     * Leaving night mode with a captured colour resets the status bar and content alpha. The
     * navigation bar colour is captured on the first call, with a fallback when it is 0. View
     * colours come from theme attributes after the style is applied, and applyFooterStyle rebuilds
     * the footer background; a given WebView also gets its translate bar themed.
     */
    @SuppressLint("InlinedApi")
    public void applyNightMode(boolean in, BrowserWebView web) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (in) {
            setContentAlpha(Settings.getNBright());
        } else if (statusBarColor != null) {
            if (Settings.mode == 1)
                window.setStatusBarColor(ContextCompat.getColor(this, 2131099707));
            else
                window.setStatusBarColor(ContextCompat.getColor(this, 2131099705));
            setContentAlpha(1.0F);
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
        if (statusBarColor == null && (statusBarColor = window.getNavigationBarColor()) == 0)
            statusBarColor = ContextCompat.getColor(this, 2131099850);
        boolean dark = in || NightMode.isNightActive();
        Resources.Theme th = super.getTheme();
        if (!dark) {
            if (Settings.mode == 1) {
                th.applyStyle(2131951624, true);
                new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(true);
                window.setNavigationBarColor(statusBarColor);
            } else {
                th.applyStyle(2131951838, true);
            }
            viewBinding.swipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
            viewBinding.swipeRefresh.setColorSchemeColors(Color.BLACK, Color.YELLOW, Color.BLACK);
        } else {
            th.applyStyle(2131951837, true);
            if (Settings.mode == 1)
                new WindowInsetsControllerCompat(window, decorView).setAppearanceLightStatusBars(false);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            int accent = ContextCompat.getColor(this, 2131099897);
            viewBinding.swipeRefresh.setProgressBackgroundColorSchemeColor(
                    ContextCompat.getColor(this, 2131099906));
            viewBinding.swipeRefresh.setColorSchemeColors(accent, Color.YELLOW, accent);
        }
        if (BlankPageView.hasInstance())
            BlankPageView.getInstance().applyTheme(dark);
        viewBinding.contentFrame.setBackgroundColor(sessionStore.getThemeData(2130968619));
        viewBinding.swipeRefresh.setBackgroundColor(sessionStore.getThemeData(2130969623));
        viewBinding.collapsingToolbar.setBackgroundColor(sessionStore.getThemeData(2130968619));
        viewBinding.urlField.setTextColor(sessionStore.getThemeData(2130969392));
        viewBinding.urlField.setHintTextColor(sessionStore.getThemeData(2130969392));
        BookmarkView bookmarkView = viewBinding.bookmarkView;
        bookmarkView.updateIcon(bookmarkView.isBookmarked());
        viewBinding.leftImage.setImageResource(sessionStore.getThemeResourceId(2130969216));
        viewBinding.iconF.setImageResource(sessionStore.getThemeResourceId(2130969651));
        if (WebTabFragment.safeIconShown)
            viewBinding.iconA.setImageResource(sessionStore.getThemeResourceId(2130969361));
        viewBinding.iconG.setImageResource(sessionStore.getThemeResourceId(2130968855));
        viewBinding.iconI.setImageResource(sessionStore.getThemeResourceId(2130969252));
        viewBinding.iconB.setImageResource(sessionStore.getThemeResourceId(2130969363));
        viewBinding.iconH.setImageResource(sessionStore.getThemeResourceId(2130969672));
        viewBinding.progressBar.setProgressDrawable(sessionStore.getThemeDrawable(2130969659));
        viewBinding.divider.setBackgroundResource(sessionStore.getThemeResourceId(2130969337));
        toolbarController.refreshIcons();
        suggestionPopup.applyTheme();
        viewBinding.leftIcon.setImageResource(sessionStore.getThemeResourceId(2130969087));
        applyFooterStyle();
        if (web != null) {
            View view = TranslateManager.findBarView(web);
            if (view != null) {
                TranslateManager.applyTheme(view);
            }
        }
    }

    /**
     * Once laid out: footer height minus its downward translation, plus the bottom inset when
     * on-screen navigation exists. Example: height 150 and translation 50 give 100 plus the inset.
     * Before layout: toolbar height, plus FooterBehavior's height in combined mode.
     */
    public int getFooterHeight() {
        int h = viewBinding.softKey.getHeight(),
                d = 0;
        if (h > 0)
            return h - (int) viewBinding.softKey.getTranslationY() +
                    (PageTools.hasOnScreenNavigation(this) ? FooterBehavior.bottomInset : d);
        return toolbarParams.height +
                (bottomCombined ? FooterBehavior.getFooterHeight() : d);
    }

    public BaseSearchBar getOverlayPanel() {
        return overlayPanel;
    }

    /**
     * Adds a hidden web tab for the URL and puts the previous current id back, so the visible tab
     * does not change; the count and a checkmark confirm it.
     */
    public void openBackgroundTab(String url, String title) {
        FileItemOptions ns = new FileItemOptions();
        ns.setUrl(url);
        ns.setTitle(title);
        ns.setHidden(true);
        ns.setEnabled(true);
        WebTabFragment n = new WebTabFragment();
        n.setPageInfo(ns);
        n.setBackground(true);
        int current = tabManager.getCurrentId();
        tabManager.addToOrder(++tabCounter, false);
        tabManager.addHiddenPage(viewBinding.leftFrame, n, tabCounter);
        tabManager.setCurrentId(current);
        setTabCount(tabManager.getOrderCount());
        tabManager.runActions();
        sessionStore.showCheckmark();
    }

    /**
     * True only while a search bar exists and is not closed.
     */
    public boolean isOverlayOpen() {
        BaseSearchBar panel = overlayPanel;
        return panel != null && !panel.isClosed();
    }

    public CollapsingToolbarLayout getCollapsingToolbar() {
        return viewBinding.collapsingToolbar;
    }

    public void shareCurrentPage() {
        WebTabFragment browserTab = getCurrentTab();
        if (browserTab != null && !browserTab.isBlank()) {
            shareWebView(browserTab.getWebView());
        }
    }

    /**
     * Applies results from the privacy settings screen. Do-not-track refreshes all tabs; safe
     * browsing is pushed to each tab. A pattern extra is stored: an empty one while locked unlocks
     * and drops the guard (errors ignored); any other value calls startPatternLock.
     */
    public void applyPrivacySettings(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("dntSwitch", false)) {
                Settings.setDNT(
                        intent.getBooleanExtra("DNT", Settings.isDNT()));
                refreshTabSettings();
            }
            if (intent.getBooleanExtra("safeSwitch", false)) {
                Settings.setSafeBrowsing(intent.getBooleanExtra("safe", Settings.isSafeBrowsing()));
                applySafeBrowsing();
            }
            if (intent.getStringExtra("pattern") != null) {
                searchPattern = intent.getStringExtra("pattern");
                Settings.setPattern(searchPattern);
                if (searchPattern.isEmpty() && patternActive) {
                    patternActive = false;
                    if (patternSearch != null) {
                        try {
                            patternSearch.unlock();
                            patternSearch = null;
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    startPatternLock();
                }
            }
        }
    }

    /**
     * Slides the footer into view over 600.
     */
    public void showFooter() {
        FooterBehavior.showFooter(viewBinding.softKey, 600);
    }

    /**
     * Builds a bookmark from the WebView's URL and title in the current folder and passes it to
     * the dialog with addItem instead of show. A result of kind -1 deletes bookmarks for that URL
     * and unmarks the star; any other kind marks it and scrolls the open bookmarks page (id -12)
     * to the entry.
     */
    public void toggleBookmark(BrowserWebView web) {
        BookmarkDb store = BookmarkDb.getInstance(this);
        SiteItem entry = new SiteItem();
        entry.setUrl(web.getUrl());
        entry.setTitle(web.getTitle());
        entry.setFolder(store.getCurrentFolder());
        EditBookmarkDialog book = new EditBookmarkDialog(this);
        book.setAddMode(true);
        book.setStore(store);
        book.setTab(web);
        BookmarkFragment his = (BookmarkFragment) tabManager.getPage(-12);
        if (his != null)
            book.setBookmarks(his.getAdapter());
        book.setResultListener(saved -> {
            if (saved.getKind() != -1) {
                sessionStore.showMessage(2131886131);
                viewBinding.bookmarkView.setBookmarked(true);
                if (his != null)
                    his.getRecyclerView().scrollToPosition(his.getAdapter()
                            .indexOfItem(saved));
                return;
            }
            store.deleteByUrl(entry.getUrl());
            viewBinding.bookmarkView.setBookmarked(false);
            sessionStore.showMessage(2131886245);
        });
        book.addItem(entry, true);
    }

    /**
     * Shows the add-bookmark dialog for the current tab. Success marks the star and scrolls an
     * open bookmarks page to the entry; kind -1 shows a longer message instead.
     */
    public void addBookmark() {
        WebTabFragment tab = getCurrentTab();
        if (tab != null) {
            EditBookmarkDialog book = new EditBookmarkDialog(this);
            book.setTitle(getString(R.string.addBookmark));
            book.setAddMode(true);
            BookmarkDb store = BookmarkDb.getInstance(this);
            book.setStore(store);
            book.setTab(tab.getWebView());
            BookmarkFragment his = (BookmarkFragment) tabManager.getPage(-12);
            if (his != null)
                book.setBookmarks(his.getAdapter());
            book.setResultListener(bookmark -> {
                if (bookmark.getKind() != -1) {
                    viewBinding.bookmarkView.setBookmarked(true);
                    sessionStore.showMessage(2131886131);
                    if (his != null)
                        his.getRecyclerView().scrollToPosition(his.getAdapter()
                                .indexOfItem(bookmark));
                } else sessionStore.showLongMessage(2131886151);
            });
            book.show();
        }
    }

    /**
     * Waits 300 ms on the field's queue, then focuses it and asks for the keyboard with
     * SHOW_IMPLICIT.
     */
    public void focusAddressBar() {
        viewBinding.urlField.postDelayed(() -> {
            viewBinding.urlField.requestFocus();
            inputMethodManager.showSoftInput(viewBinding.urlField, InputMethodManager.SHOW_IMPLICIT);
        }, 300L);
    }

    /**
     * Sends text to the current tab: in text-session mode it is submitted directly; otherwise the
     * tab moves to load state 2 and the scroll bar is bound to its WebView. Without a tab it opens
     * a new one.
     */
    public void loadInput(String text) {
        keyboardHidden(viewBinding.urlField);
        if (suggestionPopup.isShown()) {
            suggestionPopup.dismiss(true);
        }
        WebTabFragment tab = getCurrentTab();
        if (tab != null) {
            tab.setPendingInput(text);
            if (MainActivity.pageMainEnabled && MainActivity.newTabMode) {
                tab.submitInput();
            } else {
                tab.setLoadState(2, false);
                viewBinding.scrollBar.setView(tab.getWebView());
            }
            closeOverlayPage();
        } else {
            newTab(text, false, true);
        }
    }

    /**
     * Changes only the first child of the content frame, which must exist.
     */
    public void setContentAlpha(float alpha) {
        viewBinding.contentFrame.getChildAt(0).setAlpha(alpha);
    }

    @Override
    public void onConfigurationChanged(Configuration cf) {
        super.onConfigurationChanged(cf);
        // The tab swipe distance is reset to 0 on each configuration change.
        TabSwipeListener.setSwipeDistance(0);
        LifecycleTracker.onConfigurationChanged();
    }
}
