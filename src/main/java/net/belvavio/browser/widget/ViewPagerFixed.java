/*
 * Gates the touch handling of a ScrollGestures pager: each touch event reaches the superclass only
 * when the per-instance flag, the static flag shared by every instance and the direction check all
 * pass. The static flag is turned off through setTouch and turned back on by checkEdgeSwipe. Any
 * direction other than all blocks moves toward larger x.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.belvavio.browser.it.SwipeDirection;

import app.shared.LocaleUtils;
import app.ui.Settings;

public class ViewPagerFixed extends ScrollGestures {
    /**
     * Static, so one setTouch call affects every instance at once.
     */
    private static boolean swipeEnabled = true;
    private boolean enabled;
    private static Integer edgeThreshold;
    private float startX;
    private SwipeDirection direction;

    public ViewPagerFixed(Context context) {
        this(context, null);
    }

    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        enabled = true;
        // Mirrors the view horizontally in right-to-left locales.
        if(LocaleUtils.isRtl())
            setRotationY(180.0F);
        this.direction = SwipeDirection.all;
    }

    private boolean allowsSwipe(MotionEvent event) {
        if (this.direction == SwipeDirection.all) {
            return true;
        }
        // Action 2 is ACTION_MOVE and 0 is ACTION_DOWN; startX holds the x of the last accepted
        // event, so each move is compared with the previous one rather than with the gesture
        // start.
        switch (event.getAction()) {
            case 2:
                try {
                    boolean rightSwipe = (event.getX() - startX) > 0.0f;
                    if (rightSwipe) {
                        return false;
                    }
                    startX = event.getX();
                    break;
                } catch (Exception ex) {
                    return true;
                }
            case 0:
                startX = event.getX();
                break;
        }
        return true;
    }

    // Re-enables swiping when the touch position lies near either edge
    public static void checkEdgeSwipe(int action, int XRaw) {
        // Computed once and cached. Example: with a 100px threshold and XRaw 1080, action 50 or
        // 1000 sets the flag and 500 leaves it unchanged; this method never sets it false.
        if(edgeThreshold == null) edgeThreshold = Settings.dpToPx(38.0F);
        if(edgeThreshold > action || (XRaw - edgeThreshold) < action)
            swipeEnabled =  true;
    }

    public static void setTouch(boolean b) {
        swipeEnabled = b;
    }

    public boolean isSwipeEnabled(){
        // Reports only the instance flag, not the shared static one.
        return enabled;
    }

    public SwipeDirection getDirection() {
        return this.direction;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            // Short-circuit order means allowsSwipe, and its startX update, runs only while both
            // flags are true.
            return enabled && swipeEnabled && allowsSwipe(event) && super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return enabled && swipeEnabled && allowsSwipe(event) && super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    public void setAllowedSwipeDirection(SwipeDirection direction) {
        this.direction = direction;
    }

    public void setEnable(boolean be){
        enabled = be;
    }
}
