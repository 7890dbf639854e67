/*
 * Slides a footer view out of sight as the user scrolls one way and back in as they scroll the
 * other way. It counts nested scroll distance in a static counter. Other state is static too:
 * visible, hiding, animating and the padding mode. The footer view and content view belong to
 * MainActivity. hideFooter clears the content view's bottom padding at once. After a show
 * animation ends, the show listener puts the padding back if the page has loaded.
 * FooterScrollingBehavior reads animating so it adds no footer padding while the footer moves.
 */
package net.belvavio.browser.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import net.belvavio.browser.MainActivity;

public class FooterBehavior extends CoordinatorLayout.Behavior<View> {

    public FooterBehavior(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Distance scrolled since the last change of direction; positive values come from positive dy.
     */
    private static int scrollOffset;

    /**
     * Set when an animation starts, not when it ends, so it holds the footer's target state.
     */
    public static boolean visible = true;

    /**
     * True from the start of a hide until the hide animation ends; stops onNestedPreScroll from
     * starting another hide.
     */
    private static boolean hiding;
    public static boolean animating;
    
    private static final AnimatorListenerAdapter hideListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            hiding = false;
        }
    };

    /**
     * Picks the padding formula the show listener uses.
     */
    private static boolean scrollRangeIncluded = true;

    private static final AnimatorListenerAdapter showListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (MainActivity.loadProgress == 100) {
                // With a scroll range of 150 and a footer of 100, this gives 250 when included and
                // 100 otherwise.
                int desiredPadding = scrollRangeIncluded ? MainActivity.appBarLayout.getTotalScrollRange() + MainActivity.footerHeight : MainActivity.footerHeight;
                if (MainActivity.contentView.getPaddingBottom() != desiredPadding) {
                    MainActivity.contentView.setPadding(0, 0, 0, desiredPadding);
                }
            }
            animating = false;
        }
    };

    public static void hideFooter() {
        if (!visible) return;
        // Stops a running show animation before the hide starts.
        MainActivity.footerView.animate().cancel();
        hiding = true;
        visible = false;
        animating = true;
        if (MainActivity.contentView.getPaddingBottom() != 0) MainActivity.contentView.setPadding(0, 0, 0, 0);
        // Moving down by its own height puts the footer fully below its resting place.
        MainActivity.footerView.animate().translationY(MainActivity.footerView.getHeight()).setDuration(200).setListener(hideListener).start();
    }

    /**
     * Duration is in milliseconds; the scroll handler passes 200.
     */
    public static void showFooter(int duration) {
        if (visible) return;
        visible = true;
        hiding = false;
        animating = true;
        MainActivity.footerView.animate()
                .translationY(0)
                .setListener(showListener)
                .setDuration(duration)
                .start();
    }

    @Override
    public boolean onStartNestedScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View directTargetChild, @NonNull View target, int axes, int type) {
        // Only vertical nested scrolls reach onNestedPreScroll.
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }
    
    /**
     * Works like hideFooter, but it neither cancels a running animation nor clears the content
     * padding.
     */
    public void hide() {
        if (!visible) return;
        hiding = true;
        visible = false;
        animating = true;
        MainActivity.footerView.animate().translationY(MainActivity.footerView.getHeight()).setDuration(200).setListener(hideListener).start();
    }
    
    public void setScrollRangeIncluded(boolean included) {
        scrollRangeIncluded = included;
    }

    @Override
    public void onNestedPreScroll(@NonNull CoordinatorLayout coordinatorLayout, @NonNull View child, @NonNull View target,
                                  int dx, int dy, @NonNull int[] consumed, int type) {
        // Restart the accumulated distance when the scroll direction changes
        if (dy > 0 && scrollOffset < 0 || dy < 0 && scrollOffset > 0) {
            scrollOffset = 0;
        }
        // Nothing is added to consumed, so the scrolling view still gets the whole scroll.
        scrollOffset += dy;
        // With a footer of 120, three scrolls of dy 50 reach 150 and trigger the hide.
        if (!hiding && scrollOffset > child.getHeight()) {
            hideFooter();
        } else if (!visible && scrollOffset < -child.getHeight()) {
            showFooter(200);
        }
    }
}
