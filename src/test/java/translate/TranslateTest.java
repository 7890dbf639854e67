package translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.belvavio.browser.AppStart;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserWebView;
import stubs.server.LocalFileServer;
import ui.binding.ProgressItemBinding;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private static final String LANG = "(function(){return document.documentElement.lang;})();";
    private LocalFileServer lists;

    @Before
    public void setUp() throws Exception {
        lists = new LocalFileServer();
        System.setProperty("adfilter.server", lists.url("/"));
        TranslateManager.reset();
        // pages another test left stacked over the tabs (its activity was not destroyed)
        MainActivity.stackDepth = 0;
        app.ui.ScreenStack.clear();
    }

    @After
    public void tearDown() {
        System.clearProperty("adfilter.server");
        lists.close();
    }

    /** Asks the page its language as the manager does; the WebView (host) answers with the page's lang. */
    private static void translate(BrowserWebView web, String pageLang) throws InterruptedException {
        Object before = shadowOf(web).getLastEvaluatedJavascriptCallback();
        TranslateManager.getInstance().translatePage(web, false);
        for (int i = 0; i < 40 && (shadowOf(web).getLastEvaluatedJavascriptCallback() == before
                || !LANG.equals(shadowOf(web).getLastEvaluatedJavascript())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"" + pageLang + "\"");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void foreignPageGetsTheBarAndTheBridgeAndMenuDriveIt() throws Exception {
        MainActivity main = AppStart.start("https://example.com/").get();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView web = MainActivity.getVisibleBrowserTab().getWebView();

        // a page in the target language gets no bar
        translate(web, "en-US");
        assertNull(TranslateManager.findBarView(web));
        // a French page gets the source bar: source language, then the target
        translate(web, "fr");
        View bar = TranslateManager.findBarView(web);
        assertNotNull(bar);
        assertEquals("French", ProgressItemBinding.bind(bar).titleText.getText().toString());
        assertEquals("English", ProgressItemBinding.bind(bar).subtitleText.getText().toString());
        // the page script reports a CSP block (stargon.tl(2)): the bar becomes the Google bar
        TranslateManager.getInstance().onBarAction(web, 2);
        bar = TranslateManager.findBarView(web);
        assertEquals(main.getString(R.string.google_translate), ProgressItemBinding.bind(bar).titleText.getText().toString());
        // the menu's translate button on a page with a bar closes it
        net.belvavio.browser.BrowserMenuFragment.toggleBookmark(MainActivity.getVisibleBrowserTab(), true);
        assertNull(TranslateManager.findBarView(web));
    }

    /** The bar's menu entry "Never for this site": the site's page gets no bar when it is translated again. */
    @Test
    public void neverForThisSiteKeepsTheBarAwayOnTheNextPage() throws Exception {
        MainActivity main = AppStart.start("https://example.com/").get();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView web = MainActivity.getVisibleBrowserTab().getWebView();
        translate(web, "fr");
        ProgressItemBinding.bind(TranslateManager.findBarView(web)).actionTwo.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String label = main.getString(R.string.permanently_ignore_site);
        androidx.recyclerview.widget.RecyclerView menu = AppStart.findLast(main.getWindow().getDecorView(),
                androidx.recyclerview.widget.RecyclerView.class, r -> r.getAdapter() instanceof app.popupmenu.MenuAdapter);
        View row = menu.findContainingItemView(AppStart.findLast(menu, android.widget.TextView.class, t -> label.contentEquals(t.getText())));
        AppStart.tapRow(menu, menu.indexOfChild(row));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(TranslateManager.findBarView(web));

        translate(web, "fr");
        assertNull(TranslateManager.findBarView(web));
    }

    @Test
    public void anEmptyStateFileStillLetsPagesTranslate() throws Exception {
        MainActivity main = AppStart.start("https://example.com/").get();
        shadowOf(Looper.getMainLooper()).idle();
        BrowserWebView web = MainActivity.getVisibleBrowserTab().getWebView();
        // a save was cut off: the state file is there but empty, and the next start reads it
        java.nio.file.Files.write(new java.io.File(main.getFilesDir(), "translate").toPath(), new byte[0]);
        TranslateManager.reset();

        translate(web, "fr");
        assertNotNull(TranslateManager.findBarView(web));
    }
}
