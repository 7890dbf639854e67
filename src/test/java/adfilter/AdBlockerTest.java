/*
 * Robolectric tests of the ad filter, driven through the app's own startup. Each test serves
 * filter lists from a LocalFileServer, starts MainActivity, waits for AdBlocker to finish loading,
 * then checks blocking, element hiding, scriptlets, URL cleaning, allow lists and list management.
 * setUp resets the blocker, the allow list and the screen stack, and places the test list at the
 * path of the first R.array.ad_filters entry. tearDown clears the server property and resets the
 * singletons again, so each test starts from an unloaded filter. Several steps poll with short
 * sleeps because loading, cache clearing and downloads finish on other threads.
 */
package adfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import androidx.recyclerview.widget.RecyclerView;
import net.belvavio.browser.it.WebTabFragment;
import static org.robolectric.Shadows.shadowOf;

import app.ui.Settings;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import stubs.server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
public class AdBlockerTest {
    /**
     * A small list in Adblock Plus syntax with one rule of each kind the first test checks: host
     * anchors, a type option, exceptions, third-party, a plain substring, a $document exception,
     * element hiding with a per-site exception, a scriptlet and $removeparam.
     */
    private static final String LIST = String.join("\n",
            "[Adblock Plus 2.0]",
            "! comment",
            "||ads.example.com^",
            "||cdn.example.net/banner/*$image",
            "@@||cdn.example.net/banner/ok.png",
            "||tracker.example^$third-party",
            "/adframe.",
            "@@||allowed.example^$document",
            "example.org##.ad-box",
            "##.global-ad",
            "nohide.test#@#.global-ad",
            "example.org#%#//scriptlet(set-constant, adsEnabled, false)",
            "||example.com^$removeparam=utm_source",
            "");

    private LocalFileServer server;
    private Context context;

