package net.belvavio.browser.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import app.ui.Settings;
import net.belvavio.browser.AppStart;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/** A page's video in fullscreen: the overlay with its controls, picture-in-picture on leaving the app, and the exit. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoFullscreenTest {
    @Test
    public void fullscreenVideoShowsControlsEntersPipAndLeavesCleanly() {
        ActivityController<MainActivity> controller = AppStart.start("https://example.com/");
        MainActivity main = controller.get();
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = MainActivity.getVisibleBrowserTab().getWebView();

        // The page's <video> goes fullscreen: the WebView hands its chrome client the video view and a callback.
        FrameLayout video = new FrameLayout(main);
        video.addView(new View(main));
        boolean[] hidden = {false};
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The page answers the overlay's video detection: a playing video was found.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        // The overlay is over the window with its controls set up: the lock button locks the gestures.
        View lock = main.findViewById(R.id.separator_one);
        assertNotNull(lock);
        lock.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Settings.getBooleanOr("videoLock", false));

        // Leaving the app (home button) while the video plays enters picture-in-picture.
        controller.userLeaving();
        assertTrue(main.isInPictureInPictureMode());

        // The page leaves fullscreen: the overlay goes and the WebView is told.
        shadowOf(web).getWebChromeClient().onHideCustomView();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hidden[0]);
        assertNull(main.findViewById(R.id.separator_one));
        // A late duration report of the page after the exit is ignored.
        WebAppBridge bridge = (WebAppBridge) shadowOf(web).getJavascriptInterface(WebTabFragment.jsInterfaceName);
        bridge.videoTime(120);
    }

    /** The overlay's orientation menu: picking "Portrait" turns the screen to portrait and keeps that choice. */
    @Test
    public void orientationMenuPortraitTurnsToPortrait() {
        ActivityController<MainActivity> controller = AppStart.start("https://example.com/");
        MainActivity main = controller.get();
        WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        FrameLayout video = new FrameLayout(main);
        video.addView(new View(main));
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");

        main.findViewById(2131362664).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        app.popupmenu.PopupLayout popup = AppStart.findLast(main.getWindow().getDecorView(), app.popupmenu.PopupLayout.class, v -> true);
        androidx.recyclerview.widget.RecyclerView rows = AppStart.findLast(popup, androidx.recyclerview.widget.RecyclerView.class, v -> true);
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 800, rows.getMeasuredHeight());
        android.widget.TextView row = AppStart.findLast(rows.getChildAt(1), android.widget.TextView.class, v -> v.getText().length() > 0);
        assertEquals(main.getString(R.string.portrait), row.getText().toString());
        rows.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, main.getRequestedOrientation());
        assertEquals(1, Settings.getVideoWidth2());
    }
}
