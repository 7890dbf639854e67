/*
 * Shows a non-cancelable popup holding an indeterminate progress spinner tinted from the session's
 * theme. The popup is created lazily on the first show and dropped on dismiss, so the next show
 * builds a fresh one.
 */
package app.ui2;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;

import net.belvavio.browser.MainActivity;

public class LoadingOverlayHolder {
    private final Context context;
    private PopupOverlay loadingView = null;
    
    public LoadingOverlayHolder(Context context) {
        this.context = context;
    }
    public void dismiss() {
        if (loadingView != null) {
            loadingView.dismiss();
            loadingView = null;
        }
    }
    /**
     * Repeated show calls reuse the existing popup rather than stacking new ones.
     */
    public void show() {
        if (loadingView == null) {
            loadingView = new PopupOverlay(context);
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.getIndeterminateDrawable().setColorFilter(MainActivity.sessionStore.getThemeData(2130968805), PorterDuff.Mode.SRC_IN);
            loadingView.setContent(progressBar);
            loadingView.setCancelable(false);
        }
        loadingView.show();
    }
}
