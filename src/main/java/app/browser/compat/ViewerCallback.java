/*
 * Notifications from an image viewer: dismissal, page changes and fullscreen toggling.
 */
package app.browser.compat;

public interface ViewerCallback {
    void onDismiss();

    void onPageChanged(int index);

    void onFullscreenChanged(boolean isFullscreen);
}
