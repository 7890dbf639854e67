package K3;

import android.content.Context;
import android.os.Build;

import java.io.File;

/**
 * Private ("secret") mode keeps its WebView data apart. Below API 28 App swaps directories by renaming
 * (secret data lives in app_webview, normal data in app_webview_origin); from API 28 WebView uses the
 * "secret" suffix (app_webview_secret). After an upgrade across API 28 in private mode, this moves the
 * data from the renaming layout into the suffix layout so neither set is lost.
 */
public class SecretDataMigrator {
    private final File base;

    public SecretDataMigrator(Context context) {
        base = context.getFilesDir().getParentFile();
    }

    public void migrate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || base == null) return;
        File origin = new File(base, "app_webview_origin");
        if (!origin.exists()) return;
        File current = new File(base, "app_webview");
        File secret = new File(base, "app_webview_secret");
        if (current.exists() && !secret.exists()) {
            //noinspection ResultOfMethodCallIgnored
            current.renameTo(secret);
        }
        if (!current.exists()) {
            //noinspection ResultOfMethodCallIgnored
            origin.renameTo(current);
        }
    }
}
