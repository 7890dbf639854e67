package util;

import android.webkit.CookieManager;

/**
 * Shutdown work run when the browser exits or the main activity is destroyed: marks the shutdown as
 * pending (MainActivity.saveSessionIfNeeded still saves then) and writes cookies to disk.
 */
public final class AppShutdown {
    private static boolean pending;

    private AppShutdown() {
    }

    public static void run() {
        pending = true;
        try {
            CookieManager.getInstance().flush();
        } catch (Exception ignored) {
        }
    }

    public static boolean isPending() {
        return pending;
    }
}
