package net.belvavio.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts App and MainActivity with a VIEW intent and accepts the first-run terms screen as a user would;
 * hostShows plays the WebView engine's part for a page.
 */
public final class AppStart {
    private AppStart() {}

    public static ActivityController<MainActivity> start(String url) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        MainActivity main = controller.get();
        CheckBox box = main.findViewById(R.id.terms_check);
        if (box != null) {
            box.performClick();
            main.findViewById(R.id.terms_agree).performClick();
        }
        return controller;
    }

    /** The engine (the host) shows url in the page of web, as a new history entry or not, through the page's client. */
    public static void hostShows(WebView web, String url, boolean newEntry) {
        if (newEntry) shadowOf(web).pushEntryToHistory(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, null);
        client.doUpdateVisitedHistory(web, url, false);
        client.onPageFinished(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
