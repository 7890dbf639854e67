/*
 * Shows a short message view inside a parent ViewGroup. The Snackbar posts itself as a delayed
 * Runnable, so after duration ms run fades the view out and removes it. It uses one of three
 * layouts: plain text, a layout with action and close views, or a persistent layout that also
 * dismisses on tap and on swipe, used by forGroup and createOverlay. createOverlay adds a
 * full-screen FrameLayout to the window decor, and removal tears it down again. The dismiss
 * callback runs at fade start in run, or from dismiss if no fade has started; cancel drops it.
 */
package app.ui2;

import app.ui.Settings;
import app.ui.VerticalSwipeDismissListener;

import app.shared.ColorFilterHelper;
import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.NightMode;

import ui.binding.DownloadItemBinding;
import ui.binding.SnackbarDismissBinding;
import ui.binding.TextBinding;

public class Snackbar implements Runnable {
    private final View view;
    private final TextView messageText;
    private final ViewGroup parentView;
    private View actionView;
    private View closeView;
    private final Context context;
    private View.OnClickListener actionListener;
    private Runnable dismissAction;
    /**
     * Delay in milliseconds between showing and the fade-out.
     */
    private int duration = 3500;
    private TextView secondaryText;
    /**
     * True only for views built by the private three-argument constructor; showPersistent chooses
     * its button wiring by it.
     */
    private boolean persistent = false;
    /**
     * Set when run starts the fade, so a dismiss after that does not run dismissAction a second
     * time.
     */
    private boolean fadeStarted = false;
    /**
     * Non-null only for createOverlay snackbars; it also switches applyBottomMargin to the
     * footer-based margin.
     */
    private FrameLayout containerLayout = null;

    public Snackbar(Context context) {
        // Uses the activity's decor view as parent and the text-only layout.
        this((ViewGroup) ((Activity) context).getWindow().getDecorView(), true);
    }

    /**
     * The view must already have margin params. Overlay snackbars sit above the footer;
     * others use the given margin.
     */
    private void applyBottomMargin(int defaultValue) {
        // Typeface and night filter are applied on every show.
        GeneralUtils.applyTypefaceToTextViews(view);

        ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        if (containerLayout != null) {
            // Above the app bar offset plus the footer height in combined mode, else 60dp.
            bottomParams.bottomMargin = FooterBehavior.getAppBarOffset() + (
                    MainActivity.bottomCombined ? FooterBehavior.getFooterHeight() : Settings.dpToPx(60));
        } else {
            bottomParams.bottomMargin = defaultValue;
        }
        // The color filter is applied only in night mode when dark mode is not forced.
        if(NightMode.isNightActive() && ! NightMode.isDarkForced()) {
            new ColorFilterHelper().applyCachedFilter(view, true);
        }
    }

    private void setupButtons(boolean dismiss, boolean action) {
        // Close removes the view and its pending fade at once, with no animation and no callback.
        // Action clicks the close view first, then calls the action listener.
        if(dismiss && closeView != null) {
            closeView.setOnClickListener(v -> {
                parentView.removeCallbacks(this);
                parentView.removeView(view);
            });
            closeView.setVisibility(View.VISIBLE);
        }
        if(action && actionView != null) {
            actionView.setVisibility(View.VISIBLE);
            actionView.setOnClickListener(v -> {
                if(closeView != null) closeView.performClick();
                if(actionListener != null) actionListener.onClick(v);
            });
        }
    }

    private void dismiss() {
        // Cancels the pending fade before removing the view, so run does not fire afterwards.
        parentView.removeCallbacks(this);
        parentView.removeView(view);
        removeContainer();
        if (dismissAction != null && !fadeStarted) dismissAction.run();
    }

    private void removeContainer() {
        // Safe to call repeatedly: the container is detached only while it still has a parent.
        if (containerLayout != null && containerLayout.getParent() != null) {
            ((ViewGroup) containerLayout.getParent()).removeView(containerLayout);
        }
    }

    public Snackbar(ViewGroup parentView) {
        this(parentView, false);
    }

    @SuppressLint("ClickableViewAccessibility")
    public Snackbar(ViewGroup parentView, boolean customLayout) {
        this.parentView = parentView;
        context = parentView.getContext();

        if (customLayout) {
            TextBinding binding = TextBinding.inflate(
                    LayoutInflater.from(context), parentView, false);
            view = binding.getRoot();
            messageText = binding.label;
        } else {
            DownloadItemBinding binding = DownloadItemBinding.inflate(
                    LayoutInflater.from(context), parentView, false);
            view = binding.getRoot();
            messageText = binding.fileNameText;
            actionView = binding.sizeText;
            closeView = binding.thumbnail;
            secondaryText = binding.statusText;
        }
        // Consumes every touch so taps on the message do not reach the views underneath.
        view.setOnTouchListener((v, event) -> true);
    }

