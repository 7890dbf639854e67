package net.belvavio.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.findbar.WebFindBar;
import app.history.HistoryDatabase;
import app.popupmenu.MenuAdapter;
import app.popupmenu.PopupLayout;
import net.belvavio.browser.it.WebTabFragment;

/** The main popup menu opened with the menu button, and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private ActivityController<MainActivity> controller;

    /** Ends the activity so its statics (tab manager, page depth) do not carry into other tests. */
    @After
    public void stop() {
        if (controller != null) controller.pause().stop().destroy();
    }

    private MainActivity start() {
        controller = AppStart.start("https://example.com/");
        MainActivity main = controller.get();
        idle();
        // The engine reports the page, so the tab holds a web URL (the menu shows its page items).
        android.webkit.WebView web = MainActivity.getVisibleBrowserTab().getWebView();
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://example.com/", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://example.com/");
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                T v = find(g.getChildAt(i), type);
                if (v != null) return v;
            }
        }
        return null;
    }

    private static void choose(MainActivity main, int itemId) {
        choose(main, itemId, false);
    }

    /** Opens the menu with the app bar's menu button and taps the row (or its end icon) of the given item id. */
    private static void choose(MainActivity main, int itemId, boolean endIcon) {
        main.viewBinding.rightIconD.performClick();
        idle();
        PopupLayout popup = find(main.getWindow().getDecorView(), PopupLayout.class);
        assertNotNull("menu not shown", popup);
        RecyclerView rows = find(popup, RecyclerView.class);
        rows.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 800, rows.getMeasuredHeight());
        MenuAdapter menu = (MenuAdapter) rows.getAdapter();
        for (int i = 0; i < menu.getItemCount(); i++)
            if (menu.getItem(i).getItemId() == itemId) {
                app.popupmenu.ItemViewHolder row = (app.popupmenu.ItemViewHolder) rows.findViewHolderForAdapterPosition(i);
                (endIcon ? row.endIcon : row.itemView).performClick();
                idle();
                assertEquals(null, popup.getParent());   // the choice dismissed the menu
                return;
            }
        throw new AssertionError("no menu item " + itemId);
    }

    @Test
    public void mainMenuCopiesUrlReadsSharesFindsSwitchesDesktopModeAndOpensTab() {
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("share", Context.MODE_PRIVATE).edit()
                .putString("recentApp", "{\"label\":\"Mail\",\"packageName\":\"com.example.mail\",\"className\":\"com.example.mail.Compose\"}").commit();
        MainActivity main = start();
        WebTabFragment tab = MainActivity.getCurrentTab();

        choose(main, 6);   // copy URL
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://example.com/", clip.getPrimaryClip().getItemAt(0).getText().toString());

        choose(main, 8);   // desktop site: the page's WebView asks with the desktop user agent
        assertTrue(tab.isDesktopMode());
        String ua = tab.getWebView().getSettings().getUserAgentString();
        assertFalse(ua, ua.contains("Mobile"));
        choose(main, 8);
        assertFalse(tab.isDesktopMode());
        assertTrue(tab.getWebView().getSettings().getUserAgentString().contains("Mobile"));

        choose(main, 1);   // reader: the page is asked for its article
        assertNotNull(shadowOf(tab.getWebView()).getLastEvaluatedJavascript());

        choose(main, 7, true);   // the share row's end icon sends the page straight to the last app
        android.content.Intent sent = null;
        for (int i = 0; i < 100 && sent == null; i++) {   // the send is prepared off the main thread
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
            idle();
            sent = shadowOf(main.getApplication()).getNextStartedActivity();
        }
        assertNotNull("nothing shared", sent);
        assertEquals("com.example.mail.Compose", sent.getComponent().getClassName());
        assertEquals("https://example.com/", sent.getStringExtra(android.content.Intent.EXTRA_TEXT));

        choose(main, 5);   // find in page, opened after the menu's 100 ms delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(main.getOverlayPanel() instanceof WebFindBar);

        int tabs = MainActivity.tabManager.getOrderCount();
        choose(main, 0);   // new tab
        assertEquals(tabs + 1, MainActivity.tabManager.getOrderCount());
    }

    private static View findByText(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = findByText(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /**
     * The panel button opens the menu panel, its exit row the exit dialog; "clear history" empties the
     * history database and the activity finishes. The activity is not destroyed here: with an exit requested,
     * onDestroy ends the process (System.exit).
     */
    @Test
    public void exitDialogClearsHistoryAndFinishes() {
        MainActivity main = start();
        HistoryDatabase history = HistoryDatabase.getInstance(main);
        history.addHistory("Example", "https://example.com/");
        assertFalse(history.getHistoryPage(0).isEmpty());

        main.viewBinding.rightIconA.performClick();   // the menu panel
        idle();
        main.findViewById(R.id.bottom_divider).performClick();   // its exit row
        idle();
        View decor = main.getWindow().getDecorView();
        CheckBox clearHistory = (CheckBox) findByText(decor, main.getString(R.string.clear_history));
        assertNotNull("exit dialog not shown", clearHistory);
        clearHistory.setChecked(true);
        View dialog = clearHistory;   // the dialog's first button ("OK") sits beside its boxes
        while (dialog.findViewById(R.id.labelText) == null) dialog = (View) dialog.getParent();
        dialog.findViewById(R.id.labelText).performClick();
        for (int i = 0; i < 100 && !main.isFinishing(); i++) {   // cache/cookie cleanups report back first
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
            idle();
        }
        assertTrue(history.getHistoryPage(0).isEmpty());
        assertTrue(main.isFinishing());
        assertEquals(1, MainActivity.exitMode);
        // Not destroyed: a finishing MainActivity's onDestroy ends the process (exit requested) or shuts the
        // shared executor down, which other tests in this JVM still use.
        controller = null;
        MainActivity.stackDepth = 0;   // the menu panel stays open on the finished activity
        MainActivity.exitMode = 0;
    }
}
