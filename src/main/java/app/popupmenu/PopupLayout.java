/*
 * Shows a popup as a full-window overlay added to the activity's decor view, with a content view
 * positioned by translation next to an anchor view. show registers a back callback, computes the
 * position, attaches the content and overlay, and installs a touch listener; dismiss undoes the
 * attachment and notifies the listener. setWidth, setHeight and setContentView must be called
 * before show, since updatePosition reads them. Layout size changes re-run positioning while the
 * popup has been shown.
 */
package app.popupmenu;

import net.belvavio.browser.R;

import app.ui.Settings;

import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

public class PopupLayout extends FrameLayout {
    /**
     * The constructor casts the context, so it must be a ComponentActivity whose layout has a
     * content_container view.
     */
    private final ComponentActivity activity;
    private final FrameLayout decorView;
    private final View contentContainer;
    /**
     * Enabled from creation; it is added to the dispatcher in show, so back closes the popup
     * before other handlers.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            dismiss();
        }
    };
    private View contentView;
    private OnDismissListener dismissListener;
    private int gravity;
    private int popupWidth;
    private int popupHeight;
    private View anchorView;
    private boolean shown;

    public PopupLayout(Context context) {
        super(context);
        activity = (ComponentActivity) context;
        decorView = (FrameLayout) (activity.getWindow().getDecorView());
        contentContainer = activity.findViewById(R.id.content_container);
    }

    private int[] getScreenLocation(View view) {
        int[] result = new int[2];
        view.getLocationOnScreen(result);
        return result;
    }

    /**
     * Uses screen coordinates from getLocationOnScreen, clamping the popup inside
     * content_container minus its padding. LTR example: container at x=0, width 1080, anchor at
     * x=900 with START gravity gives popupRight 900; a 500px popup overflows (1080 < 1400), so it
     * moves to 580.
     */
    private void updatePosition() {
        int[] containerPos = getScreenLocation(contentContainer);

        int[] anchorPos = getScreenLocation(anchorView);

        int containerWidth = contentContainer.getWidth() -
            contentContainer.getPaddingLeft() - contentContainer.getPaddingRight();
        int containerHeight = contentContainer.getHeight() -
            contentContainer.getPaddingTop() - contentContainer.getPaddingBottom();

        int containerTop = containerPos[1] + contentContainer.getPaddingTop();
        int containerBottom = containerPos[1] + contentContainer.getHeight() -
            contentContainer.getPaddingBottom();
        int containerLeft = containerPos[0] + contentContainer.getPaddingLeft();
        int containerRight = containerPos[0] + contentContainer.getWidth() -
            contentContainer.getPaddingRight();

        int relativeLeft = anchorPos[0];
        int relativeTop = anchorPos[1];

        int offsetX = 0;
        int offsetY = anchorPos[1];

        // CENTER_HORIZONTAL is matched exactly, while END and BOTTOM are tested as bits, so
        // combined gravities can set both axes.
        if (gravity == Gravity.CENTER_HORIZONTAL) {
            offsetX = anchorView.getWidth() / 2;
        } else if ((gravity & Gravity.END) == Gravity.END) {
            offsetX = anchorView.getWidth();
        }

        if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            offsetY += anchorView.getHeight();
        }

        int popupRight;

        if (!LocaleUtils.isRtl()) {
            popupRight = relativeLeft + offsetX;
        } else {
            popupRight = relativeLeft - offsetX;
        }

        // These clamps overwrite the fields, so a later re-layout starts from the already clipped
        // size.
        popupWidth = Math.min(popupWidth, containerWidth);
        popupHeight = Math.min(popupHeight, containerHeight);

        if (!LocaleUtils.isRtl()) {
            if (containerRight < popupRight + popupWidth) {
                popupRight = containerRight - popupWidth;
                popupRight = Math.max(popupRight, containerLeft);
            }
        } else {
            // in RTL layouts the horizontal translation is measured as a negative offset
            int right = Math.min(-(containerPos[0] + containerWidth -
                popupWidth - popupRight), -containerLeft);
            if (-containerWidth > right - popupWidth) {
                popupRight = -containerWidth + popupWidth;
            } else
                popupRight = right;
        }

        // show above the anchor when there is no room below it
        int popupTop;
        // Anchor at y=200 with a 480px popup and containerBottom 2000: 680 fits, so the top stays
        // 200.
        if (offsetY + popupHeight > containerBottom) {
            popupTop = relativeTop - popupHeight;
        } else {
            popupTop = offsetY;
        }
        // After choosing a side, the top is pulled inside the container and the height cut so the
        // bottom also fits.
        popupTop = Math.max(popupTop, containerTop);
        if (popupTop + popupHeight > containerBottom)
            popupHeight = containerBottom - popupTop;

        ViewGroup.LayoutParams lp = new LayoutParams(popupWidth, popupHeight);
        contentView.setLayoutParams(lp);
        contentView.setTranslationX(popupRight);
        contentView.setTranslationY(popupTop);
    }

    public void dismiss() {
        // The parent check makes repeat calls do nothing, so the listener fires once per show.
        if (getParent() != null) {
            backCallback.remove();
            decorView.removeView(this);
            if (dismissListener != null)
                dismissListener.onDismiss();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(View anchorView, int gravity) {
        this.anchorView = anchorView;
        this.gravity = gravity;
        shown = true;

        activity.getOnBackPressedDispatcher().addCallback(backCallback);

        // Position is set before attaching so the first frame already has the content in place.
        updatePosition();

        if (contentView != null) {
            addView(contentView);
        }

        decorView.addView(this);

        // Touches the content does not consume reach this full-window layout and close the popup.
        setOnTouchListener((v, ev) -> {
            dismiss();
            return true;
        });
    }

    public View getTargetView() {
        return anchorView;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so positioning reads the anchor and container after the layout pass has finished.
        if (shown)
            post(this::updatePosition);
    }

    public void setContentView(View view) {
        contentView = view;
        view.setElevation(Settings.dpToPx(10));
    }

    public void setHeight(int height) {
        popupHeight = height;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setWidth(int width) {
        // Widths under 180dp are raised to 180dp; updatePosition may still shrink them to the
        // container.
        popupWidth = Math.max(width, Settings.dpToPx(180));
    }

    public interface OnDismissListener {
        void onDismiss();
    }
}
