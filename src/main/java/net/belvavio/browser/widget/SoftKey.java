/*
 * A vertical LinearLayout that consumes every touch reaching it. Before children see each event,
 * the listener set through setOnTouchListener decides whether to intercept it; with no listener
 * the default interception applies.
 */
package net.belvavio.browser.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class SoftKey extends LinearLayout {
    private View.OnTouchListener touchListener;
    public SoftKey(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.VERTICAL);
    }
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims the whole gesture even when no child handles it.
        return true;
    }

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
}
