/*
 * Writes the given display cutout mode into the window layout parameters.
 */
package app.attrs;

import android.view.WindowManager;

public final class WindowCutoutUtils {
    public static void setCutoutMode(WindowManager.LayoutParams params, int mode) {
        params.layoutInDisplayCutoutMode = mode;
    }
}
