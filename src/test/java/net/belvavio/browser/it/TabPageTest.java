/*
 * Robolectric tests that drive a browser tab through MainActivity and its views. Each test starts
 * from the same setup, which opens PAGE, runs the queued main-looper work and picks up the visible
 * WebTabFragment. Tests act as the WebView engine would, by calling the tab's WebViewClient,
 * WebChromeClient, long-click listener and JS bridge directly. After each action they idle the
 * main looper so that posted work has landed before the asserts. Background work such as image
 * upload, notifications and database writes is waited for with short sleep-and-check loops.
 */
package net.belvavio.browser.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.bookmark.HomeDb;
import app.bookmark.ItemAdapter;
import app.bookmark.SiteItem;
import app.findbar.WebFindBar;
import app.history.HistoryDatabase;
import app.popupmenu.MenuAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.AppStart;
import net.belvavio.browser.BackgroundService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.NotificationReceiver;
import net.belvavio.browser.R;
import net.belvavio.browser.SearchWidget;
import net.belvavio.browser.it.etc.BlankPageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;
import stubs.server.LocalFileServer;

/**
 * The tab page as the program runs it: MainActivity opens a URL in a WebTabFragment, whose
 * BrowserWebView (Robolectric's ShadowWebView records what it is asked to load) is driven by the
 * tab's own code.
 */
@RunWith(RobolectricTestRunner.class)
public class TabPageTest {
    /**
     * The start URL for every test; back navigation in the address-bar test returns to it.
     */
    private static final String PAGE = "https://example.com/";
    private MainActivity main;
    private WebTabFragment tab;

    /**
     * Runs before each test, so each test gets a fresh activity and the tab that is visible once
     * startup has finished.
     */
    @Before
    public void start() {
        main = AppStart.start(PAGE).get();
        // The tab is created by posted work, so the looper must be idled before
        // getVisibleBrowserTab is read.
        idle();
        tab = MainActivity.getVisibleBrowserTab();
        assertNotNull(tab);
    }

    /**
     * Runs every task already due on the main looper, so clicks and callbacks that post work take
     * effect before the next assert.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looked up on every call rather than kept, because the navigation asserts compare whatever
     * view the tab currently holds.
     */
    private BrowserWebView web() {
        return tab.getCurrentWebView();
    }

    /**
     * A main-frame GET with a user gesture, no redirect and no headers, so
     * shouldOverrideUrlLoading sees it as a link the user tapped.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    /**
     * The flag is passed on as newEntry: tests pass true for a first visit and false when the same
     * page is reported again after a reload or a back step.
     */
    private void host(String url, boolean newEntry) {
        AppStart.hostShows(web(), url, newEntry);
    }

    /**
     * Clicks by view id and then idles, so the click's posted work has run when the caller
     * asserts.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * On a web page, a URL typed in the address bar loads in the tab; the bottom bar's reload reloads a
     * finished page (long press: without the cache), back goes back in the tab (before its first page to its blank
     * page) instead of closing it, forward comes back, and home loads the home page.
     */
    @Test
    public void addressBarReloadBackAndHomeOnWebPages() {
        // Reporting PAGE as a new entry first gives the tab a history entry to go back to.
        host(PAGE, true);
        main.viewBinding.urlField.setText("example.org/two");
        main.viewBinding.urlField.onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
        BrowserWebView page = web();
        assertEquals("https://example.org/two", shadowOf(page).getLastLoadedUrl());
        // A started page with no finish leaves the tab loading, which is why the next reload click
        // is ignored.
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://example.org/two", null);
        click(R.id.reload_button);                   // still loading: no reload
        assertEquals(0, shadowOf(page).getReloadInvocations());
        // The finish report ends loading, so the following click reloads, taking the count from 0
        // to 1.
        host("https://example.org/two", true);

        click(R.id.reload_button);
        assertEquals(1, shadowOf(page).getReloadInvocations());
        assertFalse(shadowOf(page).wasClearCacheCalled());   // only a long press clears the cache
        // Each reload is followed by a new report of the same page, so the next reload again finds
        // a finished page.
        host("https://example.org/two", false);
        main.findViewById(R.id.reload_button).performLongClick();
        assertTrue(shadowOf(page).wasClearCacheCalled());
        // The long press both clears the cache and reloads, taking the count from 1 to 2.
        assertEquals(2, shadowOf(page).getReloadInvocations());
        host("https://example.org/two", false);

        // Back with history stays inside the tab: still one tab, the same fragment, and the web
        // view is back on PAGE.
        click(R.id.back_nav_button);
        assertEquals(1, MainActivity.tabManager.getOrderCount());
        assertSame(tab, MainActivity.getVisibleBrowserTab());
        assertEquals(PAGE, page.getUrl());
        host(PAGE, false);
        assertEquals("example.com", main.viewBinding.urlField.getText().toString());
        click(R.id.back_nav_button);                 // before the first page: the tab's blank page
        assertTrue(tab.isBlank());
        // Forward from the blank page returns to the same BrowserWebView instance rather than to a
        // new one.
        click(R.id.forward_button);
        assertSame(page, tab.getCurrentWebView());
        assertFalse(tab.isBlank());

        // Home loads the configured home URL into the web view already in the tab.
        click(R.id.home_button);
        assertEquals(app.ui.Settings.getHomeUrl(), shadowOf(page).getLastLoadedUrl());
    }

