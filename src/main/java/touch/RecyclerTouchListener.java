/*
 * Reports taps and long presses on a RecyclerView's rows through a GestureDetector. Each event
 * first goes to the optional swipe listener, and then always to the detector. The detector's
 * callbacks turn the touch point into a row view and its adapter position, then call the current
 * click or long-click listener. The callbacks read the listener fields at event time, so the
 * setters take effect on the next gesture. onTouch returns only the swipe listener's result.
 */
package touch;

import android.annotation.SuppressLint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Touch listener for a RecyclerView that reports taps and long presses on its rows by adapter
 * position. An optional swipe listener receives the same events first.
 */
public class RecyclerTouchListener implements View.OnTouchListener {

    public interface ItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(View view, int position);
    }

    public interface OnBindListener {
        void onBind(View view, int position);
    }

    private final RecyclerView recyclerView;
    private final GestureDetector detector;
    private View.OnTouchListener swipeListener;
    private ItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    /** Listeners may be set later with setOnItemClickListener / setOnItemLongClickListener. */
    public RecyclerTouchListener(RecyclerView recyclerView) {
        this(recyclerView, null, null);
    }

    public RecyclerTouchListener(RecyclerView recyclerView, ItemClickListener clickListener) {
        this(recyclerView, clickListener, null);
    }

    public RecyclerTouchListener(RecyclerView recyclerView, ItemClickListener clickListener, ItemLongClickListener longClickListener) {
        this.recyclerView = recyclerView;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        // The detector uses the RecyclerView's context, and its callbacks reach the listeners
        // through RecyclerTouchListener.this, so they always see the latest setter values.
        detector = new GestureDetector(recyclerView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // findChildViewUnder gives null when the tap falls between rows, and
                // getChildAdapterPosition can give NO_POSITION for a row that is being removed.
                // Both cases end here without a callback and return false.
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION || RecyclerTouchListener.this.clickListener == null)
                    return false;
                RecyclerTouchListener.this.clickListener.onItemClick(child, position);
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION : recyclerView.getChildAdapterPosition(child);
                // Haptic feedback fires only when a long-click listener exists and returns true,
                // so an unhandled long press gives no vibration.
                if (position != RecyclerView.NO_POSITION && RecyclerTouchListener.this.longClickListener != null
                        && RecyclerTouchListener.this.longClickListener.onItemLongClick(child, position))
                    recyclerView.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            }
        });
    }

    public void setOnItemClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setOnItemLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public void setSwipeListener(View.OnTouchListener swipeListener) {
        this.swipeListener = swipeListener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // With no swipe listener this is false; when there is one, its return value decides
        // whether the RecyclerView sees the event as consumed.
        boolean swiped = swipeListener != null && swipeListener.onTouch(v, event);
        // The detector gets every event, even ones the swipe listener consumed, so a touch the
        // swipe listener handled can still end in a tap callback.
        detector.onTouchEvent(event);
        // Returns false so the RecyclerView still scrolls with the same events.
        return swiped;
    }
}
