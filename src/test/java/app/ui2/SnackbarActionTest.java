/*
 * Drives Snackbar inside a bare Activity whose content is a FrameLayout. One test checks that
 * pressing the action removes the bar before the action listener runs. The other lets a persistent
 * bar run out its time and start fading, then taps it and checks that the dismiss callback has
 * still run only once.
 */
package app.ui2;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.FrameLayout;

import app.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ui.binding.DownloadItemBinding;

@RunWith(RobolectricTestRunner.class)
public class SnackbarActionTest {
    /** Pressing the action closes the snackbar first and then runs the action listener. */
    @Test
    public void actionClosesThenNotifies() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.init(activity);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        // A one-element array lets the lambda record the parent's child count at the moment the
        // listener runs; -1 means it never ran.
        int[] childrenAtAction = {-1};
        Snackbar snackbar = new Snackbar(parent);
        snackbar.setActionListener(v -> childrenAtAction[0] = parent.getChildCount());
        snackbar.showPersistent("Tab closed");
        assertEquals(1, parent.getChildCount());
        // The snackbar's view is bound through DownloadItemBinding, and its sizeText view is the
        // action the test presses.
        DownloadItemBinding.bind(parent.getChildAt(0)).sizeText.performClick();
        // 0 here shows that the bar was already gone from parent when the listener ran.
        assertEquals(0, childrenAtAction[0]);
        assertEquals(0, parent.getChildCount());
    }

    /** A persistent snackbar tapped while it fades out after its time runs its dismiss callback once. */
    @Test
    public void tapWhileFadingRunsDismissCallbackOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.init(activity);
        FrameLayout parent = new FrameLayout(activity);
        activity.setContentView(parent);
        int[] runs = {0};
        Snackbar snackbar = Snackbar.forGroup(parent);
        snackbar.setDismissCallback(() -> runs[0]++);
        snackbar.showPersistent("Tab closed");
        android.view.View bar = parent.getChildAt(0);
        org.robolectric.shadows.ShadowLooper looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper());
        // 3400 ms of main-looper time runs past the shown period; the loop below then runs single
        // tasks until the dismiss callback has fired.
        looper.idleFor(java.time.Duration.ofMillis(3400));
        while (runs[0] == 0) looper.runOneTask();   // the fade starts
        assertEquals(parent, bar.getParent());                   // still shown while it fades
        // The tap lands during the fade, after the callback has run once, so the count must stay
        // at 1.
        bar.performClick();
        assertEquals(1, runs[0]);
    }
}
