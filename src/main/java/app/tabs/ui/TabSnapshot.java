/*
 * Holds per-tab data for the switcher rows: title, url, index, selection and closability flags,
 * plus a favicon bitmap inherited from FaviconLoader and a thumbnail. loadThumbnail fills the
 * favicon and captureThumbnail fills the thumbnail, each doing slow work on
 * RequestHeaderCache.executor and then posting message what to MainHandler.handler so the caller
 * can refresh. The loading and thumbnailRequested flags block repeat requests until they are reset
 * through their setters.
 */
package app.tabs.ui;

import core.MainHandler;

import app.shared.BitmapUtils;
import app.shared.BitmapCache;
import app.shared.GeneralUtils;

import android.graphics.Bitmap;
import android.view.View;

import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.FaviconLoader;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class TabSnapshot extends FaviconLoader {
    private Bitmap thumbnail;
    private String url;
    private String title;
    private int index;
    private boolean selected = false;
    private boolean thumbnailRequested = false;
    private boolean loading = false;
    private boolean closable = true;

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getUrl() {
        return url;
    }

    public int getIndex() {
        return index;
    }

    public String getTitle() {
        return title;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isThumbnailRequested() {
        return thumbnailRequested;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isClosable() {
        return closable;
    }

    public void recycle() {
        BitmapUtils.recycle(thumbnail);
        BitmapUtils.recycle(bitmap);
    }

    public void setUrl(String url) {
        this.url = url != null ? url : "";
    }

    /**
     * Loads the favicon: a copy of the WebView's current favicon when one exists, with the message
     * sent at once; otherwise loadFavicon(host) runs on the executor. The message is posted only
     * when fragment2 is non-null.
     */
    public void loadThumbnail(String host, BaseTab tabFragment, Object fragment2, int what) {
        if (loading) return;
        loading = true;
        if (tabFragment.getCurrentWebView() != null) {
            BrowserWebView bv = tabFragment.getCurrentWebView();
            if (bv.hasFavicon()) {
                Bitmap b = bv.getFavicon();
                if (b != null) {
                    bitmap = b.copy(b.getConfig(), b.isMutable());
                    if (fragment2 != null)
                        MainHandler.handler.obtainMessage(what, fragment2).sendToTarget();
                    return;
                }
            }
        }
        RequestHeaderCache.executor.execute(() -> {
            loadFavicon(host);
            if (fragment2 != null)
                MainHandler.handler.obtainMessage(what, fragment2).sendToTarget();
        });
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setThumbnailRequested(boolean thumbnailRequested) {
        this.thumbnailRequested = thumbnailRequested;
    }

    public void setTitle(String title) {
        // Null becomes an empty string, since the adapters call isEmpty and toLowerCase on titles.
        this.title = title != null ? title : "";
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public void captureThumbnail(BaseTab tab, Object fragment, BitmapCache diskCache, int what) {
        if (thumbnailRequested || tab == null) return;
        thumbnailRequested = true;
        // Non-closable snapshots share the cache key "home".
        String url = isClosable() ? tab.getUrl() : "home";
        // Tabs that are not loaded or are blank get only the disk-cached image, and a message is
        // sent only if one was found.
        if (!tab.isLoaded() || tab.isBlank()) {
            RequestHeaderCache.executor.execute(() -> {
                thumbnail = diskCache.get(url);
                if (thumbnail != null)
                    MainHandler.handler.obtainMessage(what, fragment).sendToTarget();
            });
            return;
        }
        View targetView = isClosable() ? tab.getCurrentWebView() : tab.getView();
        if (targetView == null) return;
        // The view is captured on the calling thread; cropping, scaling and caching run on the
        // executor.
        Bitmap b = GeneralUtils.captureViewBitmap(targetView);
        boolean capture = false;
        // Portrait views are cropped to their top part before scaling.
        if (targetView.getWidth() < targetView.getHeight()) {
            capture = true;
        }
        boolean finalCapture = capture;
        executorRun(b, finalCapture, url, tab, diskCache, fragment, what);
    }

    private void executorRun(Bitmap b, boolean finalCapture, String url, BaseTab tab, BitmapCache diskCache, Object fragment, int what) {
        RequestHeaderCache.executor.execute(() -> {
            if (b != null) {
                if (finalCapture) {
                    // A height of width*21/25 matches the 400:336 aspect of the thumbnail; e.g.
                    // width 1080 gives 907.
                    Bitmap cropToTop = Bitmap.createBitmap(b, 0, 0, b.getWidth(), (int)(b.getWidth() * 21 / 25.0f));
                    thumbnail = BitmapUtils.scale(cropToTop, 400, 336);
                    BitmapUtils.recycle(cropToTop);
                } else {
                    thumbnail = BitmapUtils.scale(b, 400, 336);
                }
            }
            // Without a capture, falls back to the disk cache; a fresh capture is stored under url
            // and the tab is told through onFocusChanged2.
            if (thumbnail == null) {
                thumbnail = diskCache.get(url);
            } else {
                tab.onFocusChanged2(true);
                diskCache.put(url, thumbnail);
            }
            MainHandler.handler.obtainMessage(what, fragment).sendToTarget();
        });
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setClosable(boolean closable) {
        this.closable = closable;
    }
}
