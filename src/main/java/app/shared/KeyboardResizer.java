/*
 * Keeps an activity's content view sized to the part of the window that stays visible, such as
 * when a soft keyboard covers the screen. The constructor takes the content frame's first child,
 * records its layout height and registers a global-layout listener. On each layout pass where the
 * visible frame height has changed, the listener writes that height into the view's params.
 * restoreContentHeight removes the listener and puts the recorded height back.
 */
package app.shared;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardResizer {
    private final View contentView;
    private final FrameLayout.LayoutParams contentParams;
    /**
     * Starts at 0, so the first layout pass always resizes.
     */
    private int previousVisibleHeight;
    private final int originalHeight;

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = this::adjustContentHeight;

    public KeyboardResizer(Activity activity) {
        // The content frame must have at least one child, and that child must use
        // FrameLayout.LayoutParams, or the other constructor throws.
        this((FrameLayout) activity.findViewById(android.R.id.content));
    }

    public KeyboardResizer(FrameLayout contentContainer) {
        contentView = contentContainer.getChildAt(0);
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
        originalHeight = contentParams.height;
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private int getVisibleHeight() {
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        return rect.bottom - rect.top;
    }

    private void adjustContentHeight() {
        int visibleHeight = getVisibleHeight();
        if (visibleHeight == previousVisibleHeight) return;

        int fullHeight = contentView.getRootView().getHeight();
        int hiddenHeight = fullHeight - visibleHeight;

        if (hiddenHeight > fullHeight / 4) {
            // Either branch gives the visible height: a 2000 root with 1200 visible hides 800,
            // which is above 500, so the height becomes 2000 - 800 = 1200.
            contentParams.height = fullHeight - hiddenHeight;
        } else {
            contentParams.height = visibleHeight;
        }

        contentView.requestLayout();
        previousVisibleHeight = visibleHeight;
    }

    public void restoreContentHeight() {
        // The listener is removed first so that the layout requested below does not resize the
        // view again.
        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        contentParams.height = originalHeight;
        contentView.requestLayout();
    }
}
