/*
 * Picks which installed Chrome build a caller should target by scanning installed package names
 * and keeping the answer in a static field that every instance shares. The preference order is the
 * stable package, then beta, then dev, then the fourth listed name.
 */
package app.data.cookies;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

class ChromePackageFinder {

    private static String cachedPackage;

    /**
     * Forces the next lookup to rescan installed packages. The field is static, so clearing it
     * through any instance affects all of them.
     */
    public void clearCachedPackage() {
        cachedPackage = null;
    }

    public String findChromePackage(Context context) {
        // A null cache is never treated as an answer, so while no Chrome build matches, every call
        // rescans the package list.
        if (cachedPackage != null) {
            return cachedPackage;
        }

        final List<PackageInfo> packageInfos =
                context.getPackageManager().getInstalledPackages(PackageManager.GET_PERMISSIONS);
        List<String> installedPackages = new ArrayList<>();
        final int size = packageInfos.size();
        for (int i = 0; i < size; i++) {
            installedPackages.add(packageInfos.get(i).packageName);
        }

        if (installedPackages.size() == 0) {
            cachedPackage = null;
        } else {
            // Check for a preferred package of Chrome
            if (installedPackages.contains("com.android.chrome")) {
                cachedPackage = "com.android.chrome";
            } else if (installedPackages.contains("com.chrome.beta")) {
                cachedPackage = "com.chrome.beta";
            } else if (installedPackages.contains("com.chrome.dev")) {
                cachedPackage = "com.chrome.dev";
            } else if (installedPackages.contains("com.google.android.apps.chrome")) {
                cachedPackage = "com.google.android.apps.chrome";
            }
        }
        return cachedPackage;
    }
}