    public static Snackbar forGroup(ViewGroup parentView) {
        // The persistent layout dismisses on tap and is laid out in the given group.
        return new Snackbar(parentView, false, true);
    }

    public static Snackbar createOverlay(Context context) {
        FrameLayout rootView = (FrameLayout) ((Activity) context).getWindow().getDecorView();
        FrameLayout containerLayout = new FrameLayout(context);
        containerLayout.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The container is left non-clickable, so touches outside the snackbar pass to the
        // activity below.
        containerLayout.setClickable(false);
        rootView.addView(containerLayout);
        Snackbar snackbar = new Snackbar(containerLayout, false, true);
        snackbar.containerLayout = containerLayout;
        return snackbar;
    }

    public void cancel() {
        // Stops the view, its pending fade and its container without animation, and nulls the
        // callback so it never runs.
        view.clearAnimation();
        parentView.removeCallbacks(this);
        parentView.removeView(view);
        removeContainer();
        dismissAction = null;
    }

    public void show(String message) {
        showAt(message, Gravity.BOTTOM);
    }
    public void showAt(String message, int gravity) {
        // The default bottom margin is an eighth of the parent's height; for example, a 1600px
        // parent gives 200px.
        applyBottomMargin(parentView.getHeight() / 8);

        messageText.setText(message);
        // Passing false leaves the action and close views as the layout defines them.
        setupButtons(false, false);

        ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity =
                Gravity.CENTER_HORIZONTAL | gravity;
        parentView.addView(view);
        parentView.postDelayed(this, duration);
    }

    public void setAlpha(float alpha) {
        view.setAlpha(alpha);
    }

    public void setActionListener(View.OnClickListener listener) {
        actionListener = listener;
    }

    @Override
    public void run() {
        // The callback runs when the fade begins, not after it; the view is only removed in
        // onAnimationEnd.
        fadeStarted = true;
        if (dismissAction != null) {
            dismissAction.run();
        }
        Animation fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                parentView.removeView(view);
                removeContainer();
            }

            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        view.startAnimation(fadeOut);
    }

    public void setActionText(String text) {
        // Ignored when there is no action view, as in the text-only layout.
        if (actionView instanceof TextView) {
            ((TextView) actionView).setText(text);
        }
    }

    public void setDismissCallback(Runnable callback) {
        dismissAction = callback;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    @SuppressLint("ClickableViewAccessibility")
    private Snackbar(ViewGroup parentView, boolean customLayout, boolean dismissLayout) {
        this.parentView = parentView;
        context = parentView.getContext();
        // Marks the view as persistent, so showPersistent uses swipe and tap dismissal instead of
        // the close button.
        persistent = true;

        SnackbarDismissBinding binding = SnackbarDismissBinding.inflate(
                LayoutInflater.from(context), parentView, false);
        view = binding.getRoot();
        messageText = binding.messageText;
        actionView = binding.actionButton;
        // A tap goes through dismiss, which runs the callback because no fade has started.
        view.setOnClickListener(v -> dismiss());
        view.setOnTouchListener(null);
    }

    public void showPersistent(String message) {
        // The bottom inset minus 12dp is used only when there is no overlay container.
        applyBottomMargin(FooterBehavior.bottomInset - Settings.dpToPx(12));

        // A null or empty message hides the text view rather than showing blank text.
        if (message != null && ! message.isEmpty()) {
            messageText.setText(message);
        } else {
            messageText.setVisibility(View.GONE);
        }

        if (!persistent) {
            setupButtons(true, true);
        } else {
            if (actionView != null) {
                actionView.setVisibility(View.VISIBLE);
                actionView.setOnClickListener(v -> {
                    // Clears the callback before dismiss, so an action tap calls only the action
                    // listener.
                    dismissAction = null;
                    dismiss();
                    if (actionListener != null) actionListener.onClick(v);
                });
            }
            view.setOnTouchListener(new VerticalSwipeDismissListener(context, new VerticalSwipeDismissListener.SwipeCallback() {
                @Override public boolean canStartSwipe() { return true; }
                @Override public void setScrollingEnabled(boolean canScroll) { /* no-op */ }
                @Override public void onSwipeDismissed(View view, int direction) {
                    dismiss();
                }
            }));
        }

        // Reset so that a dismiss after reshowing runs the callback again.
        fadeStarted = false;
        parentView.addView(view);
        // Even persistent snackbars fade out after duration.
        parentView.postDelayed(this, duration);
    }
}
