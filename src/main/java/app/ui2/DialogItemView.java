/*
 * Holds dialog settings (title, message, button texts and listeners, checkboxes, icon, custom and
 * extra views) in fields until cancelTouch inflates ScrollOptionsBinding. cancelTouch hands the
 * binding's root, or a detached inner group, to the PopupOverlay base through setContent and then
 * calls bindViews, which copies those fields onto the views. Setters for title, message, ellipsize
 * and button text also update the view directly once it exists, so they work before or after
 * inflation. The other settings are read only in bindViews and must be set before cancelTouch.
 * After binding, callers read checkbox state and views back through the getters.
 */
package app.ui2;

import app.ui.Settings;

import app.popupmenu.PopupLayout;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import ui.binding.ScrollOptionsBinding;

public class DialogItemView extends PopupOverlay {
    /**
     * When set, bindViews shows the arrow image and attaches this listener to it.
     */
    private View.OnClickListener extraClickListener = null;
    private String message;

    /**
     * Boxed so that null means no icon is shown.
     */
    private Integer iconRes;
    private String title = null;
    private boolean hideTitle;
    private String firstButtonText;
    private String secondButtonText;
    private View customView;
    private View.OnClickListener secondClickListener;
    private View.OnClickListener firstClickListener;
    private boolean hideButtons;
    private String secondCheckBoxText;
    private String firstCheckBoxText;
    /**
     * Null until cancelTouch inflates the layout; every inflation replaces it.
     */
    private ScrollOptionsBinding binding;
    /**
     * The binding's layoutRow; custom, extra and prepended views all go into it, so it must exist
     * before addViewFirst is called.
     */
    private LinearLayout contentLayout;
    private CheckBox secondCheckBox;
    private CheckBox firstCheckBox;
    /**
     * The first button is bound to binding.labelText and the second to binding.titleText.
     */
    private TextView titleView, firstButton, secondButton, messageView;
    private boolean fullWidth;
    private boolean tightMargins;
    private TextUtils.TruncateAt ellipsize;
    /**
     * Kept only so dismissOutside can tell whether an outside dismiss listener was registered.
     */
    private PopupLayout.OnDismissListener dismissListener;
    private boolean detachParent;

    public DialogItemView(Context context) {
        super(context);
    }


    /**
     * Applies the stored fields to the views of the current binding; cancelTouch sets binding and
     * contentLayout just before calling it.
     */
    private void bindViews() {
        messageView = binding.valueText;
        // Lifts the max-width limit of the message's parent, which is cast to ConstraintLayout, so
        // the dialog can grow to the available width.
        if(fullWidth) {
            ConstraintLayout cl = ((ConstraintLayout) messageView.getParent());
            cl.setMaxWidth(Integer.MAX_VALUE);
        }
        titleView = binding.summaryText;
        firstButton = binding.labelText;
        secondButton = binding.titleText;
        // Sets 4dp side margins on the content row and copies its bottom margin into the top
        // margin.
        if(tightMargins) {
            ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) contentLayout.getLayoutParams();
            int i = Settings.dpToPx(4);
            cl.leftMargin = i;
            cl.rightMargin = i;
            cl.topMargin = cl.bottomMargin;
        }
        // Set title
        if (hideTitle) {
            // GONE rather than INVISIBLE, so the title takes no space.
            titleView.setVisibility(View.GONE);
        }else titleView.setText(title);

        // Set message
        if (message != null) {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        // Ellipsizing also forces a single line, so a long message is cut off instead of wrapping.
        if(ellipsize != null) {
            messageView.setEllipsize(ellipsize);
            messageView.setSingleLine();
        }

        // Set button text (overrides defaults)
        if (firstButtonText != null) firstButton.setText(firstButtonText);
        if (secondButtonText != null) secondButton.setText(secondButtonText);

        // Add custom view
        if (customView != null) {
            // With no title, every existing child of contentLayout is removed first so the custom
            // view replaces them. With a title, both the TextView and View minimum heights are
            // cleared so the title reserves no extra height.
            if(title == null) contentLayout.removeAllViews();
            else {
                titleView.setMinHeight(0);
                titleView.setMinimumHeight(0);
            }
            contentLayout.addView(customView);
        }
        // Extra views are appended after the custom view, in the order they were added. The list
        // is then dropped so that a later bindViews does not add the same views again.
        if (extraViews != null) {
            for(int i = 0; i < extraViews.size(); i++) {
                contentLayout.addView(extraViews.get(i));
            }
            extraViews = null;
        }
        // Set icon
        if (iconRes != null) {
            ImageView iconView = binding.iconImage;
            iconView.setImageResource(iconRes);
            iconView.setVisibility(View.VISIBLE);
        }

        // Set extra action listener
        if (extraClickListener != null) {
            View exView = binding.arrowImage;
            exView.setVisibility(View.VISIBLE);
            exView.setOnClickListener(extraClickListener);
        }
        // Set checkbox
        if (firstCheckBoxText != null) {
            firstCheckBox = binding.firstCheckBox;
            firstCheckBox.setText(firstCheckBoxText);
            firstCheckBox.setVisibility(View.VISIBLE);
        }

        if (secondCheckBoxText != null) {
            secondCheckBox = binding.secondCheckBox;
            secondCheckBox.setText(secondCheckBoxText);
            secondCheckBox.setVisibility(View.VISIBLE);
        }

        // Returning here means no click listeners are attached to either button.
        if (hideButtons) {
            firstButton.setVisibility(View.GONE);
            secondButton.setVisibility(View.GONE);
            return;
        }

        // Set buttons
        if (secondClickListener != null && firstClickListener != null) {
            secondButton.setOnClickListener(secondClickListener);
            firstButton.setOnClickListener(firstClickListener);
        } else if(secondClickListener != null) {
            firstButton.setOnClickListener(secondClickListener);
            secondButton.setVisibility(View.GONE);
        }
    }

