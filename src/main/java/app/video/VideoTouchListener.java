/*
 * Converts raw touches on a video view into drag, double-tap and gesture-end callbacks for a
 * subclass, and moves one of three SeekBars while a vertical or horizontal drag is in progress.
 * onTouch records the down point and resets the gesture state, then feeds the event to a
 * GestureDetector whose scroll callback calls onDrag with the offset from that down point. The
 * subclass chooses which bar moves by calling a start method, normally from the first scroll
 * callback. The bars themselves are supplied through the setters, from onAttachSeekBars.
 */
package app.video;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.SeekBar;

/**
 * Turns touches on a video into swipe, scrub and double-tap callbacks. A vertical drag moves the
 * volume or brightness bar chosen by startVolumeAdjust / startBrightnessAdjust, a horizontal drag
 * moves the position bar (one second per percent of the width) once startSeekAdjust was called.
 */
public abstract class VideoTouchListener implements View.OnTouchListener {
    /**
     * Values of adjustMode, which says which bar onDrag moves: NONE leaves every bar alone.
     */
    private static final int NONE = 0, VOLUME = 1, BRIGHTNESS = 2, SEEK = 3;
    private final VideoGestureHost host;
    private final GestureDetector detector;
    private final int touchSlop;
    private SeekBar positionBar, volumeBar, brightnessBar;
    private float downX, downY;
    /**
     * Chosen once per gesture, at the first move beyond the touch slop, and kept until the next
     * ACTION_DOWN.
     */
    private int direction; // 0 undecided, 1 vertical, 2 horizontal
    /**
     * adjustBase is the bar's progress when the adjustment began. The drag offset is always
     * measured from the touch-down point, so it is added to this base rather than to the bar's
     * current value.
     */
    private int adjustMode = NONE, adjustBase;
    /**
     * tap stays true until a drag passes the slop. ignored marks a gesture that began inside the
     * status bar strip.
     */
    private boolean tap, doubleTapped, ignored;

    public VideoTouchListener(Context context, VideoGestureHost host) {
        this.host = host;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                doubleTapped = true;
                // The left or right half is decided by x against half the width: on a 1080 px
                // view, x = 539 goes left and x = 540 goes right. More than one pointer is
                // reported as a two-finger tap.
                if (e.getX() < host.getViewWidth() / 2f) onDoubleTapLeft(e.getPointerCount() > 1);
                else onDoubleTapRight(e.getPointerCount() > 1);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Passes the total offset from ACTION_DOWN, not the detector's per-event
                // distanceX/distanceY.
                onDrag(e2.getX() - downX, e2.getY() - downY);
                return true;
            }
        });
    }

    private void onDrag(float dx, float dy) {
        if (direction == 0) {
            // While both offsets are under the slop, nothing happens and the gesture can still
            // count as a tap.
            if (Math.abs(dx) < touchSlop && Math.abs(dy) < touchSlop) return;
            // Ties go horizontal, for example dx = 30 and dy = 30.
            direction = Math.abs(dy) > Math.abs(dx) ? 1 : 2;
            tap = false;
        }
        if (direction == 1) {
            // The callback runs before the bar update, so a subclass that calls startVolumeAdjust
            // or startBrightnessAdjust here has its bar moved in the same event.
            if (dy < 0) onVerticalScrollUp();
            else onVerticalScrollDown();
            SeekBar bar = adjustMode == VOLUME ? volumeBar : adjustMode == BRIGHTNESS ? brightnessBar : null;
            int range = Math.max(1, host.getSwipeThresholdPx());
            // For example, with a bar max of 15, a threshold of 300 px and dy = -100, the progress
            // becomes base + 5. Dragging up raises the value, and the int cast truncates toward
            // zero. setProgress keeps the result inside the bar's range.
            if (bar != null) bar.setProgress(adjustBase + (int) (-dy * bar.getMax() / range));
        } else if (host.isSeekEnabled()) {
            if (dx < 0) onHorizontalScrollLeft();
            else onHorizontalScrollRight();
            if (adjustMode == SEEK && positionBar != null) {
                int width = Math.max(1, host.getViewWidth());
                // For example, with a width of 1080 px and dx = 270, the progress becomes base +
                // 25. Math.max guards against a width of 0.
                positionBar.setProgress(adjustBase + (int) (dx * 100 / width));
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // This runs on every event until the subclass supplies a position bar.
        if (positionBar == null) onAttachSeekBars();
        switch (event.getActionMasked()) {
            // The reset happens before the detector sees the event. On the second tap, onDoubleTap
            // runs inside detector.onTouchEvent for this same ACTION_DOWN, so doubleTapped is set
            // only after the reset.
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                direction = 0;
                adjustMode = NONE;
                tap = true;
                doubleTapped = false;
                ignored = downY < host.getStatusBarHeight();
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancel is not passed to the detector.
                if (!ignored) onGestureCancel();
                return true;
            default:
                break;
        }
        // Returning false for a down inside the status bar strip leaves the gesture to other
        // handlers.
        if (ignored) return false;
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // A double tap's lift reports false, as does a lift after a drag.
            onGestureEnd(tap && !doubleTapped);
            // Cleared so that the next gesture moves no bar until a start method is called again.
            adjustMode = NONE;
        }
        return true;
    }

    protected void startVolumeAdjust(int progress) {
        adjustMode = VOLUME;
        adjustBase = progress;
    }

    protected void startBrightnessAdjust(int progress) {
        adjustMode = BRIGHTNESS;
        adjustBase = progress;
    }

    protected void startSeekAdjust(int progress) {
        adjustMode = SEEK;
        adjustBase = progress;
    }

    protected void setPositionBar(SeekBar bar) {
        positionBar = bar;
    }

    protected void setVolumeBar(SeekBar bar) {
        volumeBar = bar;
    }

    protected void setBrightnessBar(SeekBar bar) {
        brightnessBar = bar;
    }

    public void onGestureCancel() {
        adjustMode = NONE;
    }

    public void onVerticalScrollUp() {
    }

    public void onVerticalScrollDown() {
    }

    public void onHorizontalScrollLeft() {
    }

    public void onHorizontalScrollRight() {
    }

    public void onAttachSeekBars() {
    }

    public void onDoubleTapLeft(boolean twoFingers) {
    }

    public void onDoubleTapRight(boolean twoFingers) {
    }

    public void onGestureEnd(boolean tap) {
    }
}