    /**
     * Builds a minimal WebResourceRequest; the page URL travels only as a Referer header, and no
     * header is set when page is null.
     */
    private static WebResourceRequest request(String url, String page, boolean mainFrame) {
        Map<String, String> headers = new HashMap<>();
        if (page != null) headers.put("Referer", page);
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    /**
     * Reads a response body fully as UTF-8 and closes its stream, so responses can be compared as
     * text.
     */
    private static String read(WebResourceResponse r) throws IOException {
        try (InputStream in = r.getData()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // pages another test left stacked over the tabs (its activity was not destroyed)
        MainActivity.stackDepth = 0;
        // ScreenStack and stackDepth are static, so pages left by an earlier test would otherwise
        // still sit over the tabs.
        app.ui.ScreenStack.clear();
        Settings.init(context);
        AdBlocker.reset();
        AllowListDb.resetInstance();
        server = new LocalFileServer();
        // The default list (entry 0 of R.array.ad_filters) is fetched from the local server.
        String first = context.getResources().getStringArray(R.array.ad_filters)[0].split(";", -1)[1];
        server.put(Uri.parse(first).getPath(), LIST.getBytes(StandardCharsets.UTF_8), "text/plain");
        // The server's base URL goes in a system property; tearDown clears it so it does not
        // outlive the test.
        System.setProperty("adfilter.server", server.url("/"));
    }

    /** The program's start: MainActivity loads the ad filter in the background. */
    private AdBlocker startApp() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Polls every 50 ms for up to 20 s. On timeout the instance is still returned, and the
        // caller's assertions then fail.
        long end = System.currentTimeMillis() + 20000;
        while (!AdBlocker.isInitialized() && System.currentTimeMillis() < end) Thread.sleep(50);
        return AdBlocker.getInstance(context);
    }

    @After
    public void tearDown() {
        System.clearProperty("adfilter.server");
        server.close();
        AdBlocker.reset();
        AllowListDb.resetInstance();
    }

    @Test
    public void downloadedListBlocksAllowsHidesAndCleans() throws Exception {
        // Level 100 is the level at which the test expects isBlockAll to be true; the second test
        // uses 90 for enabled but not block-all.
        Settings.setAds(100);
        AdBlocker blocker = startApp();
        assertTrue(AdBlocker.isInitialized() && AdBlocker.isBlockAll());
        String page = "https://news.example.org/";

        // host rules cover subdomains; options and exceptions decide
        assertTrue(blocker.shouldBlock(request("https://ads.example.com/x.js", page, false), page));
        assertTrue(blocker.shouldBlock(request("https://sub.ads.example.com/a.gif", page, false), page));
        // The *$image rule blocks the png, and the next two lines show the @@ exception winning
        // for ok.png and a .js file not counting as an image.
        assertTrue(blocker.shouldBlock(request("https://cdn.example.net/banner/x.png", page, false), page));
        assertFalse(blocker.shouldBlock(request("https://cdn.example.net/banner/ok.png", page, false), page));
        assertFalse(blocker.shouldBlock(request("https://cdn.example.net/banner/x.js", page, false), page));
        assertTrue(blocker.shouldBlock(request("https://tracker.example/t.js", page, false), page));
        // Request and page share the tracker.example host, so the request is first-party and the
        // $third-party rule does not apply.
        assertFalse(blocker.shouldBlock(request("https://tracker.example/t.js?s=1", "https://tracker.example/", false), "https://tracker.example/"));
        // A rule with no anchor, here "/adframe.", matches anywhere in the URL, so any host is
        // blocked, while content.html on the same host passes.
        assertTrue(blocker.shouldBlock(request("https://x.test/adframe.html", page, false), page));
        assertFalse(blocker.shouldBlock(request("https://x.test/content.html", page, false), page));
        // a $document exception allows everything on that page
        assertFalse(blocker.shouldBlock(request("https://ads.example.com/y.js", "https://allowed.example/", false), "https://allowed.example/"));
        // the per-site allow list (quick panel) lets the site's requests through
        AllowListDb.getInstance(context).insert("news.example.org");
        // Decisions are cached, so without clearing the cache the earlier verdict for this URL
        // would come back despite the new allow-list entry.
        blocker.clearCache();
        assertFalse(blocker.shouldBlock(request("https://ads.example.com/x.js", page, false), page));

        // element hiding and scriptlets per domain, through the injected script
        WebView webView = new WebView(context);
        blocker.injectScript(webView, "https://www.example.org/article");
        String script = read(blocker.getFilterScript());
        assertTrue(script.contains(".ad-box") && script.contains(".global-ad"));
        assertTrue(script.contains("applyScriptlet(\"set-constant\", \"adsEnabled\", \"false\")"));
        // nohide.test has an #@# exception for .global-ad and is not under example.org, so neither
        // selector should reach its script.
        blocker.injectScript(webView, "https://nohide.test/");
        script = read(blocker.getFilterScript());
        assertFalse(script.contains(".ad-box") || script.contains(".global-ad"));
        // Runs whatever injectScript posted to the main looper before the test moves on.
        ShadowLooper.idleMainLooper();

        // $removeparam: the page is replaced by the cleaned URL
        String html = read(blocker.getRedirect("https://example.com/a?utm_source=mail&id=7"));
        // Both spellings are accepted because a JSON-escaped string may write "/" as "\/"; either
        // way utm_source is gone and id=7 stays.
        assertTrue(html.contains("location.replace(\"https:\\/\\/example.com\\/a?id=7\")") || html.contains("location.replace(\"https://example.com/a?id=7\")"));
        // The $removeparam rule is anchored to example.com, so another host gets no redirect at
        // all (null).
        assertNull(blocker.getRedirect("https://other.test/a?utm_source=mail"));

        // blocked main frames get the bundled page
        assertNotNull(blocker.getBlockedPage(context));
        // Exactly one server request: the list was downloaded once, and no other fetch reached the
        // server.
        assertEquals(1, server.requests.size());
    }

    @Test
    public void failedDownloadFallsBackToBundledList() throws Exception {
        // The server is closed before startup, so the download fails; the test then expects the
        // bundled list, which blocks doubleclick but lacks the served list's ads.example.com rule.
        server.close();
        Settings.setAds(90);
        AdBlocker blocker = startApp();
        assertTrue(AdBlocker.isInitialized() && AdBlocker.isBlockEnabled() && !AdBlocker.isBlockAll());
        String page = "https://news.example.org/";
        assertTrue(blocker.shouldBlock(request("https://stats.doubleclick.net/x.js", page, false), page));
        assertFalse(blocker.shouldBlock(request("https://ads.example.com/x.js", page, false), page));
    }

    @Test
    public void quickPanelAndSettingsPageChangeWhatIsBlocked() throws Exception {
        Settings.setAds(100);
        String page = "https://news.example.org/";
        // Started with a VIEW intent for the page, so a tab opens on it once the first-run terms
        // are accepted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(page))).setup().get();
        ((CheckBox) main.findViewById(R.id.terms_check)).performClick();
        main.findViewById(R.id.terms_agree).performClick();
        // Lets the main looper run what accepting the terms posted before waiting for the filter.
        shadowOf(Looper.getMainLooper()).idle();
        long end = System.currentTimeMillis() + 20000;
        while (!AdBlocker.isInitialized() && System.currentTimeMillis() < end) Thread.sleep(50);
        AdBlocker blocker = AdBlocker.getInstance(context);
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        View decor = main.getWindow().getDecorView();

        // the tab's WebViewClient hands the page's requests to the filter
        WebView web = tab.getWebView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        // onPageStarted tells the client which page the following requests belong to; idling
        // afterwards runs the work it posts.
        client.onPageStarted(web, page, null);
        shadowOf(Looper.getMainLooper()).idle();
        // Three outcomes of shouldInterceptRequest: this same-site script path returns the
        // element-hiding script (hence ".global-ad"), a blocked request returns an empty body, and
        // an unmatched request returns null so the WebView loads it normally.
        assertTrue(read(client.shouldInterceptRequest(web, request("https://news.example.org/dygKce2437.js", page, false))).contains(".global-ad"));
        assertEquals("", read(client.shouldInterceptRequest(web, request("https://ads.example.com/p.js", page, false))));
        assertNull(client.shouldInterceptRequest(web, request("https://cdn.test/app.js", page, false)));

        // quick panel opened from the menu: the per-site switch puts the page's host on the allow list
        AdSettingsDialog.show(tab, true);
        shadowOf(Looper.getMainLooper()).idle();
        CompoundButton site = decor.findViewById(R.id.secondary_toggle);
        // A checked per-site switch means filtering is on for this site; the click turns it off
        // and puts the host on the allow list.
        assertTrue(site.isChecked());
        site.performClick();
        assertTrue(AllowListDb.getInstance(context).contains("news.example.org"));
        // (the cached decision is cleared on the executor)
        WebResourceResponse passed = client.shouldInterceptRequest(web, request("https://ads.example.com/p.js", page, false));
        // Retries for up to 100 × 20 ms = 2 s, since the cleared cache takes effect only after the
        // executor runs.
        for (int i = 0; i < 100 && passed != null; i++) {
            Thread.sleep(20);
            passed = client.shouldInterceptRequest(web, request("https://ads.example.com/p.js", page, false));
        }
        assertNull(passed);
        // The allow list is per host, so the same request from another page is still blocked.
        assertTrue(blocker.shouldBlock(request("https://ads.example.com/p.js", "https://b.test/", false), "https://b.test/"));

        // the global switch off, then a tap on the panel opens the settings page and saves the level
        ((CompoundButton) decor.findViewById(R.id.toggle_switch)).performClick();
        // Tapping the panel background opens the settings page; idling 200 ms lets the posted
        // transition run.
        decor.findViewById(R.id.panel_background).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        assertFalse(AdBlocker.isBlockEnabled());

        // settings page: the first row's switch turns blocking back on at full level
        ViewGroup pages = main.findViewById(R.id.fragmentContent);
        // The last child of fragmentContent is the most recently opened page, here the settings
        // page.
        RecyclerView list = pages.getChildAt(pages.getChildCount() - 1).findViewById(R.id.recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        // RecyclerView creates view holders only after measure and layout, so
        // findViewHolderForAdapterPosition would otherwise return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ViewGroup row = (ViewGroup) list.findViewHolderForAdapterPosition(0).itemView;
        // The row's switch is taken as its last child.
        CompoundButton sw = (CompoundButton) row.getChildAt(row.getChildCount() - 1);
        assertFalse(sw.isChecked());
        sw.performClick();
        assertTrue(AdBlocker.isBlockEnabled() && AdBlocker.isBlockAll());

        // List manager (the page's allow row): a list's row shows when it was last downloaded
        int allow = 0;
        while (!"1".equals(((app.list.SettingsAdapter) list.getAdapter()).getItem(allow).getKey())) allow++;
        float y = list.findViewHolderForAdapterPosition(allow).itemView.getTop() + 10;
        long t = android.os.SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point make a tap the RecyclerView's touch
        // handling sees, unlike performClick on the item view.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, y, 0));
        RecyclerView filters = null;
        // Waits up to 100 × 20 ms for a filter list to appear and have items, idling the looper
        // each round so posted work can add it.
        for (int i = 0; i < 100 && (filters == null || filters.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            filters = filterList(decor);
        }
        filters.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        filters.layout(0, 0, 1080, 1920);
        String first = context.getResources().getStringArray(R.array.ad_filters)[0].split(";", -1)[1];
        // The cached list lives in files/ad_filter under "_" plus the URL's hashCode; the row's
        // subtitle must equal that file's lastModified in SHORT date and time format.
        long downloaded = new java.io.File(context.getFilesDir(), "ad_filter/_" + first.hashCode()).lastModified();
        assertEquals(java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(downloaded),
                ((app.download.list.FileViewHolder) filters.findViewHolderForAdapterPosition(0)).subtitleView.getText().toString());
    }

    private static RecyclerView filterList(View root) {
        // Depth-first search returning the first RecyclerView whose adapter is an ItemListAdapter,
        // or null if the tree has none.
        if (root instanceof RecyclerView && ((RecyclerView) root).getAdapter() instanceof ItemListAdapter) return (RecyclerView) root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                RecyclerView r = filterList(((ViewGroup) root).getChildAt(i));
                if (r != null) return r;
            }
        return null;
    }

    @Test
    public void addedListWithIncludesAndUserRulesApplyAfterReload() throws Exception {
        Settings.setAds(100);
        startApp();
        // main.txt includes part.txt unconditionally, ub.txt under "!#if ext_ublock" and no.txt
        // under "!#if env_safari"; the asserts expect two and three blocked and four not, so only
        // the ublock block counts.
        server.put("/extra/main.txt", String.join("\n", "||one.test^", "!#include part.txt",
                "!#if ext_ublock", "!#include ub.txt", "!#endif", "!#if env_safari", "!#include no.txt", "!#endif", "").getBytes(), "text/plain");
        server.put("/extra/part.txt", "||two.test^\n".getBytes(), "text/plain");
        server.put("/extra/ub.txt", "||three.test^\n".getBytes(), "text/plain");
        server.put("/extra/no.txt", "||four.test^\n".getBytes(), "text/plain");
        AdFilterManager lists = new AdFilterManager(context);
        app.ui2.ProgressItemView.ProgressListener progress = new app.ui2.ProgressItemView.ProgressListener() {
            public void onTotalChanged(long total) { }
            public void onLabelChanged(String text) { }
            public void onProgress(int bytes) { }
            public void onCancel() { }
        };
        // add by URL (the panel's "add filter") and the user's own rules
        assertTrue(lists.downloadFilter(server.url("/extra/main.txt"), "Extra", progress, false));
        // The user's own rules: five.test is blocked, and the exception lets one.test/ok/ through
        // even though main.txt blocks one.test.
        assertTrue(lists.writeStargon("||five.test^\n@@||one.test/ok/\n".getBytes(StandardCharsets.UTF_8)));
        // New lists and rules apply only after reload, so the instance is fetched again
        // afterwards.
        AdBlocker.reload(context);
        AdBlocker blocker = AdBlocker.getInstance(context);
        String page = "https://news.example.org/";
        for (String host : new String[]{"one", "two", "three", "five"}) {
            assertTrue(host, blocker.shouldBlock(request("https://" + host + ".test/a.js", page, false), page));
        }
        assertFalse(blocker.shouldBlock(request("https://four.test/a.js", page, false), page));
        assertFalse(blocker.shouldBlock(request("https://one.test/ok/a.js", page, false), page));
        // removing the list drops its rules at the next reload
        assertTrue(new AdFilterManager(context).removeFilter(server.url("/extra/main.txt")));
        AdBlocker.reload(context);
        assertFalse(AdBlocker.getInstance(context).shouldBlock(request("https://two.test/a.js", page, false), page));
    }

    /**
     * Replaces the served default list before startup, so the app downloads this list instead of
     * LIST.
     */
    private AdBlocker startWithList(String list) throws Exception {
        String first = context.getResources().getStringArray(R.array.ad_filters)[0].split(";", -1)[1];
        server.put(Uri.parse(first).getPath(), list.getBytes(StandardCharsets.UTF_8), "text/plain");
        Settings.setAds(100);
        return startApp();
    }

    @Test
    public void domainOptionMatchesAnyListedSite() throws Exception {
        // The $domain values are separated by '|'; the page matches the second one, so any listed
        // site is enough.
        AdBlocker blocker = startWithList("||ads2.test^$domain=other.test|news.example.org\n");
        String page = "https://news.example.org/";
        assertTrue(blocker.shouldBlock(request("https://ads2.test/a.js", page, false), page));
    }

    @Test
    public void exceptionSelectorWithDollarIsKeptWhole() throws Exception {
        // The selector contains "$=", and the #@# exception for nohide.test must match it as
        // written; cutting at '$' would leave nohide.test still hidden.
        AdBlocker blocker = startWithList("##div[id$=-ad]\nnohide.test#@#div[id$=-ad]\n");
        blocker.injectScript(new WebView(context), "https://other.test/");
        assertTrue(read(blocker.getFilterScript()).contains("div[id$=-ad]"));
        blocker.injectScript(new WebView(context), "https://nohide.test/");
        assertFalse(read(blocker.getFilterScript()).contains("div[id$=-ad]"));
    }

    @Test
    public void plainSelectorAfterCssRuleKeepsValidCss() throws Exception {
        // A CSS injection rule ends with '}', so a plain selector appended after it must not be
        // joined with a comma as "},.banner".
        AdBlocker blocker = startWithList("css.test#$#body { overflow: auto; }\ncss.test##.banner\n");
        blocker.injectScript(new WebView(context), "https://css.test/");
        String script = read(blocker.getFilterScript());
        assertTrue(script.contains(".banner") && !script.contains("},.banner"));
    }

    @Test
    public void updateCutOffMidwayKeepsCachedList() throws Exception {
        Settings.setAds(100);
        startApp();
        String first = context.getResources().getStringArray(R.array.ad_filters)[0].split(";", -1)[1];
        java.io.File cached = new java.io.File(context.getFilesDir(), "ad_filter/_" + first.hashCode());
        // Keeps the good cached bytes to compare after the failed update.
        byte[] good = java.nio.file.Files.readAllBytes(cached.toPath());
        // Backdates the cache by 100 × 86,400,000 ms (100 days) so that updateAll goes to the
        // server for it.
        cached.setLastModified(System.currentTimeMillis() - 100L * 86400000L);
        StringBuilder big = new StringBuilder();
        // Each line is 16 to 18 bytes ("||filler" 8, index 1 to 3 digits, ".test^\n" 7), about 8.4
        // KB in all, so the body needs more than one 4 KiB chunk and the throttled second chunk is
        // reached.
        for (int i = 0; i < 500; i++) big.append("||filler").append(i).append(".test^\n");
        server.put(Uri.parse(first).getPath(), big.toString().getBytes(StandardCharsets.UTF_8), "text/plain");
        // the second 4 KiB chunk comes after the list download's 7 s read timeout
        server.throttle(Uri.parse(first).getPath(), 8000);
        AdFilterManager lists = new AdFilterManager(context);
        lists.prepareActive();
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // The latch is released by the first negative status, which the test takes as the end of
        // the update; it waits at most 30 s.
        lists.updateAll(status -> { if (status < 0) done.countDown(); });
        assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
        // The cut-off download must leave the cached file byte for byte as it was.
        org.junit.Assert.assertArrayEquals(good, java.nio.file.Files.readAllBytes(cached.toPath()));
    }

    /**
     * Measures and lays out a view at 1080×1920 so a RecyclerView binds its view holders.
     */
    private static void layOut(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 1080, 1920);
    }

    @Test
    public void addFilterDialogDownloadsTheTypedUrl() throws Exception {
        Settings.setAds(100);
        server.put("/extra/typed.txt", "||typed.test^\n".getBytes(StandardCharsets.UTF_8), "text/plain");
        MainActivity main = net.belvavio.browser.AppStart.start("https://news.example.org/").get();
        shadowOf(Looper.getMainLooper()).idle();
        // Waits up to 400 × 50 ms = 20 s for the filter to finish loading.
        for (int i = 0; i < 400 && !AdBlocker.isInitialized(); i++) Thread.sleep(50);
        View decor = main.getWindow().getDecorView();
        AdSettingsDialog.show(MainActivity.getVisibleBrowserTab(), true);
        shadowOf(Looper.getMainLooper()).idle();
        decor.findViewById(R.id.panel_background).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        // settings page: the allow row opens the list panel, its "more" menu offers "add filter"
        ViewGroup pages = main.findViewById(R.id.fragmentContent);
        View page = pages.getChildAt(pages.getChildCount() - 1);
        RecyclerView list = page.findViewById(R.id.recyclerView);
        layOut(list);
        int allow = 0;
        while (!"1".equals(((app.list.SettingsAdapter) list.getAdapter()).getItem(allow).getKey())) allow++;
        float y = list.findViewHolderForAdapterPosition(allow).itemView.getTop() + 10;
        // Kept as a Runnable because the panel is opened twice, once to add the list and once more
        // to close it unchanged.
        Runnable openPanel = () -> {
            long t = android.os.SystemClock.uptimeMillis();
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, y, 0));
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 10, y, 0));
            shadowOf(Looper.getMainLooper()).idle();
        };
        openPanel.run();
        page.findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView menu = net.belvavio.browser.AppStart.findLast(decor, RecyclerView.class, r -> r.getAdapter() instanceof app.popupmenu.MenuAdapter);
        layOut(menu);
        // Position 1 of the more menu is taken as "add filter".
        menu.findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String url = server.url("/extra/typed.txt");
        // The URL and name fields are found by their hint text, and labelText is the view tapped
        // to confirm.
        net.belvavio.browser.AppStart.findLast(decor, android.widget.EditText.class, e -> main.getString(R.string.stargonHint).equals(String.valueOf(e.getHint()))).setText(url);
        net.belvavio.browser.AppStart.findLast(decor, android.widget.EditText.class, e -> main.getString(R.string.nameFilter).equals(String.valueOf(e.getHint()))).setText("Typed");
        net.belvavio.browser.AppStart.findLast(decor, View.class, v -> v.getId() == R.id.labelText).performClick();
        // Polls up to 200 × 25 ms = 5 s until the list is registered; the assertion then checks
        // its download reached the cache.
        for (int i = 0; i < 200 && !new AdFilterManager(context).containsUrl(url); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(new AdFilterManager(context).hasCache(url));

        // closing the panel, opening and closing it again unchanged, then the page reloads the filter
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        main.getOnBackPressedDispatcher().onBackPressed();
        openPanel.run();
        main.getOnBackPressedDispatcher().onBackPressed();
        main.getOnBackPressedDispatcher().onBackPressed();
        String other = "https://b.test/";
        // Retries up to 200 × 25 ms, clearing cached decisions each round, until the reloaded
        // filter blocks the typed list's host on an unrelated page.
        for (int i = 0; i < 200 && !AdBlocker.getInstance(context).shouldBlock(request("https://typed.test/a.js", other, false), other); i++) {
            Thread.sleep(25);
            AdBlocker.getInstance(context).clearCache();
        }
        assertTrue(AdBlocker.getInstance(context).shouldBlock(request("https://typed.test/a.js", other, false), other));
    }
}
