package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.belvavio.browser.MainActivity;

/**
 * The tab pager: swiping is switched off while a page scrolls by itself (setTouch) and back on
 * when a touch starts near either screen edge (checkEdge).
 */
public class TouchTracker extends ScrollGestures {
    private static boolean touchEnabled = true;
    private static Integer edgeThreshold;
    private boolean pagingEnabled = true;

    public TouchTracker(Context context) {
        this(context, null);
    }

    public TouchTracker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void setTouch(boolean enabled) {
        touchEnabled = enabled;
    }

    /** Re-enables swiping when x lies within 38dp of either edge of a view of the given width. */
    public static void checkEdge(int x, int width) {
        if (edgeThreshold == null)
            edgeThreshold = (int) (38 * MainActivity.getInstance().getResources().getDisplayMetrics().density);
        if (x < edgeThreshold || x > width - edgeThreshold) touchEnabled = true;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled && touchEnabled;
    }

    public void setPagingEnabled(boolean enabled) {
        pagingEnabled = enabled;
    }

    public void moveTo(int item, boolean smooth) {
        setCurrentItem(item, smooth);
    }

    /** Drops the pages and the adapter's hold on this pager. */
    public void release() {
        setOnPageChangeListener(null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isPagingEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isPagingEnabled() && super.onTouchEvent(ev);
    }
}
