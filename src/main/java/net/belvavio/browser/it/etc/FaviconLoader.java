/*
 * Looks up a bitmap icon for a page URL. It tries the site's own favicon.ico first, then a public
 * favicon service, and falls back to a bundled drawable. The result is kept in a field that
 * getBitmap reads once loadFavicon or fetchFaviconAsync has run. The async variant loads on the
 * shared executor, then calls the callback and, when ref is given, messages the row handler.
 */
package net.belvavio.browser.it.etc;

import app.bookmark.SiteItem;
import app.download.list.DownloadRow;
import app.shared.BitmapCacheProvider;
import app.shared.PageTools;

import android.graphics.Bitmap;
import android.webkit.ValueCallback;

import net.belvavio.browser.R;

public class FaviconLoader {
    protected Bitmap bitmap;
    public Bitmap getBitmap() {
        return bitmap;
    }
    public Bitmap loadFavicon(final String url) {
        final String[] domain = UrlUtils.splitUrl(url);
        bitmap = null;
        if (domain != null) {
            final String favicon = domain[0] + "favicon.ico";
            final String faviconUrl = "https://www.google.com/s2/favicons?sz=32&domain="+domain[1];

            bitmap = PageTools.loadBitmap(domain[1], favicon, BitmapCacheProvider.getCache());
            // A width under 16 is treated as too small, so the service is asked for a 32-pixel
            // icon instead.
            if (bitmap == null || bitmap.getWidth() < 16) {
                bitmap = PageTools.loadBitmap(domain[1], faviconUrl, BitmapCacheProvider.getCache());
            }
        }
        if (bitmap == null) {
            bitmap = SiteItem.decodeResource(R.drawable.ic_down);
        }
        return bitmap;
    }

    public void fetchFaviconAsync(final String url, final ValueCallback<Integer> callback, final Object ref, final int msgWhat) {
        RequestHeaderCache.executor.execute(() -> {
            loadFavicon(url);
            // The callback runs on the executor thread, not the main thread.
            callback.onReceiveValue(1);
            if (ref != null) DownloadRow.handler.obtainMessage(msgWhat,ref).sendToTarget();
        });

    }
}
