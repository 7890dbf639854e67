/*
 * Tints the status bar area, the softKey bar and the address bar to match a page color string.
 * applyPageColor unquotes and parses the color, and applyColor paints it. From Android 15 on, the
 * top 30% of the header is painted instead of setting the status bar color. A dark color switches
 * the URL field and the icons to fixed resources, and resetColor puts back the theme values.
 * lastColor, themeApplied and darkApplied carry the state between calls.
 */
package net.belvavio.browser.it.etc;

import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.NightMode;

public class StatusBarTheme {
    private final boolean edgeToEdge;
    private final boolean statusBarEnabled;
    private final Window window;
    private String lastColor = "";
    private boolean themeApplied;
    private boolean darkApplied;
    private final MainActivity activity;
    private final View headerView;

    public StatusBarTheme(MainActivity act){
        activity = act;
        window = act.getWindow();
        headerView = act.findViewById(R.id.header);
        edgeToEdge = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM;
        // Always true here, so the status bar branches always run.
        statusBarEnabled = true;
    }

    // Paints only the top 30% of the header in the given color
    private Drawable createHeaderBackground(int color) {
        // The height is taken when the drawable is created, from the header's size at that moment.
        int height = (int) (headerView.getHeight() * 0.3f);
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                Paint paint = new Paint();
                paint.setColor(color);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(0, 0, getBounds().right, height, paint);
            }
            @Override public void setAlpha(int alpha) {}
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        };
    }

    private boolean isLightColor(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        // Weighted sum of the 0–255 channels; the method returns true for dark colors. Example:
        // pure red gives about 54.2, so it counts as dark; white gives 255.
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return luminance < 140;
    }

    private int parseColor(String color){
        if(color.startsWith("rgb")) {
            // Reads the text between the parentheses and parses the first three comma-separated
            // values, so "rgba(10, 20, 30, 0.5)" gives 10, 20, 30 and drops alpha. Fewer than
            // three values throws, and applyPageColor turns that into a reset.
            String subColor = color.substring(color.indexOf('(') + 1, color.indexOf(')'));
            String[] ca = subColor.split(",", -1);
            int[] ia = new int[ca.length];
            for (int i = 0; i < ca.length && i < 3; i++)
                ia[i] = Integer.parseInt(ca[i].trim());
            return Color.rgb(ia[0], ia[1], ia[2]);
        }
        // Any other text goes to Color.parseColor, for example "#1a73e8"; text it cannot parse
        // throws.
        return Color.parseColor(color);
    }

    @SuppressLint("InlinedApi")
    private void applyColor(int color) {
        boolean dark = isLightColor(color);
        // When switching between dark and light, the previous look is reset first so icons from
        // the earlier mode are put back before the new color applies.
        if (themeApplied && darkApplied != dark) {
            resetColor();
        }
        darkApplied = dark;
        themeApplied = true;
        if (statusBarEnabled) {
            // Only dark colors turn off the light status bar look here; resetColor turns it back
            // on when leaving dark.
            if(dark)
                new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(false);
            if (edgeToEdge) {
                Drawable headerBg = createHeaderBackground(color);
                headerView.setBackground(headerBg);
            } else {
                window.setStatusBarColor(color);
            }
        }
        activity.viewBinding.softKey.setBackgroundColor(color);
        // Dark colors swap the URL field color and the icons to fixed resources; light colors keep
        // the current ones.
        if (dark) {
            activity.viewBinding.urlField.setTextColor(ContextCompat.getColor(activity, 2131099774));
            activity.viewBinding.urlField.setHintTextColor(ContextCompat.getColor(activity, 2131099774));
            activity.viewBinding.rightIconC.setImageResource(2131231079);
            activity.viewBinding.rightIconD.setImageResource(2131231156);
            activity.viewBinding.iconC.setImageResource(2131231065);
            activity.viewBinding.iconI.setImageResource(2131231094);
            activity.viewBinding.rightIconB.setImageResource(2131231265);
            activity.viewBinding.iconE.setImageResource(2131230880);
            if (activity.viewBinding.bookmarkView.isBookmarked())
                activity.viewBinding.bookmarkView.setImageResource(2131230832);
            else
                activity.viewBinding.bookmarkView.setImageResource(2131230826);
            if (WebTabFragment.voiceSearchEnabled)
                activity.viewBinding.iconG.setImageResource(2131231153);
        }
    }

    public void applyPageColor(String color) {
        // In night mode a repeat of the last color does nothing; otherwise every call repaints.
        if (NightMode.isNightActive() && color.equals(lastColor)) return;
        lastColor = color;
        try {
            color = GeneralUtils.unescapeQuoted(color);
            applyColor(parseColor(color));
        } catch (Exception e) {
            resetColor();
        }
    }

    @SuppressLint("InlinedApi")
    public void resetColor() {
        // An empty lastColor means no page color is set, so nothing is undone and themeApplied
        // stays as it is.
        if (lastColor.isEmpty()) return;
        // In night mode the colors and lastColor are left in place and only themeApplied is
        // cleared.
        if(!NightMode.isNightActive()) {
            lastColor = "";
            if (statusBarEnabled) {
                if(edgeToEdge)
                    headerView.setBackgroundColor(MainActivity.sessionStore.getThemeData(2130968619));
                else
                    window.setStatusBarColor(ContextCompat.getColor(activity, 2131099707));
                if (darkApplied)
                    new WindowInsetsControllerCompat(window, window.getDecorView()).setAppearanceLightStatusBars(true);
            }
            activity.viewBinding.softKey.setBackgroundColor(MainActivity.sessionStore.getThemeData(2130968619));
            // The URL field and icons go back to the theme values only if the dark look was
            // applied.
            if (darkApplied) {
                darkApplied = false;
                activity.viewBinding.urlField.setTextColor(MainActivity.sessionStore.getThemeData(2130969392));
                activity.viewBinding.urlField.setHintTextColor(MainActivity.sessionStore.getThemeData(2130969392));
                activity.viewBinding.rightIconC.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969216));
                activity.viewBinding.iconD.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969651));
                activity.viewBinding.rightIconD.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969363));
                activity.viewBinding.iconC.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969087));
                activity.viewBinding.iconI.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969252));
                activity.viewBinding.rightIconB.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969672));
                activity.viewBinding.iconE.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130968855));
                activity.viewBinding.bookmarkView.updateIcon(activity.viewBinding.bookmarkView.isBookmarked());
                if(WebTabFragment.voiceSearchEnabled)
                    activity.viewBinding.iconG.setImageResource(MainActivity.sessionStore.getThemeResourceId(2130969361));
            }
        }
        themeApplied = false;
    }

    public boolean isDarkApplied() {
        return darkApplied;
    }
}
