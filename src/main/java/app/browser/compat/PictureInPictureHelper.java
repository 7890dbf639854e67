/*
 * Returns a new, empty picture-in-picture parameters builder from a static factory.
 */
package app.browser.compat;

import android.app.PictureInPictureParams;

public final class PictureInPictureHelper {

    public static PictureInPictureParams.Builder newPipBuilder() {
        return new PictureInPictureParams.Builder();
    }
}
