/*
 * Adds tap reporting to the base pager. A gesture detector sees every touch before normal
 * dispatch. On a single tap it turns the touch's x into a page position from the scroll offset and
 * page width, then passes that position to the listener with this view as both parent and view.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** Horizontal pager of the home-page background picker; a tap on a page reports its position. */
public class BackgroundPager extends ScrollGestures {

    public interface OnItemClickListener {
        void onItemClick(BackgroundPager parent, View view, int position);
    }

    private OnItemClickListener itemClickListener;
    private final GestureDetector tapDetector;

    public BackgroundPager(Context context) {
        super(context);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // With no listener, no adapter or no pages, the tap is not consumed.
                if (itemClickListener == null || getAdapter() == null || getAdapter().getCount() == 0) return false;
                // Pages are laid out one page width (plus margin) apart, starting after the left padding.
                int x = (int) e.getX() + getScrollX() - getPaddingLeft();
                // Example: with left padding 20, scroll 600 and page width 300, a tap at x 100
                // gives 680, so position 2. Before layout the width is not positive, so the
                // current item is used instead. floorDiv makes a tap left of the first page
                // negative, and the next check rejects it.
                int position = pageWidth() <= 0 ? getCurrentItem() : Math.floorDiv(x, pageWidth());
                if (position < 0 || position >= getAdapter().getCount()) return false;
                itemClickListener.onItemClick(BackgroundPager.this, BackgroundPager.this, position);
                return true;
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector's result is ignored, so taps and drags still reach the pager and its pages.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
