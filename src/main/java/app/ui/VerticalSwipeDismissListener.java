/*
 * Drags the attached view along Y and either throws it off screen or springs it back.
 * SwipeCallback decides whether a gesture may start, gets its scrolling flag toggled around the
 * drag, and receives the dismissed view. A drag counts in one direction only: with downSwipeMode
 * true (the default), upward travel past the slop swipes and downward travel cancels it;
 * setDownSwipeMode(false) flips this and lowers the dismiss distance from 0.6 to 0.25 of the view
 * height. A VelocityTracker obtained on ACTION_DOWN gates all later handling.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Touch listener for vertical swipe-to-dismiss of the view it is attached to, reporting through a
 * SwipeCallback.
 */
public class VerticalSwipeDismissListener implements View.OnTouchListener {

	private final int touchSlop, flingThreshold, maxFlingVelocity;
	private final long animDuration;
	/**
	 * offsetY holds the current drag distance; it is added to every incoming event's location and
	 * reset to 0 when the gesture ends.
	 */
	private float dismissRatio = 0.6f, downX, downY, offsetY;
	private boolean downSwipeMode = true, swiping;
	private final SwipeCallback callback;
	private int slopOffset;
	private VelocityTracker velocityTracker;

	public VerticalSwipeDismissListener(Context context, SwipeCallback callback) {
		ViewConfiguration vc = ViewConfiguration.get(context);
		touchSlop = vc.getScaledTouchSlop();
		flingThreshold = vc.getScaledMinimumFlingVelocity() * 16;
		maxFlingVelocity = vc.getScaledMaximumFlingVelocity();
		animDuration = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
		this.callback = callback;
	}

	private void finishDismiss(final View view) {
		// Clears the listener so the finished animation does not call back a second time.
		view.animate().setListener(null);
		callback.setScrollingEnabled(false);
		final Object tag = view.getTag();
		// A non-null tag must be an Integer and becomes the reported position, and the touch
		// listener is then detached; without a tag, 0 is reported and the listener stays attached.
		if (tag != null) {
			view.setOnTouchListener(null);
			callback.onSwipeDismissed(view, (int) tag);
		} else {
			callback.onSwipeDismissed(view, 0);
		}
	}

	public void setDownSwipeMode(boolean downMode) {
		downSwipeMode = downMode;
		if (downMode) {
			dismissRatio = 0.6f;
		} else {
			dismissRatio = 0.25f;
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(final View view, MotionEvent event) {
		event.offsetLocation(0, offsetY);
		final int vh = view.getHeight();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getRawX();
				downY = event.getRawY();
				// If the callback refuses, no tracker exists, so MOVE, UP and CANCEL do nothing
				// for this gesture.
				if (callback.canStartSwipe()) {
					velocityTracker = VelocityTracker.obtain();
					velocityTracker.addMovement(event);
					callback.setScrollingEnabled(false);
				}
				return false;

			case MotionEvent.ACTION_UP: {
				if (velocityTracker != null) {
					float deltaY = event.getRawY() - downY;
					velocityTracker.addMovement(event);
					velocityTracker.computeCurrentVelocity(1000);
					float yVel = velocityTracker.getYVelocity(), absYVel = Math.abs(yVel), absXVel = Math.abs(velocityTracker.getXVelocity());
					boolean dismiss = false, dismissDown = false;
					// Distance rule: with a 2000 px tall view, travel past 1200 px dismisses at
					// ratio 0.6, or past 500 px at ratio 0.25. Otherwise a fast, mostly vertical
					// fling dismisses only when it points the same way as the travel.
					if (Math.abs(deltaY) > dismissRatio * vh && swiping) {
						dismiss = true;
						dismissDown = deltaY > 0;
					} else if (flingThreshold <= absYVel && absYVel <= maxFlingVelocity && absYVel > absXVel && swiping) {
						dismiss = (yVel < 0) == (deltaY < 0);
						dismissDown = velocityTracker.getYVelocity() > 0;
					}
					// A view that is not swiping and was not dismissed is left alone, because an
					// opposite-direction move has already reset it.
					if (dismiss) {
						view.animate().translationY(dismissDown ? vh : -vh).alpha(0).setDuration(animDuration).setListener(
								new AnimatorListenerAdapter() {
									@Override
									public void onAnimationEnd(Animator anim) {
										finishDismiss(view);
									}
								}
						);
					} else if (swiping) {
						// Reset the animation
						view.animate().translationY(0).alpha(1).setDuration(animDuration).setListener(resetListener);
					}
					velocityTracker.recycle();
					velocityTracker = null;
					offsetY = downX = downY = 0;
					swiping = false;
				}
				return false;
			}

			case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					view.animate().translationY(0).alpha(1).setDuration(animDuration).setListener(resetListener);
					velocityTracker.recycle();
					velocityTracker = null;
					offsetY = downX = downY = 0;
					swiping = false;
				}
				return false;

			case MotionEvent.ACTION_MOVE:
				if (velocityTracker != null) {
					velocityTracker.addMovement(event);
					float deltaX = event.getRawX() - downX;
					float deltaY = event.getRawY() - downY;
					// Movement in the blocked direction ends any swipe and puts the view back at
					// rest.
					if ((downSwipeMode ? deltaY > 0 : deltaY < 0)) { // if scrolling opposite direction, don't intercept
						swiping = false;
						callback.setScrollingEnabled(false);
						if (view.getTranslationY() != 0) { // reset
							view.setTranslationY(0);
							view.setAlpha(1);
						}
					} else if ((downSwipeMode ? deltaY < -touchSlop : deltaY > touchSlop) && Math.abs(deltaY) > Math.abs(deltaX) / 2) {
						// A swipe also needs vertical travel above half the horizontal travel, so
						// mostly sideways drags never start one.
						swiping = true;
						// With slop 8 and an upward drag of -30, the translation is -22, so the
						// view does not jump by the slop.
						slopOffset = downSwipeMode ? -touchSlop : touchSlop;
						view.getParent().requestDisallowInterceptTouchEvent(true);
					}
					if (swiping) {
						offsetY = deltaY;
						view.setTranslationY(deltaY - slopOffset);
						// Fades to zero at two-thirds of the height: with vh 1200, 400 px of
						// travel gives alpha 0.5.
						view.setAlpha(Math.max(0f, Math.min(1f, 1f - 1.5f * Math.abs(deltaY) / vh)));
						callback.setScrollingEnabled(true);
						return true;
					}
				}
				return false;

			default:
				return false;
		}
	}

	/**
	 * Shared by the spring-back paths to switch scrolling off once the view is back at rest.
	 */
	private final AnimatorListenerAdapter resetListener = new AnimatorListenerAdapter() {
		@Override
		public void onAnimationEnd(Animator animation) {
			callback.setScrollingEnabled(false);
		}
	};

	/**
	 * canStartSwipe gates each gesture; setScrollingEnabled is true only while a drag is shown;
	 * onSwipeDismissed receives the view and its tag position or 0.
	 */
	public interface SwipeCallback {
		boolean canStartSwipe();

		void setScrollingEnabled(boolean enabled);

		void onSwipeDismissed(View view, int position);
	}
}
