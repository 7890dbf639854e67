/*
 * Shows a view as a modal popup by adding a full-window scrim layout to the activity's decor view,
 * with the content inside a container that tracks the bounds of the tabLayout view. Callers set
 * content, gravity, margins, width and scrim colour, then call show. Back presses and scrim taps
 * go through dismissOutside when cancelable, and both dismiss paths end in hide, which removes the
 * back callback, the keyboard and the layout. A static flag shared by all instances records
 * whether a popup is showing.
 */
package app.ui2;

import app.ui.Settings;

import app.popupmenu.PopupLayout;

import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class PopupOverlay {
    /**
     * Static, so it reflects the last show or dismiss of any instance, not whether this one is
     * attached.
     */
    private static boolean sShowing;
    public static boolean isShowing() {
        return sShowing;
    }

    private final FrameLayout decorView;
    private final ViewGroup anchorView;
    private final ComponentActivity activity;
    /**
     * Full-window scrim that catches outside taps and reports size changes so the container can
     * follow the anchor.
     */
    private final SizeChangeLayout overlayLayout;
    private final FrameLayout contentContainer;
    /**
     * consumeTouch decides whether touches on the content stop there; it is false for ScrollView
     * content so the scroll view still receives its drags.
     */
    private boolean consumeTouch, cancelable = true;
    /**
     * touchCancelled lets show skip cancelTouch when it was already called; shown lets
     * setContentWidth resize the attached content.
     */
    private boolean touchCancelled = false, shown;
    private InputMethodManager inputMethodManager;
    private PopupLayout.OnDismissListener dismissListener, outsideDismissListener;
    private View contentView;
    private int bottomMargin = 0, width, topMargin = 0, gravity = Gravity.CENTER;
    private Integer backgroundColor;
    private View.OnLayoutChangeListener layoutChangeListener;

    public PopupOverlay(Context context) {
        this.activity = (ComponentActivity) context;
        decorView = (FrameLayout) activity.getWindow().getDecorView();
        anchorView = activity.findViewById(R.id.tabLayout);
        overlayLayout = new SizeChangeLayout(activity);
        contentContainer = new FrameLayout(activity);
        width = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Removes the listener, back callback and keyboard before taking the scrim out of the decor
     * view.
     */
    private void hide() {
        if (layoutChangeListener != null) {
            anchorView.removeOnLayoutChangeListener(layoutChangeListener);
            layoutChangeListener = null;
        }
        backCallback.remove();
        toggleKeyboard(false);
        if (overlayLayout.getParent() != null) decorView.removeView(overlayLayout);
    }
    /**
     * Added to the dispatcher on each show; while not cancelable it still takes back presses, so
     * the activity does not handle them during the popup.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (cancelable) dismissOutside();
        }
    };

    /**
     * Window position of v's content area, e.g. a view at window (0, 200) with top padding 16
     * gives (0, 216).
     */
    private int[] getLocationOffset(View v) {
        int[] location = new int[2];
        v.getLocationInWindow(location);
        location[0] += v.getPaddingLeft();
        location[1] += v.getPaddingTop();
        return location;
    }

    // ── size update ──────────────────────────────────────────────────────────
    private void updateContainerSize() {
        // Skips all work, including the margin update, when the container already has the padded
        // anchor size.
        int width = anchorView.getWidth() - anchorView.getPaddingLeft() - anchorView.getPaddingRight();
        int height = anchorView.getHeight() - anchorView.getPaddingTop() - anchorView.getPaddingBottom();
        if (width == contentContainer.getWidth() && height == contentContainer.getHeight()) return;

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) contentContainer.getLayoutParams();
        // The first call creates the params; later calls reuse and change them.
        if (params == null) params = new FrameLayout.LayoutParams(width, height);
        else {
            params.width = width;
            params.height = height;
        }
        int[] temp = getLocationOffset(anchorView);
        params.setMarginStart(temp[0]);
        params.topMargin = temp[1];
        contentContainer.setLayoutParams(params);
    }

    public void setOnDismissListener(PopupLayout.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setTopMargin(int margin) {
        topMargin = margin;
    }
    /**
     * Places the content at the top centre, 45dp below the container top.
     */
    public void positionTop() {
        setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        setTopMargin(Settings.dpToPx(45f));
    }

    public void setVisibility(int visibility) {
        overlayLayout.setVisibility(visibility);
    }
    // ── show / dismiss ────────────────────────────────────────────────────────
    @SuppressLint("ClickableViewAccessibility")
    public void show() {
        sShowing = true;
        // Added on every show and removed in hide, so showing again after a dismiss keeps back
        // handling.
        activity.getOnBackPressedDispatcher().addCallback(backCallback);
        // cancelTouch also applies the scrim colour, so a caller invoking it before show must set
        // the colour first.
        if (!touchCancelled) cancelTouch();

        GeneralUtils.applyTypefaceToTextViews(contentView);
        // Reads the anchor's current size; a zero-size anchor leaves an empty container until the
        // scrim's first size change triggers this again.
        updateContainerSize();

        // Attach content view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = gravity;
        params.topMargin = topMargin;
        params.bottomMargin = bottomMargin;
        // Clearing first lets show run again on the same instance without adding the content
        // twice.
        contentContainer.removeAllViews();
        contentContainer.addView(contentView, params);

        // Build view hierarchy and attach
        overlayLayout.removeView(contentContainer);
        overlayLayout.addView(contentContainer);
        decorView.removeView(overlayLayout);
        decorView.addView(overlayLayout);
        // Shows the soft keyboard only if the content already holds a focused view; otherwise this
        // hides it.
        toggleKeyboard(true);

        // Listen to size changes via the SizeChangeLayout wrapper
        overlayLayout.setSizeChangeListener(changed -> updateContainerSize());

        // Consume content touches so they don't propagate to outside
        contentView.setOnTouchListener((view, event) -> consumeTouch);

        // Dismiss on outside tap
        overlayLayout.setOnTouchListener((view, event) -> {
            if (cancelable) dismissOutside();
            return true;
        });

        shown = true;
    }

    /**
     * Acts only while attached: hides, notifies the outside listener, then dismiss clears the
     * flag; the scrim is already detached by then, so the regular dismiss listener is not called.
     */
    public void dismissOutside() {
        if (overlayLayout.getParent() != null) {
            hide();
            if (outsideDismissListener != null) outsideDismissListener.onDismiss();
            dismiss();
        }
    }

    /**
     * Clears the static flag even when this popup was not attached.
     */
    public void dismiss() {
        sShowing = false;
        if (overlayLayout.getParent() != null) {
            hide();
            if (dismissListener != null) dismissListener.onDismiss();
        }
    }

    public final View getAnchorView() {
        return anchorView;
    }

    public final Context getActivity() {
        return activity;
    }

    public LayoutInflater getLayoutInflater() {
        return activity.getLayoutInflater();
    }

    public final String getString2(int resId) {
        return getActivity().getString(resId);
    }
    public void toggleKeyboard(boolean show) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        View view = contentView.findFocus();
        if (view != null && show) {
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } else {
            inputMethodManager.hideSoftInputFromWindow(contentView.getWindowToken(), 0);
        }
    }

    /**
     * Sends a synthetic ACTION_CANCEL to the activity so a gesture in progress under the popup
     * ends, then applies the scrim colour, resolving the default when none was set.
     */
    public void cancelTouch() {
        touchCancelled = true;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
        if (backgroundColor == null) setBackgroundColorRes(2131099749);
        overlayLayout.setBackgroundColor(backgroundColor);
    }
    public void setBackgroundColorRes(@ColorRes int res) {
        backgroundColor = activity.getResources().getColor(res);
    }

    /** Night mode: a darker scrim behind the popup (70% black) so the dimmed page does not glare. */
    public void applyNightStyle() {
        backgroundColor = 0xB3000000;
    }

    /** Day: the default scrim colour (resource 2131099749), chosen when the popup is shown. */
    public void applyDayStyle() {
        backgroundColor = null;
    }

    public void setBottomMargin(int bottomMargin) {
        this.bottomMargin = bottomMargin;
    }
    public void positionBottom() {
        setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // The footer offset is reduced by 45dp only when the bar is shown (not translated away) and combined mode is off.
        // Example: offset 300px, 45dp at density 3 is 135px, giving 165px.
        setBottomMargin(FooterBehavior.getBottomPadding()-(MainActivity.bottomCombined||MainActivity.getInstance().viewBinding.softKey.getTranslationY()!=0?0:Settings.dpToPx(45f)));
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }
    /**
     * Must be called before show, which uses the content view directly.
     */
    public void setContent(@NonNull View contentView) {
        this.contentView = contentView;
        consumeTouch = !(contentView instanceof ScrollView);
    }
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }
    /**
     * Before show, the width is only stored for the params show builds; after show, it is also
     * written to the attached content's params.
     */
    public void setContentWidth(int width) {
        this.width = width;
        if (shown) {
            contentView.getLayoutParams().width = width;
            contentView.requestLayout();
        }
    }

    public void setOutsideDismissListener(PopupLayout.OnDismissListener outsideDismissListener) {
        this.outsideDismissListener = outsideDismissListener;
    }
}
