package net.belvavio.browser;

import common.LifecycleTracker;
import common.PatternLock;
import common.PrefsStore;
import common.ScrollCallbacks;
import common.ScrollController;
import common.SwipeGestureHelper;
import common.TabHost;
import common.TabOptionsDialog;

import toolbar.DataCleaner;
import toolbar.ToolbarController;

import dialog.SettingsDialog;
import dialog.ShareDialog;

import util.AppShutdown;
import util.FileStorage;
import util.LocaleHelper;
import util.SessionSaver;
import util.SystemBars;
import util.SystemUiWatcher;
import util.ViewStyler;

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
import compat.PipParams;
import compat.TabSnapshot;
import compat.WindowLayoutHelper;

import download.DownloadNotifier;
import download.DownloadState;

import filter.ContentFilter;
import filter.FilterCache;

import font.FontFace;

import history.HistoryStore;

import panel.BookmarkSearchPanel;
import panel.FindInPagePanel;
import panel.OverlayPanel;
import panel.TabSearchPanel;

import popup.PopupMenu;
import popup.PopupMenuItem;

import suggest.SearchEngines;
import suggest.SuggestionPopup;

import tabs.TabItem;
import tabs.TabManager;

import ui.ViewUtils;

import video.VideoCallback;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import net.belvavio.browser.it.AppSettings;
import net.belvavio.browser.it.BrowserTab;
import net.belvavio.browser.it.CacheCleaner;
import net.belvavio.browser.it.ErrorTab;
import net.belvavio.browser.it.FilterNightMode;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.OverlayNightMode;
import net.belvavio.browser.it.PageState;
import net.belvavio.browser.it.TabBase;
import net.belvavio.browser.it.etc.AutoPlayManager;
import net.belvavio.browser.it.etc.PageColorSync;
import net.belvavio.browser.it.etc.PageInfoDialog;
import net.belvavio.browser.it.etc.ReaderDialog;
import net.belvavio.browser.it.etc.TaskRunner;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.widget.BookmarkView;

import binding.MainBinding;

import bookmark.Bookmark;
import bookmark.BookmarkDialog;
import bookmark.BookmarkStore;

import voice.VoiceSearchHelper;

