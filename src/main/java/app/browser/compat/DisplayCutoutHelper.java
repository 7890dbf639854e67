/*
 * Sets the display cutout mode on a window's layout parameters through one static call.
 */
package app.browser.compat;

import android.view.WindowManager;

public final class DisplayCutoutHelper {

    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
