package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;

public class MainSwipeRefresh extends SwipeRefreshLayout {
    private boolean disallowTouch = false;
    public MainSwipeRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Reloads only when the current tab's web view reports canScrollUp. The spinner is cleared
        // at once either way, and the page progress bar shows loading instead.
        setOnRefreshListener(() -> {
            WebTabFragment w = MainActivity.tabManager.getCurrentBrowserPage();
            if(w != null && w.getCurrentWebView().canScrollUp) {
                w.showProgressBar();
                w.getCurrentWebView().reload();
            }
            setRefreshing(false);
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While set, every touch is intercepted, so children receive none.
        if(disallowTouch) return true;
        else return super.onInterceptTouchEvent(ev);
    }

    public void setDisallowTouch(boolean touch) {
        disallowTouch = touch;
        setEnabled(false);
    }

    // Pull-to-refresh preference (MainActivity.setupListeners). Stored inverted so its default
    // (false = allowed) already holds while SwipeRefreshLayout's constructor calls setEnabled.
    private boolean refreshDisabled;

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled only while the preference allows it; setSuperEnable applies on the next call.
        super.setEnabled(!refreshDisabled && enabled);
    }

    public void setSuperEnable(boolean enable) {
        refreshDisabled = !enable;
    }
}
