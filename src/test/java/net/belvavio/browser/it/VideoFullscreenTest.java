package net.belvavio.browser.it;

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

/** B9: a page's video in fullscreen: the overlay with its controls, picture-in-picture on leaving the app, and the exit. */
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
}
