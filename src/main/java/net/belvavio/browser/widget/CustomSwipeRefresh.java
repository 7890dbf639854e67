/*
 * Swipe-to-refresh layout that reloads the current tab's web view. A pull posts the reload to the
 * view's queue, which then stops the spinner even when no tab exists.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.belvavio.browser.TabManager;
import net.belvavio.browser.tabs.Tab;

public class CustomSwipeRefresh extends SwipeRefreshLayout {
    private boolean superEnabled = true;
    private boolean touchDisallowed = false;

    public CustomSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnRefreshListener(() -> onRefreshRequested());
    }

    private void onRefreshRequested() {
        post(() -> reloadPage());
    }

    private void reloadPage() {
        Tab tab = TabManager.getInstance().getCurrentTab();
        if (tab != null) {
            tab.webView.reload();
        }
        setRefreshing(false);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (touchDisallowed) {
            // Intercepts every event so children get none while touch is disallowed.
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    public void setDisallowTouch(boolean disallow) {
        touchDisallowed = disallow;
        setEnabled(!disallow);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled only if the master flag and the argument both hold; changing that flag via
        // setSuperEnable takes effect only on the next setEnabled call.
        super.setEnabled(superEnabled && enabled);
    }

    public void setSuperEnable(boolean enable) {
        superEnabled = enable;
    }
}
