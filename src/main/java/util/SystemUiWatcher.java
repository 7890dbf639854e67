package util;

import android.app.Activity;
import android.view.View;

import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

/**
 * Before API 30 the system shows hidden bars again on touch; while fullscreen is on, this hides the
 * system bars again each time they reappear. release() stops watching.
 */
public final class SystemUiWatcher implements View.OnSystemUiVisibilityChangeListener {
    private final Activity activity;
    private final View decorView;

    public SystemUiWatcher(Activity activity) {
        this.activity = activity;
        this.decorView = activity.getWindow().getDecorView();
        decorView.setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
            new WindowInsetsControllerCompat(activity.getWindow(), decorView).hide(WindowInsetsCompat.Type.systemBars());
        }
    }

    public void release() {
        decorView.setOnSystemUiVisibilityChangeListener(null);
    }
}
