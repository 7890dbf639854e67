package voice;

import android.graphics.drawable.Drawable;

import app.bookmark.BookmarkDb;
import app.bookmark.EditBookmarkDialog;
import app.bookmark.SiteItem;
import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;

/**
 * Main-menu entry that files the current page into a bookmark folder: a short press opens the
 * bookmark dialog to pick the folder, a long press saves straight into the current folder.
 */
public class VoiceSearchHelper {
    private final MainActivity activity;
    private final BookmarkDb store;

    public VoiceSearchHelper(MainActivity activity) {
        this.activity = activity;
        this.store = BookmarkDb.getInstance(activity);
    }

    /** Folder icon shown at the end of the menu row. */
    public Drawable getIcon() {
        return MainActivity.sessionStore.getThemeDrawable(2130968983);
    }

    /**
     * Shows the folder icon at the end of this helper's row (item id = position), so a tap on it
     * saves straight away (MenuItem2.isPressed during the click) and a tap on the row opens the dialog.
     */
    public void attach(MenuAdapter popup, int position) {
        MenuItem2 item = popup.findItemById(position);
        if (item != null && (item.getFlags() & 2) == 0) {
            item.setEndIcon(getIcon());
            popup.notifyDataSetChanged();
        }
    }

    public String getDefaultFolder() {
        String folder = store.getCurrentFolder();
        return folder == null ? "" : folder;
    }

    public void addEntry(String folder, String url, String title) {
        SiteItem item = new SiteItem();
        item.setUrl(url);
        item.setTitle(title == null ? url : title);
        item.setFolder(folder);
        store.saveBookmark(item);
        MainActivity.sessionStore.showMessage(2131886131);
    }

    public void showAddDialog(String url, String title) {
        EditBookmarkDialog dialog = new EditBookmarkDialog(activity);
        dialog.setStore(store);
        dialog.setAddMode(true);
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        if (tab != null) dialog.setTab(tab.getWebView());
        dialog.show();
    }
}