/**
 * Main browser screen. Most state is static so that pages, dialogs and helpers can reach it
 * through the static methods or getInstance(). Callers must treat getInstance() as nullable once
 * the activity is collected.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnLongClickListener, ActivityCallback {
    /**
     * Bound to the main looper. Posting through it defers work until the current message finishes,
     * such as a touch dispatch, layout pass or tab commit.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static InputMethodManager inputMethodManager;
    private static WeakReference<MainActivity> activityRef;
    /**
     * tabCounter starts at -1, so the first ++tabCounter yields tab id 0; onDestroy puts it back
     * to -1. A non-zero stackDepth means a non-tab page sits above the tabs. featureFlags is a bit
     * set: 1 turns fullscreen handling on, 2 collapses the top bar, 4 hides the system bars, 8
     * sets FLAG_FULLSCREEN, and 16 draws into the cutout.
     */
    public static int stackDepth, tabCounter = -1, featureFlags, footerMargin = 0;
    public static boolean fullscreenEnabled, scrollBarEnabled, restartPending, swipeEnabled, pageMainEnabled, newTabMode, bottomCombined;
    public static FileStorage sessionStore;
    /**
     * Id of the restored tab that is built as a real BrowserTab rather than a placeholder.
     * restoreTab compares it as an int, so it must be set before restoreTab runs. The value -1000
     * matches no restored id. onResume sets it back to null.
     */
    private static Integer pendingTabId;
    /**
     * Static, so it outlives activity recreation: the session-saver start in restoreSession
     * happens at most once per process.
     */
    private static boolean startupDone;
    public static boolean privateMode, freshLaunch;
    public static NightMode mediaPlayer;
    public static Typeface customTypeface;
    public static TabManager tabManager;

    private PatternLock patternSearch;
    private OverlayPanel overlayPanel;
    private View loadingIndicatorView;
    private ToolbarController toolbarController;
    private SwipeGestureHelper swipeGestures;
    public MainBinding viewBinding;
    private VideoCallback videoCallback;
    private BroadcastReceiver pipReceiver;
    private Integer statusBarColor;
    private float savedBrightness;
    private SystemUiWatcher orientationLock;
    private SuggestionPopup suggestionPopup;
    public LinearLayout.LayoutParams toolbarParams;
    private boolean ignoreLeave;
    private String searchPattern;
    private boolean patternActive;
    private boolean setupComplete;
    private boolean restoredFromBundle;
    private SetupFlow setupFlow = null;
    public final ResultLauncher<Intent, ActivityResult> activityResultLauncher =
            ResultLauncher.register(this);
    private boolean firstLoad = true;

    /**
     * Adds a single "web search" item to text selection in the address field and in overlay panel
     * inputs. Group -1 with id 0 marks that item for onActionItemClicked.
     */
    private final ActionMode.Callback selectionActionCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            try {
                // The label is looked up by name among the platform's own strings. If anything
                // here throws, returning false cancels the action mode instead of showing a broken
                // menu.
                menu.add(-1, 0, 7, getInstance().getResources()
                        .getIdentifier("websearch", "string", "android"));
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        // The selected text opens in a new tab. An open overlay panel owns the input that is
        // active, so its field is read instead of the address bar.
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getGroupId() == -1 && item.getItemId() == 0) {
                EditText input = overlayPanel == null ? viewBinding.addressInput
                        : overlayPanel.getInput();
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

    public MainActivity() {
        LocaleHelper.init(this);
        activityResultLauncher.bind(this);
    }

    /**
     * Built only when the footer is translucent (see applyFooterStyle). It starts disabled. Once a
     * scroll settles it clears the footer padding and restores full alpha on the settled view.
     */
    private ScrollController createScrollController() {
        ScrollController scroll = new ScrollController(
                this, new ScrollCallbacks.Callback() {
            @Override
            public boolean isScrollable() {
                return true;
            }

            @Override
            public void onToggle(boolean visible) {

            }

            @Override
            public void onSettled(View view, int newState) {
                viewBinding.footerContent.setPadding(0, 0, 0, 0);
                view.setAlpha(1f);
            }
        });
        scroll.setEnabled(false);
        return scroll;
    }

    private final PopupMenu.OnItemClickListener popupListener = new MenuActionListener(this);

    /**
     * Writes the session index plus one file per tab whose needsSave flag is set. Every tab's name
     * still goes into the index, so unchanged tabs keep pointing at the file they wrote earlier.
     */
    protected static void saveSession() {
        // Does nothing during an incognito restart. applyIncognito therefore saves before it sets
        // restartPending.
        if (restartPending) return;
        List<Integer> ids = tabManager.getTabIds();
        File session = sessionStore.getSessionDir();
        int tabCount = ids.size();
        // With no tabs nothing is written, and any earlier index stays in place.
        if (tabCount > 0) {
            int currentIdx = tabManager.getCurrentId();
            String[] sessionNames = new String[tabCount];
            for (int i = 0; i < tabCount; i++) {
                int tabId = ids.get(i);
                TabBase tab = tabManager.getTab(tabId);
                if (tab != null) {
                    // The file format follows the swipe/page-main pair. Tab id 7 becomes "7.txt"
                    // in text mode and "7.bundle" otherwise. restoreTab reads the id back from the
                    // part before the first dot.
                    if (pageMainEnabled && newTabMode) {
                        if (tab.needsSave()) {
                            sessionStore.saveText(tab.saveText(), session, tabId);
                        }
                        sessionNames[i] = tabId + ".txt";
                    } else {
                        if (tab.needsSave()) {
                            sessionStore.saveBundle(tab.saveBundle(), session, tabId);
                        }
                        sessionNames[i] = tabId + ".bundle";
                    }
                    // A tab missing from the manager leaves a null slot in sessionNames.
                    // restoreSession skips null names.
                    tab.setNeedsSave(false);
                }
            }
            sessionStore.saveIndex(session, currentIdx, sessionNames);
        }
    }

    /**
     * activityRef is set at the top of onCreate, so calling this earlier throws. After the
     * activity is collected it returns null.
     */
    public static MainActivity getInstance() {
        return activityRef.get();
    }

    /**
     * Same toggle rule as toggleBookmarks, toggleWarningPage and toggleTabList: item 0 is treated
     * as the topmost page. If it is already this page, it closes. If it is any other non-tab page,
     * it is replaced.
     */
    public static void togglePatternPage() {
        List<TabItem> tabs = tabManager.getItems();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof PatternPage) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof TabBase)) {
                removeFirstPage(tabs);
            }
        }
        // openPage posts its work, so the new page is added only after the removal above has been
        // committed.
        openPage(16);
    }

    private static void removeFirstPage(List<TabItem> tabs) {
        tabManager.remove(tabs.get(0));
        tabManager.commit();
    }

    /**
     * Any non-tab pages are dropped first, so the chosen tab is what ends up visible.
     */
    public static void switchToTab(int id) {
        if (MainActivity.stackDepth > 0)
            for (TabItem tab : tabManager.getItems()) {
                if (!(tab instanceof TabBase)) {
                    tabManager.remove(tab);
                }
            }
        TabBase tab = tabManager.getTab(id);
        if (tab != null) {
            // Restored placeholders are not loaded yet. load(true, true) builds them on first
            // selection instead of just showing them.
            if (tab.isLoaded()) {
                tabManager.show(tab);
            } else {
                tab.load(true, true);
            }
            tabManager.select(id);
        }
        // Commits even when the id is unknown, so queued removals still take effect.
        tabManager.commit();
    }

    /**
     * Null whenever a page is stacked over the tabs, even though a current tab exists.
     */
    public static BrowserTab getVisibleBrowserTab() {
        return MainActivity.stackDepth == 0 ? tabManager.getCurrentBrowserTab() : null;
    }

    static BrowserTab getCurrentTab() {
        return tabManager.getCurrentBrowserTab();
    }

    /**
     * When diff is false and the user chose to skip this dialog, the stored choices are applied at
     * once without showing it. keepCookie holds the restore-session choice, and className holds
     * the skip-dialog choice.
     */
    public void showExitDialog(boolean diff) {
        SettingsDialog pref = new SettingsDialog(this, null);
        CheckBox keepCookie = pref.addCheckBox(2131886217, 10);
        CheckBox historyBox = pref.addCheckBox(2131886211, 10);
        historyBox.setChecked(PrefsStore.isClearHistory());
        CheckBox cacheBox = pref.addCheckBox(2131886210, 10);
        cacheBox.setChecked(PrefsStore.isClearCache());
        CheckBox cookieBox = pref.addCheckBox(2131886209, 10);
        cookieBox.setChecked(PrefsStore.isClearCookies());
        boolean useTheme = PrefsStore.isSkipExitDialog();
        CheckBox className = pref.addCheckBox(2131886517, 0);
        className.setChecked(useTheme);
        // During an incognito restart the session must survive, so restore is forced on and greyed
        // out. The clear boxes are not shown, but cache and cookies are still cleared (see the
        // cache and cookie flags below).
        if (restartPending) {
            keepCookie.setChecked(true);
            keepCookie.setEnabled(false);
            keepCookie.setAlpha(0.6f);
        } else {
            keepCookie.setChecked(PrefsStore.isRestoreSession());
            keepCookie.setOnClickListener(v -> keepCookie.setChecked(keepCookie.isChecked()));
        }
        pref.setTitle(2131886296);
        pref.setCancelable(true);
        pref.setButtons(v -> {
            // On the auto-confirm path no dialog was shown, so there is nothing to dismiss.
            if (diff || !useTheme) {
                pref.dismiss();
            }
            if (!restartPending) {
                PrefsStore.setRestoreSession(keepCookie.isChecked());
            }
            PrefsStore.setClearHistory(historyBox.isChecked());
            PrefsStore.setClearCache(cacheBox.isChecked());
            PrefsStore.setClearCookies(cookieBox.isChecked());
            // Session and history files are left alone during a restart, because saveSession has
            // already written them.
            if (!restartPending) {
                if (keepCookie.isChecked()) {
                    sessionStore.clearSession();
                    SessionSaver.getInstance().start(getInstance());
                } else {
                    saveSession();
                }
                if (historyBox.isChecked()) {
                    HistoryStore.getInstance(getInstance()).clear(4);
                }
            }
            PrefsStore.setSkipExitDialog(className.isChecked());
            // A restart always clears cache and cookies, whatever the hidden boxes hold.
            boolean cache = cacheBox.isChecked() || restartPending,
                    cookie = cookieBox.isChecked() || restartPending;
            // One count per requested cleanup. With both cache and cookies, pending goes 0 → 2,
            // the first callback brings it to 1, and the second brings it to 0 and finishes. The
            // two finish sequences below must stay identical.
            AtomicInteger pending = new AtomicInteger(0);

            // Finishes once every pending cleanup has reported back
            Runnable exitTask = () -> {
                if (pending.decrementAndGet() == 0) {
                    SessionSaver.stop();
                    AppShutdown.run();
                    ViewStyler.exitMode = 1;
                    this.finish();
                }
            };
            if (cache) pending.incrementAndGet();
            if (cookie) pending.incrementAndGet();
            // Nothing to wait for, so exitTask would never run: finish directly. exitMode 1 lets
            // onDestroy end the process.
            if (pending.get() == 0) {
                SessionSaver.stop();
                AppShutdown.run();
                ViewStyler.exitMode = 1;
                this.finish();
            } else {
                DataCleaner cleaner = new DataCleaner(getInstance());
                if (cache) cleaner.clearCache(exitTask);
                if (cookie) cleaner.clearCookies(exitTask);
            }
        }, v -> pref.dismiss());

        // confirm() runs the positive button with the values loaded above, so no views need to be
        // added.
        if (!diff && useTheme) {
            pref.confirm();
            return;
        }
        // Views are added only on the path that shows the dialog. A restart shows just the restore
        // and skip boxes.
        pref.addView(keepCookie);
        if (!restartPending) {
            pref.addView(historyBox);
            pref.addView(cacheBox);
            pref.addView(cookieBox);
        }
        pref.addView(className);
        pref.show();
    }

    /**
     * Posted from initUi, so it runs after initUi and the session restore have finished.
     * toolbarController and swipeGestures must already exist by then.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupListeners() {
        viewBinding.swipeRefresh.setDistanceToTriggerSync(PrefsStore.getRefreshDistance());
        viewBinding.swipeRefresh.setSuperEnable(PrefsStore.isPullRefreshEnabled());
        MainActivity.fullscreenEnabled = PrefsStore.isGestureEnabled();
        SuggestionPopup.showHistory = PrefsStore.isSuggestHistory();
        SuggestionPopup.showBookmarks = PrefsStore.isSuggestBookmark();
        viewBinding.tabButton.setOnClickListener(this);
        viewBinding.backButton.setOnClickListener(this);
        viewBinding.forwardButton.setOnClickListener(this);
        viewBinding.homeButton.setOnClickListener(this);
        viewBinding.menuButton.setOnClickListener(this);
        viewBinding.bookmarksButton.setOnClickListener(this);
        toolbarController.bind();
        viewBinding.lockIcon.setOnClickListener(this);
        viewBinding.unlockIcon.setOnClickListener(this);
        viewBinding.scrollTopButton.setOnClickListener(this);
        viewBinding.bookmarkButton.setOnClickListener(this);
        viewBinding.bookmarkButton.setOnLongClickListener(this);
        viewBinding.securityIcon.setOnClickListener(this);
        viewBinding.reloadButton.setOnClickListener(this);
        viewBinding.reloadButton.setOnLongClickListener(this);
        viewBinding.stopButton.setOnClickListener(this);
        viewBinding.clearButton.setOnClickListener(this);
        viewBinding.voiceButton.setOnClickListener(this);
        viewBinding.engineIcon.setOnClickListener(this);
        viewBinding.addressInput.setOnLongClickListener(this);
        viewBinding.scrollTopButton.setOnLongClickListener(this);
        viewBinding.bottomBar.setOnTouchListener(swipeGestures);
        // Returns false so the field still gets normal touch handling.
        viewBinding.addressInput.setOnTouchListener((view, event) -> {
            // Lifting a finger on the address field closes a stacked page unless bit 2 of
            // featureFlags is set.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && (featureFlags & 2) != 2) {
                closeOverlayPage();
            }
            return false;
        });
        viewBinding.addressInput.setOnEditorActionListener((view, actionId, event) -> {
            // Any editor action that arrives without a key event is accepted, not only GO. Key
            // events pass only for Enter.
            if (actionId != EditorInfo.IME_ACTION_GO && event != null && event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
                return false;
            }
            // An empty entry moves focus to the tab container, which triggers the focus-lost
            // branch below instead of loading anything.
            String url = view.getText().toString().trim();
            if (!url.isEmpty()) loadInput(url);
            else viewBinding.tabContainer.requestFocus();
            return true;
        });
        viewBinding.addressInput.setOnFocusChangeListener((v, focus) -> {
            // The display URL is read before updateAddressFocus changes the bar. A blank tab
            // yields null.
            BrowserTab tab = getCurrentTab();
            String getUrl = null;
            if (tab != null && !tab.isBlank()) getUrl = tab.getDisplayUrl();
            updateAddressFocus(focus);
            // On focus, the full URL is shown selected so typing replaces it. The engine icon is
            // resolved lazily the first time.
            if (focus) {
                if (getUrl != null) {
                    viewBinding.addressInput.setText(getUrl);
                    viewBinding.addressInput.selectAll();
                }
                if (viewBinding.engineIcon.getDrawable() == null) {
                    int icon = new SearchEngines().getIconRes(PrefsStore.getSearchEngine());
                    viewBinding.engineIcon.setImageResource(icon);
                }
                viewBinding.engineIcon.setVisibility(View.VISIBLE);
                viewBinding.tabButton.setVisibility(View.INVISIBLE);
                viewBinding.clearButton.setVisibility(View.VISIBLE);
            } else {
                keyboardHidden(viewBinding.addressInput);
                // A null URL here (blank tab) empties the field when focus leaves.
                viewBinding.addressInput.setText(getUrl);
                viewBinding.engineIcon.setVisibility(View.GONE);
                viewBinding.clearButton.setVisibility(View.GONE);
                viewBinding.tabButton.setVisibility(View.VISIBLE);
            }
        });
        viewBinding.addressInput.setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    /**
     * Builds the whole UI. It is also public so it can be entered after first-run setup.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initUi() {
        // Arriving here with setupFlow still set means setup has just ended. Back handling and
        // onNewIntent check setupComplete, so it must be set now.
        if (setupFlow != null) {
            setupComplete = true;
            setupFlow = null;
        }
        viewBinding = MainBinding.inflate(getLayoutInflater());
        setContentView(viewBinding.getRoot());
        // Pre-API-30 system bar handling. onDestroy unregisters the same decor view.
        if (Build.VERSION.SDK_INT < 30) {
            SystemBars.register(getWindow()
                    .getDecorView());
        }
        // Pads the root by the system insets. On API 30+ the bottom pad is the larger of the two
        // inset kinds (48 vs 0 gives 48), and that second bottom value is handed to SystemBars.
        ViewCompat.setOnApplyWindowInsetsListener(viewBinding.getRoot(), (view, insets) -> {
            Insets inset = insets.getInsets(WindowInsetsCompat.Type.d()), extra;
            if (Build.VERSION.SDK_INT >= 30) {
                extra = insets.getInsets(WindowInsetsCompat.Type.a());
                view.setPadding(inset.left, inset.top, inset.right, Math.max(inset.bottom, extra.bottom));
                SystemBars.setBottomInset(extra.bottom);
            } else
                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
            return insets;
        });
        bottomCombined = PrefsStore.isBarCombined();
        // Page colour sync runs only for theme 1 with a separate top bar. applyLayoutSettings
        // keeps the same rule.
        if (PrefsStore.isPageColorEnabled() && PrefsStore.themeMode == 1 && !bottomCombined)
            BrowserTab.pageColorSync = new PageColorSync(this);

        // pageMainEnabled mirrors the swipe-tabs preference and newTabMode mirrors page-main.
        // applySwipeSettings keeps the same pairing.
        pageMainEnabled = PrefsStore.isSwipeTabs();
        newTabMode = PrefsStore.isPageMain();
        swipeEnabled = PrefsStore.isGestureTabs();
        searchPattern = PrefsStore.getPattern();
        startPatternLock();
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        toolbarParams = (LinearLayout.LayoutParams) viewBinding.footerButtons.getLayoutParams();
        scrollBarEnabled = PrefsStore.isScrollBarShown();
        featureFlags = PrefsStore.getFullscreenFlags();
        privateMode = PrefsStore.isPrivateDefault();
        suggestionPopup = new SuggestionPopup(this, viewBinding.addressInput);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) viewBinding.swipeRefresh.getLayoutParams();
        params.setBehavior(new FooterBehavior(this, null));
        BrowserTab.backgroundPlay = PrefsStore.isBackgroundPlay();
        if (MainActivity.pageMainEnabled)
            AppSettings.setForceEdge(PrefsStore.isForceEdge());
        if (LocaleHelper.isRtl()) {
            viewBinding.backButton.setRotationY(180f);
            viewBinding.forwardButton.setRotationY(180f);
            viewBinding.homeButton.setRotationY(180f);
            viewBinding.menuButton.setRotationY(180f);
            viewBinding.footerIcon.setRotationY(180f);
            viewBinding.reloadButton.setRotationY(180f);
        }
        // Created before applyFooterSize and the posted setupListeners, which both use it.
        // swipeGestures must likewise exist before applyFooterStyle and setBarCombinedLayout run
        // below.
        toolbarController = new ToolbarController(PrefsStore.getToolbarLayout());
        swipeGestures = new SwipeGestureHelper(new SwipeGestureHelper.Callback() {
            @Override
            public boolean canSwipe() {
                // Swiping between tabs needs at least two tabs.
                return tabManager.getTabCount() > 1;
            }

            @Override
            public void onSwipe(int id) {
                // Deferred so the tab switch happens outside the gesture's touch dispatch.
                mainHandler.post(() -> switchToTab(id));
            }
        });
        // The address bar gets the swipe listener only while it sits in the top toolbar. In
        // combined mode it moves into the bottom bar, which already has one.
        if (!bottomCombined) {
            updateToolbarScroll(false);
            viewBinding.addressBar.setOnTouchListener(swipeGestures);
            FooterBehavior.setForcedState(null);
        } else {
            setBarCombinedLayout(true);
        }
        NightMode.level = PrefsStore.getNightLevel();
        applyFooterStyle();
        applyFooterSize();
        // restart is false, so this never relaunches. It only adds the incognito indicator when
        // restartPending is set.
        applyIncognito(restartPending, false);
        viewBinding.suggestionHolder.addView(suggestionPopup.getView());
        viewBinding.tabCountButton.setOnClickListener(this);
        // Text comes from EXTRA_TEXT, then the data URI, then a "query" extra. tabType 1 opens
        // that text and 2 opens a start tab (empty text or ASSIST). 0 restores only, and -1 means
        // restored from a bundle, so no new tab is added if a session exists.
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
        // Consumed once here. The local intent is still used for the widget check further down.
        setIntent(null);
        // A colour filter needs no view. The overlay variant has to be attached to the tab
        // container.
        if (NightMode.isEnabled()) {
            NightMode.init();
            if (NightMode.usesColorFilter()) {
                mediaPlayer = new FilterNightMode(NightMode.level);
            } else {
                mediaPlayer = new OverlayNightMode(NightMode.level);
                mediaPlayer.attach(viewBinding.tabContainer, true);
            }
            applyNightMode(NightMode.level == 1, null);
        }
        // Must come before restoreSession, which adds tabs into this container.
        BrowserTab.attachContainer(viewBinding.tabContainer);
        restoreSession(tabType, text);
        if (intent != null && intent.getBooleanExtra("fromWidget", false)) {
            focusAddressBar();
        }
        mainHandler.post(this::setupListeners);
    }

    @Override
    public void onClick(View p0) {
        int viewId = p0.getId();
        if (viewId == 2131362247) {
            onBackPressed();
        } else if (viewId == 2131362555) {
            toggleTabList();
        } else if (viewId == 2131362605 || viewId == 2131362271) {
            showMainMenu(p0);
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
     * The address field returns false so its own long press, such as text selection, still
     * happens. Every other id consumes the event.
     */
    @Override
    public boolean onLongClick(View v) {
        int id = v.getId();
        if (id == 2131362210) {
            loadInput(PrefsStore.getHomePage());
        } else if (id == 2131362555) {
            newTab(null, false, true);
        } else if (id == 2131362425) {
            if (!viewBinding.addressInput.isFocused()) {
                viewBinding.addressInput.requestFocus();
            }
            return false;
        } else if (id == 2131362374) {
            viewBinding.scrollTopButton.setVisibility(View.INVISIBLE);
        } else if (id == 2131362397) {
            reloadOrClear(true);
        } else if (id == 2131361920 && !viewBinding.bookmarkButton.isBookmarked()) {
            addBookmark();
        }
        return true;
    }

    /**
     * A long press on back opens the toolbar customizer instead of going back.
     */
    @Override
    public boolean onKeyLongPress(int p1, KeyEvent p2) {
        if (p1 == KeyEvent.KEYCODE_BACK) {
            toolbarController.openCustomizer();
            return true;
        }
        return super.onKeyLongPress(p1, p2);
    }

    /**
     * type follows the tabType mapping from initUi. intent is the text to open, not an Intent.
     */
    void restoreSession(int type, String intent) {
        File session = sessionStore.getSessionDir();
        // Old cache files are cleaned on a pool thread. This is skipped during a restart so the
        // session being carried over is left intact.
        if (!restartPending)
            TaskRunner.pool.execute(() -> CacheCleaner.clean(session));
        if (!startupDone) {
            startupDone = true;
            // Runs only on the first start in the process. With restore-session set and a normal
            // previous exit, the session directory is cleared and the saver started before the
            // directory is read below.
            if (!restartPending && !restoredFromBundle && PrefsStore.isRestoreSession() && !wasAbnormalExit()) {
                sessionStore.clearSession();
                SessionSaver.getInstance().start(this);
            }
        }
        File[] files = session.exists() ? session.listFiles() : null;
        // Fewer than two entries counts as no session.
        if (files != null && files.length > 1) {
            TabSnapshot state = sessionStore.readIndex(session);
            if (state != null) {
                // New ids continue from the saved counter, so they cannot collide with restored
                // tab ids.
                tabCounter = state.getCounter();
                if (!restartPending) {
                    String current = state.getCurrentId();
                    String[] urls = state.getNames();
                    // For type 0 or -1 the saved current tab is built eagerly. Otherwise -1000
                    // matches no id, every tab stays a placeholder, and the tab from the intent
                    // comes to the front. The index must hold a numeric current id or parseInt
                    // throws.
                    pendingTabId = Integer.parseInt(type < 1 ? current : "-1000");
                    if (urls != null) {
                        for (String url : urls) {
                            if (url != null) restoreTab(url);
                        }
                        tabManager.commit();
                        tabManager.select(Integer.parseInt(current));
                    }
                } else {
                    // During a restart no tabs are rebuilt here. The restart instead opens the
                    // given text (type 1) or a start tab (type 2).
                    type = intent != null ? 1 : 2;
                }
            }
            setTabCount(tabManager.getTabCount());
        } else if (type != 1) {
            type = 2;
        }
        if (type != 0) {
            if (type == 1) {
                closeOverlayPage();
                newTab(intent, true, false);
            } else if (type == 2) {
                // startPageMode 2 opens the home page URL. Mode 0 opens a blank tab with
                // privateMode forced on for that one call only; the previous value is put back
                // straight after.
                if (BrowserTab.startPageMode == 2) {
                    newTab(PrefsStore.getHomePage(), false, true);
                } else {
                    boolean pri = privateMode;
                    if (BrowserTab.startPageMode == 0) privateMode = true;
                    newTab(null, false, true);
                    privateMode = pri;
                }
            }
        } else {
            // Only a restore happened, so the progress bar is cleared without adding a tab.
            hideProgress(false);
        }
        // Until this point newTab neither substitutes the home page for null nor loads immediately
        // when deferral is allowed.
        this.firstLoad = false;
        restoredFromBundle = false;
    }

    private void restoreTab(String saveName) {
        // "12.bundle" gives id 12. Names without a dot, or with a non-numeric prefix, throw.
        int id = Integer.parseInt(saveName.substring(0, saveName.indexOf(".")));
        boolean current = pendingTabId == id;
        PageState pageState = new PageState();
        // Only the current tab loads now. Every other tab becomes a detached ErrorTab placeholder
        // with deferred loading, and switchToTab loads it on first use.
        pageState.setDeferred(current ? 0 : 1);
        pageState.setSaveName(saveName);
        if (!current) {
            ErrorTab newTab = new ErrorTab();
            newTab.setPageState(pageState);
            tabManager.addDetached(newTab, id);
        } else {
            TabBase newTab = new BrowserTab();
            newTab.setPageState(pageState);
            tabManager.add(viewBinding.tabContainer, newTab, id);
        }
        // Keeps the restored id reserved so tabCounter-based ids never reuse it.
        tabManager.reserve(id, true);
    }

    public SuggestionPopup getSuggestionPopup() {
        return suggestionPopup;
    }

    /**
     * Restyles the bottom bar from the preferences. It also runs from applyNightMode, because the
     * colours are resolved from the current theme.
     */
    private void applyFooterStyle() {
        // Any open overlay panel is closed first.
        if (overlayPanel != null) closeOverlayPanel();
        int opa = PrefsStore.getBottomOpacity();
        NightMode.setActive(NightMode.level != 0);
        FooterBehavior.autoHide = !PrefsStore.isBottomFixed();
        FooterBehavior.opaque = opa == 100;
        // Height is 35dp scaled by the size percent. For example, size 80 with 35dp = 105px gives
        // 84px.
        toolbarParams.height = PrefsStore.dp(35f) * PrefsStore.getBottomSize() / 100;
        viewBinding.footerButtons.requestLayout();
        // A fully opaque bar uses a themed resource and needs no scroll controller. A translucent
        // one gets a flat colour with alpha plus a scroll controller.
        if (opa == 100) {
            viewBinding.bottomBar.setBackgroundResource(sessionStore.resolveResId(2130968697));
            swipeGestures.setScrollController(null);
        } else {
            // In night mode the footer opacity is capped at 20 percent.
            if (NightMode.isEnabled())
                setFooterBackground(viewBinding.bottomBar, Math.min(20, opa));
            else
                setFooterBackground(viewBinding.bottomBar, opa);
            ScrollController scroll = createScrollController();
            swipeGestures.setScrollController(scroll);
        }
    }

    /**
     * Both gradient stops use the same colour, so this is a flat fill carrying the given opacity.
     */
    private static void setFooterBackground(View view, int opa) {
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{
                sessionStore.resolveColor(2130968698), sessionStore.resolveColor(2130968698)
        });
        gd.setShape(GradientDrawable.RECTANGLE);
        // Percent to 0..255. Opacity 60 gives 0.6 × 255 = 153.
        gd.setAlpha((int) (opa / 100.0F * 255.0F));
        view.setBackground(gd);
        // FooterBehavior reads this alpha back when it animates the bar.
        FooterBehavior.backgroundAlpha = gd.getAlpha();
    }

    /**
     * Reopening the same kind of panel (1 bookmarks, 2 tabs, 0 find) only brings the keyboard
     * back. A different kind is dismissed and replaced.
     */
    public void openBookmarkSearch(BookmarkPage page) {
        OverlayPanel panel = overlayPanel;
        if (panel != null) {
            if (panel.isKind(1)) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismiss();
        }
        overlayPanel = new BookmarkSearchPanel(this, viewBinding.addressBar);
        overlayPanel.open(page, null);
        overlayPanel.getInput().setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    public void openTabSearch(TabListPage page) {
        OverlayPanel panel = overlayPanel;
        if (panel != null) {
            if (panel.isKind(2)) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismiss();
        }
        overlayPanel = new TabSearchPanel(this, viewBinding.addressBar);
        overlayPanel.open(page, null);
        overlayPanel.getInput().setCustomSelectionActionModeCallback(selectionActionCallback);
    }

    public void openFindInPage(String saved) {
        OverlayPanel panel = overlayPanel;
        if (panel != null) {
            // Reused only when no saved query is passed. A non-empty saved query always starts a
            // fresh panel seeded with it. saved must not be null while a panel is open.
            if (panel.isKind(0) && saved.isEmpty()) {
                overlayPanel.showKeyboard(MainActivity.inputMethodManager);
                return;
            }
            overlayPanel.dismiss();
        }
        overlayPanel = new FindInPagePanel(this, viewBinding.addressBar);
        overlayPanel.open(getCurrentTab(), saved);
        overlayPanel.getInput().setCustomSelectionActionModeCallback(selectionActionCallback);
        // Posted so any stacked page is closed after the find panel is in place.
        mainHandler.post(MainActivity::closeOverlayPage);
    }

    /**
     * Removes the page when it allows closing. Otherwise the manager is reset and false is
     * returned.
     */
    private static boolean closePage(int id) {
        TabItem tab = tabManager.find(id);
        if (tab != null && tab.isClosable()) {
            tabManager.remove(tab);
            tabManager.commit();
            return true;
        } else {
            tabManager.reset();
            return false;
        }
    }

    /**
     * Returns true when nothing was closed: no tabs, no last item, or a tab that refuses to close.
     * Callers then send the task to the back.
     */
    private static boolean closeCurrentTab() {
        int tabCount = tabManager.getTabCount();
        if (tabCount > 0) {
            TabItem prev = tabManager.getLastItem();
            if (prev != null) {
                int id = prev.getId();
                // The id is forgotten before the close is attempted.
                tabManager.forget(id);
                if (closePage(id)) {
                    // With other tabs left, the new last item is shown so the screen is never
                    // empty.
                    if (tabCount > 1) {
                        prev = tabManager.getLastItem();
                        if (prev != null) {
                            tabManager.show(prev);
                            tabManager.commit();
                        }
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Does nothing beyond closing a stacked page when one is open.
     */
    public static void goForward() {
        if (!closeOverlayPage()) {
            BrowserTab tab = getVisibleBrowserTab();
            if (tab != null) {
                // In load state 1, forward switches the tab to state 2 instead of navigating
                // history.
                if (tab.getLoadState() == 1)
                    tab.setLoadState(2, MainActivity.pageMainEnabled);
                else tab.goForward();
            }
        }
    }

    /**
     * Applies the chosen font to the UI, autoplay and every browser tab. A path of "default" means
     * the system font, and tabs then receive null.
     */
    private void applyFontFace() {
        FontFace ff = PrefsStore.getFontFace();
        if (ff != null && !ff.getPath().isEmpty()) {
            if (ff.getPath().equals("default"))
                ff = null;
        }
        // For the system font, customTypeface is set to DEFAULT only while the UI is restyled. It
        // is then cleared so applyTypeface treats it as unset.
        MainActivity.customTypeface = null;
        if (ff == null) {
            MainActivity.customTypeface = Typeface.DEFAULT;
            ViewStyler.applyFont(viewBinding.mainLayout);
            MainActivity.customTypeface = null;
        } else {
            applyTypeface(ff);
        }
        if (AutoPlayManager.isActive())
            AutoPlayManager.getInstance().updateFont();
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                ((BrowserTab) tab).setFontFace(ff);
            }
        }
    }

    /**
     * Loads the typeface only while customTypeface is null; later calls reuse it. Any load failure
     * leaves it null, and views are still restyled.
     */
    private void applyTypeface(FontFace ff) {
        if (MainActivity.customTypeface == null) {
            if (ff == null) {
                return;
            }
            try {
                if (!ff.getPackageName().isEmpty()) {
                    // Packages whose name starts with the prefix checked here keep their font
                    // files under "fonts/" in their assets.
                    String dir = ff.getPackageName().startsWith("com.monotype.") ? "fonts/" : "";
                    Context targetContext = createPackageContext(ff.getPackageName(), 0);
                    MainActivity.customTypeface = Typeface.createFromAsset(targetContext.getAssets(), dir + ff.getPath());
                } else {
                    MainActivity.customTypeface = Typeface.createFromFile(ff.getPath());
                }
            } catch (Exception ignored) {
            }
        }
        // May run from setContentView before viewBinding has been assigned.
        if (viewBinding != null) {
            ViewStyler.applyFont(viewBinding.getRoot());
        }
    }

    /**
     * Assets are always read through getResources(), so they follow the Resources this activity
     * returns.
     */
    @Override
    public AssetManager getAssets() {
        return this.getResources().getAssets();
    }

    /**
     * Any flag not listed yields null.
     */
    private static TabItem createPage(int nextFlag) {
        TabItem tab = null;
        switch (nextFlag) {
            case 10:
                tab = new BrowserTab();
                break;
            case 11:
                tab = new TabListPage();
                break;
            case 12:
                tab = new BookmarkPage();
                break;
            case 14:
                tab = new ReaderPage();
                break;
            case 15:
                tab = new GesturePage();
                break;
            case 16:
                tab = new PatternPage();
                break;
            case 20:
                tab = new WarningPage();
                break;
        }
        return tab;
    }

    /**
     * Browser tabs get the next free positive id. Other pages use the negated flag as their id, so
     * each kind exists at most once; toggleBookmark finds the bookmark page at -12.
     */
    public static void openPage(int nextFlag) {
        mainHandler.post(() -> {
            TabItem tab = createPage(nextFlag);
            if (nextFlag == 10) {
                tabManager.reserve(++tabCounter, true);
                tabManager.add(activityRef.get().viewBinding.tabContainer, tab, tabCounter);
            } else {
                // Pull-to-refresh is disabled while a page covers the tabs.
                activityRef.get().viewBinding.swipeRefresh.setEnabled(false);
                tabManager.add(activityRef.get().viewBinding.tabContainer, tab, -nextFlag);
            }
            tabManager.commit();
        });
    }

    /**
     * Each tab applies the new size in its own posted message.
     */
    public static void applyFontSize() {
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                mainHandler.post(((BrowserTab) tab)::applyFontSize);
            }
        }
    }

    private static void applyAutoPlay(boolean enabled) {
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                ((BrowserTab) tab).setAutoPlay(enabled);
            }
        }
    }

    private static void applyBoldFont() {
        boolean bold = PrefsStore.isBoldFont();
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                ((BrowserTab) tab).setBoldFont(bold, true);
            }
        }
    }

    private static void applySafeBrowsing() {
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                BrowserTab b = (BrowserTab) tab;
                b.getWebView().post(b::applySafeBrowsing);
            }
        }
    }

    /**
     * Removes only the first non-tab page found.
     */
    public static void closeTopPage() {
        if (MainActivity.stackDepth != 0) {
            for (TabItem tab : tabManager.getItems()) {
                if (!(tab instanceof TabBase)) {
                    tabManager.remove(tab);
                    tabManager.commit();
                    break;
                }
            }
        }
    }

    public static void keyboardHidden(View view) {
        if (inputMethodManager.isActive(view)) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void toggleBookmarks() {
        keyboardHidden(viewBinding.addressInput);
        List<TabItem> tabs = tabManager.getItems();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof BookmarkPage) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof TabBase)) {
                removeFirstPage(tabs);
            }
        }
        openPage(12);
    }

    public void toggleWarningPage() {
        keyboardHidden(viewBinding.addressInput);
        List<TabItem> tabs = tabManager.getItems();
        if (!tabs.isEmpty()) {
            if (tabs.get(0) instanceof WarningPage) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tabs.get(0) instanceof TabBase)) {
                removeFirstPage(tabs);
            }
        }
        openPage(20);
    }

    public void toggleTabList() {
        if (viewBinding.addressInput.isFocused()) {
            keyboardHidden(viewBinding.addressInput);
        }
        List<TabItem> tabs = tabManager.getItems();
        if (!tabs.isEmpty()) {
            TabItem tab = tabs.get(0);
            if (tab instanceof TabListPage) {
                removeFirstPage(tabs);
                return;
            }
            if (!(tab instanceof TabBase)) {
                removeFirstPage(tabs);
            }
        }
        openPage(11);
    }

    /**
     * A non-browser current tab opens nothing.
     */
    private static void showTabOptions() {
        BrowserTab tab = getCurrentTab();
        if (tab == null) return;
        new TabOptionsDialog(activityRef.get(), tab).show();
    }

    /**
     * Intents are ignored until setup has completed. Text lookup order matches initUi.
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
            // An empty text opens a blank start tab.
            if (text != null && text.isEmpty()) {
                LifecycleTracker.markExternal();
                newTab(null, false, true);
            } else if (text != null) {
                LifecycleTracker.markExternal();
                if (intent.getAction() != null) {
                    // ACTION_MAIN and content URIs count as in-app opens, so the tab is not marked
                    // external (see the second argument to newTab below).
                    if (intent.getAction().equals(Intent.ACTION_MAIN)) {
                        freshLaunch = true;
                    } else if (text.startsWith("content")) {
                        freshLaunch = true;
                    }
                    // If the current tab was itself opened externally, it is closed first, so
                    // repeated external opens replace one tab instead of piling up.
                    if (tabManager.getTabCount() > 0) {
                        TabBase t = tabManager.getCurrentTab();
                        if (t instanceof BrowserTab && ((BrowserTab) t).isExternalLaunch()) {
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
     * Applies a result from the settings screen. An extra name ending in "@" only flags that the
     * matching value changed, and absent values keep the stored preference.
     */
    public void applyLayoutSettings(Intent it) {
        if (it != null) {
            if (it.getBooleanExtra("bar", false)) {
                boolean change = false;
                // Bar changes are collected so the footer is restyled once at the end.
                if (it.getBooleanExtra("tFixSwitch@", false)) {
                    PrefsStore.setTopFixed(it.getBooleanExtra("tFixSwitch", false));
                    updateToolbarScroll(true);
                    change = true;
                }
                if (it.getBooleanExtra("tCombine@", false)) {
                    boolean comb = it.getIntExtra("tCombine", 0) == 1;
                    // The layout is rebuilt only when the combined flag actually flips.
                    if (comb != bottomCombined) {
                        bottomCombined = comb;
                        PrefsStore.setBarCombined(comb);
                        PageColorSync sync = BrowserTab.pageColorSync;
                        if (sync != null)
                            sync.update();
                        setBarCombinedLayout(bottomCombined);
                        change = true;
                    }
                }
                if (it.getBooleanExtra("fixSwitch@", false)) {
                    PrefsStore.setBottomFixed(it.getBooleanExtra("fixSwitch", false));
                    change = true;
                }
                if (it.getBooleanExtra("bottomSize@", false)) {
                    PrefsStore.setBottomSize(it.getIntExtra("bottomSize", PrefsStore.getBottomSize()));
                    PrefsStore.setBottomOpacity(it.getIntExtra("bottomOpa", PrefsStore.getBottomOpacity()));
                    change = true;
                }
                if (change) {
                    applyFooterStyle();
                    applyFooterSize();
                }
                FooterBehavior.setForcedState(null);
            }
            // Changing swipe or page-main changes the session file format, so applySwipeSettings
            // discards the saved session.
            if (it.getBooleanExtra("swipeSwitch", false)) {
                boolean beforeb = PrefsStore.isPageMain();
                boolean bb = it.getBooleanExtra("page_main", beforeb),
                        beforea = PrefsStore.isSwipeTabs(),
                        a = it.getBooleanExtra("swipe", beforea),
                        ac = a != beforea, bc = beforeb != bb;
                if (ac || bc) {
                    if (ac) PrefsStore.setSwipeTabs(a);
                    if (bc) PrefsStore.setPageMain(bb);
                    // The toast shows only when swipe-tabs was previously off.
                    if (!beforea) sessionStore.toast(2131886642);
                    applySwipeSettings(a, bb);
                }
            }
            if (it.getBooleanExtra("forceSwitch", false)) {
                PrefsStore.setForceZoom(it.getBooleanExtra("force", PrefsStore.isForceZoom()));
                applyForceZoom();
            }
            if (it.getBooleanExtra("scrollBarSwitch", false)) {
                scrollBarEnabled = it.getBooleanExtra("scrollBar", PrefsStore.isScrollBarShown());
                PrefsStore.setScrollBarShown(scrollBarEnabled);
                refreshTabSettings();
            }
            if (it.getBooleanExtra("font", false)) {
                if (it.getBooleanExtra("fontSize", false)) {
                    // Missing values fall back to 100 percent.
                    PrefsStore.setFontSize(it.getIntExtra("fontS", 100));
                    BrowserTab.fontScale = it.getIntExtra("fontS", 100);
                    applyFontSize();
                }
                if (it.getBooleanExtra("fontStyle", false)) {
                    PrefsStore.setFontFace((FontFace) it.getSerializableExtra("fontFace"));
                    // Font face and bold are applied on a later message, after this intent is
                    // fully processed.
                    mainHandler.post(this::applyFontFace);
                }
                if (it.getBooleanExtra("fontBold", false)) {
                    PrefsStore.setBoldFont(it.getBooleanExtra("fontB", PrefsStore.isBoldFont()));
                    mainHandler.post(MainActivity::applyBoldFont);
                }
            }
            if (it.getBooleanExtra("autoPlayUpdate", false)) {
                mainHandler.post(() -> applyAutoPlay(PrefsStore.isAutoPlay()));
            }
            if (it.getBooleanExtra("webSettingUpdate", false)) {
                // Colour sync is created only under the same theme and bar rules as in initUi.
                boolean play = PrefsStore.isPageColorEnabled();
                if (play && BrowserTab.pageColorSync == null && !bottomCombined) {
                    if (PrefsStore.themeMode == 1) {
                        BrowserTab.pageColorSync = new PageColorSync(this);
                        BrowserTab tab = getCurrentTab();
                        if (tab != null) tab.updatePageColor(true);
                    }
                } else if (!play) {
                    // A final update runs before the sync is dropped.
                    PageColorSync sync = BrowserTab.pageColorSync;
                    if (sync != null) {
                        sync.update();
                        BrowserTab.pageColorSync = null;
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
     * diff is true to move the address bar into the bottom bar and false to move it back.
     * bottomCombined must already hold the new value, because the suggestion popup reads the
     * field, not diff.
     */
    private void setBarCombinedLayout(boolean diff) {
        FrameLayout.LayoutParams param =
                (FrameLayout.LayoutParams) viewBinding.progressBar.getLayoutParams();
        // Hides the top bar before taking the address bar out of it.
        if (diff) {
            setFullscreenLayout(true);
            viewBinding.collapsingToolbar.removeView(viewBinding.addressBar);
            viewBinding.bottomBar.addView(viewBinding.addressBar, 0);
            viewBinding.addressBar.setOnTouchListener(null);
            param.gravity = Gravity.BOTTOM;
        } else {
            // On the way back, the bar is re-added before setFullscreenLayout(false) makes the top
            // bar visible again.
            viewBinding.bottomBar.removeView(viewBinding.addressBar);
            viewBinding.collapsingToolbar.addView(viewBinding.addressBar);
            setFullscreenLayout(false);
            viewBinding.addressBar.setOnTouchListener(swipeGestures);
            param.gravity = Gravity.TOP;
        }
        viewBinding.progressBar.setLayoutParams(param);
        suggestionPopup.setBottomAnchored(bottomCombined);
    }

    /**
     * restore true collapses and hides the top bar and forces the footer state. false brings the
     * bar back and releases that state.
     */
    private void setFullscreenLayout(boolean restore) {
        ViewGroup.MarginLayoutParams lP = (FrameLayout.LayoutParams) viewBinding.scrollTopButton.getLayoutParams();
        if (restore) {
            // With fullscreen handling on, a combined bar hides the address bar too, and the
            // scroll-to-top button sits 28dp above the bottom.
            if ((featureFlags & 1) == 1) {
                if (bottomCombined)
                    viewBinding.addressBar.setVisibility(View.GONE);
                lP.setMargins(0, 0, 0, PrefsStore.dp(28f));
            }
            FooterBehavior.setForcedState(Boolean.FALSE);
            AppBarLayout.LayoutParams params =
                    (AppBarLayout.LayoutParams) viewBinding.collapsingToolbar.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL);
            viewBinding.collapsingToolbar.setLayoutParams(params);
            viewBinding.appBar.setExpanded(false, false);
            // Posted so the bar is hidden and moved up only after the collapse above has been laid
            // out.
            viewBinding.appBar.post(() -> {
                viewBinding.appBar.setVisibility(View.GONE);
                viewBinding.appBar.setTop(-viewBinding.appBar.getTotalScrollRange());
            });
        } else {
            // A combined bar keeps the top bar hidden.
            if (!bottomCombined) {
                updateToolbarScroll(true);
                viewBinding.appBar.setExpanded(true, false);
                viewBinding.appBar.setVisibility(View.VISIBLE);
            }
            if (viewBinding.addressBar.getVisibility() != View.VISIBLE)
                viewBinding.addressBar.setVisibility(View.VISIBLE);
            lP.setMargins(0, 0, 0, MainActivity.footerMargin);
            FooterBehavior.setForcedState(null);
        }
    }

    /**
     * Fixed top bar: no scroll flags. Otherwise scroll, enter-always and snap. Without force, a
     * non-fixed bar keeps the flags it already has.
     */
    private void updateToolbarScroll(boolean force) {
        boolean fixed = PrefsStore.isTopFixed();
        // Always updated, even when the flags themselves are left untouched.
        FooterBehavior.toolbarScrolls = !fixed;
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

    public void refreshTabSettings() {
        boolean first = true;
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof BrowserTab) {
                BrowserTab t = (BrowserTab) tab;
                // Shared settings are prepared once, from the first browser tab. Every tab then
                // applies them on its own posted message.
                if (first) {
                    t.prepareSettings(viewBinding.tabContainer);
                    first = false;
                }
                mainHandler.post(t::applySettings);
            }
        }
    }

    /**
     * Every content view change also reapplies the chosen font.
     */
    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        applyTypeface(PrefsStore.getFontFace());
    }

    /**
     * The order matters: activityRef and sessionStore first, since other statics and helpers use
     * them. The theme is picked before super.onCreate builds any views.
     */
    @Override
    protected void onCreate(Bundle arg0) {
        MainActivity.activityRef = new WeakReference<>(this);
        sessionStore = new FileStorage(this);
        // If the preference store fails its integrity check, the whole process exits.
        if (!PrefsStore.isIntact()) {
            finishAffinity();
            System.exit(0);
            return;
        }
        PrefsStore.themeMode = PrefsStore.getThemeSetting();
        // themeMode 0 means follow the system, which is resolved here to a concrete mode.
        if (PrefsStore.themeMode == 0)
            PrefsStore.themeMode =
                    SystemBars.resolveTheme(getResources());
        int theme = PrefsStore.themeMode;
        if (theme != 1) {
            if (theme == 2) {
                setTheme(2131951838);
                LockerActivity.applyWindowFlags(getWindow());
            }
        } else {
            setTheme(2131951624);
            if (Build.VERSION.SDK_INT >= 27) {
                getWindow().setNavigationBarColor(ContextCompat.getColor(this, 2131099850));
            }
        }
        PrefsStore.init(this);
        // Passing null keeps the framework from restoring saved fragment state. arg0 only marks
        // restoredFromBundle, which changes the restore path.
        super.onCreate(null);
        TaskRunner.pool.execute(() -> HistoryStore.preload(this));
        if (arg0 != null) {
            restoredFromBundle = true;
        }
        tabManager = new TabManager(new TabHost(this));
        ContentFilter.load();
        if (ContentFilter.isOutdated()) {
            TaskRunner.pool.execute(() -> ContentFilter.update(this));
        }
        // Registered before the UI exists, so back presses during setup are still handled.
        getOnBackPressedDispatcher().addCallback(backPressedCallback);
        // setupComplete is assigned as part of the condition.
        if (setupComplete = PrefsStore.isSetupDone()) {
            initUi();
        } else {
            setupFlow = new SetupFlow(this, sessionStore);
            setupFlow.start();
        }
    }

    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Before setup completes, back finishes the activity.
            if (!setupComplete) {
                finish();
            } else {
                // Back closes the suggestions first, then a find panel. The normal back action
                // runs only while freshLaunch is set (set on resume and by some intents, cleared
                // in onStop). Otherwise it does nothing.
                if (suggestionPopup.isShowing()) {
                    suggestionPopup.dismiss(true);
                } else if (overlayPanel != null && overlayPanel instanceof FindInPagePanel) {
                    closeOverlayPanel();
                } else if (freshLaunch) {
                    handleBack();
                }
            }
        }
    };

    /**
     * Entering saves the window brightness and leaving restores it. The insets controller is built
     * per call from the current window.
     */
    @Override
    public void setVideoMode(boolean in) {
        int v = Build.VERSION.SDK_INT;
        boolean version = v < Build.VERSION_CODES.R;
        int flags = featureFlags;
        // The first group of bars is left alone only when bits 1 and 8 are both set: flags 9 skip
        // it, flags 1 apply it. Bit 4 likewise skips the second group.
        boolean applyStatus = (flags & 9) != 9;
        boolean applyDisplay = (flags & 4) != 4;
        Window window = getWindow();
        View decorView = window.getDecorView();
        WindowManager.LayoutParams attrs = window.getAttributes();
        WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, decorView);
        if (in) {
            savedBrightness = attrs.screenBrightness;
            if (v >= Build.VERSION_CODES.P) {
                WindowLayoutHelper.setCutoutMode(attrs, 1);
            }
            if (applyStatus) {
                insetsController.hide(WindowInsetsCompat.Type.d());
                // Before API 30 the system can show the bars again, so a listener hides them each
                // time they reappear.
                if (version) {
                    decorView.setOnSystemUiVisibilityChangeListener(vi -> insetsController.hide(WindowInsetsCompat.Type.d()));
                }
            }
            if (applyStatus || applyDisplay) {
                insetsController.hide(WindowInsetsCompat.Type.c());
                insetsController.setSystemBarsBehavior(2);
            }
        } else {
            attrs.screenBrightness = savedBrightness;
            if (v >= Build.VERSION_CODES.P) {
                WindowLayoutHelper.setCutoutMode(attrs, 0);
            }
            if (applyStatus) {
                insetsController.show(WindowInsetsCompat.Type.d());
                if (version) {
                    decorView.setOnSystemUiVisibilityChangeListener(null);
                }
            }
            if (applyStatus || applyDisplay) {
                insetsController.show(WindowInsetsCompat.Type.c());
            }
        }
        window.setAttributes(attrs);
    }

    /**
     * Formatted with the app locale, not the default one.
     */
    public void setTabCount(int count) {
        viewBinding.tabCountText.setText(String.format(LocaleHelper.locale, "%d", count));
    }

    private static void applySwipeSettings(boolean swipe, boolean pageMain) {
        // The old session files are in the old format, so they are discarded before the flags
        // change.
        sessionStore.clearSession();
        pageMainEnabled = swipe;
        newTabMode = pageMain;
        BrowserTab.refreshSettings();
        for (TabItem tab : tabManager.getItems()) {
            if (tab instanceof TabBase) {
                ((TabBase) tab).applySwipeSettings(swipe, pageMain);
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        switch (level) {
            case TRIM_MEMORY_COMPLETE:
                TaskRunner.trim();
                break;
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                tabManager.trimMemory(false);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full resume work runs only when returning. Other resumes just notify the tracker.
        if (LifecycleTracker.isReturning()) {
            freshLaunch = true;
            tabManager.onResume();
            // From now on newTab has no restored tab to hide.
            pendingTabId = null;
            if (videoCallback != null) {
                setVideoMode(true);
            }
            // Playback handed to the background service comes back to the activity when the
            // service holds the current tab's view.
            if (BrowserTab.backgroundPlay) {
                BrowserTab tab = getCurrentTab();
                if (tab != null && tab.getWebView() == BackgroundService.getWebView()) stopBackgroundService();
            }
        } else {
            LifecycleTracker.onResume();
        }
    }

    @Override
    protected void onPause() {
        // Tabs pause before super.onPause.
        LifecycleTracker.onPause();
        tabManager.onPause();
        super.onPause();
        // The session is saved only while freshLaunch is set.
        if (freshLaunch) saveSessionIfNeeded();
        if (BrowserTab.backgroundPlay) {
            // Playback is handed off unless the activity is finishing or sitting in
            // picture-in-picture.
            if (!this.isFinishing() && (Build.VERSION.SDK_INT < 26 || !isInPictureInPictureMode())) {
                handOffPlayback(getCurrentTab(), null);
            }
        }
        // Written out so cookies survive if the process is killed while paused.
        CookieManager.getInstance().flush();
    }

    public void stopBackgroundService() {
        if (BackgroundService.isRunning()) {
            BackgroundService.setWebView(null);
            stopService(
                    new Intent(getApplicationContext(), BackgroundService.class));
        }
    }

    /**
     * callback null means the call comes from onPause. In that case the service is told it is the
     * root, and a silent page also gets its timers paused.
     */
    public void handOffPlayback(BrowserTab tab, ValueCallback<Boolean> callback) {
        if (tab != null) {
            AppSettings web = tab.getWebView();
            if (web != null) {
                web.queryMediaState(index -> {
                    BrowserTab.setBackgroundTarget(null);
                    int i = 0;
                    // A reply that is not a number counts as 0, meaning nothing is playing.
                    try {
                        i = Integer.parseInt(index);
                    } catch (Exception ignored) {
                    }
                    if (i != 0) {
                        BackgroundService.setWebView(web);
                        Intent intent =
                                new Intent(getApplicationContext(), BackgroundService.class);
                        intent.putExtra("Play", i);
                        intent.putExtra("root", callback == null);
                        // If the foreground service cannot be started here, the failure is
                        // swallowed and playback is not handed off.
                        try {
                            ContextCompat.startForegroundService(MainActivity.this, intent);
                        } catch (IllegalStateException ignored) {
                        }
                    } else {
                        // No media: the view pauses. The callback, if any, is told true.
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
        tabManager.onStop();
        // Once stopped, back presses do nothing until the next returning resume.
        freshLaunch = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The process exits when finishing and either the activity is not the task root, or an
        // exit was requested and no download is active. exitMode 2 exits even during a download.
        if (isFinishing() && (!isTaskRoot() || (ViewStyler.exitMode > 0 && (!DownloadState.isActive() || ViewStyler.exitMode == 2)))) {
            finishAffinity();
            System.exit(0);
            return;
        }
        // The remaining teardown resets statics that would otherwise carry into the next activity
        // in the same process.
        ViewStyler.exitMode = 0;
        SystemBars.unregister(getWindow().getDecorView());
        if (isFinishing()) {
            TaskRunner.shutdown();
            TaskRunner.trim();
            DNSVPNService.stopRequested = true;
        }
        BrowserTab.safeIconShown = true;
        BrowserTab.pageColorSync = null;
        MainActivity.tabCounter = -1;
        MainActivity.stackDepth = 0;
        if (BrowserTab.backgroundPlay) stopBackgroundService();
        MainActivity.tabManager.destroy();
        // A destroy without finishing, such as recreation, makes this instance ignore later
        // fullscreen requests.
        if (!isFinishing()) {
            ignoreLeave = true;
        }
        AppShutdown.run();
        SessionSaver.stop();
        BookmarkStore.release();
        HistoryStore.release();
        FilterCache.clear();
        DownloadNotifier.release(this);
        ViewUtils.release();
        LifecycleTracker.release();
        AutoPlayManager.release();
    }

    /**
     * The task goes to the back only when no tab could be closed and clearStack is set.
     */
    public void closeTab(boolean clearStack) {
        if (closeCurrentTab() && clearStack) {
            moveTaskToBack(false);
        }
        setTabCount(tabManager.getTabCount());
    }

    /**
     * intent is the URL or text to open, typ marks the tab external, and fa allows loading to be
     * deferred.
     */
    public void newTab(String intent, boolean typ, boolean fa) {
        closeOverlayPage();
        // After the first restore, a null URL becomes the home page unless private mode is on.
        if (!privateMode && !firstLoad && intent == null)
            intent = PrefsStore.getHomePage();
        // The current tab is captured for the tab list and then hidden. With no current tab, the
        // pending restored tab is hidden instead, if there is one.
        if (tabManager.getTabCount() > 0) {
            TabBase b = tabManager.getCurrentTab();
            if (b != null) {
                TabListPage.captureTab(b);
                tabManager.hide(b);
            } else {
                Integer pending = MainActivity.pendingTabId;
                if (pending != null && pending != -1) {
                    TabItem item = tabManager.find(MainActivity.pendingTabId);
                    if (item != null) tabManager.hide(item);
                }
            }
        }
        PageState is = new PageState();
        is.setUrl(intent);
        is.setExternal(typ);
        // Loading is deferred only when fa is set and either private mode or the first load
        // applies. During start-up restore, fa true gives a deferred tab.
        is.setLoadImmediately(!fa || !(privateMode || firstLoad));
        TabBase n = new BrowserTab();
        n.setPageState(is);
        n.setOpenMode(swipeEnabled ? 1 : 0);
        // The id is reserved before add and commit, and the count is shown before the commit
        // lands.
        tabManager.reserve(++tabCounter, false);
        tabManager.add(viewBinding.tabContainer, n, tabCounter);
        setTabCount(tabManager.getTabCount());
        tabManager.commit();
        PageColorSync sync = BrowserTab.pageColorSync;
        if (sync != null) sync.update();
    }

    /**
     * Returns true whenever a page is stacked, even if the top page refused to close. Callers
     * treat that as the back press being handled.
     */
    public static boolean closeOverlayPage() {
        if (MainActivity.stackDepth != 0) {
            TabItem tab = tabManager.getTop();
            if (tab != null && tab.isDismissible()) {
                tabManager.remove(tab);
                tabManager.commit();
            }
            return true;
        }
        return false;
    }

    public void resetAddressBar() {
        viewBinding.bookmarkButton.setBookmarked(true);
        viewBinding.bookmarkButton.setVisibility(View.VISIBLE);
        viewBinding.securityIcon.setVisibility(View.GONE);
        viewBinding.lockIcon.setVisibility(View.GONE);
        if (viewBinding.unlockIcon.getVisibility() == View.VISIBLE) {
            viewBinding.unlockIcon.setVisibility(View.GONE);
        }
        viewBinding.addressInput.setText("");
    }

    public void setSecureIcon(boolean https) {
        if (https) {
            viewBinding.securityIcon.setImageResource(sessionStore.resolveResId(2130969361));
            int mr = PrefsStore.dp(7.5f);
            viewBinding.securityIcon.setPadding(mr, 0, mr, 0);
        } else {
            viewBinding.securityIcon.setImageResource(2131230909);
            int mr = PrefsStore.dp(6.0f);
            viewBinding.securityIcon.setPadding(mr, 0, mr, 0);
        }
    }

    /**
     * INVISIBLE keeps the space of hidden icons while editing. The security icon is toggled only
     * between VISIBLE and INVISIBLE, so a GONE icon stays gone.
     */
    private void updateAddressFocus(boolean in) {
        if (in) {
            viewBinding.bookmarkButton.setVisibility(View.INVISIBLE);
            viewBinding.reloadButton.setVisibility(View.INVISIBLE);
            if (viewBinding.securityIcon.getVisibility() == View.VISIBLE) {
                viewBinding.securityIcon.setVisibility(View.INVISIBLE);
            }
            viewBinding.voiceButton.setVisibility(View.VISIBLE);
            viewBinding.stopButton.setVisibility(View.VISIBLE);
            if (loadingIndicatorView != null) {
                if (loadingIndicatorView.getAnimation() != null)
                    loadingIndicatorView.clearAnimation();
                loadingIndicatorView.setVisibility(View.GONE);
            }
        } else {
            if (!viewBinding.bookmarkButton.isPageActive()) {
                viewBinding.bookmarkButton.setVisibility(View.VISIBLE);
                viewBinding.reloadButton.setVisibility(View.VISIBLE);
            } else {
                viewBinding.reloadButton.setVisibility(View.VISIBLE);
            }
            if (viewBinding.securityIcon.getVisibility() == View.INVISIBLE) {
                viewBinding.securityIcon.setVisibility(View.VISIBLE);
            }
            viewBinding.voiceButton.setVisibility(View.GONE);
            viewBinding.stopButton.setVisibility(View.GONE);
            if (loadingIndicatorView != null)
                loadingIndicatorView.setVisibility(View.VISIBLE);
        }
    }

    public ToolbarController getToolbarController() {
        return toolbarController;
    }

    public void goHome() {
        keyboardHidden(viewBinding.addressInput);
        closeOverlayPage();
        if (privateMode)
            loadHome();
         else loadInput(PrefsStore.getHomePage());
    }

    /**
     * flingScroll(0, 0) stops any fling in progress. The page then animates from its current
     * scrollY to 0 over 200ms.
     */
    public void scrollToTop() {
        BrowserTab tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            int[] scroll = new int[2];
            AppSettings web = tab.getWebView();
            viewBinding.scrollTopButton.setVisibility(View.INVISIBLE);
            web.flingScroll(0, 0);
            scroll[0] = web.getScrollY();
            scroll[1] = 0;
            ObjectAnimator.ofInt(web, "scrollY", scroll)
                    .setDuration(200L).start();
            showFooter();
        }
    }

    public void handleSiteButton() {
        BrowserTab tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            if (viewBinding.addressInput.isFocused()) {
                BrowserTab.copyUrl(tab.getUrl());
            } else if (BrowserTab.safeIconShown) {
                new PageInfoDialog(tab).show();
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

    private void onBookmarkButton() {
        // A visible engine icon means the address field is being edited, so the button picks the
        // search engine instead.
        if (viewBinding.engineIcon.getVisibility() == View.VISIBLE) {
            showEngineMenu();
        } else if (viewBinding.bookmarkButton.isPageActive()) {
            BrowserTab tab = getCurrentTab();
            if (tab != null && !tab.isBlank()) {
                toggleBookmark(tab.getWebView());
            }
        }
    }

    public void reloadOrClear(boolean capt) {
        if (viewBinding.addressInput.isFocused()) {
            // A field with text is cleared and keeps focus. An already empty field gives up focus.
            if (!viewBinding.addressInput.getText().toString().isEmpty()) {
                viewBinding.addressInput.setText("");
                viewBinding.addressInput.requestFocus();
                suggestionPopup.dismiss(false);
            } else {
                viewBinding.tabContainer.requestFocus();
            }
        } else {
            BrowserTab tab = getCurrentTab();
            if (tab != null && !tab.isBlank()) {
                closeOverlayPage();
                if (viewBinding.bookmarkButton.isPageActive()) {
                    AppSettings web = tab.getWebView();
                    if (web != null && web.pageLoaded) {
                        tab.prepareReload();
                        // A long press also clears the cache before reloading. Reload happens only
                        // once the page has finished loading.
                        if (capt) web.clearCache(false);
                        web.reload();
                    }
                }
            }
        }
    }

    @SuppressLint("RestrictedApi")
    private void showEngineMenu() {
        String text = viewBinding.addressInput.getText().toString();
        // The typed text is normalised before the menu opens, and the caret is moved to the end.
        String replaced = SearchEngines.normalize(text);
        if (!replaced.equals(text)) {
            viewBinding.addressInput.setText(replaced);
            viewBinding.addressInput.setSelection(replaced.length());
        }
        final Menu menu = new MenuBuilder(this);
        MenuInflater mi = new MenuInflater(this);
        mi.inflate(2131623936, menu);
        final PopupMenu popup = new PopupMenu(this);
        // Items from the inflated menu are copied into the popup, keeping their order as
        // positions.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            CharSequence title = item.getTitle();
            Objects.requireNonNull(title);
            popup.addItem(item.getItemId(), i, icon, title.toString(), null);
        }
        popup.setOnItemClickListener((shown, item) -> {
            shown.dismiss();
            PrefsStore.setSearchEngine(
                    new SearchEngines().fromMenuId(item.getId()));
            viewBinding.engineIcon.setImageDrawable(item.getIcon());
        });
        popup.show(viewBinding.addressBar, Gravity.BOTTOM);
    }

    @SuppressLint("RestrictedApi")
    private void showMainMenu(View v) {
        // While the address field is focused, this button starts voice input instead of opening
        // the menu.
        if (!viewBinding.addressInput.isFocused()) {
            final PopupMenu popup = new PopupMenu(this);
            final BrowserTab tab = getCurrentTab();
            popup.add(0, 0, 2130969533, 2131886136);
            VoiceSearchHelper voiceHelper = null;
            if (tab != null) {
                popup.addWithIcon(
                        8, 4, 2130968898, 2131886261, tab.hasShortcut() ? null : popup.getAddIcon());
                if (!tab.isBlank()) {
                    popup.add(1, 1, 2130969062, 2131886630);
                    // The capture item appears only in private mode or when capture is allowed.
                    if (MainActivity.privateMode || BrowserTab.captureAllowed)
                        popup.add(2, 2, 2130968983, 2131886130);
                    popup.add(3, 3, 2130968984, 2131886128);
                    popup.add(4, 4, 2130969379, 2131886537);
                    popup.add(5, 5, 2130968991, 2131886655);
                    if (UrlUtils.isWebUrl(tab.getUrl())) {
                        PopupMenuItem searchItem =
                                popup.add(6, 7, 2130968855, 2131886437);
                        if (NightMode.isEnabled())
                            searchItem.getIcon().setAlpha(200);
                        voiceHelper = new VoiceSearchHelper(this);
                        popup.addWithIcon(7, 6, 2130969426, 2131886438, voiceHelper.getIcon());
                    }
                }
            }
            popup.setOnItemClickListener(popupListener);
            popup.show(v, Gravity.BOTTOM);
            // Attached after show, at position 7.
            if (voiceHelper != null) {
                voiceHelper.attach(popup, 7);
            }
        } else {
            viewBinding.addressInput.setText("");
            Intent i = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            i.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            i.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3000);
            i.putExtra(RecognizerIntent.EXTRA_LANGUAGE, LocaleHelper.locale.toLanguageTag());
            try {
                // Only the top recognition result is loaded.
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
                // Shown when no app handles speech recognition.
                sessionStore.toastText(
                        getString(2131886520, "(Speech recognition) "));
            }
        }
    }

    final void shareWebView(AppSettings web) {
        if (web == null) return;
        new ShareDialog(this, this.activityResultLauncher).share(web);
    }

    protected void hideSuggestions() {
        if (suggestionPopup.isShowing()) {
            suggestionPopup.dismiss(true);
        }
    }

    public void hideProgress(boolean reset) {
        mainHandler.post(() -> {
            if (reset)
                viewBinding.addressInput.setText("");
            if (suggestionPopup.isShowing())
                suggestionPopup.dismiss(true);
            viewBinding.progressBar.setVisibility(View.INVISIBLE);
        });
    }

    private void startPatternLock() {
        // Starts at most once while active, and never for a null or empty pattern. An existing
        // PatternLock instance is reused.
        if (!patternActive && searchPattern != null && !searchPattern.isEmpty()) {
            patternActive = true;
            if (patternSearch == null) {
                patternSearch = new PatternLock(this, this.searchPattern);
            }
            patternSearch.start();
        }
    }

    /**
     * True only when the latest exit of the main process had an abnormal reason. Before API 30, or
     * on any error, it returns false.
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
            // Looks at up to 5 recent exits. Entries from other processes of the package are
            // skipped.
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

    private void loadHome() {
        BrowserTab tab = getCurrentTab();
        if (tab != null) {
            tab.loadHome();
            closeOverlayPage();
        }
    }

    private void handleBack() {
        if (!closeOverlayPage()) {
            TabItem current = getVisibleBrowserTab();
            // A tab is closed when there is no visible tab, or the tab refuses to close, or the
            // tab is dismissible. A closable, non-dismissible tab is left as is.
            if ((current == null || !current.isClosable() || current.isDismissible()) && closeCurrentTab()) {
                moveTaskToBack(false);
            }
        }
    }

    private static void applyForceZoom() {
        BrowserTab.refreshSettings();
        AppSettings.setForceZoom(PrefsStore.isForceZoom());
    }

    private static void setImmersive(Window window, View view, boolean hide) {
        boolean legacy = Build.VERSION.SDK_INT < 30;
        WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, view);
        if (hide) {
            controller.hide(WindowInsetsCompat.Type.c());
            controller.setSystemBarsBehavior(2);
            // Before API 30 the system can reveal the bars, so the listener hides them again each
            // time.
            if (legacy) {
                view.setOnSystemUiVisibilityChangeListener(visibility -> {
                    controller.hide(WindowInsetsCompat.Type.c());
                    controller.setSystemBarsBehavior(2);
                });
            }
        } else {
            controller.show(WindowInsetsCompat.Type.c());
            if (legacy) {
                view.setOnSystemUiVisibilityChangeListener(null);
            }
        }
    }

    private void resetCutoutMode(Window window, WindowManager.LayoutParams params) {
        WindowLayoutHelper.setCutoutMode(params, 0);
        WindowCompat.setDecorFitsSystemWindows(window, true);
    }

    public void setOverlayPanel(OverlayPanel panel) {
        overlayPanel = panel;
    }

    public void copyCurrentUrl() {
        TabBase tab = tabManager.getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            BrowserTab.copyUrl(tab.getUrl());
        }
    }

    public void updateAddressBar(String url) {
        if (viewBinding.securityIcon.getVisibility() == View.GONE) {
            viewBinding.securityIcon.setVisibility(View.VISIBLE);
        }
        if (url == null) {
            return;
        }
        if (UrlUtils.isWebUrl(url)) {
            if (url.startsWith("https://")) {
                if (viewBinding.lockIcon.getVisibility() != View.VISIBLE) {
                    if (viewBinding.unlockIcon.getVisibility() == View.VISIBLE) {
                        viewBinding.unlockIcon.setVisibility(View.GONE);
                    }
                    viewBinding.lockIcon.setVisibility(View.VISIBLE);
                }
            } else if (viewBinding.unlockIcon.getVisibility() == View.GONE) {
                viewBinding.lockIcon.setVisibility(View.INVISIBLE);
                viewBinding.unlockIcon.setVisibility(View.VISIBLE);
            }
            viewBinding.addressInput.setText(BrowserTab.formatDisplayUrl(UrlUtils.stripScheme(url)));
            return;
        }
        if (viewBinding.lockIcon.getVisibility() == View.VISIBLE) {
            viewBinding.lockIcon.setVisibility(View.INVISIBLE);
        }
        if (viewBinding.unlockIcon.getVisibility() == View.VISIBLE) {
            viewBinding.unlockIcon.setVisibility(View.GONE);
        }
        viewBinding.addressInput.setText("");
    }

    public void applyIncognito(boolean enabled, boolean restart) {
        // Saves the preference and session, relaunches in a fresh task and ends the process, so
        // all static state starts over.
        if (restart) {
            PrefsStore.setIncognito(enabled);
            // Must come before restartPending is set, because saveSession skips while that flag is
            // on.
            saveSession();
            restartPending = true;
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            Runtime.getRuntime().exit(0);
            return;
        }
        // Adds the animated incognito indicator to the address bar. The input and security icon
        // constraints are repointed to it.
        if (enabled) {
            loadingIndicatorView = new ImageView(this);
            loadingIndicatorView.setId(View.generateViewId());
            loadingIndicatorView.setBackgroundResource(sessionStore.resolveResId(2130969398));
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(PrefsStore.dp(15.0F), PrefsStore.dp(18.0F));
            lp.setMarginStart(PrefsStore.dp(4.0F));
            lp.setMarginEnd(PrefsStore.dp(4.0F));
            lp.u = 2131362395;
            lp.s = 2131362425;
            lp.i = 0;
            lp.l = 0;
            viewBinding.addressBar.addView(loadingIndicatorView, lp);
            ConstraintLayout.LayoutParams inputParams = (ConstraintLayout.LayoutParams) viewBinding.addressInput.getLayoutParams();
            inputParams.u = loadingIndicatorView.getId();
            viewBinding.addressInput.setLayoutParams(inputParams);
            ConstraintLayout.LayoutParams iconParams = (ConstraintLayout.LayoutParams) viewBinding.securityIcon.getLayoutParams();
            iconParams.s = loadingIndicatorView.getId();
            viewBinding.securityIcon.setLayoutParams(iconParams);
            loadingIndicatorView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), 2130771980));
            // On API 26+ the keyboard is asked not to learn from what is typed.
            if (Build.VERSION.SDK_INT >= 26) {
                TextView input = viewBinding.addressInput;
                input.setImeOptions(input.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            }
        }
    }

    @Override
    public void requestPip() {
        onUserLeaveHint();
    }

    /**
     * Saves unless the activity is finishing. A pending shutdown still saves.
     */
    public synchronized void saveSessionIfNeeded() {
        if (!isFinishing() || AppShutdown.isPending()) {
            saveSession();
        }
    }

    @Override
    public void applyFullscreenMode(int mode) {
        // Ignored on an instance that was destroyed without finishing.
        if (!ignoreLeave) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            WindowManager.LayoutParams attributes = window.getAttributes();
            // A negative mode only restores the normal bar layout.
            if (mode < 0) {
                setFullscreenLayout(false);
                return;
            }
            if ((mode & 1) == 1) {
                int sdk = Build.VERSION.SDK_INT;
                // API 35+ always uses the cutout mode. On 28–34 it is used only with bit 16,
                // together with edge-to-edge, and otherwise undone if it was left on. Mode 23
                // (16+4+2+1) gives cutout, hidden system bars and a collapsed top bar, but no
                // FLAG_FULLSCREEN.
                if (sdk >= 35) {
                    WindowLayoutHelper.setCutoutMode(attributes, 1);
                } else if (sdk >= 28) {
                    if ((mode & 0x10) == 16) {
                        WindowLayoutHelper.setCutoutMode(attributes, 1);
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
                // Before API 30 one watcher is created and kept until fullscreen is turned off.
                if (sdk < 30 && orientationLock == null) {
                    orientationLock = new SystemUiWatcher(this);
                }
            } else {
                if (Build.VERSION.SDK_INT >= 28) {
                    resetCutoutMode(window, attributes);
                }
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setFullscreenLayout(false);
                // Mode 0 leaves the system bar state untouched.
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
        BrowserTab tab = getCurrentTab();
        if (tab != null && !tab.isBlank()) {
            new ReaderDialog(this, tab.getWebView()).show();
        }
    }

    public void applyFooterSize() {
        boolean fixed = PrefsStore.isBottomFixed();
        int opa = PrefsStore.getBottomOpacity();
        int size = PrefsStore.getBottomSize();
        // Example: size 120 with 35dp = 105px gives 126px.
        int height = PrefsStore.dp(35.0F) * size / 100;
        toolbarParams.height = height;
        toolbarController.setHeight(height);
        FooterBehavior.autoHide = !fixed;
        FooterBehavior.opaque = opa == 100;
        MainActivity.footerMargin = PrefsStore.dp(28.0F);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewBinding.scrollTopButton.getLayoutParams();
        if (layoutParams.bottomMargin != MainActivity.footerMargin) {
            layoutParams.bottomMargin = MainActivity.footerMargin;
            viewBinding.scrollTopButton.setLayoutParams(layoutParams);
        }
        // A translucent fixed footer reserves its height below the page, plus 45dp when the
        // address bar is combined into it. Other footers reserve nothing.
        if (!FooterBehavior.opaque && fixed) {
            viewBinding.pageFrame.setBottomMargin(bottomCombined ? height + PrefsStore.dp(45.0F) : height);
        } else {
            viewBinding.pageFrame.setBottomMargin(0);
        }
        viewBinding.footerButtons.requestLayout();
        int flags = MainActivity.featureFlags;
        // The fullscreen layout resets the scroll-to-top margin, so it is reapplied after the
        // margin change above.
        if ((flags & 1) == 1) {
            applyFullscreenMode(flags);
        }
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is entered only with active video and when the device supports it.
        if (this.videoCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                this.getPackageManager().hasSystemFeature("android.software.picture_in_picture")) {
            enterPictureInPictureMode(PipParams.newBuilder().build());
            VideoCallback callback = videoCallback;
            if (callback != null) {
                // The PiP controls start from the player's state; 1 means playing, and negative
                // results are ignored.
                callback.queryState(i -> {
                    if (i > -1) VideoPlayerActivity.updatePipActions(this, i == 1);
                });
            }
            // Leaves video mode once the PiP window has been requested.
            setVideoMode(false);
        }
    }

    @Override
    @SuppressLint({"UnspecifiedRegisterReceiverFlag"})
    public void onPictureInPictureModeChanged(boolean inPP, Configuration cf) {
        super.onPictureInPictureModeChanged(inPP, cf);
        // The old receiver is always removed first, so at most one is registered.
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
                        // control values: 0 pause, 1 play, 2 skip forward, 3 skip back. Any other
                        // value is ignored.
                        switch (intent.getIntExtra("control", -1)) {
                            case 0: {
                                MainActivity.this.videoCallback.pause();
                                VideoPlayerActivity.updatePipActions(
                                        MainActivity.this, false
                                );
                                break;
                            }
                            case 1: {
                                MainActivity.this.videoCallback.play();
                                VideoPlayerActivity.updatePipActions(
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
            // From Android 13 the receiver is registered as not exported.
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

    public void closeOverlayPanel() {
        // The footer size is restored before the panel is dismissed.
        applyFooterSize();
        if (overlayPanel != null) {
            overlayPanel.dismiss();
            overlayPanel = null;
        }
        updateToolbarScroll(false);
        FooterBehavior.setForcedState(null);
    }

    /**
     * Switches between the day and night styles and recolours the bars and address bar. web, when
     * non-null, also gets its fullscreen view themed.
     */
    @SuppressLint("InlinedApi")
    public void applyNightMode(boolean in, AppSettings web) {
        Window window = getWindow();
        View decorView = window.getDecorView();
        if (in) {
            setContentAlpha(PrefsStore.getNightAlpha());
        } else if (statusBarColor != null) {
            if (PrefsStore.themeMode == 1)
                window.setStatusBarColor(ContextCompat.getColor(this, 2131099707));
            else
                window.setStatusBarColor(ContextCompat.getColor(this, 2131099705));
            setContentAlpha(1.0F);
            decorView.setOnSystemUiVisibilityChangeListener(null);
        }
        // Captures the navigation bar colour on the first call, falling back to a fixed colour
        // when it reads 0. It is reapplied as the navigation bar colour in theme 1 when night mode
        // is off.
        if (statusBarColor == null && (statusBarColor = window.getNavigationBarColor()) == 0)
            statusBarColor = ContextCompat.getColor(this, 2131099850);
        boolean dark = in || NightMode.isEnabled();
        // The style is applied to the live theme. Every resolve call below must come after it to
        // pick up the new attributes.
        Resources.Theme th = super.getTheme();
        if (!dark) {
            if (PrefsStore.themeMode == 1) {
                th.applyStyle(2131951624, true);
                new WindowInsetsControllerCompat(window, decorView).c(true);
                window.setNavigationBarColor(statusBarColor);
            } else {
                th.applyStyle(2131951838, true);
            }
            viewBinding.swipeRefresh.setProgressBackgroundColorSchemeColor(Color.WHITE);
            viewBinding.swipeRefresh.setColorSchemeColors(Color.BLACK, Color.YELLOW, Color.BLACK);
        } else {
            th.applyStyle(2131951837, true);
            if (PrefsStore.themeMode == 1)
                new WindowInsetsControllerCompat(window, decorView).c(false);
            window.setStatusBarColor(Color.BLACK);
            window.setNavigationBarColor(Color.BLACK);
            int accent = ContextCompat.getColor(this, 2131099897);
            viewBinding.swipeRefresh.setProgressBackgroundColorSchemeColor(
                    ContextCompat.getColor(this, 2131099906));
            viewBinding.swipeRefresh.setColorSchemeColors(accent, Color.YELLOW, accent);
        }
        if (AutoPlayManager.isActive())
            AutoPlayManager.getInstance().setDark(dark);
        viewBinding.mainLayout.setBackgroundColor(sessionStore.resolveColor(2130968619));
        viewBinding.swipeRefresh.setBackgroundColor(sessionStore.resolveColor(2130969623));
        viewBinding.collapsingToolbar.setBackgroundColor(sessionStore.resolveColor(2130968619));
        viewBinding.addressInput.setTextColor(sessionStore.resolveColor(2130969392));
        viewBinding.addressInput.setHintTextColor(sessionStore.resolveColor(2130969392));
        BookmarkView bookmarkView = viewBinding.bookmarkButton;
        bookmarkView.updateIcon(bookmarkView.isBookmarked());
        viewBinding.lockIcon.setImageResource(sessionStore.resolveResId(2130969216));
        viewBinding.unlockIcon.setImageResource(sessionStore.resolveResId(2130969651));
        if (BrowserTab.safeIconShown)
            viewBinding.securityIcon.setImageResource(sessionStore.resolveResId(2130969361));
        viewBinding.voiceButton.setImageResource(sessionStore.resolveResId(2130968855));
        viewBinding.clearButton.setImageResource(sessionStore.resolveResId(2130969252));
        viewBinding.reloadButton.setImageResource(sessionStore.resolveResId(2130969363));
        viewBinding.stopButton.setImageResource(sessionStore.resolveResId(2130969672));
        viewBinding.progressBar.setProgressDrawable(sessionStore.resolveDrawable(2130969659));
        viewBinding.scrollTopButton.setBackgroundResource(sessionStore.resolveResId(2130969337));
        toolbarController.applyTheme();
        suggestionPopup.applyTheme();
        viewBinding.tabButton.setImageResource(sessionStore.resolveResId(2130969087));
        // Also closes any overlay panel and rebuilds the footer with the new colours.
        applyFooterStyle();
        if (web != null) {
            View view = ViewUtils.findFullscreenView(web);
            if (view != null) {
                ViewUtils.applyTheme(view);
            }
        }
    }

    /**
     * Once laid out, the height is the visible part of the bar plus the navigation inset. A 126px
     * bar translated 26px gives 100px before the inset.
     */
    public int getFooterHeight() {
        int h = viewBinding.bottomBar.getHeight(),
                d = 0;
        if (h > 0)
            return h - (int) viewBinding.bottomBar.getTranslationY() +
                    (SystemBars.hasNavInset() ? FooterBehavior.getNavigationInset() : d);
        // Before layout, the height is estimated from the params, plus the combined bar height
        // when merged.
        return toolbarParams.height +
                (bottomCombined ? FooterBehavior.getCombinedBarHeight() : d);
    }

    public OverlayPanel getOverlayPanel() {
        return overlayPanel;
    }

    /**
     * Adds a tab that loads immediately but is not shown.
     */
    public void openBackgroundTab(String url, String title) {
        PageState ns = new PageState();
        ns.setUrl(url);
        ns.setTitle(title);
        ns.setOpenedInBackground(true);
        ns.setLoadImmediately(true);
        BrowserTab n = new BrowserTab();
        n.setPageState(ns);
        n.setBackground(true);
        // The current selection is read before adding and restored afterwards, so focus stays on
        // the current tab.
        int current = tabManager.getCurrentId();
        tabManager.reserve(++tabCounter, false);
        tabManager.addBackground(viewBinding.tabContainer, n, tabCounter);
        tabManager.select(current);
        setTabCount(tabManager.getTabCount());
        tabManager.commit();
        sessionStore.notifyTabAdded();
    }

    public boolean isOverlayOpen() {
        OverlayPanel panel = overlayPanel;
        return panel != null && !panel.isHidden();
    }

    public CollapsingToolbarLayout getCollapsingToolbar() {
        return viewBinding.collapsingToolbar;
    }

    public void shareCurrentPage() {
        BrowserTab browserTab = getCurrentTab();
        if (browserTab != null && !browserTab.isBlank()) {
            shareWebView(browserTab.getWebView());
        }
    }

    protected void applyPrivacySettings(Intent intent) {
        if (intent != null) {
            if (intent.getBooleanExtra("dntSwitch", false)) {
                PrefsStore.setDoNotTrack(
                        intent.getBooleanExtra("DNT", PrefsStore.isDoNotTrack()));
                refreshTabSettings();
            }
            if (intent.getBooleanExtra("safeSwitch", false)) {
                PrefsStore.setSafeBrowsing(intent.getBooleanExtra("safe", PrefsStore.isSafeBrowsing()));
                applySafeBrowsing();
            }
            // An empty pattern stops a running lock. Any other value goes through
            // startPatternLock, which does nothing while a lock is already active.
            if (intent.getStringExtra("pattern") != null) {
                searchPattern = intent.getStringExtra("pattern");
                PrefsStore.setPattern(searchPattern);
                if (searchPattern.isEmpty() && patternActive) {
                    patternActive = false;
                    if (patternSearch != null) {
                        try {
                            patternSearch.stop();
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

    public void showFooter() {
        FooterBehavior.show(viewBinding.bottomBar, 600);
    }

    public void toggleBookmark(AppSettings web) {
        BookmarkStore store = BookmarkStore.getInstance(this);
        Bookmark entry = new Bookmark();
        entry.setUrl(web.getUrl());
        entry.setTitle(web.getTitle());
        entry.setFolder(store.getCurrentFolder());
        BookmarkDialog book = new BookmarkDialog(this);
        book.setEditMode(true);
        book.setStore(store);
        book.setWebView(web);
        BookmarkPage his = (BookmarkPage) tabManager.find(-12);
        if (his != null)
            book.setAdapter(his.getAdapter());
        // An id of -1 means the dialog removed the bookmark, so it is also removed by URL and the
        // button unset.
        book.setOnSaveListener(saved -> {
            if (saved.getId() != -1) {
                sessionStore.toast(2131886131);
                viewBinding.bookmarkButton.setBookmarked(true);
                if (his != null)
                    his.getRecyclerView().scrollToPosition(his.getAdapter()
                            .indexOf(saved));
                return;
            }
            store.remove(entry.getUrl());
            viewBinding.bookmarkButton.setBookmarked(false);
            sessionStore.toast(2131886245);
        });
        book.open(entry, true);
    }

    public void addBookmark() {
        BrowserTab tab = getCurrentTab();
        if (tab != null) {
            BookmarkDialog book = new BookmarkDialog(this);
            book.setTitle(2131886128);
            book.setEditMode(true);
            BookmarkStore store = BookmarkStore.getInstance(this);
            book.setStore(store);
            book.setWebView(tab.getWebView());
            BookmarkPage his = (BookmarkPage) tabManager.find(-12);
            if (his != null)
                book.setAdapter(his.getAdapter());
            book.setOnSaveListener(bookmark -> {
                if (bookmark.getId() != -1) {
                    viewBinding.bookmarkButton.setBookmarked(true);
                    sessionStore.toast(2131886131);
                    if (his != null)
                        his.getRecyclerView().scrollToPosition(his.getAdapter()
                                .indexOf(bookmark));
                } else sessionStore.toastWarning(2131886151);
            });
            book.show();
        }
    }

    /**
     * Delayed 300ms before focus and keyboard are requested.
     */
    public void focusAddressBar() {
        viewBinding.addressInput.postDelayed(() -> {
            viewBinding.addressInput.requestFocus();
            inputMethodManager.showSoftInput(viewBinding.addressInput, InputMethodManager.SHOW_IMPLICIT);
        }, 300L);
    }

    public void loadInput(String text) {
        keyboardHidden(viewBinding.addressInput);
        if (suggestionPopup.isShowing()) {
            suggestionPopup.dismiss(true);
        }
        BrowserTab tab = getCurrentTab();
        if (tab != null) {
            tab.setPendingInput(text);
            // In text mode the tab submits the input itself. Otherwise it switches to load state 2
            // and its view is put into the page frame.
            if (MainActivity.pageMainEnabled && MainActivity.newTabMode) {
                tab.submitInput();
            } else {
                tab.setLoadState(2, false);
                viewBinding.pageFrame.setView(tab.getWebView());
            }
            closeOverlayPage();
        } else {
            newTab(text, false, true);
        }
    }

    /**
     * Only the first child of the main layout is dimmed.
     */
    public void setContentAlpha(float alpha) {
        viewBinding.mainLayout.getChildAt(0).setAlpha(alpha);
    }

    /**
     * Any swipe in progress is reset on a configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration cf) {
        super.onConfigurationChanged(cf);
        SwipeGestureHelper.reset(0);
        LifecycleTracker.onConfigurationChanged();
    }
}
