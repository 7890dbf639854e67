/*
 * Horizontal swipe-to-dismiss for the rows of a RecyclerView. ACTION_DOWN picks the row under the
 * finger and asks SwipeCallback.canSwipe about its adapter position, and a VelocityTracker is
 * obtained only then; its presence gates the MOVE, UP and CANCEL branches. MOVE turns into a swipe
 * once horizontal travel passes the touch slop, sliding and fading the row. UP either springs the
 * row back or animates it off screen, after which dismissItem posts onDismissed and later restores
 * the view. Touch input is ignored from the end of that animation until the delayed restore runs.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

public class SwipeToDismissListener implements View.OnTouchListener {
	private final RecyclerView recyclerView;
	private final SwipeCallback callback;
	private final int touchSlop, flingThreshold, maxFlingVelocity;
	private final long animDuration;
	/**
	 * viewWidth starts at 1 so the first event reads the RecyclerView width; a width below 2 is
	 * read again on the next event.
	 */
	private int slopOffset, viewWidth = 1, touchedPosition;
	private float downX, downY;
	private View touchedView;
	private boolean touchDisabled, swiping;
	private VelocityTracker velocityTracker;
	/**
	 * When set, the animated view is this child of the row rather than the whole row, while the
	 * adapter position still comes from the row.
	 */
	private Integer childIndex=null;

	public SwipeToDismissListener(RecyclerView recyclerView, SwipeCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(recyclerView.getContext());
		touchSlop = vc.getScaledTouchSlop();
		// A fling must reach 16 times the platform minimum fling velocity before it can dismiss.
		flingThreshold = vc.getScaledMinimumFlingVelocity()*16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animDuration = recyclerView.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.recyclerView = recyclerView;
		this.callback = callback;
	}

	public void setTouchEnabled(boolean enabled) {
		touchDisabled = !enabled;
	}

	public void setChildIndex(Integer childIndex) {
		this.childIndex = childIndex;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View view, MotionEvent motionEvent) {
		if (viewWidth < 2)
			viewWidth = recyclerView.getWidth();
		switch (motionEvent.getActionMasked()) {
			case MotionEvent.ACTION_DOWN: {
				if (touchDisabled)
					return false;
				touchedView = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());
				if (touchedView != null) {
					downX = motionEvent.getRawX();
					downY = motionEvent.getRawY();
					touchedPosition = recyclerView.getChildAdapterPosition(touchedView);
					if (childIndex != null) {
						// The row must be a ViewGroup for this cast; if it has too few children,
						// the whole row moves instead.
						ViewGroup vg = (ViewGroup) touchedView;
						if (vg.getChildCount()>childIndex)
							touchedView = vg.getChildAt(childIndex);
					}
					// A row that cannot swipe is dropped here, so no tracker exists and every
					// later event of the gesture is ignored.
					if (callback.canSwipe(touchedPosition)) {
						velocityTracker = VelocityTracker.obtain();
						velocityTracker.addMovement(motionEvent);
					} else {
						touchedView = null;
					}
				}
				// Returns false so the press still reaches the normal click and scroll handling.
				return false;
			}
			case MotionEvent.ACTION_CANCEL: {
				if (velocityTracker == null)break;
				if (touchedView != null && swiping)
					touchedView.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null); // cancel
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				downX = 0;
				downY = 0;
				touchedView = null;
				touchedPosition = ListView.INVALID_POSITION;
				swiping = false;
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (velocityTracker == null)break;
				float deltaX = motionEvent.getRawX() - downX;
				velocityTracker.addMovement(motionEvent);
				velocityTracker.computeCurrentVelocity(1000);
				float velocityX = velocityTracker.getXVelocity(), absVelocityX = Math.abs(velocityX), absVelocityY = Math.abs(velocityTracker.getYVelocity());
				boolean dismiss = false, dismissRight = false;
				// Distance rule: on a 1080 px wide list, travel beyond 540 px dismisses toward the
				// side of travel.
				if (Math.abs(deltaX) > viewWidth/2f && swiping) {
					dismiss = true;
					dismissRight = deltaX > 0;
				} else if (flingThreshold <= absVelocityX && absVelocityX <= maxFlingVelocity && absVelocityY < absVelocityX && swiping) {
					// Fling rule: a fast, mostly horizontal fling dismisses only if it points the
					// same way as the travel, so dragging right and flinging back left keeps the
					// row.
					dismiss = (velocityX < 0) == (deltaX < 0);
					dismissRight = velocityTracker.getXVelocity() > 0;
				}
				if (dismiss && touchedPosition != ListView.INVALID_POSITION && touchedView != null) {
					// Local copies are taken because the fields are reset below, before the
					// animation ends.
					final View touchedView = this.touchedView;
					final int touchPos = touchedPosition;
					touchedView.animate().translationX(dismissRight ? viewWidth : -viewWidth).alpha(0).setDuration(animDuration).setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							dismissItem(touchedView, touchPos);
						}
					});
				} else {
					if (touchedView != null)
					touchedView.animate().translationX(0).alpha(1).setDuration(animDuration).setListener(null); // cancel
				}
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
				downX = 0;
				downY = 0;
				touchedView = null;
				touchedPosition = ListView.INVALID_POSITION;
				swiping = false;
				// Touch is re-enabled here; dismissItem turns it off again once the dismiss
				// animation ends.
				setTouchEnabled(true);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				if (velocityTracker == null || touchDisabled) {
					break;
				}
				velocityTracker.addMovement(motionEvent);
				float deltaX = motionEvent.getRawX() - downX;
				float deltaY = motionEvent.getRawY() - downY;
				// A swipe starts when horizontal travel passes the slop and vertical travel is
				// less than half of it, for example 40 px across with 15 px down.
				if (Math.abs(deltaX) > touchSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
					swiping = true;
					// Subtracting the slop keeps the row from jumping by the slop distance when
					// the swipe begins.
					slopOffset = deltaX > 0 ? touchSlop : -touchSlop;
					recyclerView.requestDisallowInterceptTouchEvent(true);
				}
				if (touchedView != null && swiping) {
					touchedView.setTranslationX(deltaX - slopOffset);
					// Fades out by half the width: on a 1000 px list, 250 px of travel gives alpha
					// 0.5.
					touchedView.setAlpha(Math.max(0f, Math.min(1f, 1f - 2f * Math.abs(deltaX) / viewWidth)));
					return true;
				}
				break;
			}
		}
		return false;
	}

	private void dismissItem(final View dismissedView, final int dismissPosition) {
		// Touch stays disabled until the view has been reset animDuration later.
		setTouchEnabled(false);
		touchedPosition = ListView.INVALID_POSITION;
		// onDismissed runs on the RecyclerView's thread with the position captured at ACTION_DOWN.
		recyclerView.post(() -> callback.onDismissed(recyclerView, dismissPosition));
		recyclerView.postDelayed(() -> {
			dismissedView.setAlpha(1f);
			dismissedView.setTranslationX(0f);
			setTouchEnabled(true);
		}, animDuration);
	}

	/**
	 * canSwipe decides per adapter position whether a gesture may start; onDismissed receives the
	 * list and that position.
	 */
	public interface SwipeCallback {
		boolean canSwipe(int position);

		void onDismissed(RecyclerView listView, int position);
	}
}
