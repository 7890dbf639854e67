/*
 * Builds a vertical RadioGroup. The constructor adds a first button from the given title that
 * starts checked, and each addOption call appends a 1dp divider followed by a new button. Dividers
 * are children too, so getOption counts them: index 0 is the initial button, 1 a divider, 2 the
 * first added option, and added option n sits at index 2n. The group's height is fixed in dp by
 * the constructor.
 */
package app.ui2;

import app.ui.Settings;

import app.shared.AppUtils;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class RadioItemGroup extends RadioGroup {

    private RadioItemGroup(Context context) {
        super(context);
    }

    /**
     * The whole group gets the given height in dp. Weight 1 makes the buttons share that height.
     * Generated ids let RadioGroup track which button is checked, and the checked flag set before
     * addView becomes the group's initial selection.
     */
    private void initOption(Context context, String title, int height) {
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, Settings.dpToPx(height)));
        this.setOrientation(VERTICAL);

        RadioButton radioButton = new RadioButton(context);
        radioButton.setPaddingRelative(Settings.dpToPx(6), 0, 0, 0);
        radioButton.setId(View.generateViewId());
        radioButton.setTextColor(AppUtils.getThemeAttrData(context, R.attr.colorText));
        radioButton.setText(title);
        radioButton.setChecked(true);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMarginStart(Settings.dpToPx(10));
        addView(radioButton, params);

    }

    public RadioButton addOptionRes(int resId) {
        return addOption(getContext().getString(resId));
    }

    /**
     * The divider uses the theme's listDivider resource. The returned button is not checked, so
     * the first button stays selected until the user picks another.
     */
    public RadioButton addOption(String title) {
        Context context = getContext();
        View view = new View(context);
        view.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(android.R.attr.listDivider));
        addView(view, new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, Settings.dpToPx(1)));

        RadioButton radioButton = new RadioButton(context);
        radioButton.setPaddingRelative(Settings.dpToPx(6), 0, 0, 0);
        radioButton.setId(View.generateViewId());
        radioButton.setTextColor(AppUtils.getThemeAttrData(context, R.attr.colorText));
        radioButton.setText(title);
        RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.setMarginStart(Settings.dpToPx(10));
        addView(radioButton, params);
        return radioButton;
    }

    /**
     * Odd indices are dividers, so the RadioButton cast fails for them.
     */
    public RadioButton getOption(int i) {
        return (RadioButton) getChildAt(i);
    }

    public RadioItemGroup(Context context, String title, int height) {
        this(context);
        initOption(context, title, height);
    }

    public RadioItemGroup(Context context, int resId, int height) {
        this(context);
        initOption(context, context.getString(resId), height);
    }
}