    /** The tab's WebViewClient: web links stay in the page, other schemes go to apps, finished pages are recorded in history. */
    @Test
    public void webViewClientRoutesLinksAndRecordsHistory() {
        // The client is taken from the shadow so that the test can call it where the engine would.
        WebViewClient client = shadowOf(web()).getWebViewClient();
        // false lets the WebView load the https link itself; for tel: the client returns true and
        // hands the URI to another app in an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(web(), request("https://example.com/next")));
        assertTrue(client.shouldOverrideUrlLoading(web(), request("tel:123")));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:123", started.getDataString());

        // A finished page is stored in history, so a search for its host and path finds it.
        client.onPageFinished(web(), "https://example.com/visited");
        assertFalse(HistoryDatabase.getInstance(main).searchHistory("example.com/visited", 0).isEmpty());
    }

    /** The selection "find" comes back through the JS bridge only with the page token, and opens find in page. */
    @Test
    public void selectionFindNeedsBridgeToken() {
        // The bridge is the object registered under jsInterfaceName, the same one page script
        // would call.
        WebAppBridge bridge = (WebAppBridge) shadowOf(web()).getJavascriptInterface(WebTabFragment.jsInterfaceName);
        // With a wrong token nothing opens; only the page's token brings up the WebFindBar
        // overlay.
        bridge.find("word", "not-the-token");
        idle();
        assertNull(main.getOverlayPanel());
        bridge.find("word", BrowserWebView.stargonToken);
        idle();
        assertTrue(main.getOverlayPanel() instanceof WebFindBar);
    }

