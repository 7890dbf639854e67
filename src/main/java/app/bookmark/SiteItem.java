/*
 * Holds one bookmark or tile: its title, URL, folder, kind and order, plus UI state for selection,
 * header and placeholder display and a favicon bitmap. loadFavicon fetches the icon once on a
 * background executor. It tries the site's favicon.ico, bundled drawables for two hosts, a
 * fallback URL and finally a default pin image, then posts a message to MainHandler. reset clears
 * the bitmap and the loaded guard so the icon can be fetched again.
 */
package app.bookmark;

import app.shared.BitmapCacheProvider;
import app.shared.BitmapCache;
import app.shared.PageTools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import core.MainHandler;

public class SiteItem {
    private int kind;
    private String title;
    private String url;
    /**
     * 폴더명. 같은 {@link BookmarkDb}안에서 폴더로 북마크를 구분한다.
     */
    private String folder;
    private int order;
    private Bitmap bitmap;
    private boolean checked;
    /**
     * Set when a load starts, not when it ends, and read through isLoading; it blocks repeat loads
     * until reset is called.
     */
    private boolean loaded;
    private boolean header;
    private boolean placeholder;
    private boolean special;

    public static Bitmap decodeResource(int resId) {
        return BitmapFactory.decodeResource(MainActivity.getInstance().getResources(), resId);
    }
    private String fixFaviconUrl(String url) {
        // For special items, two known URL prefixes map to fixed icon URLs; any other URL is used
        // unchanged.
        if(url.startsWith("https://link.coupang.com/re/AFFHOME?")) return "https://image9.coupangcdn.com/image/coupang/favicon/v2/favicon.ico";
        else if(url.startsWith("https://forum.example/community")) return "https://ca-fe.pstatic.net/web-mobile/favicon.ico";
        else return url;
    }

    private void cacheFavicon(String host, Bitmap bitmap) {
        // A null bitmap is not cached, so a failed load leaves no entry.
        if (bitmap != null) {
            BitmapCacheProvider.getCache().put(host, bitmap);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * @return 어디 속한 폴더인지
     */
    public String getFolder() {
        return folder;
    }

    public int getKind() {
        return kind;
    }
    public String getTitle() {
        return title;
    }

    public int getOrder() {
        return order;
    }

    public String getUrl() {
        return url;
    }
    public boolean isChecked() {
        return checked;
    }
    public boolean isHeader() {
        return header;
    }

    public boolean isLoading() {
        return loaded;
    }
    public boolean isPlaceholder() {
        return placeholder;
    }
    public boolean isSpecial() {
        return special;
    }
    public void reset() {
        this.bitmap = null;
        this.loaded = false;
        this.checked = false;
    }

    public void setChecked(boolean checked) {
        // Items of kind 0 can never be checked, which also keeps them out of getSelectedItems.
        if(this.kind != 0)
            this.checked = checked;
    }

    public void loadFavicon(int faviconId, Object arg) {
        // Headers, items without a URL and items already loading or loaded return at once.
        if(loaded || this.header || this.url == null) return;
        this.loaded = true;
        RequestHeaderCache.executor.execute(()-> {
            String host = null;
            String faviconUrl = null;
            String fallbackUrl = null;
            if(this.special) {
                faviconUrl = this.fixFaviconUrl(this.url);
                host = UrlUtils.extractHost(faviconUrl, false);
            } else {
                // Element 0 is the base that favicon.ico is appended to and element 1 is the host;
                // a null result leaves host null and skips every network load.
                String[] parts = UrlUtils.splitBaseAndHost(this.url);
                if (parts != null) {
                    host = parts[1];
                    faviconUrl = parts[0] + "favicon.ico";
                    fallbackUrl = "https://www.google.com/s2/favicons?sz=32&domain=" + host;
                }
            }
            if (host != null) {
                BitmapCache cache = BitmapCacheProvider.getCache();
                this.bitmap = PageTools.loadBitmap(host, faviconUrl, cache);
                if(this.bitmap == null || this.bitmap.getWidth() < 17) {
                    if (host.equals("www.google.com")) {
                        this.bitmap = decodeResource(R.drawable.day_google);
                        this.cacheFavicon(host, this.bitmap);
                    } else if (host.endsWith(".youtube.com")) {
                        this.bitmap = decodeResource(R.drawable.day_youtube);
                        this.cacheFavicon(host, this.bitmap);
                    }
                    if (this.bitmap == null || this.bitmap.getWidth() < 16) {
                        this.bitmap = PageTools.loadBitmap(host, fallbackUrl, cache);
                    }
                }
            }
            // The pin image is the last resort for any path that left bitmap null.
            if(this.bitmap == null) {
                this.bitmap = decodeResource(R.drawable.pin_primary);
                this.cacheFavicon(host, this.bitmap);
            }
            // faviconId and arg become the message's what and obj, unchanged, on the main-thread
            // handler.
            MainHandler.handler.obtainMessage(faviconId, arg).sendToTarget();
        });
    }
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * @param folder 어디에 속한 폴더인지
     */
    public void setFolder(String folder) {
        this.folder = folder;
    }
    public void setHeader(boolean header) {
        this.header = header;
    }

    public void setKind(int kind) {
        this.kind = kind;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    public void setOrder(int order) {
        this.order = order;
    }
    public void setPlaceholder(boolean isOfficialMode) {
        this.placeholder = isOfficialMode;
    }
    public void setSpecial(boolean special) {
        this.special = special;
    }
}
