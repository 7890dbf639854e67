/*
 * ListView that acts as a nested-scrolling child, offering each vertical drag to its parents
 * before ListView handles it. Each event is copied, shifted by the offset that parent scrolling
 * has built up since the down event, and then passed on, so the list sees steady coordinates.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class NestedListView extends ListView {

    private boolean nestedScrollEnabled;
    private int lastTouchY;
    /** Used to track nested scroll offsets. */
    private final int[] scrollOffset = new int[2];
    /**
     * Receives how much of a drag the parent consumed in pre-scroll; index 1 is the vertical part.
     */
    private final int[] consumedOffset = new int[2];
    /** Accumulated nested scroll offset applied to touch events. */
    private int nestedOffset;

    public NestedListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public NestedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!nestedScrollEnabled) return super.onTouchEvent(event);

        MotionEvent vtev = MotionEvent.obtain(event);

        final int actionMasked = event.getActionMasked();

        if (actionMasked == MotionEvent.ACTION_DOWN) {
            nestedOffset = 0;
        }

        final int y = (int) vtev.getY();
        // Raw y is read before the shift so lastTouchY stays in view coordinates.
        vtev.offsetLocation(0, nestedOffset);

        switch (actionMasked) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = y;
                startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                break;

            case MotionEvent.ACTION_MOVE:
                // Positive when the finger moves up: last 100, now 80 gives 20.
                int deltaY = lastTouchY - y;
                if (dispatchNestedPreScroll(0, deltaY, consumedOffset, scrollOffset)) {
                    deltaY -= consumedOffset[1];
                    // Rebase the last position by how far the view itself moved, so the next delta
                    // counts only the finger's travel.
                    lastTouchY = y - scrollOffset[1];
                    vtev.offsetLocation(0, -scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                }
                if (dispatchNestedScroll(0, scrollOffset[1], 0, deltaY, scrollOffset)) {
                    vtev.offsetLocation(0, scrollOffset[1]);
                    nestedOffset += scrollOffset[1];
                    lastTouchY -= scrollOffset[1];
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }

        // The shifted copy reaches ListView, then is recycled; the original event is left
        // untouched.
        boolean handled = super.onTouchEvent(vtev);

        vtev.recycle();

        return handled;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
        nestedScrollEnabled = enabled;
    }
}
