/*
 * Routes every touch that reaches this ConstraintLayout through the listener passed to
 * setOnTouchListener before any child sees it; the listener's return value decides interception,
 * and with no listener the default interception applies.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

public class AddAppBar extends ConstraintLayout {
    /**
     * Copy of the registered listener, kept so onInterceptTouchEvent can call it.
     */
    private View.OnTouchListener touchListener;
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        super.setOnTouchListener(l);
        touchListener = l;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if(touchListener != null) return touchListener.onTouch(this, ev);
        return super.onInterceptTouchEvent(ev);
    }
    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }
    public AddAppBar(Context c, AttributeSet a) {
        super(c, a);
    }

}
