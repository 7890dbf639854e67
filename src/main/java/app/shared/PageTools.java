/*
 * Collects static helpers: fetching a small bitmap over HTTP with manual redirect handling and an
 * optional disk cache, copying files and streams, reading window insets and night mode, and
 * formatting numbers. It also tracks soft-keyboard visibility in static state. Either the global
 * layout callback installed by registerLayoutListener or updateKeyboardState flips keyboardShown,
 * and only a change of that flag calls applyFooterState, which resets the activity's footer and
 * later restores it. At most one layout listener is held at a time, so unregisterLayoutListener
 * must run before another root view can be watched.
 */
package app.shared;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.ConnectionHeaders;

public class PageTools {
    /**
     * Holds the single listener installed by registerLayoutListener; null means none is installed.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private static boolean keyboardShown;
    /**
     * Records whether the footer had zero translation when the keyboard appeared, so hiding the
     * keyboard only restores a footer that was in place before.
     */
    private static boolean footerAtRest;

    /**
     * The cache is keyed by tab, not by URL, so a cached bitmap for the tab is returned without
     * any network access. A freshly downloaded bitmap is scaled to 72x72 only when a cache is
     * given. When no cache is given, the decoded bitmap is returned at its original size. Any
     * failure yields null.
     */
    public static Bitmap loadBitmap(String tab, String urlStr, BitmapCache diskCache) {
        if (urlStr == null || tab == null) return null;

        Bitmap b_bmp = null;
        if (diskCache != null && diskCache.contains(tab)) {
            return diskCache.get(tab);
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(7000);
            conn.setReadTimeout(7000);
            conn.setRequestProperty("Accept", "*/*");
            conn.setRequestProperty("User-Agent", WebTabFragment.mobileUserAgent);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            // openFollowingRedirects may replace the connection internally, so the stream read
            // here comes from the last hop.
            try (InputStream in = openFollowingRedirects(conn);
                 InputStream bin = new BufferedInputStream(in)) {
                b_bmp = BitmapFactory.decodeStream(bin);
                if (diskCache != null) {
                    b_bmp = BitmapUtils.scale(b_bmp, 72, 72);
                    if (b_bmp != null)
                        diskCache.put(tab, b_bmp);
                }
            } catch (Exception ignored) {
            }
        } catch (Exception ignored) {
        }
        // Runs after both try blocks whether or not decoding succeeded.
        if (conn != null)
            conn.disconnect();
        return b_bmp;
    }

