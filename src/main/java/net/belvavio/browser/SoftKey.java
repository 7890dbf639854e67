/*
 * A horizontal LinearLayout whose touch listener sees events before its child views do. The
 * listener set through setOnTouchListener is also kept in a field, and onInterceptTouchEvent
 * returns the listener's result. When it returns true, the gesture is taken from the children.
 */
package net.belvavio.browser;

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
        setOrientation(HORIZONTAL);
        // Child weights are measured against 6. For example, a child with weight 2 gets two sixths
        // of the width.
        setWeightSum(6);
    }
    // Lets the touch listener see events before the child views do
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if(touchListener != null){
            return touchListener.onTouch(this, event);
        } else {
            return super.onInterceptTouchEvent(event);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        // Stored so onInterceptTouchEvent can call the same listener. Passing null brings back the
        // default interception.
        touchListener = l;
    }
}
