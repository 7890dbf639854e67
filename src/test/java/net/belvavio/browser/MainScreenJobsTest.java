package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.base.BasePage;
import app.bookmark.BookmarkDb;
import app.findbar.WebFindBar;
import app.history.HistoryDatabase;
import app.popupmenu.MenuAdapter;
import app.popupmenu.PopupLayout;
import app.search.SuggestPopup;
import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.WebTabFragment;
import stubs.suggest.SuggestStubServer;

/** Jobs started from the main screen: suggestions, tabs, find, bookmarks, history. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {

    private ActivityController<MainActivity> controller;

    private MainActivity start() {
        controller = AppStart.start("https://example.com/");
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Background work runs on the app's executor threads; the main looper is idled until it lands.
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    @SuppressWarnings("unchecked")
    private static <T extends BasePage> T page(Class<T> type) {
        for (BasePage p : MainActivity.tabManager.getPages()) if (type.isInstance(p)) return (T) p;
        return null;
    }

    private static RecyclerView listIn(View root) {
        if (root instanceof RecyclerView) return (RecyclerView) root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = listIn(g.getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    private static View findByText(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findByText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    // Rows show site icons; with the icons in the icon cache, no icon is fetched from the network.
    private static void cacheIcons(String... hosts) {
        for (String host : hosts)
            app.shared.BitmapCacheProvider.getCache().put(host,
                    android.graphics.Bitmap.createBitmap(72, 72, android.graphics.Bitmap.Config.ARGB_8888));
    }

    /** Ends the activity so its statics (tab manager, page depth) do not carry into the next test. */
    @After
    public void tearDown() {
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("suggest.url");
    }

    @Test
    public void addressBarSuggestsFromHistoryAndSuggestServer() throws Exception {
        MainActivity main = start();
        HistoryDatabase.getInstance(main).addHistory("Kotlin docs", "https://kotlinlang.org/docs/");
        cacheIcons("kotlinlang.org", "example.com");
        try (SuggestStubServer server = new SuggestStubServer(Arrays.asList("kotlin tutorial", "kotlin vs java", "java streams"))) {
            System.setProperty("suggest.url", server.url());
            SuggestPopup.historyEnabled = true;
            SuggestPopup.onlineEnabled = true;
            main.viewBinding.urlField.requestFocus();
            for (int i = 0; i < 20; i++) { Thread.sleep(25); idle(); }   // lets the focus-time lookup finish
            main.viewBinding.urlField.setText("kotlin");
            SuggestPopup popup = main.getSuggestionPopup();
            RecyclerView list = listIn(popup.getContainer());
            waitFor(() -> popup.isShown() && list.getAdapter().getItemCount() == 4
                    && "kotlin".equals(server.queries.get(server.queries.size() - 1)));
            assertEquals("kotlin", server.queries.get(server.queries.size() - 1));
            // 1 history match, the typed text, then the server's two matches, in rows below the address bar.
            assertEquals(4, list.getAdapter().getItemCount());
            int[] field = new int[2], rowAt = new int[2];
            main.viewBinding.urlField.getLocationOnScreen(field);
            list.getChildAt(0).getLocationOnScreen(rowAt);
            assertTrue(rowAt[1] >= field[1] + main.viewBinding.urlField.getHeight());
            main.getOnBackPressedDispatcher().onBackPressed();   // back closes the list and leaves the field
            assertTrue(!popup.isShown() && !main.viewBinding.urlField.hasFocus());
            main.viewBinding.urlField.requestFocus();
            main.viewBinding.urlField.setText("kotlin");
            waitFor(() -> popup.isShown() && list.getAdapter().getItemCount() == 4);
            int row = 0;
            while (row < list.getChildCount() && list.getChildAdapterPosition(list.getChildAt(row)) != 0) row++;
            AppStart.tapRow(list, row);        // picking the history match closes the list and opens it
            assertTrue(!popup.isShown());
            idle();
            assertEquals("https://kotlinlang.org/docs/", shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getLastLoadedUrl());
        }
    }

    /** The engine shows url in the current tab's page. */
    private static void host(String url, boolean newEntry) {
        AppStart.hostShows(MainActivity.getVisibleBrowserTab().getWebView(), url, newEntry);
    }

    /** Types text into the address bar and sends it, then the engine shows it as the tab's next page. */
    private static void open(MainActivity main, String url) {
        main.viewBinding.urlField.setText(url);
        main.viewBinding.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        host(url, true);
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    private static String currentUrl() {
        return MainActivity.getVisibleBrowserTab().getUrl();
    }

    /** Opens the tab switcher with the bottom bar's tab button; its list once laid out. */
    private static RecyclerView openSwitcher(MainActivity main) {
        click(main.findViewById(R.id.tab_count_button));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (RecyclerView) page(TabSwitcherFragment.class).binding.tabContainer.getChildAt(0);
    }

    /** A finger on row i of the switcher: a tap, or held for a long press. */
    private static void touchRow(RecyclerView rows, int i, boolean hold) {
        View row = rows.getChildAt(i);
        float x = row.getWidth() / 10f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        rows.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (hold) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rows.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The rows of the popup menu shown last (on top of the decor view), once laid out. */
    private static RecyclerView menuRows(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        android.view.ViewGroup decor = (android.view.ViewGroup) main.getWindow().getDecorView();
        return find(find(decor.getChildAt(decor.getChildCount() - 1), PopupLayout.class), RecyclerView.class);
    }

    /** Taps the row of the given item id in the popup menu on screen. */
    private static void choose(MainActivity main, int itemId) {
        RecyclerView rows = menuRows(main);
        MenuAdapter menu = (MenuAdapter) rows.getAdapter();
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getItemId() == itemId) {
                click(rows.findViewHolderForAdapterPosition(i).itemView);
                return;
            }
        throw new AssertionError("no menu item " + itemId);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) root).getChildCount(); i++) {
            T v = find(((android.view.ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    /**
     * Switcher rows show each web tab's page; tab search finds a site; a closed row, and after a restart all tabs
     * (the restored placeholder too) closed at once, come back by undo, shown on the bottom bar, with their pages; the
     * tabs button counts the open tabs after each close.
     */
    @Test
    public void tabSwitcherRowsSearchCloseAndUndo() {
        MainActivity main = start();
        ClosedTabs.clearClosed();
        cacheIcons("example.com", "two.example");
        host("https://example.com/", true);
        open(main, "https://example.com/b");
        main.findViewById(R.id.tab_count_button).performLongClick();   // a new tab
        idle();
        open(main, "https://two.example/");

        RecyclerView rows = openSwitcher(main);
        TabSwitcherFragment switcher = page(TabSwitcherFragment.class);
        assertEquals("https://example.com/b", switcher.getItems().get(0).getTitle());
        assertTrue(switcher.getItems().get(0).isClosable());
        click(switcher.binding.searchButton);
        main.getOverlayPanel().getEditText().setText("two");
        assertEquals(1, rows.getAdapter().getItemCount());
        main.closeOverlayPanel();
        assertEquals(2, rows.getAdapter().getItemCount());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the list lays out all rows again
        click(((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(2));
        assertEquals("1", main.viewBinding.titleText.getText().toString());
        View restore = findByText(main.getWindow().getDecorView(), main.getString(R.string.restore));
        int[] at = new int[2];
        restore.getLocationOnScreen(at);
        assertTrue("undo bar at the bottom", at[1] > main.getWindow().getDecorView().getHeight() / 2);
        click(restore);
        assertEquals(2, MainActivity.tabManager.getOrderCount());
        assertEquals("https://example.com/b", currentUrl());
        click(main.findViewById(R.id.back_nav_button));
        assertEquals("https://example.com/", currentUrl());

        main = restart();                        // the tab not shown comes back as a placeholder
        openSwitcher(main);
        click(page(TabSwitcherFragment.class).binding.menuButton);
        choose(main, 10);                        // close all; the undo bar brings the group back
        assertEquals("0", main.viewBinding.titleText.getText().toString());
        restore = findByText(main.getWindow().getDecorView(), main.getString(R.string.restore));
        View bar = restore;
        while (bar != null && bar != main.viewBinding.softKey) bar = bar.getParent() instanceof View ? (View) bar.getParent() : null;
        assertNotNull("undo bar on the bottom bar", bar);
        click(restore);
        assertEquals(2, MainActivity.tabManager.getOrderCount());
        assertEquals("https://example.com/", currentUrl());
        rows = openSwitcher(main);
        assertEquals("https://two.example/", page(TabSwitcherFragment.class).getItems().get(0).getTitle());   // in their order
        touchRow(rows, 0, false);
        assertEquals("https://two.example/", currentUrl());
        touchRow(openSwitcher(main), 1, false);  // back to the first tab: the address bar shows its page
        assertEquals("example.com", main.viewBinding.urlField.getText().toString());
        for (int i = 0; i < 3 && MainActivity.tabManager.getOrderCount() > 1; i++) {
            main.getOnBackPressedDispatcher().onBackPressed();   // back past the tab's first page closes it
            idle();
        }
        assertEquals("1", main.viewBinding.titleText.getText().toString());
    }

    /**
     * "duplicate" in a row's menu opens the tab's current page with its back history; back before the first page
     * shows the tab's blank page, a "New tab" row, which once closed is restored from the switcher's menu.
     */
    @Test
    public void duplicateTabAndRestoreClosedBlankTab() {
        MainActivity main = start();
        ClosedTabs.clearClosed();
        cacheIcons("example.com");
        host("https://example.com/", true);
        open(main, "https://example.com/b");

        touchRow(openSwitcher(main), 0, true);   // the row's menu
        choose(main, 1);                         // duplicate
        assertEquals(2, MainActivity.tabManager.getOrderCount());
        assertEquals("https://example.com/b", currentUrl());
        click(main.findViewById(R.id.back_nav_button));
        assertEquals("https://example.com/", currentUrl());
        click(main.findViewById(R.id.back_nav_button));
        assertTrue(MainActivity.getVisibleBrowserTab().isBlank());

        RecyclerView rows = openSwitcher(main);
        assertEquals(main.getString(R.string.new_tab), page(TabSwitcherFragment.class).getItems().get(1).getTitle());
        click(((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(1)).getChildAt(0)).getChildAt(2));
        assertEquals(1, MainActivity.tabManager.getOrderCount());
        click(page(TabSwitcherFragment.class).binding.menuButton);
        choose(main, 11);                        // restore
        assertNotNull(findByText(menuRows(main), main.getString(R.string.new_tab)));   // the row's label for it
        choose(main, 101);
        assertEquals(2, MainActivity.tabManager.getOrderCount());
    }

    /** Leaves the program (the session is saved on pause) and starts it again from the launcher. */
    private MainActivity restart() {
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        return controller.get();
    }

    /**
     * The session saved on pause brings both tabs back on each next start (the tab not shown is saved again
     * from its placeholder), each on its page with its back history.
     */
    @Test
    public void sessionBringsTabsBackWithTheirPages() {
        MainActivity main = start();
        host("https://example.com/", true);
        open(main, "https://example.com/b");
        main.findViewById(R.id.tab_count_button).performLongClick();   // a new tab
        idle();
        open(main, "https://two.example/");

        restart();
        main = restart();
        assertEquals(2, MainActivity.tabManager.getOrderCount());
        assertEquals("https://two.example/", currentUrl());
        touchRow(openSwitcher(main), 0, false);   // the other tab, built when it is shown
        assertEquals("https://example.com/b", currentUrl());
        click(main.findViewById(R.id.back_nav_button));
        assertEquals("https://example.com/", currentUrl());
    }

    /** Finished without an exit chosen, the program keeps its process; started again, it loads the ad filter on its executor. */
    @Test
    public void startAgainAfterFinishingWithoutExit() throws Exception {
        start();
        waitFor(adfilter.AdBlocker::isInitialized);
        controller.get().finish();
        restart();
        waitFor(adfilter.AdBlocker::isInitialized);
    }

    @Test
    public void findInPageOpensTheFindBarOnTheCurrentTab() {
        MainActivity main = start();
        main.openFindInPage("example");
        idle();
        assertTrue(main.getOverlayPanel() instanceof WebFindBar);
        assertTrue(main.getOverlayPanel().isModeActive(0));
        assertEquals("example", main.getOverlayPanel().getEditText().getText().toString());
        main.closeOverlayPanel();
        assertEquals(null, main.getOverlayPanel());
    }

    @Test
    public void starTogglesTheCurrentPageAndBookmarkPageOpensABookmark() {
        MainActivity main = start();
        BookmarkDb db = BookmarkDb.getInstance(main);
        db.clearAll();
        // A long press on the star asks for a title; the user types one and saves the page.
        open(main, "http://example.org/");
        main.viewBinding.bookmarkView.performLongClick();
        idle();
        View decor = main.getWindow().getDecorView();
        android.widget.EditText title = AppStart.findLast(decor, android.widget.EditText.class,
                e -> main.getString(R.string.bookmarkTitle).contentEquals(e.getHint()));
        title.requestFocus();
        title.setText("Org");
        click(decor.findViewById(R.id.labelText));   // Save
        assertEquals(1, db.countByUrl("http://example.org/"));
        // On the next page the star adds it, and a second press removes it again.
        host("http://example.net/", true);
        click(main.viewBinding.bookmarkView);
        assertEquals(1, db.countByUrl("http://example.net/"));
        assertTrue(main.viewBinding.bookmarkView.isBookmarked());
        click(main.viewBinding.bookmarkView);
        assertEquals(0, db.countByUrl("http://example.net/"));

        app.bookmark.SiteItem s = new app.bookmark.SiteItem();
        s.setFolder("");
        s.setTitle("Docs");
        s.setUrl("https://docs.example/");
        db.saveBookmark(s);
        cacheIcons("docs.example");

        main.toggleBookmarks();
        idle();
        BookmarkFragment bookmarks = page(BookmarkFragment.class);
        assertNotNull(bookmarks);
        assertEquals(2, bookmarks.getAdapter().getItemCount());
        // Bookmark search: the search bar lists the matches in the page.
        bookmarks.enterSelectMode();
        main.getOverlayPanel().getEditText().setText("doc");
        assertEquals(1, bookmarks.getAdapter().getItemCount());
        assertEquals("Docs", bookmarks.getAdapter().getItem(0).getTitle());
        idle();
        AppStart.tapRow(bookmarks.getView().findViewById(R.id.recycler_view_355), 0);
        idle();
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        assertEquals("https://docs.example/", shadowOf(tab.getWebView()).getLastLoadedUrl());
    }

    /** The clear dialog's "older than two weeks" deletes the bookmarks whose page had no visit in two weeks. */
    @Test
    public void clearDialogDeletesBookmarksOlderThanTwoWeeks() {
        MainActivity main = start();
        BookmarkDb db = BookmarkDb.getInstance(main);
        db.clearAll();
        for (String url : new String[]{"https://old.example/", "https://new.example/"}) {
            app.bookmark.SiteItem s = new app.bookmark.SiteItem();
            s.setFolder("");
            s.setTitle(url);
            s.setUrl(url);
            db.saveBookmark(s);
        }
        HistoryDatabase h = HistoryDatabase.getInstance(main);
        h.getWritableDatabase().execSQL("INSERT INTO history (title, url, day) VALUES ('Old', 'https://old.example/', ?)",
                new Object[]{System.currentTimeMillis() - 20 * 86400000L});
        h.addHistory("New", "https://new.example/");
        cacheIcons("old.example", "new.example");
        main.toggleBookmarks();
        idle();
        page(BookmarkFragment.class).getView().findViewById(R.id.icon_view).performClick();
        choose(main, 4);                                                  // Clear
        findByText(main.getWindow().getDecorView(), main.getString(R.string.select)).performClick();
        choose(main, 1);                                                  // Older than two weeks
        main.getWindow().getDecorView().findViewById(R.id.labelText).performClick();   // Save
        idle();
        assertEquals(0, db.countByUrl("https://old.example/"));
        assertEquals(1, db.countByUrl("https://new.example/"));
        main.toggleBookmarks();   // closes the page (the page depth is static)
    }

    @Test
    public void historyPageShowsVisitsByDayAndDeletesSelected() throws Exception {
        MainActivity main = start();
        HistoryDatabase h = HistoryDatabase.getInstance(main);
        h.clearHistoryRange(4);
        h.addHistory("One", "https://one.example/");
        h.addHistory("Two", "https://two.example/");
        cacheIcons("one.example", "two.example");

        MainActivity.openHistory();
        idle();
        HistoryFragment history = page(HistoryFragment.class);
        assertNotNull(history);
        RecyclerView list = listIn(history.getView());
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        idle();
        AppStart.longPressRow(list, 0);
        history.getView().findViewById(R.id.headerImage).performClick();   // delete the selected visit
        idle();
        assertEquals(1, h.countHistoryMatching(""));
    }

    /** The tab-mode row; the text zoom dialog closes on back, and its "Default size" box sets the zoom back to 100. */
    @Test
    public void menuPanelTogglesTabModeAndOpensTextZoom() {
        app.ui.Settings.init(org.robolectric.RuntimeEnvironment.getApplication());
        app.ui.Settings.setFontSize(150);
        MainActivity main = start();
        MainActivity.openPage(20);             // the menu panel
        idle();
        BrowserMenuFragment menu = page(BrowserMenuFragment.class);
        assertNotNull(menu);
        boolean before = app.ui.Settings.getBoolean("permanentMode");
        View row = new View(main);
        row.setId(R.id.eleventh_row);          // the permanent-tab row
        menu.onClick(row);
        assertEquals(!before, app.ui.Settings.getBoolean("permanentMode"));
        row.setId(R.id.fifteenth_row);         // the text zoom row opens its slider dialog
        menu.onClick(row);
        idle();
        assertTrue(app.ui2.PopupOverlay.isShowing());
        main.getOnBackPressedDispatcher().onBackPressed();   // back closes the dialog
        assertTrue(!app.ui2.PopupOverlay.isShowing());
        menu.getView().findViewById(R.id.fifteenth_row).performClick();
        idle();
        tapInDialog(main, android.widget.CheckBox.class, main.getString(R.string.textDefault));
        tapInDialog(main, View.class, null);   // OK
        assertEquals(100, WebTabFragment.textZoom);
        assertEquals(100, MainActivity.tabManager.getCurrentBrowserPage().getWebView().getSettings().getTextZoom());
    }

    /** Taps the shown view of the type with the text (null: the dialog's OK button). */
    private static <T extends View> void tapInDialog(MainActivity main, Class<T> type, String text) {
        AppStart.findLast(main.getWindow().getDecorView(), type, v -> v.isShown() && (text == null
                ? v.getId() == R.id.labelText : text.contentEquals(((android.widget.TextView) v).getText()))).performClick();
        idle();
    }

    /** The brightness dialog's "Auto" box hands the screen brightness back to the system. */
    @Test
    public void brightnessAutoBoxGivesBrightnessBackToTheSystem() {
        app.ui.Settings.init(org.robolectric.RuntimeEnvironment.getApplication());
        app.ui.Settings.setBright(0.3f);
        MainActivity main = start();
        MainActivity.openPage(20);             // the menu panel
        idle();
        page(BrowserMenuFragment.class).getView().findViewById(R.id.first_row_089).performClick();
        idle();
        tapInDialog(main, android.widget.CheckBox.class, main.getString(R.string.auto));
        tapInDialog(main, View.class, null);   // OK
        assertEquals(android.view.WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, main.getWindow().getAttributes().screenBrightness, 0f);
        assertEquals(-5f, app.ui.Settings.getBright(-5f), 0f);
    }

    /** The menu panel's bar-hiding row asks which bars to hide in a full-width dialog; OK hides the chosen ones. */
    @Test
    public void hideBarsRowAsksInAFullWidthDialog() {
        MainActivity main = start();
        MainActivity.openPage(20);             // the menu panel
        idle();
        page(BrowserMenuFragment.class).getView().findViewById(R.id.fourteenth_row).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        android.widget.CheckBox address = AppStart.findLast(decor, android.widget.CheckBox.class,
                c -> main.getString(R.string.address_Search).contentEquals(c.getText()));
        View card = (View) address.getParent().getParent();
        boolean hideAddress = !address.isChecked();
        address.performClick();
        card.findViewById(R.id.labelText).performClick();
        idle();
        assertEquals(hideAddress ? 1 | 8 : 1, MainActivity.featureFlags & (1 | 8));
        assertEquals(MainActivity.featureFlags, app.ui.Settings.getFullScreen1());
        MainActivity.closeTopPage();
        idle();
    }

    @Test
    public void settingsHostOpensAPageAndReturnsOkOnBack() {
        MainActivity main = start();
        HomeMenuFragment host = new HomeMenuFragment(main);
        Intent in = new Intent();
        in.putExtra("url", "https://example.com/");
        host.setResultIntent(in);
        java.util.List<Integer> codes = new java.util.ArrayList<>();
        host.setResultCallback(r -> codes.add(r.getResultCode()));
        host.attachView();
        idle();
        int row = 0;
        while (!"5".equals(host.getItems().get(row).getKey())) row++;
        int before = host.binding.container.getChildCount();
        host.onItemClick(null, row);                 // the licence page opens inside the host
        idle();
        assertEquals(before + 1, host.binding.container.getChildCount());
        host.handleBack();                           // back closes the page first
        idle();
        assertEquals(before, host.binding.container.getChildCount());
        assertTrue(codes.isEmpty());
        host.handleBack();                           // then the host closes with RESULT_OK
        assertEquals(Arrays.asList(android.app.Activity.RESULT_OK), codes);
    }

    /** A tab search in the switcher's grid view shows the list; leaving the search brings the grid back. */
    @Test
    public void tabSearchInGridViewReturnsToTheGrid() {
        MainActivity main = start();
        openSwitcher(main);
        click(page(TabSwitcherFragment.class).binding.menuButton);
        choose(main, 12);                        // view
        choose(main, 2);                         // grid
        click(page(TabSwitcherFragment.class).binding.searchButton);
        main.closeOverlayPanel();
        idle();
        View shown = page(TabSwitcherFragment.class).binding.tabContainer.getChildAt(0);
        assertTrue(shown instanceof RecyclerView && ((RecyclerView) shown).getLayoutManager() instanceof androidx.recyclerview.widget.GridLayoutManager);
        click(page(TabSwitcherFragment.class).binding.menuButton);
        choose(main, 12);
        choose(main, 0);                         // back to the list, which the other cases use
    }

    /** After the field is emptied, the same text suggests again; a history row's Open opens its address. */
    @Test
    public void suggestionsComeBackForRetypedTextAndOpenUsesTheAddress() throws Exception {
        MainActivity main = start();
        HistoryDatabase.getInstance(main).addHistory("Kotlin docs", "https://kotlinlang.org/docs/");
        cacheIcons("kotlinlang.org", "example.com");
        try (SuggestStubServer server = new SuggestStubServer(Arrays.asList("kotlin tutorial", "kotlin vs java"))) {
            System.setProperty("suggest.url", server.url());
            SuggestPopup.historyEnabled = true;
            SuggestPopup.onlineEnabled = true;
            main.viewBinding.urlField.requestFocus();
            for (int i = 0; i < 20; i++) { Thread.sleep(25); idle(); }
            SuggestPopup popup = main.getSuggestionPopup();
            RecyclerView list = listIn(popup.getContainer());
            main.viewBinding.urlField.setText("kotlin");
            waitFor(() -> popup.isShown() && list.getAdapter().getItemCount() == 4);
            main.viewBinding.urlField.setText("");
            main.viewBinding.urlField.setText("kotlin");
            waitFor(() -> list.getAdapter().getItemCount() == 4);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            int row = 0;
            while (row < list.getChildCount() && list.getChildAdapterPosition(list.getChildAt(row)) != 0) row++;
            touchRow(list, row, true);                // held: the row's menu
            choose(main, 2);                          // Open
            assertEquals("https://kotlinlang.org/docs/", shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getLastLoadedUrl());
        }
    }

    /** A row closed while a tab search shows it stays closed when the search is cleared. */
    @Test
    public void rowClosedDuringSearchStaysClosed() {
        MainActivity main = start();
        cacheIcons("example.com", "two.example");
        host("https://example.com/", true);
        for (String url : new String[]{"https://two.example/", "https://two.example/c"}) {
            main.findViewById(R.id.tab_count_button).performLongClick();   // a new tab
            idle();
            open(main, url);
        }
        RecyclerView rows = openSwitcher(main);
        click(page(TabSwitcherFragment.class).binding.searchButton);
        main.getOverlayPanel().getEditText().setText("two");
        assertEquals(2, rows.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        click(((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(2));
        assertEquals(2, MainActivity.tabManager.getOrderCount());
        main.closeOverlayPanel();
        assertEquals(2, rows.getAdapter().getItemCount());
    }
}
