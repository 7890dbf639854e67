/*
 * Lays out adapter pages side by side, each one page width (inner width plus margin) after the
 * last, and moves between them by scrolling this view. populate keeps at most three pages
 * instantiated, the current one and its neighbours, and tracks them as ItemInfo entries.
 * setAdapter, setCurrentItem and adapter change notifications (through dataSetChanged) all lead
 * into populate. Touches are tracked in onInterceptTouchEvent and onTouchEvent: past the touch
 * slop a drag scrolls the content, and on release a fling or a more-than-half-page offset picks
 * the target. setCurrentItem then animates to it through the Scroller and computeScroll.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Horizontal pager driven by {@link PagerAdapter}: one full-width page per position, the current
 * page and its two neighbours instantiated, drag and fling between pages.
 */
public class ScrollGestures extends ViewGroup {

    /** Page change callbacks; every method is optional. */
    public abstract static class PageListenerBase {
        /** The current page changed from {@code previous} to {@code current}. */
        public void onPageScrolled(int current, int previous) {}
        /** A drag started toward the previous page ({@code back}) or the next one. */
        public void onPageSelected(boolean back) {}
        /** The selected page changed from {@code previous} to {@code position}. */
        public void onPageSelected(int position, int previous) {}
        /** 0 idle, 1 dragging, 2 settling. */
        public void onPageScrollStateChanged(int state) {}
    }

    /**
     * Minimum finger travel, in raw pixels, for a release to count as a fling. It is static, so
     * setFlingDistance changes it for every pager.
     */
    private static int flingDistance = 25;

    public static int getDefaultFlingDistance() {
        return flingDistance;
    }

    public static void setFlingDistance(int distance) {
        flingDistance = distance;
    }

    /**
     * Links an adapter object to the position it was created for; dataSetChanged updates the
     * position.
     */
    private static class ItemInfo {
        Object object;
        int position;
    }

    /**
     * The instantiated pages, at most three, kept in no particular order.
     */
    private final List<ItemInfo> items = new ArrayList<>();
    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private PagerAdapter adapter;
    private PageListenerBase listener;
    private DataSetObserver observer;
    private int currentItem;
    private int scrollState;
    private float downX, lastX, downY;
    private boolean dragging;
    private VelocityTracker velocityTracker;
    private int pageMargin;

    public ScrollGestures(Context context) {
        this(context, null);
    }

    public ScrollGestures(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledPagingTouchSlop();
        // Flings need four times the system minimum velocity.
        minFlingVelocity = vc.getScaledMinimumFlingVelocity() * 4;
    }

