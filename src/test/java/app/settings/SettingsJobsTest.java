/*
 * Exercises settings screens, the bottom toolbar, the pattern lock, data clearing, backup, sharing
 * and the licence screen by driving real views under Robolectric. Most tests start MainActivity on
 * a page, open the settings host with BrowserMenuFragment.openPageInfo, tap rows by key, and then
 * press back so the screens close and hand their results to MainActivity and Settings. Several
 * helpers read private state through reflection: ScreenStack's static screen list tells which
 * overlay is on top, and the field helper reaches adapters and bindings. ScreenStack is cleared
 * before each test because it is static and would otherwise keep screens from the previous test.
 * The idle helper advances the main looper 400 ms of virtual time so that posted animations and
 * layout passes finish between steps.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.andrognito.patternlockview.PatternLockView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.history.HistoryDatabase;
import app.list.SettingItem;
import app.list.SettingsAdapter;
import app.shared.AesGcmCodec;
import app.ui.ScreenStack;
import app.ui.Settings;
import download.DownloadFile;
import net.belvavio.browser.BrowserMenuFragment;
import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.AppStart;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import stubs.server.LocalFileServer;

/** Jobs from the program's start: settings screens, bottom bar, pattern lock, clear data. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private LocalFileServer server;

    /** The ad filter fetches its lists at start: they come from this machine (404 -> bundled list). */
    @Before
    public void localServers() throws Exception {
        // A fresh server per test; the property makes the ad filter fetch from it, and its 404s
        // make the filter fall back to the bundled list.
        server = new LocalFileServer();
        System.setProperty("adfilter.server", server.url("/"));
        ScreenStack.clear(); // the overlay-screen stack is static
    }

    @After
    public void stopServers() {
        System.clearProperty("adfilter.server");
        server.close();
    }

    /**
     * Starts the app on a fixed page and lets posted start-up work settle before the test touches
     * views.
     */
    private MainActivity start() {
        MainActivity main = AppStart.start("https://example.com/").get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * Up to 200 rounds, each a real 25 ms sleep followed by 400 ms of virtual looper time, so
     * background executors get wall-clock time while their posted results are delivered; the
     * assert fails the test on timeout.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The list of the settings page opened over the home list. */
    private static RecyclerView openPageList(HomeMenuFragment home) {
        // Excludes the host's own recyclerView, which also uses a SettingsAdapter, so the list
        // returned is the opened page's; findLast picks the last match.
        return AppStart.findLast(home.binding.container, RecyclerView.class, r -> r.getAdapter() instanceof SettingsAdapter && r != home.binding.recyclerView);
    }

    /**
     * Pre-order walk: the root itself is checked first, then each child subtree in index order, so
     * earlier views come first in the result.
     */
    private static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(find(g.getChildAt(i), type));
        }
        return out;
    }

    private static Object topScreen() throws Exception {
        // Reads the private static screens list of ScreenStack; the last element is the screen on
        // top, and null means no overlay screen is open.
        Field f = ScreenStack.class.getDeclaredField("screens");
        f.setAccessible(true);
        List<?> screens = (List<?>) f.get(null);
        return screens.isEmpty() ? null : screens.get(screens.size() - 1);
    }

    /** The gesture page's scroll-bar switch, through the settings host, reaches MainActivity on back. */
    @Test
    public void settingChangedInSettingsScreenChangesMainActivity() throws Exception {
        MainActivity main = start();
        boolean before = MainActivity.scrollBarEnabled;
        // Key "3" is the gesture page's row in the settings list.
        HomeMenuFragment home = openSettingsPage(main, "3");
        SettingsAdapter adapter = null;
        for (RecyclerView rv : find(home.binding.container, RecyclerView.class))
            if (rv.getAdapter() instanceof SettingsAdapter) adapter = (SettingsAdapter) rv.getAdapter();
        assertNotNull("gesture page shown", adapter);
        for (RecyclerView rv : find(home.binding.container, RecyclerView.class))
            if (rv.getAdapter() == adapter) rv.scrollToPosition(adapter.getItemCount() - 1);   // scrolled down
        idle();
        CompoundButton scrollBar = rowSwitch(home.binding.container, main.getString(R.string.display_scroll_bar));
        // The switch must start in the state MainActivity already has, so the click below is a
        // real toggle.
        assertEquals(before, scrollBar.isChecked());
        scrollBar.performClick();

        main.getOnBackPressedDispatcher().onBackPressed(); // closes the gesture page
        idle();
        // After the first back the settings host is still the top screen; the change has not yet
        // been handed to MainActivity.
        assertNotNull(topScreen());
        main.getOnBackPressedDispatcher().onBackPressed(); // closes the menu with its result
        idle();
        assertNull(topScreen());
        // The toggled value reaches both the activity's static flag and the stored setting only
        // after the host closes.
        assertEquals(!before, MainActivity.scrollBarEnabled);
        assertEquals(!before, Settings.isScrollBarSwitch());
    }

    /** Opens the settings screen and taps the laid-out row of the page with the key. */
    private static HomeMenuFragment openSettingsPage(MainActivity main, String key) throws Exception {
        // Opens the settings host, which becomes the top screen, then taps the page row for the
        // key.
        BrowserMenuFragment.openPageInfo(main);
        idle();
        HomeMenuFragment home = (HomeMenuFragment) topScreen();
        openPageRow(home, key);
        return home;
    }

    /** The switch in the laid-out list row that shows the title. */
    private static CompoundButton rowSwitch(View root, String title) {
        // Searches only rows that are laid out, and the first CompoundButton of the matching row
        // is returned; a title that is not on screen throws, so callers scroll first.
        for (RecyclerView rv : find(root, RecyclerView.class))
            for (int i = 0; i < rv.getChildCount(); i++)
                for (TextView t : find(rv.getChildAt(i), TextView.class))
                    if (title.contentEquals(t.getText())) return find(rv.getChildAt(i), CompoundButton.class).get(0);
        throw new AssertionError("no row " + title + " laid out");
    }

    /** Pages opened from settings (home page, licences, toolbar) cover its list; "Edit buttons" shows each button's icon. */
    @Test
    public void settingsPagesCoverTheListAndEditButtonsShowsIcons() throws Exception {
        MainActivity main = start();
        HomeMenuFragment home = null;
        // Keys "0", "5" and "4" are opened one after another; the toolbar page, opened last, stays
        // open for the rest of the test.
        for (String key : new String[]{"0", "5", "4"}) {
            // Two backs close the previous page and then the settings host, so each key is opened
            // from a fresh host.
            if (home != null) for (int i = 0; i < 2; i++) main.getOnBackPressedDispatcher().onBackPressed();   // page, settings
            home = openSettingsPage(main, key);
            ViewGroup pages = home.binding.container;
            // The top child of the container must have an opaque background, so the settings list
            // below does not show through.
            assertEquals(key, android.graphics.PixelFormat.OPAQUE, pages.getChildAt(pages.getChildCount() - 1).getBackground().getOpacity());
        }
        RecyclerView list = AppStart.findLast(home.binding.container, RecyclerView.class, r -> r.getAdapter() instanceof SettingsAdapter && r.isShown());
        SettingsAdapter rows = (SettingsAdapter) list.getAdapter();
        int edit = 0;
        while (!"0".equals(rows.getItem(edit).getValue())) edit++;
        // A synthetic touch is sent instead of performClick, because the row reacts to touches
        // dispatched through the list.
        tap(list, list.getLayoutManager().findViewByPosition(edit));
        idle();
        RecyclerView bar = AppStart.findLast(home.binding.container, RecyclerView.class, r -> r.getAdapter() instanceof IconListAdapter);
        // The first child of the first bar item must hold an image with a drawable set.
        assertNotNull(((android.widget.ImageView) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getDrawable());
        main.getOnBackPressedDispatcher().onBackPressed();   // back to the toolbar rows; "Button order" lays the bar out
        idle();
        int order = 0;
        while (!"1".equals(rows.getItem(order).getValue())) order++;
        tap(list, list.getLayoutManager().findViewByPosition(order));
        idle();
        RecyclerView orderBar = AppStart.findLast(home.binding.container, RecyclerView.class, r -> r.getAdapter() instanceof IconListAdapter && r.isShown());
        // Every item of the button-order bar is laid out as a child, so none are lost off screen.
        assertEquals(orderBar.getAdapter().getItemCount(), orderBar.getChildCount());
    }

    /** Page loading (home page settings): the other button stores normal loading (minTabIndex 2); the fast-page button fast page (1). */
    @Test
    public void pageLoadingChoiceSetsFastPage() throws Exception {
        MainActivity main = start();
        HomeMenuFragment home = openSettingsPage(main, "0");
        RecyclerView list = AppStart.findLast(home.binding.container, RecyclerView.class, r -> r.getAdapter() instanceof SettingsAdapter && r.isShown());
        // Row 1 of the home-page settings opens the page-loading choice.
        AppStart.tapRow(list, 1);
        idle();
        AppStart.findLast(home.binding.container, View.class, v -> v.getId() == R.id.desk_btn && v.isShown()).performClick();
        // The other choice must clear both the activity flag and the stored flag.
        assertFalse(MainActivity.fastPage || Settings.getBooleanSFastPage());
        assertEquals(2, WebTabFragment.minTabIndex);
        AppStart.findLast(home.binding.container, TextView.class, v -> main.getString(R.string.faster_page).contentEquals(v.getText()) && v.isShown()).performClick();
        assertTrue(MainActivity.fastPage && Settings.getBooleanSFastPage());
        assertEquals(1, WebTabFragment.minTabIndex);
    }

    /** Fonts: the font page's bold switch, touched in its list, reaches MainActivity when the settings close. */
    @Test
    public void fontPageBoldSwitchReachesMainActivity() throws Exception {
        MainActivity main = start();
        boolean before = Settings.isFontBold();
        // Key "6" opens the font page.
        HomeMenuFragment home = openSettingsPage(main, "6");
        rowSwitch(home.binding.container, main.getString(R.string.fontBold)).performClick();
        // The first back closes the font page, the second closes the settings host; the bold
        // change is stored only on that second close.
        for (int i = 0; i < 2; i++) {
            main.getOnBackPressedDispatcher().onBackPressed();   // font page, settings menu
            idle();
        }
        assertEquals(!before, Settings.isFontBold());
    }

    /** A button added to the bottom bar runs its action (13 = new tab); the order records the slot; icons follow the theme. */
    @Test
    public void buttonAddedToBottomBarRunsItsAction() {
        MainActivity main = start();
        ToolbarController toolbar = main.getToolbarController();
        // The tab count before the tap, so the new tab can be detected.
        int tabs = MainActivity.tabManager.getOrderCount();
        LinearLayout bar = main.viewBinding.linearContainer;
        int buttons = bar.getChildCount();
        int slot = toolbar.addItem(13);
        // Slot 6 is the first slot after the six fixed ones (0 to 5).
        assertEquals(6, slot);
        assertTrue(toolbar.getOrder().contains("6"));
        assertEquals(buttons + 1, bar.getChildCount());
        // The third child from the end is taken as the added button.
        bar.getChildAt(bar.getChildCount() - 3).performClick();
        idle();
        assertEquals(tabs + 1, MainActivity.tabManager.getOrderCount());
        // A theme change redraws every bar button, the added one included, from its slot's action.
        main.applyNightMode(true, null);
        assertNotNull(((android.widget.ImageView) bar.getChildAt(bar.getChildCount() - 3)).getDrawable());
    }

    /** Stores the bar as the editor does (slot order, tap and long-press actions), then starts the program on a loaded page. */
    private MainActivity startWithBar(String order, int reloadLong, int... extra) {
        // Settings is set up before MainActivity starts, so the stored bar is read at start.
        Settings.init(RuntimeEnvironment.getApplication());
        java.util.Map<Integer, IntPair> items = new java.util.HashMap<>();
        // One pair per fixed slot 0 to 5; the reload slot's second value is the caller's
        // reloadLong, and -1 is stored where a slot has none.
        int[][] fixed = {{22, 1}, {23, reloadLong}, {24, 31}, {25, 32}, {26, 12}, {27, -1}};
        // A fixed slot is stored only when its digit appears in order; with "012678459" slot 3 is
        // left out.
        for (int i = 0; i < 6; i++) if (order.indexOf('0' + i) >= 0) items.put(i, new IntPair(fixed[i][0], fixed[i][1]));
        // Extra actions fill slots 6, 7, 8 … in the order given, each with -1 as the second value.
        for (int i = 0; i < extra.length; i++) items.put(6 + i, new IntPair(extra[i], -1));
        Settings.setBOrder0(order);
        Settings.putPageMap("bFun", items);
        MainActivity main = start();
        android.webkit.WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        // Feeding page-started and page-finished to the WebView client makes the tab count as
        // showing a loaded page, which some bar actions rely on.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/");
        idle();
        return main;
    }

    private static View barButton(MainActivity main, int slot) {
        // A slot's child index is the position of its digit in the order string; with "012678459"
        // slot 6 is child 3 and slot 9 is child 8.
        return main.viewBinding.linearContainer.getChildAt(main.getToolbarController().getOrder().indexOf('0' + slot));
    }

    /** Bar actions 15, 20, 17 and 29 on a bar stored by the editor: every button gets a share of the bar; share sheet; user agent; find; open in an app. */
    @Test
    public void barSharesPageAndPicksUserAgent() throws Exception {
        // Extras 15, 20, 17 and 29 land in slots 6, 7, 8 and 9.
        MainActivity main = startWithBar("012678459", -1, 15, 20, 17, 29);
        LinearLayout bar = main.viewBinding.linearContainer;
        // A positive width for every child shows the bar gives each button its share of space.
        for (int i = 0; i < bar.getChildCount(); i++) assertTrue("button " + i + " laid out", bar.getChildAt(i).getWidth() > 0);
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();

        barButton(main, 6).performClick();
        idle();
        assertNotNull("share sheet shown", decor.findViewById(R.id.menuButton));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        // Back must remove the share sheet from the window.
        assertNull(decor.findViewById(R.id.menuButton));

        barButton(main, 7).performClick();
        idle();
        // The dialog is taken to be the last child added to the decor view.
        ViewGroup dialog = (ViewGroup) decor.getChildAt(decor.getChildCount() - 1);
        TextView value = null;
        for (TextView t : find(dialog, TextView.class))
            if (main.getString(R.string.settings_useragent_none).contentEquals(t.getText())) value = t;
        assertNotNull("user-agent dialog shown", value);
        ((View) value.getParent()).performClick();
        idle();
        RecyclerView options = null;
        for (RecyclerView rv : find(decor, RecyclerView.class))
            if (rv.getAdapter() instanceof app.popupmenu.MenuAdapter) options = rv;
        options.getChildAt(3).performClick(); // "iPhone", the third agent of the list
        idle();
        dialog.findViewById(R.id.labelText).performClick();
        idle();
        // The expected agent is the part after '#' in entry 2 of the user-agent array, matching
        // the third option picked above.
        String agent = main.getResources().getStringArray(R.array.user_agents)[2].split("#")[1];
        assertEquals(agent, MainActivity.getVisibleBrowserTab().getWebView().getSettings().getUserAgentString());

        barButton(main, 8).performClick();   // 17: find in page
        idle();
        assertTrue(main.getOverlayPanel() instanceof app.findbar.WebFindBar);

        // 29: the host's app chooser gets the shown page's URL to view.
        for (String url : new String[]{"https://example.com/", "https://example.org/two"}) {
            AppStart.hostShows(MainActivity.getVisibleBrowserTab().getWebView(), url, true);
            barButton(main, 9).performClick();
            // getNextStartedActivity consumes the intent, so the second loop pass sees only the
            // second chooser.
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
    }

    /** Bar actions 38, 47, 42, 21 and the reload slot's stored long action (37): clear-data choices, night pages, menu panel, close tab, desktop site. */
    @Test
    public void barOpensClearDataNightPagesMenuPanelAndReloadLongAction() throws Exception {
        // The reload slot's long action is 37; extras 38, 47, 42 and 21 land in slots 6 to 9.
        MainActivity main = startWithBar("012678459", 37, 38, 47, 42, 21);
        // 21 closes the shown tab (a second one, opened by a long press on the tab count); the page's bars stay.
        main.findViewById(R.id.tab_count_button).performLongClick();
        idle();
        barButton(main, 9).performClick();
        idle();
        // Starting from two tabs, action 21 leaves one.
        assertEquals(1, MainActivity.tabManager.getOrderCount());
        // Both bars must still be attached after the close.
        assertTrue(main.viewBinding.progressBar.isAttachedToWindow() && main.viewBinding.scrollBar.isAttachedToWindow());

        barButton(main, 6).performClick();
        idle();
        assertTrue(topScreen() instanceof app.browser.compat.SecuritySettingsFragment);
        List<String> choices = new ArrayList<>();
        for (RecyclerView rv : find(main.getWindow().getDecorView(), RecyclerView.class))
            if (rv.getAdapter() instanceof SettingsAdapter)
                for (SettingItem item : ((SettingsAdapter) rv.getAdapter()).getItems()) choices.add(item.getTitle());
        // The clear-data screen must offer at least the cookie and cache choices.
        assertTrue(choices.toString(), choices.contains(main.getString(R.string.cookie)) && choices.contains(main.getString(R.string.cacheChk)));
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();
        assertNull(topScreen());

        barButton(main, 8).performClick();
        idle();
        // Action 42 puts the menu panel first in the page list.
        assertTrue(MainActivity.tabManager.getPages().get(0) instanceof BrowserMenuFragment);
        main.getOnBackPressedDispatcher().onBackPressed();
        idle();

        android.webkit.WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        barButton(main, 1).performLongClick();
        idle();
        assertTrue(MainActivity.getVisibleBrowserTab().isDesktopMode());
        // The reload slot's long press must switch the tab to desktop mode and apply the desktop
        // user agent to this WebView.
        assertEquals(net.belvavio.browser.it.WebTabFragment.desktopUserAgent, web.getSettings().getUserAgentString());

        // Night pages: on, stored as level 2 (the page night mode of the menu panel). Not idled: the
        // posted tab styling asks the WebView for algorithmic darkening, which the host's WebView lacks.
        barButton(main, 7).performClick();
        assertTrue(net.belvavio.browser.it.NightMode.isNightActive());
        assertEquals(2, Settings.getDarkMode());
    }

    /**
     * Hex SHA-1 of the UTF-8 bytes; the & 0xff turns each signed byte into 0–255 so %02x gives
     * exactly two lowercase digits.
     */
    private static String sha1(String s) throws Exception {
        byte[] h = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder sb = new StringBuilder();
        for (byte b : h) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    /**
     * Dot numbers 0 to 8 run row by row on a 3×3 grid with cell centres at 50, 150 and 250 px; dot
     * 5, for example, is x = 50 + 100·2 = 250, y = 50 + 100·1 = 150. The first dot is a DOWN,
     * later dots are MOVEs one millisecond apart, and an UP on the last dot ends the drawing.
     */
    private static void draw(PatternLockView view, int... dots) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            float x = 50 + 100 * (dots[i] % 3), y = 50 + 100 * (dots[i] / 3);
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, x, y, 0));
        }
        int last = dots[dots.length - 1];
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + dots.length, MotionEvent.ACTION_UP,
                50 + 100 * (last % 3), 50 + 100 * (last / 3), 0));
    }

    /**
     * The lock view is measured and laid out at 300×300 so the coordinates in draw fall on its
     * dots; null means no lock view is in the window.
     */
    private static PatternLockView lockView(MainActivity main) {
        List<PatternLockView> views = find(main.getWindow().getDecorView(), PatternLockView.class);
        if (views.isEmpty()) return null;
        PatternLockView v = views.get(0);
        v.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 300, 300);
        return v;
    }

    /** A stored pattern locks the screen at start; a wrong drawing keeps it, the right one unlocks; screen off locks again. */
    @Test
    public void patternLockGuardsTheScreen() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.init(ctx);
        // Stores the digest of "0124", matching the dot sequence 0, 1, 2, 4 drawn below.
        Settings.setPattern(sha1("0124"));
        MainActivity main = start();
        PatternLockView view = lockView(main);
        assertNotNull("locked at start", view);
        // While locked the window carries FLAG_SECURE.
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Differs from the stored pattern only in the last dot.
        draw(view, 0, 1, 2, 5);
        idle();
        assertNotNull("wrong pattern keeps the lock", lockView(main));

        draw(view, 0, 1, 2, 4);
        idle();
        assertNull("right pattern unlocks", lockView(main));

        // The screen-off broadcast goes to the receivers registered for it (delivered directly: the
        // system sends it, not the app).
        Intent off = new Intent(Intent.ACTION_SCREEN_OFF);
        // Every registered receiver whose filter has the screen-off action gets the intent
        // directly.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w
                : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) w.getBroadcastReceiver().onReceive(main, off);
        idle();
        assertNotNull("screen off locks again", lockView(main));
    }

    private static int historyRows(Context ctx) {
        // Counts rows straight from the table, independent of any query the app runs.
        try (Cursor c = HistoryDatabase.getInstance(ctx).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM history", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Clearing the last hour keeps older history; the "all" choice empties it; cookies are removed before the callback. */
    @Test
    public void clearBrowsingDataByRange() throws Exception {
        MainActivity main = start();
        HistoryDatabase db = HistoryDatabase.getInstance(main);
        // Empties the table first so the counts below involve only the two rows added here.
        db.getWritableDatabase().execSQL("DELETE FROM history");
        db.addHistory("now", "https://now.example/");
        SQLiteDatabase w = db.getWritableDatabase();
        w.execSQL("INSERT INTO history (title, url, day) VALUES (?, ?, ?)",
                new Object[]{"old", "https://old.example/", System.currentTimeMillis() - 2 * 86400000L});
        assertEquals(2, historyRows(main));

        BrowserDataCleaner cleaner = new BrowserDataCleaner(main);
        // Range 0 removes the fresh visit only; range 4 then removes the rest.
        cleaner.updateSetting(0);
        assertEquals(1, historyRows(main));
        cleaner.updateSetting(4);
        assertEquals(0, historyRows(main));

        CookieManager.getInstance().setCookie("https://now.example/", "a=1");
        AtomicBoolean done = new AtomicBoolean();
        // The callback sets the flag; waitFor then runs the looper until it has fired.
        cleaner.clearCookiesThen(() -> done.set(true));
        waitFor(done::get);
        String left = CookieManager.getInstance().getCookie("https://now.example/");
        // Null or empty both mean no cookie is left for the host.
        assertTrue(left == null || left.isEmpty());
    }

    /** App info: a password backup made by the settings page restores the same files; a wrong password fails. */
    @Test
    public void backupAndRestoreRoundTrip() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Settings.init(ctx);
        File dbFile = ctx.getDatabasePath("bookMark.db");
        dbFile.getParentFile().mkdirs();
        Files.write(dbFile.toPath(), "bookmarks-v1".getBytes(StandardCharsets.UTF_8));
        // The preferences file is placed in shared_prefs beside the files directory.
        File prefs = new File(ctx.getFilesDir().getParent() + "/shared_prefs", "value.xml");
        prefs.getParentFile().mkdirs();
        Files.write(prefs.toPath(), "<map>v1</map>".getBytes(StandardCharsets.UTF_8));

        SettingsFragment page = new SettingsFragment();
        File outDir = new File(ctx.getCacheDir(), "backup");
        outDir.mkdirs();
        // The backup target is a file in the cache directory, named by setNameAndType.
        DownloadFile target = new DownloadFile(ctx, outDir.getAbsolutePath());
        target.setNameAndType("test.bak", null);
        // The backup methods are private, so they are reached through reflection; writeBackupFile
        // returns 1 here.
        Method write = SettingsFragment.class.getDeclaredMethod("writeBackupFile", List.class, DownloadFile.class, String.class);
        write.setAccessible(true);
        assertEquals(1, write.invoke(page, Arrays.asList(dbFile, prefs), target, "secret"));

        byte[] saved = Files.readAllBytes(new File(target.getPath()).toPath());
        // The saved file must start with the encrypted header, and only the right password
        // decrypts it; the wrong one must throw.
        assertTrue(AesGcmCodec.hasEncryptedHeader(saved));
        boolean wrongFailed = false;
        try {
            AesGcmCodec.decrypt(saved, "wrong");
        } catch (Exception e) {
            wrongFailed = true;
        }
        assertTrue(wrongFailed);
        byte[] zip = AesGcmCodec.decrypt(saved, "secret");

        Method flags = SettingsFragment.class.getDeclaredMethod("readBackupFlags", java.io.InputStream.class);
        flags.setAccessible(true);
        // The flags read from the decrypted zip must equal 2|8.
        assertEquals(2 | 8, flags.invoke(page, new ByteArrayInputStream(zip)));

        // Both files are changed so the restore can be seen to write one back and leave the other.
        Files.write(dbFile.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Files.write(prefs.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
        Method extract = SettingsFragment.class.getDeclaredMethod("extractBackupEntries", Context.class, java.io.InputStream.class, int.class);
        extract.setAccessible(true);
        // Only the bookmark database is chosen: the settings file stays as it is.
        assertEquals(2, extract.invoke(page, ctx, new ByteArrayInputStream(zip), 2));
        assertEquals("bookmarks-v1", new String(Files.readAllBytes(dbFile.toPath()), StandardCharsets.UTF_8));
        assertEquals("changed", new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8));
    }

    /** Sharing the page lists the apps that take text; the chosen one gets the page and is remembered as recent. */
    @Test
    public void shareSheetSendsPageToChosenApp() throws Exception {
        MainActivity main = start();
        android.content.ComponentName notes = new android.content.ComponentName("com.example.notes", "com.example.notes.Share");
        // Registers a made-up activity with a SEND filter for text/plain in the default category,
        // so the package-manager query lists it.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(notes);
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("text/plain");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(notes, filter);

        app.share.ShareMenu menu = new app.share.ShareMenu(main);
        menu.shareText("https://example.com/", "Example");
        // The sheet's adapter is private and is read through reflection; its list fills on a
        // background thread, hence the wait.
        Field adapterField = app.share.ShareMenu.class.getDeclaredField("adapter");
        adapterField.setAccessible(true);
        app.share.AppAdapter apps = (app.share.AppAdapter) adapterField.get(menu);
        waitFor(() -> apps.getItemCount() > 0);
        int chosen = -1;
        for (int i = 0; i < apps.getItemCount(); i++)
            if ("com.example.notes.Share".equals(apps.getItem(i).getClassName())) chosen = i;
        assertTrue("the notes app is listed", chosen >= 0);

        idle();
        RecyclerView sheet = AppStart.findLast(main.getWindow().getDecorView(), RecyclerView.class, r -> r.getAdapter() == apps);
        int row = 0;
        while (row < sheet.getChildCount() && sheet.getChildAdapterPosition(sheet.getChildAt(row)) != chosen) row++;
        AppStart.tapRow(sheet, row);
        Intent[] started = new Intent[1];
        // peekNextStartedActivity leaves the intent queued, so the loop can poll it repeatedly.
        waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, started[0].getAction());
        assertEquals("https://example.com/", started[0].getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("com.example.notes.Share", started[0].getComponent().getClassName());
        // The app is now the recent one, pinned at the top of the next sheet.
        String recent = main.getSharedPreferences("share", Context.MODE_PRIVATE).getString("recentApp", "");
        assertTrue(recent.contains("com.example.notes.Share"));
        app.share.ShareMenu next = new app.share.ShareMenu(main);
        next.shareText("x", null);
        app.share.AppAdapter nextApps = (app.share.AppAdapter) adapterField.get(next);
        // More than one item means the rest of the list has loaded around the pinned app.
        waitFor(() -> nextApps.getItemCount() > 1);
        assertEquals(1, nextApps.getPinnedCount());
        assertEquals("com.example.notes", nextApps.getItem(0).getPackageName());
    }

    /**
     * Converts the child's window position into coordinates inside the list and touches its
     * centre, with a DOWN and an UP 50 ms later, so the list's own touch handling decides the
     * click.
     */
    static void tap(View list, View child) {
        int[] l = new int[2], c = new int[2];
        list.getLocationInWindow(l);
        child.getLocationInWindow(c);
        float x = c[0] - l[0] + child.getWidth() / 2f, y = c[1] - l[1] + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Bottom-bar editor: picking 120 % in the size list resizes MainActivity's footer once the settings close. */
    @Test
    public void bottomBarEditorSizeResizesFooter() throws Exception {
        MainActivity main = start();
        BrowserMenuFragment.openPageInfo(main);
        idle();
        HomeMenuFragment home = (HomeMenuFragment) topScreen();
        int row = -1;
        // Finds the row with key "4"; row stays -1 when it is missing.
        for (int i = 0; i < home.getItems().size(); i++) if ("4".equals(home.getItems().get(i).getKey())) row = i;
        home.onItemClick(null, row);
        idle();
        // The bar page is the first page in the host's private page manager.
        SettingsPage page = (SettingsPage) ((app.base.PageManager) field(home, "tabManager")).getPages().get(0);
        SettingsAdapter main0 = (SettingsAdapter) field(page, "aAdapter");
        int sizeRow = -1;
        // The bar page's row with value "2" opens the size list.
        for (int i = 0; i < main0.getItemCount(); i++) if ("2".equals(main0.getItem(i).getValue())) sizeRow = i;
        page.onItemClick(null, sizeRow);
        idle();
        RecyclerView sizeList = ((ui.binding.BarSettingsBinding) field(page, "binding")).sizeList;
        SettingsAdapter sizes = (SettingsAdapter) sizeList.getAdapter();
        int pick = -1;
        for (int i = 0; i < sizes.getItemCount(); i++) if ("120".equals(sizes.getItem(i).getValue())) pick = i;
        tap(sizeList, sizeList.getLayoutManager().findViewByPosition(pick));
        idle();
        // The adapter must report 120 as selected before anything is closed.
        assertEquals("120", sizes.getSelected());

        // Three backs close the size view, the bar page and the settings host, in that order.
        for (int i = 0; i < 3; i++) {
            main.getOnBackPressedDispatcher().onBackPressed(); // size view, bar page, settings menu
            idle();
        }
        assertNull(topScreen());
        assertEquals(120, Settings.getBottomSize());
        // The footer height is 35 dp in pixels scaled by the percentage with integer division; a
        // 35-pixel base, for example, gives 35 × 120 / 100 = 42.
        assertEquals(Settings.dpToPx(35.0F) * 120 / 100, main.viewBinding.linearContainer.getLayoutParams().height);
    }

    /** Security: DNT switched on in the security screen (settings row 13) is stored and applied when it closes. */
    @Test
    public void doNotTrackFromSecurityScreenReachesMainActivity() throws Exception {
        MainActivity main = start();
        boolean before = Settings.isDNT();
        BrowserMenuFragment.openPageInfo(main);
        idle();
        HomeMenuFragment home = (HomeMenuFragment) topScreen();
        int row = -1;
        // Key "13" is the security row of the settings list.
        for (int i = 0; i < home.getItems().size(); i++) if ("13".equals(home.getItems().get(i).getKey())) row = i;
        home.onItemClick(null, row);
        idle();
        SettingItem dnt = null;
        for (RecyclerView rv : find(main.getWindow().getDecorView(), RecyclerView.class))
            if (rv.getAdapter() instanceof SettingsAdapter)
                for (SettingItem item : ((SettingsAdapter) rv.getAdapter()).getItems())
                    if (main.getString(R.string.doNotTrack).equals(item.getTitle())) dnt = item;
        assertNotNull("security screen shown", dnt);
        // The row's listener is called directly with a null button and the flipped value, the same
        // path a switch change takes.
        dnt.getCheckedListener().onCheckedChanged(null, !before);
        main.getOnBackPressedDispatcher().onBackPressed(); // closes the security screen with its result
        idle();
        assertEquals(!before, Settings.isDNT());
        // Back closes only the security screen; the settings host stays on top.
        assertTrue(topScreen() instanceof HomeMenuFragment);
    }

    /** Licences: the open-source screen lists the libraries and shows the licence text read off the main thread. */
    @Test
    public void openSourceScreenShowsLicences() throws Exception {
        net.belvavio.browser.OpenSourceActivity screen =
                Robolectric.buildActivity(net.belvavio.browser.OpenSourceActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.list);
        // The licence list must hold 32 entries.
        assertEquals(32, list.getAdapter().getItemCount());
        TextView text = screen.findViewById(R.id.license_2_0);
        // The text is filled in off the main thread, so the test waits until it is not empty.
        waitFor(() -> text.getText().length() > 0);
        try (java.io.InputStream in = screen.getResources().openRawResource(R.raw.license_2)) {
            // The shown text must equal the raw resource, decoded as UTF-8.
            assertEquals(new String(AesGcmCodec.readAllBytes(in), StandardCharsets.UTF_8), text.getText().toString());
        }
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's runtime class, so the field must be declared
        // there and not in a superclass.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Taps the laid-out row of the page with the key in the open settings screen. */
    private static void openPageRow(HomeMenuFragment home, String key) {
        int row = 0;
        while (!key.equals(home.getItems().get(row).getKey())) row++;
        RecyclerView list = home.binding.recyclerView;
        list.scrollToPosition(row);
        idle();
        int child = 0;
        while (child < list.getChildCount() && list.getChildAdapterPosition(list.getChildAt(child)) != row) child++;
        AppStart.tapRow(list, child);
        idle();
    }

    /** Fonts: bold turned off on the font page still shows off when the page is opened again before the settings close. */
    @Test
    public void fontPageOpenedAgainShowsBoldOff() throws Exception {
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setFontBold(true);
        MainActivity main = start();
        HomeMenuFragment home = openSettingsPage(main, "6");
        rowSwitch(home.binding.container, main.getString(R.string.fontBold)).performClick();
        main.getOnBackPressedDispatcher().onBackPressed();   // font page
        idle();
        openPageRow(home, "6");
        // Reopened before the host closes, the page must show the change still pending, not the
        // stored true.
        assertFalse(rowSwitch(home.binding.container, main.getString(R.string.fontBold)).isChecked());
    }

    /** Gestures: the scroll-bar switch turned off still shows off when the page is opened again before the settings close. */
    @Test
    public void gesturePageOpenedAgainShowsScrollBarOff() throws Exception {
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setScrollBarSwitch(true);
        MainActivity main = start();
        HomeMenuFragment home = openSettingsPage(main, "3");
        // Pass 0 turns the switch off and reopens the page; pass 1 checks that the reopened page
        // shows it off.
        for (int pass = 0; pass < 2; pass++) {
            // The page's list is looked up again on each pass because reopening can create a new
            // list view.
            RecyclerView list = openPageList(home);
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);   // scrolled down
            idle();
            CompoundButton scrollBar = rowSwitch(home.binding.container, main.getString(R.string.display_scroll_bar));
            if (pass == 1) assertFalse(scrollBar.isChecked());
            else {
                scrollBar.performClick();
                main.getOnBackPressedDispatcher().onBackPressed();   // gesture page
                idle();
                openPageRow(home, "3");
            }
        }
    }

    /** Gestures: pull-to-refresh and page swipe switched off drop their sub-rows; switched on again each comes back once. */
    @Test
    public void gestureSwitchesDropAndRestoreTheirRows() throws Exception {
        Settings.init(RuntimeEnvironment.getApplication());
        Settings.setRefreshSwitch(true);
        Settings.setSwipeSwitch(true);
        MainActivity main = start();
        HomeMenuFragment home = openSettingsPage(main, "3");
        SettingsAdapter adapter = (SettingsAdapter) openPageList(home).getAdapter();
        // A copy of the original rows, to be compared after the switches are turned back on.
        List<SettingItem> rows = new ArrayList<>(adapter.getItems());
        for (int pass = 0; pass < 2; pass++) {
            // Each pass clicks both switches: off on the first pass, on again on the second.
            for (int title : new int[]{R.string.pull_to_refresh, R.string.page_swipe}) {
                rowSwitch(home.binding.container, main.getString(title)).performClick();
                idle();
            }
            // Turning both off drops five rows in all; turning them on restores the full count.
            assertEquals(pass == 0 ? rows.size() - 5 : rows.size(), adapter.getItemCount());
        }
        // The rows must come back in their original order and each only once.
        assertEquals(rows, adapter.getItems());
    }

    /** Browser settings: a title entered for the "tab title" row is set as the visible tab's page title. */
    @Test
    public void tabTitleRenameSetsTheVisibleTabsTitle() throws Exception {
        MainActivity main = start();
        HomeMenuFragment home = openSettingsPage(main, "2");
        RecyclerView list = openPageList(home);
        // The "0" key is the tab-title row on the browser settings page.
        int row = ((SettingsAdapter) list.getAdapter()).indexOfKey("0");
        list.scrollToPosition(row);   // the user scrolls down to it
        idle();
        tap(list, list.getLayoutManager().findViewByPosition(row));
        idle();
        View decor = main.getWindow().getDecorView();
        AppStart.findLast(decor, android.widget.EditText.class, View::isShown).setText("My tab");
        AppStart.findLast(decor, View.class, v -> v.getId() == R.id.labelText && v.isShown()).performClick();   // OK
        idle();
        // The entered title must reach the page as a JavaScript assignment to document.title.
        assertEquals("document.title=\"My tab\"",
                shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getLastEvaluatedJavascript());
    }

    /** With two fixed buttons removed and the extra slots 6 to 9 taken, another button is refused and the bar stays as it was. */
    @Test
    public void barWithExtraSlotsTakenRefusesAnotherButton() {
        MainActivity main = startWithBar("012678459", -1, 15, 20, 17, 29);
        ToolbarController toolbar = main.getToolbarController();
        // Frees the slots of fixed buttons 0 and 1, while slots 6 to 9 stay taken by the extras.
        toolbar.removeButton(0);
        toolbar.removeButton(1);
        int buttons = main.viewBinding.linearContainer.getChildCount();
        // addItem returns -1 when it refuses, and the bar must keep the same number of children.
        assertEquals(-1, toolbar.addItem(13));
        assertEquals(buttons, main.viewBinding.linearContainer.getChildCount());
    }
}
