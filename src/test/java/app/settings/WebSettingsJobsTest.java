package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import app.ui.ScreenStack;
import app.ui.Settings;
import net.belvavio.browser.AppStart;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/** From the program's start through the menu panel's settings screen: what a setting changes in the tabs. */
@RunWith(RobolectricTestRunner.class)
public class WebSettingsJobsTest {
    private ActivityController<MainActivity> controller;

    /** Statics another test of this JVM left: the overlay-screen stack and the page depth. */
    @Before
    public void clearScreens() {
        ScreenStack.clear();
        MainActivity.stackDepth = 0;
    }

    private MainActivity start() {
        controller = AppStart.start("https://example.com/");
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        return out;
    }

    /** The menu panel's settings row opens the settings screen, then the row with this key (back 3x closes all). */
    private static void openSettings(MainActivity main, String key) {
        main.findViewById(R.id.warning_icon).performClick();
        idle();
        main.findViewById(R.id.seventh_row_2b1).performClick();
        idle();
        tap(row(main, key));
    }

    /** The laid-out row of the top-most settings list whose key or title this is. */
    private static View row(MainActivity main, String keyOrTitle) {
        List<RecyclerView> lists = find(main.getWindow().getDecorView(), RecyclerView.class);
        for (int l = lists.size() - 1; l >= 0; l--) {
            RecyclerView list = lists.get(l);
            if (!(list.getAdapter() instanceof SettingsAdapter) || !list.isShown()) continue;
            SettingsAdapter adapter = (SettingsAdapter) list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                SettingItem item = adapter.getItem(i);
                if (keyOrTitle.equals(item.getKey()) || keyOrTitle.equals(item.getTitle())) {
                    if (list.getLayoutManager().findViewByPosition(i) == null) {
                        list.scrollToPosition(i);   // the user scrolls down to it
                        idle();
                    }
                    View row = list.getLayoutManager().findViewByPosition(i);
                    assertNotNull("row not laid out: " + keyOrTitle, row);
                    return row;
                }
            }
        }
        throw new AssertionError("no row " + keyOrTitle);
    }

    /** A finger tap on a view inside a list row (the list's touch listener reads it). */
    private static void tap(View view) {
        View list = view;
        while (!(list instanceof RecyclerView)) list = (View) list.getParent();
        SettingsJobsTest.tap(list, view);
        idle();
    }

    private static void toggle(MainActivity main, String title) {
        find(row(main, title), CompoundButton.class).get(0).performClick();
        idle();
    }

    private static void back(MainActivity main, int times) {
        for (int i = 0; i < times; i++) {
            main.getOnBackPressedDispatcher().onBackPressed();
            idle();
        }
    }

    private static WebView web() {
        return MainActivity.getVisibleBrowserTab().getWebView();
    }

    /** Web and security switches reach the open tab's WebView and cookies, and a new tab starts with them. */
    @Test
    public void webSettingsReachOpenAndNewTabs() {
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setJavascript(false);                 // stored by an earlier run
        MainActivity main = start();
        WebSettings page = web().getSettings();
        assertFalse("the first tab starts with the stored value", page.getJavaScriptEnabled());

        openSettings(main, "2");                       // web settings
        toggle(main, main.getString(R.string.settings_javascript));
        toggle(main, main.getString(R.string.settings_cookie));
        toggle(main, main.getString(R.string.settings_popup));
        toggle(main, main.getString(R.string.settings_form));
        back(main, 3);
        assertTrue(page.getJavaScriptEnabled());
        assertTrue(page.getJavaScriptCanOpenWindowsAutomatically());
        assertFalse(page.getSaveFormData());
        assertFalse(CookieManager.getInstance().acceptCookie());

        openSettings(main, "13");                      // security
        toggle(main, main.getString(R.string.safeMode));
        toggle(main, main.getString(R.string.doNotTrack));
        back(main, 3);
        assertFalse(page.getSafeBrowsingEnabled());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/")));
        idle();
        WebView next = web();
        assertEquals("https://news.example/", shadowOf(next).getLastLoadedUrl());
        assertEquals("1", shadowOf(next).getLastAdditionalHttpHeaders().get("DNT"));
        assertEquals("1", RequestHeaderCache.getHeaders("https://news.example/app.js").get("DNT"));
        assertFalse(next.getSettings().getSafeBrowsingEnabled());
        assertTrue(next.getSettings().getJavaScriptEnabled());
    }

    /** Fonts: the size picked on the Fonts page is the pages' text zoom. */
    @Test
    public void fontSizeReachesPages() {
        MainActivity main = start();
        openSettings(main, "6");
        main.<SeekBar>findViewById(R.id.size_seek).setProgress(20);   // 20 * 5 + 50 = 150 %
        back(main, 3);
        assertEquals(150, web().getSettings().getTextZoom());
    }

    /** A row of the search engine page stores its engine; the next search (a web-search intent) runs on it. */
    @Test
    public void chosenSearchEngineRunsNextSearch() {
        MainActivity main = start();
        openSettings(main, "1");
        tap(row(main, main.getString(R.string.bing)));
        back(main, 3);
        controller.newIntent(new Intent(Intent.ACTION_WEB_SEARCH).putExtra(android.app.SearchManager.QUERY, "kotlin"));
        idle();
        assertEquals("https://www.bing.com/search?q=kotlin", shadowOf(web()).getLastLoadedUrl());
    }

    /** Language: a row stores its language and country; the app's locale and Accept-Language follow; the app restarts. */
    @Test
    public void languageRowSetsLocale() {
        MainActivity main = start();
        openSettings(main, "8");
        tap(row(main, "de-DE"));
        main.getWindow().getDecorView().findViewById(R.id.labelText).performClick();   // restart notice: OK
        idle();
        assertEquals("DE", Settings.getString("country"));
        assertEquals(java.util.Locale.GERMANY, app.shared.LocaleUtils.locale);
        assertTrue(app.shared.LocaleUtils.acceptLanguage.startsWith("de-DE"));   // the downloads' Accept-Language
        assertTrue(main.isFinishing());
    }

    /**
     * Toolbar page: a tap on a switch row's text (not a sub-view row) leaves the page as it is; the action chosen
     * for the back key's long press (12 = new tab) runs when back is held.
     */
    @Test
    public void toolbarSwitchRowTextTapAndBackKeyLongPressAction() {
        MainActivity main = start();
        openSettings(main, "4");
        tap(find(row(main, main.getString(R.string.toolbar_fixed)), android.widget.TextView.class).get(0));
        assertTrue(row(main, main.getString(R.string.toolbar_fixed)).isShown());

        tap(row(main, main.getString(R.string.back_key_long_press) + " (Android)"));
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        RecyclerView actions = find(decor.getChildAt(decor.getChildCount() - 1), RecyclerView.class).get(0);
        app.popupmenu.MenuAdapter menu = (app.popupmenu.MenuAdapter) actions.getAdapter();
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getItemId() == 12) {
                actions.scrollToPosition(i);
                idle();
                actions.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        idle();
        back(main, 3);
        int tabs = MainActivity.tabManager.getOrderCount();
        main.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(android.view.KeyEvent.changeFlags(new android.view.KeyEvent(0, 0, android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_BACK, 1), android.view.KeyEvent.FLAG_LONG_PRESS));
        idle();
        assertEquals(tabs + 1, MainActivity.tabManager.getOrderCount());
    }

    /** With autoplay on (stored by an earlier run), the open tab's and a new tab's pages play media without a tap. */
    @Test
    public void autoplaySettingReachesPages() {
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setAutoPlay(true);
        start();
        assertFalse(web().getSettings().getMediaPlaybackRequiresUserGesture());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/")));
        idle();
        assertFalse(web().getSettings().getMediaPlaybackRequiresUserGesture());
    }
}