    public void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            // Detaches the old adapter's observer, destroys every tracked page, then removes any
            // remaining child views before the new adapter is installed.
            adapter.setViewPagerObserver(null);
            for (ItemInfo ii : items) adapter.destroyItem(this, ii.position, ii.object);
            items.clear();
            removeAllViews();
        }
        adapter = newAdapter;
        // Every adapter change starts again at the first page with the scroll reset.
        currentItem = 0;
        scrollTo(0, 0);
        if (adapter != null) {
            // The observer is created once and reused for later adapters.
            if (observer == null) observer = new DataSetObserver() {
                @Override
                public void onChanged() {
                    dataSetChanged();
                }
            };
            adapter.setViewPagerObserver(observer);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    public void setOnPageChangeListener(PageListenerBase listener) {
        this.listener = listener;
    }

    public void setPageMargin(int margin) {
        pageMargin = margin;
        requestLayout();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        // Example with 5 pages: 7 becomes 4 and -3 becomes 0. With no pages the call does nothing.
        if (adapter == null || adapter.getCount() <= 0) return;
        if (item < 0) item = 0;
        if (item >= adapter.getCount()) item = adapter.getCount() - 1;
        int previous = currentItem;
        currentItem = item;
        // Populated before scrolling so the target page and its neighbours exist when they come
        // into view.
        populate();
        // Animation needs a laid-out width. Before layout the scroll jumps instead, and onLayout
        // realigns it later.
        if (smoothScroll && getWidth() > 0) {
            smoothScrollTo(item * pageWidth());
        } else {
            scroller.abortAnimation();
            scrollTo(item * pageWidth(), 0);
        }
        // Listeners hear only real changes, and onPageScrolled and onPageSelected both get the
        // same new and previous index.
        if (previous != item) dispatchChanged(item, previous);
    }

    private void dispatchChanged(int item, int previous) {
        if (listener != null) {
            listener.onPageScrolled(item, previous);
            listener.onPageSelected(item, previous);
        }
    }

    private void setScrollState(int state) {
        // Repeated states are swallowed, so a listener sees each transition once.
        if (scrollState == state) return;
        scrollState = state;
        if (listener != null) listener.onPageScrollStateChanged(state);
    }

    /** Distance between the starts of two pages: the width inside the padding plus the page margin. */
    protected int pageWidth() {
        // Example: width 1080, no padding and margin 16 give 1096, so page 2 starts at scroll x
        // 2192.
        return getWidth() - getPaddingLeft() - getPaddingRight() + pageMargin;
    }

    private void smoothScrollTo(int x) {
        int dx = x - getScrollX();
        // Already at the target: no animation, and the state goes straight to idle.
        if (dx == 0) {
            setScrollState(0);
            return;
        }
        setScrollState(2);
        // A 250 ms animation; computeScroll applies each step while the state stays settling.
        scroller.startScroll(getScrollX(), 0, dx, 0, 250);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        // Each frame scrolls to the scroller's position and asks for another frame. The state goes
        // idle once the scroller finishes.
        if (!scroller.isFinished() && scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
            if (scroller.isFinished()) setScrollState(0);
        } else if (scrollState == 2) {
            setScrollState(0);
        }
    }

    ItemInfo infoForPosition(int position) {
        for (ItemInfo ii : items) if (ii.position == position) return ii;
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : items) if (adapter.isViewFromObject(child, ii.object)) return ii;
        return null;
    }

    void dataSetChanged() {
        if (adapter == null) return;
        int count = adapter.getCount();
        // Walks backwards so that removing an entry does not skip the next one.
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            int newPos = adapter.getItemPosition(ii.object);
            // -1 keeps the entry at its old position.
            if (newPos == -1) continue;
            // -2, or a position beyond the new count, destroys the page. populate recreates
            // whatever the window still needs.
            if (newPos == -2 || newPos >= count) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            } else {
                ii.position = newPos;
            }
        }
        int previous = currentItem;
        // Example: the count drops from 3 to 2 while on page 2, so page 1 becomes current. With no
        // pages the index is 0, and populate then destroys every page.
        if (currentItem >= count) currentItem = Math.max(0, count - 1);
        populate();
        requestLayout();
        // A forced index change jumps without animation and is reported like any other change.
        if (previous != currentItem) {
            scroller.abortAnimation();
            scrollTo(currentItem * pageWidth(), 0);
            setScrollState(0);
            dispatchChanged(currentItem, previous);
        }
    }

    void populate() {
        if (adapter == null) return;
        int count = adapter.getCount();
        // Window examples: current 0 of 5 gives 0..1, current 4 gives 3..4, and a single page
        // gives 0..0. With no pages end is -1, so the loop below creates nothing.
        int start = Math.max(0, currentItem - 1);
        int end = Math.min(count - 1, currentItem + 1);
        for (int i = items.size() - 1; i >= 0; i--) {
            ItemInfo ii = items.get(i);
            if (ii.position < start || ii.position > end) {
                items.remove(i);
                adapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int pos = start; pos <= end; pos++) {
            if (infoForPosition(pos) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = pos;
                // The adapter creates the page object; this class only records it.
                ii.object = adapter.instantiateItem(this, pos);
                items.add(ii);
            }
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes whatever size the parent offers and gives each visible child exactly the inner
        // size.
        int width = getDefaultSize(0, widthMeasureSpec);
        int height = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(width, height);
        int cw = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) child.measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = adapter == null ? null : infoForChild(child);
            // A child with no entry is placed at the current page's slot.
            int pos = ii == null ? currentItem : ii.position;
            // Page pos sits at pos times (inner width plus margin) plus the left padding, matching
            // pageWidth.
            int left = pos * (width + pageMargin) + getPaddingLeft();
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
        // After a size change the scroll snaps to the current page so it stays aligned, unless an
        // animation is running.
        if (changed && scroller.isFinished()) scrollTo(currentItem * (width + pageMargin), 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // A touch during settling stops the animation and catches the page, starting a
                // drag at once.
                if (scrollState == 2) {
                    scroller.abortAnimation();
                    dragging = true;
                    setScrollState(1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                // A drag starts only past the paging slop, and only when the movement is more
                // horizontal than vertical, so vertical scrolls reach the children.
                if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    startDrag(dx);
                    lastX = ev.getX();
                }
                break;
            default:
                break;
        }
        trackVelocity(ev);
        // Once dragging starts, the gesture is taken from the children.
        return dragging;
    }

    private void startDrag(float dx) {
        dragging = true;
        // Keeps ancestors from taking the gesture for the rest of the drag.
        getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(1);
        // true when the finger moves right, toward the previous page.
        if (listener != null) listener.onPageSelected(dx > 0);
    }

    private void trackVelocity(MotionEvent ev) {
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no pages, touches are not consumed and pass to the views below.
        if (adapter == null || adapter.getCount() == 0) return false;
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = ev.getX();
                downY = ev.getY();
                // Returning true on down is what makes the following move and up events arrive
                // here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    float d = ev.getX() - downX;
                    if (Math.abs(d) <= touchSlop) return true;
                    startDrag(d);
                }
                int max = (adapter.getCount() - 1) * pageWidth();
                // Content scrolls opposite to the finger and is clamped between the first and last
                // page. For example, 3 pages of 1096 allow 0 to 2192.
                int x = (int) (getScrollX() + lastX - ev.getX());
                scrollTo(Math.max(0, Math.min(max, x)), 0);
                lastX = ev.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    float vx = velocityTracker.getXVelocity();
                    int width = Math.max(1, pageWidth());
                    // Fraction of a page the content sits past the current page. For example,
                    // width 1000, current 1 and scroll x 1600 give 0.6, so the next page is
                    // chosen.
                    float offset = getScrollX() / (float) width - currentItem;
                    int target = currentItem;
                    // A fling needs both travel above flingDistance and speed above the minimum.
                    // Negative velocity (finger moving left) goes to the next page. setCurrentItem
                    // clamps targets such as -1 on the first page.
                    boolean fling = Math.abs(ev.getX() - downX) > flingDistance && Math.abs(vx) > minFlingVelocity;
                    if (fling) target = vx < 0 ? currentItem + 1 : currentItem - 1;
                    else if (offset > 0.5f) target = currentItem + 1;
                    else if (offset < -0.5f) target = currentItem - 1;
                    // Cleared before setCurrentItem so the new page settles instead of being
                    // dragged.
                    dragging = false;
                    setCurrentItem(target, true);
                }
                // The tracker is recycled after each gesture; trackVelocity obtains a new one on
                // the next event.
                velocityTracker.recycle();
                velocityTracker = null;
                return true;
            default:
                return true;
        }
    }
}
