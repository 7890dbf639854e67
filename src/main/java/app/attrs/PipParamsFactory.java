/*
 * Returns a new, unconfigured picture-in-picture parameters builder.
 */
package app.attrs;

import android.app.PictureInPictureParams;

public final class PipParamsFactory {
    public static PictureInPictureParams.Builder create() {
        return new PictureInPictureParams.Builder();
    }
}
