package app.shared;

import net.belvavio.browser.MainActivity;

/**
 * Holds the disk cache of site icons (bookmarks, shortcuts, history), made on first use.
 */
public class BitmapCacheProvider {
    private static BitmapCache cache;

    public static synchronized BitmapCache getCache() {
        if (cache == null)
            cache = new BitmapCache(MainActivity.getInstance().getApplicationContext(), "favicons", 20);
        return cache;
    }
}