    /**
     * The destination is opened without append, so any existing content is replaced. Both streams
     * are closed by try-with-resources.
     */
    public static void copyFile(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst, false)) {
            copyStream(in, out);
        }
    }

    /**
     * Copies in chunks of up to 8192 bytes until end of stream. It neither flushes nor closes
     * either stream; the caller owns them.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1)
            out.write(buffer, 0, len);
    }

    public static String getExtension(String path) {
        // Only the last dot counts and the dot is kept, so "a.tar.gz" gives ".gz" and a path
        // without a dot gives "".
        int dotIndex = path.lastIndexOf(".");

        if (dotIndex >= 0) {
            return path.substring(dotIndex);
        }
        return "";
    }

    /**
     * On API 30 and later the platform insets are read, and on older versions the AndroidX compat
     * insets. 0 is returned while the decor view has no insets yet, for example before it is
     * attached.
     */
    public static int getNavigationBarHeight(Activity activity) {
        View rootView = activity.getWindow().getDecorView();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsets insets = rootView.getRootWindowInsets();
            if (insets != null) {
                Insets navBarInsets = insets.getInsets(WindowInsets.Type.navigationBars());
                return navBarInsets.bottom;
            }
        } else {
            WindowInsetsCompat compat = ViewCompat.getRootWindowInsets(rootView);
            if (compat != null) {
                return compat.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
            }
        }
        return 0;
    }

    public static boolean hasOnScreenNavigation(Context context) {
        // Treats the absence of a hardware menu key as a sign of on-screen navigation.
        return !ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    /**
     * Reads until end of stream and returns everything in memory; the stream is left open.
     */
    public static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int len;
        while ((len = in.read(chunk)) != -1) {
            buf.write(chunk, 0, len);
        }
        return buf.toByteArray();
    }

    /**
     * Returns 2 only when night mode is on and 1 otherwise, including when the night mode is
     * undefined.
     */
    public static int getThemeMode(Resources resources) {
        int theme = 1;
        if ((resources.getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            theme = 1;
        } else {
            theme = 2;
        }
        return theme;
    }

    public static boolean isKeyboardShown() {
        return keyboardShown;
    }

    /**
     * Any positive height counts as shown. Repeated calls with the same state do nothing, because
     * only transitions reach applyFooterState.
     */
    public static void updateKeyboardState(int keyboardHeight) {
        if (keyboardHeight > 0) {
            if (!keyboardShown) {
                keyboardShown = true;
                applyFooterState(true);
            }
        } else if (keyboardShown) {
            keyboardShown = false;
            applyFooterState(false);
        }
    }

    private static void applyFooterState(boolean visible) {
        // MainActivity.getInstance() must return a live activity whose binding includes the footer
        // view.
        MainActivity activity = MainActivity.getInstance();
        View footer = activity.viewBinding.softKey;
        if (visible) {
            footerAtRest = footer.getTranslationY() == 0;
            // On show, the footer position is remembered before FooterBehavior resets it.
            FooterBehavior.resetFooter(activity, footer);
        } else {
            // The flag is cleared after use, so a second hide without a new show leaves the footer
            // alone. In fullscreen the background alpha is restored before the deferred footer
            // update.
            if (footerAtRest) {
                footerAtRest = false;
                if (FooterBehavior.fullscreen) {
                    footer.getBackground().setAlpha(FooterBehavior.backgroundAlpha);
                }
                FooterBehavior.updateFooterLater(null);
            }
        }
    }

    /**
     * Redirects are followed by hand: each 300 to 307 reply except 304 and 306 is treated as a
     * redirect. Location is resolved against the current URL, so relative targets work. With the
     * counter checked before incrementing, up to five hops are followed and the sixth throws. A
     * missing Location also throws. SecurityException is unchecked and is absorbed by loadBitmap's
     * catch.
     */
    private static InputStream openFollowingRedirects(HttpURLConnection conn) throws IOException {
        boolean redirect;
        int redirectCount = 0;
        do {
            // Set on every pass because each hop opens a new connection, and the automatic
            // following would otherwise hide the 3xx codes.
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();

            redirect = (code >= 300 && code <= 307 && code != 306 && code != HttpURLConnection.HTTP_NOT_MODIFIED);
            if (redirect) {
                URL base = conn.getURL();
                String location = conn.getHeaderField("Location");
                URL target = null;
                if (location != null) {
                    target = new URL(base, location);
                }
                conn.disconnect();
                if (target == null || redirectCount >= 5) {
                    throw new SecurityException("illegal URL redirect");
                }
                conn = (HttpURLConnection) target.openConnection();
                conn.setConnectTimeout(7000);
                conn.setReadTimeout(7000);
                redirectCount++;
            }
        } while (redirect);
        // The body of the final hop is wrapped according to its Content-Encoding header.
        return ConnectionHeaders.decodeStream(conn.getContentEncoding(), conn.getInputStream());
    }

    /**
     * A second call while a listener is installed is ignored, even for a different view. The
     * lambda captures this rootView.
     */
    public static void registerLayoutListener(View rootView) {
        if (layoutListener == null) {
            layoutListener = () -> {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                // The keyboard height is the part of the root view below the visible frame. For
                // example, with a root of 2400 px and a visible bottom of 1500 px, the height is
                // 900, which exceeds 360 and counts as shown.
                int keypadHeight = screenHeight - r.bottom;
                // The keyboard counts as open once it covers more than 15% of the screen
                boolean isVisible = keypadHeight > screenHeight * 0.15;
                if (isVisible) {
                    if (!keyboardShown) {
                        keyboardShown = true;
                        applyFooterState(true);
                    }
                } else {
                    if (keyboardShown) {
                        keyboardShown = false;
                        applyFooterState(false);
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    public static void unregisterLayoutListener(View rootView) {
        if (layoutListener != null && rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        }
        // The field is cleared even when rootView is null, so the next registerLayoutListener call
        // installs a fresh listener.
        layoutListener = null;
    }

    public static String formatNumber(int mNumber) {
        // Groups thousands with the separator of LocaleUtils.locale, so 1234567 becomes
        // "1,234,567" in an English locale.
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getNumberInstance(LocaleUtils.locale);
        decimalFormat.applyPattern("#,###");
        return decimalFormat.format(mNumber);
    }
}
