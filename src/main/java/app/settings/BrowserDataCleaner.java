/*
 * Wipes browser data on request: WebView caches, cookies, web storage, form and HTTP auth data,
 * geolocation grants, the service worker folder, Glide's disk cache and entries in a few app
 * databases. Each public method stands alone. The WebView steps run on the calling thread, which
 * must be the UI thread because they create a throwaway WebView. File and disk work is pushed onto
 * RequestHeaderCache.executor. Completion is reported differently per method: clearCache calls its
 * listener on the executor thread, clearCacheThen posts to MainActivity.mainHandler, and
 * clearCookiesThen runs its callback from the cookie removal callback.
 */
package app.settings;

import adfilter.AllowListDb;
import app.bookmark.BookmarkDb;
import app.history.HistoryDatabase;
import app.shared.PreviewCacheHolder;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import com.bumptech.glide.Glide;

import java.io.File;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class BrowserDataCleaner {

    /**
     * Callback for clearCache; it is invoked on the executor thread, not on the main thread.
     */
    public interface OnCacheClearedListener {
        void onCleared();
    }

    private final Context context;

    public BrowserDataCleaner(Context context) {
        this.context = context;
    }

    /**
     * Any exception is swallowed, so a missing or locked folder leaves the caller unaware.
     */
    private void deleteServiceWorkerCache() {
        try {
            File cacheDir = new File(getServiceWorkerPath());
            if (cacheDir.exists()) {
                deleteRecursively(cacheDir);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Deletes the contents of a directory depth-first but keeps the directory itself. A plain file
     * or an unreadable folder returns at once, because listFiles gives null for both. An entry
     * that refuses deletion is queued with deleteOnExit, and an exception stops the loop silently.
     */
    public static void deleteRecursively(File file) {
        if (file == null) return;
        File[] fileList = file.listFiles();
        if (fileList == null) return;
        try {
            for (File f : fileList) {
                // Children are emptied before the folder is deleted, since File.delete fails on a
                // non-empty directory.
                if (f.isDirectory()) {
                    deleteRecursively(f);
                }
                if (!f.delete()) {
                    f.deleteOnExit();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The WebView cache and client certificate choices are cleared here on the calling thread.
     * Glide's disk cache, the preview cache reopen, the app cache directory and the service worker
     * folder are handled on the executor, because Glide requires disk clearing off the main
     * thread.
     */
    public void clearCache(OnCacheClearedListener callback) {
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
        WebView.clearClientCertPreferences(null);
        RequestHeaderCache.executor.execute(() -> {
            Glide.get(context).clearDiskCache();
            PreviewCacheHolder.getInstance().reopen(MainActivity.getInstance());
            deleteRecursively(context.getCacheDir());
            deleteServiceWorkerCache();
            // Runs on the executor thread, after every deletion step above has returned.
            callback.onCleared();
        });
    }

    public void clearGeolocation() {
        GeolocationPermissions perm = GeolocationPermissions.getInstance();
        perm.clearAll();
    }

    /**
     * A lighter variant that clears only the WebView and Glide caches. done may be null; otherwise
     * it is posted to the main thread.
     */
    public void clearCacheThen(Runnable done) {
        WebView webView = new WebView(context);
        webView.clearCache(true);
        webView.destroy();
        RequestHeaderCache.executor.execute(() -> {
            Glide.get(context).clearDiskCache();
            if (done != null) {
                MainActivity.mainHandler.post(done);
            }
        });
    }

    public void clearSiteData() {
        AllowListDb.getInstance(context).clear();
    }

    public void clearAppDatabase() {
        BookmarkDb.getInstance(context).clearPopups();
    }

    /**
     * Form, SSL and HTTP auth data are cleared first on the calling thread. Cookies, web storage,
     * geolocation grants and service worker files are then removed on the executor, and no
     * completion is reported.
     */
    public void clearWebViewData() {
        WebView view = new WebView(context);
        view.clearCache(true);
        view.clearFormData();
        view.clearSslPreferences();
        view.destroy();
        WebViewDatabase db = WebViewDatabase.getInstance(context);
        db.clearFormData();
        db.clearHttpAuthUsernamePassword();
        RequestHeaderCache.executor.execute(() -> {
            CookieManager cm = CookieManager.getInstance();
            cm.removeAllCookies(null);
            cm.flush();
            WebStorage.getInstance().deleteAllData();
            clearGeolocation();
            deleteServiceWorkerCache();
        });
    }


    public void clearCookies() {
        clearCookiesThen(null);
    }

    /**
     * removeAllCookies is asynchronous, so flush and done run only from its callback; when done
     * runs, the cookies are already removed. done may be null.
     */
    public void clearCookiesThen(Runnable done) {
        CookieManager.getInstance().removeAllCookies(s -> {
            CookieManager.getInstance().flush();
            if (done != null) done.run();
        });
    }

    /**
     * Cookie removal is started but not awaited, so this method returns before it ends.
     */
    public void clearAllWebData() {
        WebStorage.getInstance().deleteAllData();
        clearCookies();
        WebView view = new WebView(context);
        // Form data is cleared through the WebView only below Android 8.0 (API 26).
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            view.clearFormData();
        view.clearSslPreferences();
        view.destroy();
    }

    /**
     * Sums file lengths recursively. A plain file or an unreadable folder adds nothing, so a plain
     * file passed as dir returns 0. A null dir throws.
     */
    public Long getFolderSize(File dir) {
        long size = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.isDirectory() ? getFolderSize(f) : f.length();
            }
        }
        return size;
    }

    /**
     * Does nothing while MainActivity.restartPending is set; otherwise setInt is passed unchanged
     * to clearHistoryRange.
     */
    public void updateSetting(int setInt) {
        if (!MainActivity.restartPending)
            HistoryDatabase.getInstance(context).clearHistoryRange(setInt);
    }

    public void flushSettings() {
        HistoryDatabase.getInstance(context).clearAutos();
    }

    /**
     * Example: if getFilesDir() is /x/files, the result is /x/app_webview/Default/Service Worker/.
     * While restartPending is true it is /x/app_webview_secret/Default/Service Worker/. The
     * trailing slash is kept.
     */
    public String getServiceWorkerPath() {
        return context.getFilesDir().getParent() + (!MainActivity.restartPending ? "/app_webview" : "/app_webview_secret") + "/Default/Service Worker/";
    }
}
