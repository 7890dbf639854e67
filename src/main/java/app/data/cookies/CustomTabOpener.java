/*
 * Opens a custom tab pinned to the Chrome build that ChromePackageFinder picks. If that build
 * cannot handle the intent, the URI goes to the caller's optional fallback. When no build is
 * found, nothing is launched.
 */
package app.data.cookies;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsIntent;

public class CustomTabOpener {

    public void openCustomTab(Activity activity, CustomTabsIntent customTab,
                              Uri uri, FallbackOpener fallbackOpener) {
        ChromePackageFinder packageFinder = new ChromePackageFinder();
        String packageName = packageFinder.findChromePackage(activity);

        if (packageName != null) {
            try {
                customTab.intent.setPackage(packageName);
                customTab.launchUrl(activity, uri);
            } catch (ActivityNotFoundException error) {
                // Clears the shared cached package so the next open rescans instead of reusing the
                // build that failed.
                packageFinder.clearCachedPackage();
                if (fallbackOpener != null) {
                    fallbackOpener.openFallback(activity, uri);
                }
            }
        }
    }

    public interface FallbackOpener {
        void openFallback(Activity activity, Uri uri);
    }
}
