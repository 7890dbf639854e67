package app.shared;

import net.belvavio.browser.MainActivity;

/**
 * Holds the disk cache of tab previews (tab switcher thumbnails), made on first use.
 */
public class PreviewCacheHolder {
    private static BitmapCache instance;

    public static synchronized BitmapCache getInstance() {
        if (instance == null)
            instance = new BitmapCache(MainActivity.getInstance().getApplicationContext(), "previews", 30);
        return instance;
    }
}
