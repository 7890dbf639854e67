/*
 * Forwards each size change, after the normal LinearLayout handling, to one optional listener
 * along with the new and old width and height; setting a listener replaces the previous one, and
 * null stops forwarding.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class NotifyLinearLayout extends LinearLayout {

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChange(w, h, oldw, oldh);
        }
    }

    private OnSizeChangedListener sizeChangedListener;

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    public NotifyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnSizeChangedListener {
        void onSizeChange(int w, int h, int oldw, int oldh);
    }
}
