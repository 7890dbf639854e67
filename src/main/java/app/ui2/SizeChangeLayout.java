/*
 * A FrameLayout that reports each size change to one listener, posting the call so it runs after
 * the current layout pass rather than during it.
 */
package app.ui2;

import android.content.Context;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

public class SizeChangeLayout extends FrameLayout {
    private ValueCallback<Boolean> sizeChangeListener;
    public SizeChangeLayout(Context context) {
        super(context);
    }
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangeListener != null) {
            SizeChangeLayout view = this;
            // Always passes true; the value carries no information.
            post(() -> view.sizeChangeListener.onReceiveValue(true));
        }
    }
    public void setSizeChangeListener(ValueCallback<Boolean> sizeChangeListener) {
        this.sizeChangeListener = sizeChangeListener;
    }
}
