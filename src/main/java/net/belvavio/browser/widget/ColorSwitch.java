/*
 * Shows a switch with custom track and thumb drawables and On/Off text whose style follows the
 * checked state. Each time the text appearance changes, the app's custom typeface is applied again
 * if one is set.
 */
package net.belvavio.browser.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class ColorSwitch extends SwitchCompat implements CompoundButton.OnCheckedChangeListener{

    public ColorSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // No minimum width, so the track, thumb and text alone set the switch's width.
        setSwitchMinWidth(0);
        setTrackDrawable(ContextCompat.getDrawable(context, R.drawable.sw_track));
        setThumbDrawable(ContextCompat.getDrawable(context, R.drawable.sw_thumb));
        setTextOff("Off");
        setTextOn("On");
        setShowText(true);
    }
    private void updateLabel(boolean isChecked) {
        if(isChecked) {
            setSwitchTextAppearance(getContext(), R.style.SwitchColorOn);
        } else {
            setSwitchTextAppearance(getContext(), R.style.SwitchColorOff);
        }
    }
    @Override
    public void setSwitchTextAppearance(Context context, int colorStyle) {
        // The custom typeface is set after the style, so it wins over any typeface the style
        // carries.
        super.setSwitchTextAppearance(context, colorStyle);
        if(MainActivity.customTypeface != null) setSwitchTypeface(MainActivity.customTypeface);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateLabel(isChecked);
    }
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        // Any exception from restyling the label is ignored, so the checked state still changes
        // even if the label style does not.
        try {
            updateLabel(checked);
        } catch (Exception ignored) {}
    }
}
