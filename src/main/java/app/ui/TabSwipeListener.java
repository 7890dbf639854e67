/*
 * Lets the user drag horizontally across the page to move to the previous or next tab. A down
 * event starts a VelocityTracker only if the callback allows swiping and the URL field is not
 * focused. A mostly horizontal move beyond the touch slop turns on swiping; on the first such move
 * the source and target tabs are resolved, and afterwards both containers follow the finger. On
 * up, the swipe completes when the drag passes half of swipeDistance or a fling points the same
 * way as the drag; otherwise animateBack returns both views. finishSwipe then reports the target
 * position to the SwipeCallback. An optional touch delegate sees every event first and can consume
 * it.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.WebTabFragment;

public class TabSwipeListener implements View.OnTouchListener {
    private final MainActivity activity = MainActivity.getInstance();
    private final SwipeCallback callback;
    private final int touchSlop;
    private final int flingThreshold;
    private final int maxFlingVelocity;
    private final long animDuration;
    /**
     * Static, so it is shared by every instance; any value below 2 counts as unset and is replaced
     * in onTouch by leftFrame's width.
     */
    private static int swipeDistance = 1;
    private VelocityTracker velocityTracker;
    private float downX;
    private float downY;
    private boolean swiping;
    private boolean swipeStarted;
    /**
     * Drag distance of the latest move, added to each incoming event's location and reset to 0
     * when the gesture ends.
     */
    private float offsetX;
    /**
     * Plus or minus touchSlop, so the current view starts from 0 where the swipe was recognised
     * instead of jumping by the slop; with slop 24 and dx 30 the view sits at 6.
     */
    private int slopOffset;
    private View currentView;
    private View adjacentView;
    private BaseTab targetTab;
    private WebTabFragment sourceTab;
    private VerticalSwipeDismissListener touchDelegate;

    public TabSwipeListener(SwipeCallback callback) {
        ViewConfiguration config = ViewConfiguration.get(activity);
        touchSlop = config.getScaledTouchSlop();
        // Works out to 16 times the minimum fling velocity; a minimum of 50 px/s gives
        // 1000f*16*50/1000 = 800 px/s.
        flingThreshold = (int) (1000f * 16 * config.getScaledMinimumFlingVelocity()/1000);
        maxFlingVelocity = config.getScaledMaximumFlingVelocity();
        animDuration = MainActivity.getInstance().getResources().getInteger(android.R.integer.config_shortAnimTime);
        this.callback = callback;
    }

    /**
     * The adjacent view slides back off screen on the side it already sits on, and the current
     * view returns to 0. When the current view's animation ends, the onSelectionChanged(true) made
     * at swipe start is reversed and the tab manager's show and hide actions are queued and run.
     */
    private void animateBack() {
        adjacentView.animate()
                .translationX(adjacentView.getTranslationX() < 0 ? -swipeDistance : swipeDistance)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (targetTab != null) {
                            adjacentView.setTranslationX(0);
                        }
                    }
                });
        currentView.animate()
                .translationX(0)
                .setDuration(animDuration)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (targetTab != null && sourceTab != null) {
                            if (targetTab.getPosition() != MainActivity.tabManager.getCurrentId()) {
                                targetTab.onSelectionChanged(false);
                                MainActivity.tabManager.queueShow(targetTab);
                                if (sourceTab.isSwipeEnabled()) MainActivity.tabManager.queueHide(sourceTab);
                                MainActivity.tabManager.runActions();
                                if (activity.viewBinding.scrollBar.getVisibility() == View.VISIBLE)
                                    activity.viewBinding.scrollBar.setVisibility(View.INVISIBLE);
                                sourceTab.getCurrentWebView().onResume();
                            }
                        }
                    }
                });
    }

    /**
     * Runs once the current view has slid fully off. It resets that view's translation, clears the
     * target's selection flag, re-enables touch on swipeRefresh and reports the target position to
     * the callback.
     */
    private void finishSwipe() {
        if (sourceTab != targetTab) {
            MainActivity.tabManager.queueShow(sourceTab);
            MainActivity.tabManager.runActions();
        }
        currentView.setTranslationX(0);
        targetTab.onSelectionChanged(false);
        activity.viewBinding.swipeRefresh.setDisallowTouch(false);
        int position = targetTab.getPosition();
        callback.onTabSwiped(position);
    }

    /**
     * Affects all instances; a value below 2 is replaced by leftFrame's width on the next touch.
     */
    public static void setSwipeDistance(int swipeDistance) {
        TabSwipeListener.swipeDistance = swipeDistance;
    }

    public void setTouchDelegate(VerticalSwipeDismissListener touchDelegate) {
        this.touchDelegate = touchDelegate;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouch(View v, MotionEvent event) {
        // When the delegate consumes an event, no swipe tracking is done for it.
        if (touchDelegate != null && touchDelegate.onTouch(v, event))
            return true;

        event.offsetLocation(offsetX, 0);
        // If leftFrame's width is still 0, the value stays below 2 and the width is read again on
        // the next event.
        if (swipeDistance < 2) swipeDistance = MainActivity.getInstance().viewBinding.leftFrame.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                downX = event.getRawX();
                downY = event.getRawY();
                // Without a tracker the MOVE, UP and CANCEL cases do nothing, so a gesture that
                // begins while the URL field is focused or swiping is refused is ignored entirely.
                if (callback.canSwipe()) {
                    if (!activity.viewBinding.urlField.isFocused()) {
                        velocityTracker = VelocityTracker.obtain();
                        velocityTracker.addMovement(event);
                    }
                    swipeStarted = false;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (velocityTracker == null) {
                    break;
                }
                velocityTracker.addMovement(event);
                float dx = event.getRawX() - downX;
                float dy = event.getRawY() - downY;
                // Example with slop 24: dx 40 and dy 15 qualifies, because 15 is under 40/2, but
                // dy 25 does not. Once set, swiping stays true for the rest of the gesture, and
                // the parent is told not to intercept.
                if (Math.abs(dx) > touchSlop && Math.abs(dy) < Math.abs(dx) / 2) {
                    swiping = true;
                    slopOffset = (dx > 0) ? touchSlop : -touchSlop;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                }

                if (!swiping) break;
                // Setup runs once per gesture, so the direction is fixed by the sign of dx on the
                // first swiping move: right goes to the previous id, left to the next.
                if (!swipeStarted) {
                    swipeStarted = true;
                    int target;
                    if (dx > 0f){
                        target = MainActivity.tabManager.getPrevId();
                    } else {
                        target = MainActivity.tabManager.getNextId();
                    }
                    sourceTab = MainActivity.tabManager.getCurrentBrowserPage();
                    targetTab = MainActivity.tabManager.getTypedPage(target);
                    currentView = sourceTab.getContainer2();
                    adjacentView = targetTab.getContainer2();
                    // A target with no container is loaded and fetched again; if it still has
                    // none, the gesture is abandoned before swipeRefresh is disabled.
                    if (adjacentView == null) {
                        targetTab.load(true, false); MainActivity.tabManager.runActions();
                        targetTab = MainActivity.tabManager.getTypedPage(target);
                        if (targetTab != null) adjacentView = targetTab.getContainer2();
                        if (adjacentView == null) {
                            swiping = swipeStarted = false;
                            velocityTracker.recycle();
                            velocityTracker = null;
                            return false;
                        }
                    }

                    activity.viewBinding.swipeRefresh.setDisallowTouch(true);
                    // A zero-velocity flingScroll call is made on the source page before the views
                    // start moving.
                    sourceTab.getCurrentWebView().flingScroll(0, 0);
                    targetTab.onSelectionChanged(true);
                    MainActivity.tabManager.queueHide(targetTab);
                    MainActivity.tabManager.runActions();
                }
                offsetX = dx;
                // With swipeDistance 1080, slop 24 and dx 200, the current view sits at 176 and
                // the adjacent view at -1080+176 = -904, so its right edge meets the current
                // view's left edge.
                currentView.setTranslationX(dx - slopOffset);
                adjacentView.setTranslationX((dx > 0 ? -swipeDistance : swipeDistance) + currentView.getTranslationX());
                return true;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A cancel only animates back if the swipe had started, then resets all gesture
                // state.
                if (velocityTracker == null) break;
                if (swipeStarted) {
                    animateBack();
                }
                activity.viewBinding.swipeRefresh.setDisallowTouch(false);
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = downY = downX = 0;
                swiping = swipeStarted = false;
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (velocityTracker == null) {
                    break;
                }

                float dx = event.getRawX() - downX;
                boolean swipingRight;
                boolean swipingDirection;
                velocityTracker.addMovement(event);
                // Velocities are in pixels per second, matching flingThreshold and
                // maxFlingVelocity.
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX = velocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(velocityTracker.getYVelocity());

                // Complete the swipe when dragged past half the width or flung along the drag direction
                if (Math.abs(dx) > swipeDistance / 2f && swiping) {
                    swipingRight = dx > 0;
                    swipingDirection = true;
                } else if (flingThreshold <= absVelocityX && absVelocityX <= maxFlingVelocity
                        && absVelocityY < absVelocityX && swiping) {
                    boolean allowSwipe = (velocityX < 0) == (dx < 0);
                    swipingRight = velocityTracker.getXVelocity() > 0;
                    swipingDirection = allowSwipe;
                } else {
                    swipingRight = false;
                    swipingDirection = false;
                }

                if (swipeStarted) {
                    if (swipingDirection) {
                        // The adjacent view slides to 0 while the current view leaves on the drag
                        // side; finishSwipe waits for the current view's animation to end.
                        adjacentView.animate().translationX(0).setDuration(animDuration)
                                .setListener(null);
                        currentView.animate().translationX(swipingRight ? swipeDistance : -swipeDistance)
                                .setDuration(animDuration)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        finishSwipe();
                                    }
                                });
                    } else if(swiping) {
                        animateBack();
                    }
                }
                // This cleanup runs on every tracked up event, but the tab and view fields the
                // running animations read are not cleared.
                activity.viewBinding.swipeRefresh.setDisallowTouch(false);
                velocityTracker.recycle();
                velocityTracker = null;
                offsetX = downY = downX = 0;
                swiping = swipeStarted = false;
                break;
            }
        }
        // Down and up events are never consumed here, so the view still receives them.
        return false;
    }

    /**
     * canSwipe is checked on each down event; onTabSwiped receives the target tab's position after
     * a completed swipe.
     */
    public interface SwipeCallback {
        boolean canSwipe();
        void onTabSwiped(int position);
    }

}