    /**
     * Views waiting to be added by bindViews; null when none are waiting.
     */
    private List<View> extraViews;

    public void addExtraView(final View views) {
        if(extraViews == null) extraViews = new ArrayList<>();
        extraViews.add(views);
    }

    /**
     * Inserts at index 0, ahead of any custom or extra view; needs contentLayout, so call it only
     * after cancelTouch.
     */
    public void addViewFirst(View v) {
        contentLayout.addView(v, 0);
    }

    public CheckBox checkBoxFromResource(int resource, int bottomMarginDp) {
        return buildCheckBox(getString2(resource), bottomMarginDp);
    }

    /**
     * Returns a themed single-line checkbox that is not yet added to any layout. A bottom margin
     * in dp is applied only when dp > 0. Long text is ellipsized at the end.
     */
    public CheckBox buildCheckBox(String checkBoxText, int dp) {
        CheckBox cb = new CheckBox(getActivity());
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if(dp > 0) param.setMargins(0, 0, 0, Settings.dpToPx(dp));
        cb.setLayoutParams(param);
        cb.setLines(1);
        cb.setEllipsize(TextUtils.TruncateAt.END);
        cb.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorText));
        cb.setText(checkBoxText);
        cb.setButtonDrawable(MainActivity.sessionStore.getThemeResourceId(R.attr.customCheckbox));
        cb.setFocusable(false);
        cb.setPaddingRelative(Settings.dpToPx(10), 0, Settings.dpToPx(16), 0);
        return cb;
    }

    /**
     * Returns a themed input field that is not added anywhere. Autofill is turned off only on API
     * 26+, where setImportantForAutofill exists.
     */
    public EditText buildEditText() {
        EditText view = new EditText(getActivity());
        if (Build.VERSION.SDK_INT >= 26) {
            view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        view.setBackgroundResource(R.drawable.custom_edittext);
        view.setHint("String");
        view.setHintTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorTextHint));
        view.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorText));
        view.setPadding(Settings.dpToPx(6), 0, Settings.dpToPx(6), Settings.dpToPx(6));
        view.setTextSize(15);
        view.setTypeface(MainActivity.customTypeface);
        return view;
    }

    public String getSecondButtonText() {
        return secondButtonText;
    }

    public CheckBox getFirstCheckBox() {
        return firstCheckBox;
    }

    public CheckBox getSecondCheckBox() {
        return secondCheckBox;
    }

    public String getFirstButtonText() {
        return firstButtonText;
    }

    public TextView getMessageView() {
        return messageView;
    }

    public TextView getTitleView() {
        return titleView;
    }
    /**
     * False both when the box is unchecked and when no second checkbox was bound.
     */
    public boolean isSecondCheckBoxChecked() {
        return secondCheckBox != null && secondCheckBox.isChecked();
    }
    public boolean isFirstCheckBoxChecked() {
        return firstCheckBox != null && firstCheckBox.isChecked();
    }

    /**
     * Like enableFullWidth and enableDetach, this only sets a flag that cancelTouch or bindViews
     * reads, so it must be called before inflation.
     */
    public void enableTightMargins() {
        tightMargins = true;
    }
    public void enableFullWidth() {
        fullWidth = true;
    }

    /**
     * Passes firstButton as the clicked view, which is null if called before binding.
     */
    public final void performFirstClick() {
        if(firstClickListener != null) firstClickListener.onClick(firstButton);
    }
    public void enableDetach() {
        detachParent = true;
    }

    public void setSecondClickListener(View.OnClickListener listener) {
        secondClickListener = listener;
    }
    /**
     * The first argument becomes the first listener and the second argument the second listener.
     */
    public void setClickListeners(View.OnClickListener firstListener, View.OnClickListener listener) {
        secondClickListener = listener;
        firstClickListener = firstListener;
    }

    public void setButtonsHidden(boolean hideButtons) {
        this.hideButtons = hideButtons;
    }

    public void setSecondButtonTextRes(int secondButtonTextRes) {
        this.secondButtonText = getString2(secondButtonTextRes);
        if(secondButton != null) secondButton.setText(secondButtonText);
    }

    public void setSecondButtonText(String secondButtonText) {
        this.secondButtonText = secondButtonText;
        if(secondButton != null) secondButton.setText(secondButtonText);
    }

    public void setCustomView(View customView) {
        this.customView = customView;
    }

    public void setExtraClickListener(View.OnClickListener listener) {
        this.extraClickListener = listener;
    }

    /**
     * Dereferences firstButton directly, so it needs a bound layout.
     */
    public void setFirstButtonEnabled(boolean enabled) {
        firstButton.setEnabled(enabled);
    }

    public void setFirstButtonTextRes(int firstButtonTextRes) {
        this.firstButtonText = getString2(firstButtonTextRes);
        if(firstButton != null) firstButton.setText(firstButtonText);
    }

    public void setFirstButtonText(String firstButtonText) {
        this.firstButtonText = firstButtonText;
        if(firstButton != null) firstButton.setText(firstButtonText);
    }

    @Override
    public void dismissOutside() {
        // When both listeners are set and no outside dismiss listener is registered, an outside
        // tap acts like pressing the second button and the base dismissal is skipped. Clearing the
        // listener sends the next outside tap to super.
        if(dismissListener == null && secondClickListener != null && firstClickListener != null) {
            secondClickListener.onClick(secondButton);
            secondClickListener = null;
        } else super.dismissOutside();
    }

    /**
     * Like the first checkbox text, this is read only by bindViews and does not update a checkbox
     * that is already shown.
     */
    public void setSecondCheckBoxTextRes(int secondCheckBoxTextRes) {
        this.secondCheckBoxText = getString2(secondCheckBoxTextRes);
    }

    public void setFirstCheckBoxTextRes(int firstCheckBoxTextRes) {
        this.firstCheckBoxText = getString2(firstCheckBoxTextRes);
    }

    public void setIconRes(Integer iconRes) {
        this.iconRes = iconRes;
    }

    public void setTitle(String title) {
        this.title = title;
        // Unlike hideTitle, the text is pushed to a title view that is already bound.
        if(titleView != null) titleView.setText(title);
    }

    public void setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
    }

    public void setMessageRes(int messageRes) {
        setMessage(this.getString2(messageRes));
    }

    public void setMessage(String message) {
        this.message = message;
        // Updates the text of an existing view but not its visibility, which only bindViews
        // raises.
        if(messageView != null) messageView.setText(message);
    }

    public final void setEllipsize(TextUtils.TruncateAt ellipsize) {
        this.ellipsize = ellipsize;
        if(messageView != null) {
            messageView.setEllipsize(ellipsize);
            messageView.setSingleLine();
        }
    }

    public DialogItemView(Context context, String title) {
        super(context);
        this.title = title;
    }

    /**
     * Resolves the resource through the context and delegates to the title constructor.
     */
    public DialogItemView(Context context, int stringRes) {
        this(context, context.getString(stringRes));
    }
    @Override
    public void cancelTouch() {
        super.cancelTouch();
        binding = ScrollOptionsBinding.inflate(LayoutInflater.from(getActivity()));
        setContent(binding.getRoot());
        contentLayout = binding.layoutRow;
        // Detaching removes contentLayout's parent group from its own parent and makes that group
        // the content, leaving the outer part of the layout out of the popup; both casts assume
        // ViewGroup parents.
        if(detachParent) {
            ViewGroup parentLayout = (ViewGroup) contentLayout.getParent().getParent();
            ViewGroup detachLayout = (ViewGroup) contentLayout.getParent();
            parentLayout.removeView(detachLayout);
            setContent(detachLayout);
        }
        // Runs only after setContent, so fields are applied to the views actually shown.
        bindViews();
    }

    @Override
    public void setOutsideDismissListener(PopupLayout.OnDismissListener dismissListener) {
        super.setOutsideDismissListener(dismissListener);
        // The copy is what dismissOutside checks before routing a tap to the second listener.
        this.dismissListener = dismissListener;
    }
}
