package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.base.BasePage;
import app.bookmark.BookmarkDb;
import app.findbar.WebFindBar;
import app.history.HistoryDatabase;
import app.search.SuggestPopup;
import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.WebTabFragment;
import stubs.suggest.SuggestStubServer;

/** A2's jobs started from the main screen: suggestions (B1), tabs (B3), find (B6), bookmarks (K1), history (K4). */
@RunWith(RobolectricTestRunner.class)
public class A2JobsTest {

    private MainActivity start() {
        MainActivity main = AppStart.start("https://example.com/").get();
        idle();
        return main;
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

    @After
    public void tearDown() {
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
            // 1 history match, the typed text, then the server's two matches.
            assertEquals(4, list.getAdapter().getItemCount());
            int row = 0;
            while (row < list.getChildCount() && list.getChildAdapterPosition(list.getChildAt(row)) != 0) row++;
            AppStart.tapRow(list, row);        // picking the history match closes the list
            assertTrue(!popup.isShown());
            idle();
        }
    }

    @Test
    public void tabSwitcherListsClosesAndClosesAllTabs() {
        MainActivity main = start();
        ClosedTabs.clearClosed();
        cacheIcons("example.com", "two.example");
        main.newTab("https://two.example/", false, false);
        idle();
        assertEquals(2, MainActivity.tabManager.getOrderCount());

        main.toggleTabList();
        idle();
        TabSwitcherFragment switcher = page(TabSwitcherFragment.class);
        assertNotNull(switcher);
        assertEquals(2, switcher.getItems().size());
        RecyclerView rows = (RecyclerView) switcher.binding.tabContainer.getChildAt(0);
        // Tab search filters the list by title (both pages are untitled here, so a title query hides them).
        main.openTabSearch(switcher);
        main.getOverlayPanel().getEditText().setText("zzz");
        assertEquals(0, rows.getAdapter().getItemCount());
        main.closeOverlayPanel();
        assertEquals(2, rows.getAdapter().getItemCount());
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1800);
        ((android.view.ViewGroup) ((android.view.ViewGroup) rows.getChildAt(0)).getChildAt(0)).getChildAt(2).performClick();
        idle();
        assertEquals(1, MainActivity.tabManager.getOrderCount());

        TabSwitcherFragment.closeAllTabs();
        idle();
        assertEquals(0, MainActivity.tabManager.getOrderCount());

        // Both closed tabs are kept for "restore closed tabs"; the undo bar brings back the group of the close-all.
        assertEquals(2, ClosedTabs.getClosedTabs().size());
        findByText(main.getWindow().getDecorView(), main.getString(R.string.restore)).performClick();
        idle();
        assertEquals(1, MainActivity.tabManager.getOrderCount());
        assertEquals("https://two.example/", MainActivity.tabManager.getCurrentBrowserPage().getWebView().getUrl());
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
        // The star adds the current page, and a second press removes it again.
        android.webkit.WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        main.toggleBookmark(MainActivity.getVisibleBrowserTab().getWebView());
        assertEquals(1, db.countByUrl(web.getUrl()));
        assertTrue(main.viewBinding.bookmarkView.isBookmarked());
        main.toggleBookmark(MainActivity.getVisibleBrowserTab().getWebView());
        assertEquals(0, db.countByUrl(web.getUrl()));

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
        assertEquals(1, bookmarks.getAdapter().getItemCount());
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

    @Test
    public void menuPanelTogglesTabModeAndOpensTextZoom() {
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
    }

    /** M2: the menu panel's bar-hiding row asks which bars to hide in a full-width dialog; OK hides the chosen ones. */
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
}
