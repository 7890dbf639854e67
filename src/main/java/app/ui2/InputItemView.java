/*
 * Adds input-dialog helpers to DialogItemView. createInputField makes a 40dp single-line,
 * length-capped EditText, and wrapWithIcon places a label and a trailing arrow inside a bordered
 * row. setupEnterAction makes the keyboard's Done or Enter run the first button's listener through
 * performFirstClick. The helpers return views without adding them, so the caller places them, for
 * example through addExtraView or setCustomView before inflation. setSecondClickListener is
 * redirected so the given listener drives the first button while the second button dismisses.
 */
package app.ui2;

import app.ui.Settings;

import app.shared.ColorFilterHelper;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.NightMode;

public class InputItemView extends DialogItemView {

    public InputItemView(Context context) {
        // Passes a null title, so a custom view set later clears contentLayout's existing children
        // when bindViews runs.
        this(context, null);
    }

    @Override
    public void setSecondClickListener(View.OnClickListener listener) {
        // The given listener becomes the first listener and a dismiss() lambda the second. With
        // both set, bindViews wires both buttons and dismissOutside turns an outside tap into
        // dismissal, unless an outside dismiss listener is registered.
        setClickListeners(listener, view -> dismiss());
    }

    /**
     * The 13sp size replaces the 15 set by buildEditText. The LengthFilter stops input at
     * maxLength characters; for example, 10 keeps at most 10.
     */
    public EditText createInputField(int marginTopDp, int maxLength) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Settings.dpToPx(40));
        params.topMargin = Settings.dpToPx(marginTopDp);

        EditText inputText = buildEditText();
        inputText.setLayoutParams(params);
        inputText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
        inputText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        inputText.setSingleLine();

        return inputText;
    }

    /**
     * Sets up the label for one line ellipsized at the start, so the end of long text stays
     * visible. The label is given zero width and weight 1 so it fills what the 8x7dp arrow leaves
     * in the row. The icon filter is applied only when Settings.mode is 1 and night mode is
     * inactive.
     */
    public View wrapWithIcon(TextView labelText, int marginTopDp, int marginBottomDp) {
        labelText.setGravity(Gravity.CENTER_VERTICAL);
        labelText.setLines(1);
        labelText.setSingleLine();
        labelText.setEllipsize(TextUtils.TruncateAt.START);
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        labelText.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.colorText));

        View endIcon = new android.widget.ImageView(getActivity());
        endIcon.setBackgroundResource(R.drawable.ic_arrow_end);
        if (Settings.mode == 1 && !NightMode.isNightActive()) {
            new ColorFilterHelper().applyCachedFilter(endIcon, true);
        }

        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        containerParams.setMargins(0, Settings.dpToPx(marginTopDp), 0, Settings.dpToPx(marginBottomDp));
        container.setLayoutParams(containerParams);
        container.setBackgroundResource(R.drawable.custom_edittext);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                0, Settings.dpToPx(40));
        labelParams.weight = 1f;
        labelParams.setMargins(Settings.dpToPx(10), 0, Settings.dpToPx(10), 0);
        container.addView(labelText, labelParams);

        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                Settings.dpToPx(8), Settings.dpToPx(7));
        iconParams.gravity = Gravity.CENTER_VERTICAL;
        iconParams.topMargin = Settings.dpToPx(3);
        iconParams.setMarginEnd(Settings.dpToPx(6));
        container.addView(endIcon, iconParams);

        return container;
    }

    public void setupEnterAction(EditText editText) {
        editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Handles the Done action, a null event, or an Enter key. Only a null event or
            // ACTION_DOWN fires performFirstClick, so a hardware Enter sends down and then up but
            // clicks once. Both events still return true, so the key is consumed.
            if (actionId == EditorInfo.IME_ACTION_DONE || event == null
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    performFirstClick();
                }
                return true;
            }
            return false;
        });
    }

    public InputItemView(Context context, String title) {
        super(context, title);
    }
}