    /**
     * Long press on a link opens the link menu; "copy link" puts the URL on the clipboard. On an image, "image search"
     * uploads the image to the image-search server (lens.server) and opens its result page in a tab.
     */
    @Test
    public void longPressLinkMenuCopiesLinkAndImageMenuSearchesImage() throws Exception {
        String link = "https://example.net/x";
        // Marking the hit as an anchor makes the long-click listener treat the press as being on a
        // link.
        shadowOf(web()).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, link));
        // WebView.performLongClick goes through the (absent) Chromium provider, so the host's call
        // of the view's long-click listener is made directly.
        shadowOf(web()).getOnLongClickListener().onLongClick(web());
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        // In the link menu, item index 2 copies the link, which is then read back from the
        // clipboard.
        shadowOf(menu).clickOnItem(2);
        ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link, cm.getPrimaryClip().getItemAt(0).getText().toString());

        // A local server stands in for the image-search service: /lens/upload redirects to
        // /result.html, and lens.server points the program at it until the finally clears the
        // property.
        try (LocalFileServer server = new LocalFileServer()) {
            server.redirect("/lens/upload", server.url("/result.html"));
            System.setProperty("lens.server", server.url("/lens/upload"));
            // A real 20x20 PNG, so the served image has valid bytes to download and upload.
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            android.graphics.Bitmap.createBitmap(20, 20, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
            // Two different images are searched in turn, so a second search after the first one
            // must also work.
            for (String image : new String[]{"/a.png", "/b.png"}) {
                server.put(image, png.toByteArray(), "image/png");
                // The tab count before the search; the loop below waits up to 100 × 50 ms = 5 s
                // for the result tab, idling so its posted creation can run.
                int tabs = MainActivity.tabManager.getOrderCount();
                BrowserWebView page = MainActivity.getVisibleBrowserTab().getCurrentWebView();
                shadowOf(page).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, server.url(image)));
                shadowOf(page).getOnLongClickListener().onLongClick(page);
                // In the image menu, item index 4 is image search.
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
                for (int i = 0; i < 100 && MainActivity.tabManager.getOrderCount() == tabs; i++) {
                    Thread.sleep(50);
                    idle();
                }
                assertEquals(server.url("/result.html"), shadowOf(MainActivity.getVisibleBrowserTab().getWebView()).getLastLoadedUrl());
                List<String> asked = server.requests;
                // The last two requests show the order: the image is fetched with GET, then
                // uploaded with POST.
                assertTrue(asked.toString(), asked.get(asked.size() - 2).startsWith("GET " + image) && asked.get(asked.size() - 1).startsWith("POST /lens/upload"));
            }
        } finally {
            System.clearProperty("lens.server");
        }
    }

    /** Desktop mode, reader mode, the bridge's per-tab store (token checked) and site permission requests. */
    @Test
    public void desktopModeBridgeStoreAndPermissions() {
        // toggleDesktopMode gets the current state, so each call flips the mode; the static
        // desktop user agent is set first so that it can be checked.
        WebTabFragment.desktopUserAgent = "Desktop-UA";
        tab.toggleDesktopMode(tab.isDesktopMode());
        assertEquals("Desktop-UA", web().getSettings().getUserAgentString());
        // The tab reports no shortcut while in desktop mode and has one again after switching
        // back.
        assertFalse(tab.hasShortcut());
        tab.toggleDesktopMode(tab.isDesktopMode());
        assertTrue(tab.hasShortcut());

        new net.belvavio.browser.it.etc.ReaderModeLoader(tab).extractArticle();
        // evaluateJavascript returns its result as a JSON value, so the article JSON is quoted
        // before it is passed to the callback; its "ht" body then reaches loadDataWithBaseURL.
        shadowOf(web()).getLastEvaluatedJavascriptCallback().onReceiveValue(
                org.json.JSONObject.quote("{\"og\":\"Title\",\"rm\":[],\"ht\":\"<p>Article body</p>\"}"));
        assertTrue(shadowOf(web()).getLastLoadDataWithBaseURL().data.contains("Article body"));

        // The store is keyed by namespace and key; every call needs the token, and a wrong token
        // reads null.
        WebAppBridge bridge = (WebAppBridge) shadowOf(web()).getJavascriptInterface(WebTabFragment.jsInterfaceName);
        String token = BrowserWebView.stargonToken;
        bridge.setItem("ns", "k", "v", token);
        assertEquals("v", bridge.getItem("ns", "k", token));
        assertNull(bridge.getItem("ns", "k", "bad"));
        assertEquals(1, bridge.len("ns", token));
        assertEquals("k", bridge.key("ns", 0, token));

        List<String> granted = new ArrayList<>();
        // The request asks for protected media and one other resource; only protected media is
        // granted and deny is never called.
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(PAGE); }
            public String[] getResources() { return new String[]{RESOURCE_PROTECTED_MEDIA_ID, "other"}; }
            public void grant(String[] resources) { granted.addAll(java.util.Arrays.asList(resources)); }
            public void deny() { granted.add("denied"); }
        };
        shadowOf(web()).getWebChromeClient().onPermissionRequest(request);
        assertEquals(List.of(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID), granted);
    }

    /** Background play notification with its actions; the notification's Forward/Delete reach the page. */
    @Test
    public void backgroundPlayNotificationControlsPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is given the current web view before it starts with Play=2.
        BackgroundService.setCurrent(web());
        Robolectric.buildService(BackgroundService.class, new Intent(app, BackgroundService.class).putExtra("Play", 2))
                .create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification may be posted off the main thread, so this waits up to 100 × 20 ms = 2
        // s for it.
        for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++) Thread.sleep(20);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(4, n.actions.length);

        // Forward runs script on the page that moves playback on by 10 seconds; Delete pauses the
        // web view.
        new NotificationReceiver().onReceive(app, new Intent("Forward"));
        idle();
        assertTrue(shadowOf(web()).getLastEvaluatedJavascript().contains("currentTime +=10"));
        new NotificationReceiver().onReceive(app, new Intent("Delete"));
        assertTrue(shadowOf(web()).wasOnPauseCalled());
        // Clears the service's static web view so that later tests do not see this one.
        BackgroundService.setCurrent(null);
    }

    /** The home-screen widget opens MainActivity with the address bar focused. */
    @Test
    public void searchWidgetOpensAddressBar() {
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // createWidget inflates the widget layout, so its search button can be clicked like the
        // home-screen copy.
        int id = shadowOf(manager).createWidget(SearchWidget.class, R.layout.search_widget);
        shadowOf(manager).getViewFor(id).findViewById(R.id.search_btn).performClick();
        Intent fired = shadowOf(app).getNextStartedActivity();
        assertTrue(fired.getBooleanExtra("fromWidget", false));

        MainActivity fromWidget = Robolectric.buildActivity(MainActivity.class, fired).setup().get();
        // A second of looper time lets delayed work, such as the focus request, run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fromWidget.viewBinding.urlField.hasFocus());
    }

    /** The home page lists the HomeDb shortcuts; tapping one loads it in the tab. */
    @Test
    public void homePageShortcutOpensInTab() {
        // A shortcut with an empty folder, imported directly into HomeDb so the home page lists
        // it.
        SiteItem site = new SiteItem();
        site.setTitle("Shortcut");
        site.setUrl("https://example.org/home");
        site.setFolder("");
        new HomeDb(main).importBookmark(site, false);
        RecyclerView list = homePage();
        assertTrue(tab.isBlank());
        AppStart.tapRow(list, 0);
        idle();
        assertEquals("https://example.org/home", shadowOf(tab.getCurrentWebView()).getLastLoadedUrl());
    }

    /**
     * The instance is cleared first, so getInstance returns the view built by this loadHome and
     * not one left by an earlier test.
     */
    private RecyclerView homePage() {
        BlankPageView.clearInstance();
        tab.loadHome();
        idle();
        return BlankPageView.getInstance().findViewById(R.id.recyclerList);
    }

    /** A shortcut picked by a long press is deleted; the last row "+" then opens the add menu, whose first entry adds one above it. */
    @Test
    public void homePagePlusRowAddsAShortcut() {
        SiteItem site = new SiteItem();
        site.setTitle("Gone");
        site.setUrl("https://gone.example/");
        site.setFolder("");
        new HomeDb(main).importBookmark(site, false);
        RecyclerView list = homePage();
        // The last row is the "+" row. With n shortcuts the count is n + 1, so rows = n; after the
        // delete the count is n and "+" sits at index rows - 1.
        int rows = list.getAdapter().getItemCount() - 1;
        AppStart.longPressRow(list, 0);
        idle();
        BlankPageView.getInstance().findViewById(R.id.actionImage).performClick();   // delete, then OK
        idle();
        // The delete confirmation's OK is the last visible labelText in the window.
        AppStart.findLast(main.getWindow().getDecorView(), View.class, v -> v.getId() == R.id.labelText && v.isShown()).performClick();
        idle();
        assertEquals(rows, list.getAdapter().getItemCount());
        AppStart.tapRow(list, rows - 1);
        idle();
        // The add menu is the last RecyclerView with a MenuAdapter; its first child is the add
        // entry.
        RecyclerView menu = AppStart.findLast(main.getWindow().getDecorView(), RecyclerView.class,
                r -> r.getAdapter() instanceof MenuAdapter);
        menu.getChildAt(0).performClick();
        idle();
        View decor = main.getWindow().getDecorView();
        // The dialog's fields are found by their hints; its OK is the labelText under the URL
        // field's grandparent.
        EditText title = AppStart.findLast(decor, EditText.class, e -> main.getString(R.string.bookmarkTitle).contentEquals(e.getHint()));
        EditText url = AppStart.findLast(decor, EditText.class, e -> main.getString(R.string.hint_url).contentEquals(e.getHint()));
        title.setText("Added");
        url.setText("https://added.example/");
        ((View) url.getParent().getParent()).findViewById(R.id.labelText).performClick();
        idle();
        // After the add there are n shortcuts plus "+", and the new one sits just above "+" at
        // index rows - 1.
        assertEquals(rows + 1, list.getAdapter().getItemCount());
        ArrayList<SiteItem> stored = new HomeDb(main).getItems();
        assertEquals("https://added.example/", stored.get(stored.size() - 1).getUrl());
        assertEquals("Added", ((ItemAdapter) list.getAdapter()).getItem(rows - 1).getTitle());
    }

    /** A long press picks a shortcut up; dragging it below the next one stores the new order. */
    @Test
    public void homeShortcutDragReorders() throws Exception {
        // Two shortcuts stored in order, so "first" is row 0 before the drag.
        HomeDb db = new HomeDb(main);
        for (String name : new String[]{"first", "second"}) {
            SiteItem site = new SiteItem();
            site.setTitle(name);
            site.setUrl("https://" + name + ".example/");
            site.setFolder("");
            db.importBookmark(site, false);
        }
        RecyclerView list = homePage();
        View row = list.getChildAt(0);
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding DOWN for a second lets the long press fire and the edit-mode layout settle
        // before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));  // long press, then the edit-mode layout
        // Six moves of a quarter row each take the finger down 1.5 rows in small steps, as a real
        // drag would.
        for (int step = 1; step <= 6; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y + step * row.getHeight() / 4f, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        // Releasing 1.5 rows below the start drops "first" below "second".
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y + 1.5f * row.getHeight(), 0));
        idle();
        // The new order may be written to the database in the background, so this waits up to 2 s
        // for it.
        for (int i = 0; i < 100 && !"second".equals(db.getItems().get(0).getTitle()); i++) Thread.sleep(20);
        assertEquals("second", db.getItems().get(0).getTitle());
        assertEquals("first", db.getItems().get(1).getTitle());
    }
}
