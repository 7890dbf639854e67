/*
 * Keeps the scrolling content view's bottom padding in step with the app bar it depends on, adding
 * room for the footer only when the footer is enabled, settled and the page has loaded.
 */
package net.belvavio.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browser.widget.FooterBehavior;

public class FooterScrollingBehavior extends AppBarLayout.ScrollingViewBehavior {
    public static boolean footerEnabled;
    public FooterScrollingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sums the app bar's total scroll range and its top, which goes negative as it scrolls away;
     * e.g. range 150, top -50 and footer 100 give 200.
     */
    public static int computeBottomPadding(AppBarLayout appBarLayout) {
        int scrollY = appBarLayout.getTotalScrollRange();
        // Reserve room for the footer once the page has fully loaded and no footer animation is running
        if (footerEnabled && !FooterBehavior.animating && MainActivity.loadProgress == 100) scrollY += MainActivity.footerHeight;
        return scrollY + appBarLayout.getTop();
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        boolean result = super.onDependentViewChanged(parent, child, dependency);
        int newPadding = computeBottomPadding((AppBarLayout) dependency);
        // Padding is only reset when it differs, so layout isn't requested on every app bar move.
        boolean addPadding = newPadding != child.getPaddingBottom();
        if (addPadding) child.setPadding(0, 0, 0, newPadding);
        // Reports a change if either this padding or the superclass's positioning changed the
        // child.
        return addPadding || result;
    }
}
