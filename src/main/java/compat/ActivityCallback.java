package compat;

import app.browser.compat.ViewerCallback;

/**
 * What tabs and the video overlay ask of the activity that hosts them. It is the overlay's
 * ViewerCallback under the activity's own method names (VideoFullscreen casts the activity to it).
 */
public interface ActivityCallback extends ViewerCallback {
    void setVideoMode(boolean in);

    void requestPip();

    void applyFullscreenMode(int mode);

    @Override
    default void onDismiss() {
        requestPip();
    }

    @Override
    default void onPageChanged(int index) {
        applyFullscreenMode(index);
    }

    @Override
    default void onFullscreenChanged(boolean isFullscreen) {
        setVideoMode(isFullscreen);
    }
}
