package app.video;

import android.view.View;

/**
 * What a video gesture listener asks of the screen that shows the video.
 */
public interface VideoGestureHost {
    View getVideoContainer();

    int getViewWidth();

    int getViewHeight();

    /** Touches that start within this many pixels of the top are left to the system bar. */
    int getStatusBarHeight();

    /** Drag distance in pixels that moves a volume or brightness bar over its whole range. */
    int getSwipeThresholdPx();

    boolean isSeekEnabled();

    boolean isLocked();

    boolean isScrubbing();

    void showTip(String msg);
}
