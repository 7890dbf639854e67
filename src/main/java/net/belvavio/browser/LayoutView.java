/*
 * A LinearLayout that reports each size change to an optional callback, always passing 0 as the
 * result.
 */
package net.belvavio.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LayoutView extends LinearLayout {
    private LayoutCallback callback;

    public LayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /**
     * The null check runs again because the callback can be replaced or cleared between posting
     * and running.
     */
    private void invokeCallback() {
        if(callback != null) {
            callback.onResult(0);
        }
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Notify after the current layout pass has finished
        if(callback != null) {
            post(this::invokeCallback);
        }
    }
    public void setCallback(LayoutCallback v) {
        callback = v;
    }
}
