/*
 * Notifies a LayoutCallback with 0 each time this ConstraintLayout's size changes, once a callback
 * has been set.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.belvavio.browser.LayoutCallback;

/**
 * ConstraintLayout that reports size changes to a LayoutCallback.
 */
public class LayoutView2 extends ConstraintLayout {
    private LayoutCallback callback;


    public LayoutView2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void notifyCallback() {
        // The null check repeats because the callback can be set to null between posting and
        // running.
        if (callback != null) callback.onResult(0);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posting runs the callback later on the UI thread instead of inside onSizeChanged.
        if (callback != null)
            post(this::notifyCallback);
    }

    public void setCallback(LayoutCallback callback) {
        this.callback = callback;
    }
}
