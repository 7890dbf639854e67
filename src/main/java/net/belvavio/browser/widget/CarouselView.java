/*
 * Extends the support ViewPager with tap and long-press callbacks. A gesture detector gets each
 * touch before the pager's own handling. On a tap or long press it finds the child page under the
 * finger and works out its adapter position. It prefers the card's tag in a TabPagerAdapter's item
 * list and falls back to the current item.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Horizontal carousel of pages (the tab switcher's carousel mode) that reports taps and long
 * presses on the page under the finger.
 */
public class CarouselView extends ViewPager {

    public interface OnItemClickListener {
        void onItemClick(CarouselView parent, View view, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(CarouselView parent, View view, int position);
    }

    private OnItemClickListener clickListener;
    private OnItemLongClickListener longClickListener;
    private final GestureDetector detector;

    public CarouselView(Context context) {
        super(context);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                View page = findPageAt(e);
                if (page != null && clickListener != null) {
                    // Consumes the tap only when a page was hit and a listener is set; otherwise
                    // the detector reports it as unhandled.
                    clickListener.onItemClick(CarouselView.this, page, positionOf(page));
                    return true;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View page = findPageAt(e);
                // The long-press listener's boolean result is not used.
                if (page != null && longClickListener != null)
                    longClickListener.onItemLongClick(CarouselView.this, page, positionOf(page));
            }
        });
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        longClickListener = listener;
    }

    public void moveToItem(int position, boolean smoothScroll) {
        setCurrentItem(position, smoothScroll);
    }

    // Pages are laid out side by side, shifted by the scroll offset.
    private View findPageAt(MotionEvent e) {
        // Child bounds are in scrolled content coordinates, so the scroll offset is added to the
        // touch x. y needs no offset because the pager only scrolls sideways. Returns null when
        // the touch falls in a gap or in padding.
        float x = e.getX() + getScrollX();
        float y = e.getY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom())
                return child;
        }
        return null;
    }

    private int positionOf(View page) {
        Object tag = page.getTag();
        // The tag is the TabSnapshot the adapter set on the card, so its index in the list is the
        // card's position. A tag no longer in the list gives -1.
        if (getAdapter() instanceof tabs.TabPagerAdapter && tag != null)
            return ((tabs.TabPagerAdapter) getAdapter()).getItems().indexOf(tag);
        return getCurrentItem();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Fed before super so the detector sees the whole gesture, even after the pager starts
        // dragging.
        detector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }
}
