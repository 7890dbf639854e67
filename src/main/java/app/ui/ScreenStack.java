/*
 * Keeps one static ordered list of ScreenHost instances for the whole process, with the last
 * element as the top. push, remove, popAll and handleBackPressed change the list. The tab manager
 * pauses visible pages when the first screen arrives and resumes the first page when the last one
 * leaves; otherwise the new top gets onTopChanged. The on* methods forward lifecycle events to the
 * top screen, or to every screen for onPauseAll. clear empties the list without calling any hooks.
 */
package app.ui;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;

public class ScreenStack {
    private static final List<ScreenHost> screens = new ArrayList<> ();

    public static void clear () {
        screens.clear ();
    }

    public static boolean isStackEmpty (){
        return screens.isEmpty();
    }

    /**
     * The tab resume or the new top's onTopChanged runs before closeWithResult, while the closing
     * view is still attached.
     */
    protected static void remove (final ScreenHost screen) {
        // If the screen isn't in the list, nothing is removed, but the resume or onTopChanged call
        // and closeWithResult still run.
        screens.remove (screen);
        if (screens.isEmpty ()) {
            MainActivity.tabManager.resumeFirst ();
        } else {
            // The list is non-empty here, so peekTop can't return null.
            ScreenStack.peekTop().onTopChanged ();
        }
        screen.closeWithResult ();
    }

    public static void popAll () {
        // Closes screens top-down. the pages beneath resume once, before the bottom screen closes, and
        // no onTopChanged is sent.
        for (int i = screens.size () - 1; i >= 0; i--) {
            // For three screens, i runs 2, 1, 0, and resumeFirst is called only at i 0, just
            // before the last close.
            ScreenHost screen = screens.get (i);
            screens.remove (screen);
            if (i == 0)
                MainActivity.tabManager.resumeFirst ();
            screen.closeWithResult ();
        }
    }

    private static ScreenHost peekTop () {
        return screens.isEmpty () ? null : screens.get (screens.size () - 1);
    }

    /**
     * Returns true whenever any screen exists, even if the top one declines to close.
     */
    public static boolean handleBackPressed () {
        int s = screens.size ();
        if (s > 0) {
            ScreenHost top = screens.get (s - 1);
            // When handleBack returns false, the stack is left unchanged.
            if (top.handleBack ()) {
                // The default handleBack has already run closeWithResult, so the view is gone
                // before the list and tab hooks are updated, the reverse of remove.
                screens.remove (top);
                if (screens.isEmpty ()) {
                    MainActivity.tabManager.resumeFirst ();
                } else {
                    ScreenStack.peekTop().onTopChanged ();
                }
            }
            return true;
        }
        return false;
    }

    public static void onPauseAll () {
        for (int i = 0; i < screens.size (); i++) {
            ScreenHost screen = screens.get (i);
            screen.onPause ();
        }
    }

    public static void onShowTop () {
        ScreenHost top = peekTop ();
        if (top != null) {
            top.onShow ();
        }
    }

    public static void onTopChanged () {
        ScreenHost top = peekTop ();
        if (top != null) {
            top.onTopChanged ();
        }
    }

    public static void onHideTop () {
        ScreenHost top = peekTop ();
        if (top != null) {
            top.onHide ();
        }
    }

    /**
     * The first push pauses the pages beneath and hides the keyboard. Later pushes give the current top onShow and then
     * onHide.
     */
    public static void push (final ScreenHost screen) {
        // For example, the first push pauses the visible tab pages; a second push sends onShow and
        // then onHide to the first screen before adding the new one.
        if (screens.isEmpty()) {
            MainActivity.tabManager.pauseVisible ();
            // The address bar exists once the main screen is built (not on the first-run terms screen).
            if (MainActivity.getInstance ().viewBinding != null)
                MainActivity.keyboardHidden (MainActivity.getInstance ().viewBinding.urlField);
        } else {
            // The list is non-empty in this branch, so current is never null.
            ScreenHost current = peekTop ();
            current.onShow ();
            current.onHide ();
        }
        // The screen is added after the notifications, so peekTop above still returned the
        // previous top.
        screens.add (screen);
    }

}
