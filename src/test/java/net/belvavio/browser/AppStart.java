package net.belvavio.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;

import java.time.Duration;
import java.util.function.Predicate;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts App and MainActivity with a VIEW intent and accepts the first-run terms screen as a user would;
 * hostShows plays the WebView engine's part for a page; touches laid-out rows and finds shown views.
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

    /** A finger tap on the laid-out row i of a list: down and up at the row's centre; fails when no such row is laid out. */
    public static View tapRow(RecyclerView list, int i) {
        return pressRow(list, i, 0);
    }

    /** As tapRow, with the finger held down long enough for a long press. */
    public static View longPressRow(RecyclerView list, int i) {
        return pressRow(list, i, 700);
    }

    private static View pressRow(RecyclerView list, int i, long holdMillis) {
        View row = list.getChildAt(i);
        if (row == null) throw new AssertionError("row " + i + " not laid out");
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (holdMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        return row;
    }

    /** The last view of the type under root (depth first) that passes the test, or null. */
    public static <T extends View> T findLast(View root, Class<T> type, Predicate<T> test) {
        T found = type.isInstance(root) && test.test(type.cast(root)) ? type.cast(root) : null;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T f = findLast(((ViewGroup) root).getChildAt(i), type, test);
                if (f != null) found = f;
            }
        return found;
    }
}
