/*
 * Gives the scrolling content bottom padding that follows the app bar's collapse and, in footer
 * mode 100, the bottom bar's height, building on the standard scrolling-view positioning.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browser.MainActivity;

public class FooterScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {

    public static boolean footerEnabled;

    public FooterScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums the scroll range, the bottom bar height when footerEnabled, FooterBehavior.visible and
     * mode 100 all hold, and the app bar's top; with range 150, bar 56 and top -150 the result is
     * 56.
     */
    public static final int computeFooterHeight(AppBarLayout ab) {
        int o = ab.getTotalScrollRange();
        if(footerEnabled && FooterBehavior.visible && MainActivity.footerMode == 100)
            o += MainActivity.bottomBarHeight;
        return o + ab.getTop();
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean consumed = super.onDependentViewChanged(parent, child, dependency);

        int footerHeight = computeFooterHeight(MainActivity.appBar);

        // Comparing with the current padding avoids re-padding on every callback.
        boolean headerFooterHeightChanged = footerHeight != child.getPaddingBottom();

        if (headerFooterHeightChanged) {
            child.setPadding(0, 0, 0, footerHeight);
        }

        // Reports a change when either the superclass moved the child or the padding was updated.
        return headerFooterHeightChanged || consumed;
    }
}
