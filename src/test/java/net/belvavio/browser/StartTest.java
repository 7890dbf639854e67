package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import net.belvavio.browser.it.WebTabFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.LocalFileServer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the program as the host does (App, then the launcher MainActivity with a VIEW intent), accepts
 * the first-run terms screen as a user would, and checks the main screen: the tab holds the opened
 * page and the address bar shows it.
 * <p>
 * Also the README start command: -Dstart.url=URL-or-search-text opens that input instead of the default
 * page, and -Dstart.png=FILE saves a PNG of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private static final String DEFAULT_URL = "https://example.com/";
    private LocalFileServer server;
    private ActivityController<MainActivity> controller;

    /** The ad filter fetches its lists at start: they come from this machine (404 -> bundled list). */
    @Before
    public void localServers() throws Exception {
        server = new LocalFileServer();
        System.setProperty("adfilter.server", server.url("/"));
    }

    @After
    public void stopServers() {
        // Ends the activity so its statics (tab manager, tab counter) do not carry into other tests.
        if (controller != null) controller.pause().stop().destroy();
        System.clearProperty("adfilter.server");
        server.close();
    }

    @Test
    public void firstRunAcceptsTermsAndOpensGivenPage() throws Exception {
        String input = System.getProperty("start.url", DEFAULT_URL);
        // A URL comes as a VIEW intent, other text as a web search (SearchManager.QUERY = "query").
        Intent intent = input.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(input))
                : new Intent(Intent.ACTION_WEB_SEARCH).putExtra("query", input);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();

        // First run: the terms screen; agree does nothing until the box is checked.
        CheckBox box = main.findViewById(R.id.terms_check);
        View agree = main.findViewById(R.id.terms_agree);
        agree.performClick();
        assertEquals(null, main.viewBinding);
        box.performClick();
        agree.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Main screen with the page's tab in front.
        assertNotNull(main.viewBinding);
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        assertNotNull(tab);
        String loaded = shadowOf(tab.getWebView()).getLastLoadedUrl();
        assertNotNull(loaded);
        if (input.equals(DEFAULT_URL)) assertEquals(DEFAULT_URL, loaded);
        else assertTrue(loaded, loaded.contains(Uri.encode(input.trim())) || loaded.contains(input));
        // The WebView engine (the host) reports the page start; the program updates its address bar.
        android.webkit.WebView web = tab.getWebView();
        android.webkit.WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, loaded, null);
        client.onPageFinished(web, loaded);
        shadowOf(Looper.getMainLooper()).idle();
        String shown = main.viewBinding.urlField.getText().toString();
        assertTrue(shown + " / " + loaded, !shown.isEmpty() && Uri.decode(loaded).contains(shown.replaceAll("/$", "")));

        String png = System.getProperty("start.png");
        if (png != null) savePng(main.getWindow().getDecorView(), new File(png));
    }

    /** S3: on the first-run terms screen a tap on "Terms of Use" in the box's text opens the terms page; back closes it. */
    @Test
    public void termsLinkOpensTheTermsPage() {
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity main = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        CheckBox box = main.findViewById(R.id.terms_check);
        android.text.Layout text = box.getLayout();
        int at = box.getText().toString().indexOf(main.getString(R.string.terms_of_use_link)) + 2;
        int line = text.getLineForOffset(at);
        float x = box.getTotalPaddingLeft() + text.getPrimaryHorizontal(at);
        float y = box.getTotalPaddingTop() + (text.getLineTop(line) + text.getLineBottom(line)) / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup pages = main.findViewById(R.id.fragmentContent);
        assertEquals(1, pages.getChildCount());
        WebView page = find(pages, WebView.class);
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith("https://browser.example/terms.html?lng="));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(0, pages.getChildCount());
        assertNotNull(main.findViewById(R.id.terms_agree));
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T v = find(((ViewGroup) root).getChildAt(i), type);
            if (v != null) return v;
        }
        return null;
    }

    private static void savePng(View root, File file) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null) dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
