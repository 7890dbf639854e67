/*
 * A GridView that shares vertical touch drags with a nested-scrolling parent and shifts the events
 * it passes on so they stay consistent while the view moves on screen. onTouchEvent starts nested
 * scrolling on down, offers each move to the parent first, then reports the leftover delta, and
 * stops on up or cancel; the nestedEnabled flag, kept in step by setNestedScrollingEnabled,
 * decides whether this path runs.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class NestedGridView extends GridView {
    /**
     * Reused buffers the parent fills during each dispatch call; index 1 holds the vertical value.
     */
    private final int[] windowOffset = new int[2];
    private final int[] consumed = new int[2];
    private int lastTouchY;
    /**
     * How far the view has moved in the window during this gesture, added to each copied event's
     * y.
     */
    private int scrollOffset;
    private boolean nestedEnabled = true;

    public NestedGridView(Context context) {
        this(context, null);
    }

    public NestedGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public NestedGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (nestedEnabled) {
            // Offsets go onto a copy so the caller's event is unchanged; the copy is recycled
            // after use.
            MotionEvent vtev = MotionEvent.obtain(ev);

            final int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN)
                scrollOffset = 0;

            // Read before any offset is applied, so deltas use the raw touch position.
            final int eventY = (int) vtev.getY();
            vtev.offsetLocation(0, scrollOffset);

            int deltaY;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    lastTouchY = eventY;
                    startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Example: lastTouchY 500 and eventY 470 give deltaY 30; if the parent
                    // consumes 10, 20 remains.
                    deltaY = lastTouchY - eventY;
                    if (dispatchNestedPreScroll(0, deltaY, consumed, windowOffset)) {
                        deltaY -= consumed[1];
                        // Subtracting the view's shift keeps the next delta relative to where the
                        // view now sits.
                        lastTouchY = eventY - windowOffset[1];
                        vtev.offsetLocation(0, -windowOffset[1]);
                        if (getScrollY() > 0)
                            scrollOffset += windowOffset[1];
                    }
                    if (dispatchNestedScroll(0, windowOffset[1], 0, deltaY, windowOffset)) {
                        vtev.offsetLocation(0, windowOffset[1]);
                        scrollOffset += windowOffset[1];
                        lastTouchY -= windowOffset[1];
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    stopNestedScroll();
                    break;
            }
            boolean handled = super.onTouchEvent(vtev);
            vtev.recycle();
            return handled;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        super.setNestedScrollingEnabled(enabled);
        // Mirrored here so onTouchEvent can choose between the nested path and plain GridView
        // handling.
        nestedEnabled = enabled;
    }
}
