/*
 * Makes a bottom bar in a CoordinatorLayout move opposite to the app bar's vertical offset, and
 * keeps MainActivity's shared content container padded so content clears both bars; the static
 * appBar and contentContainer must be set before the first dependency change.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import net.belvavio.browser.MainActivity;

public class BottomBarBehavior extends CoordinatorLayout.Behavior<View> {
    /**
     * -1 means no baseline yet; the first callback records the app bar's starting top.
     */
    private int initialTop = -1;

    public BottomBarBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        if (initialTop == -1) {
            initialTop = dependency.getTop();
        }

        // If initialTop is 0 and the app bar moves up to top -120, the bar shifts down by 120.
        child.setTranslationY(-dependency.getTop() + initialTop);

        // Scroll range 150 plus translation 120 gives padding 270; padding is set only when it
        // differs.
        int pad = MainActivity.appBar.getTotalScrollRange() + (int) Math.abs(child.getTranslationY());
        if (MainActivity.contentContainer.getPaddingBottom() != pad)
            MainActivity.contentContainer.setPadding(0, 0, 0, pad);
        return true;
    }
}
