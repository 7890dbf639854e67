package voice;

import android.content.Context;
import android.graphics.drawable.Drawable;

import app.popupmenu.MenuAdapter;
import app.share.AppInfo;
import app.share.ShareMenu;

/**
 * The main menu's share row, which is the share sheet (ShareMenu) under the names the menu code
 * calls: the row's end icon is the last app shared to, a tap on that icon sends the page straight
 * there, a tap on the row opens the sheet.
 */
public class VoiceSearchHelper extends ShareMenu {

    public VoiceSearchHelper(Context context) {
        super(context);
    }

    public Drawable getIcon() {
        return getLastIcon();
    }

    public void attach(MenuAdapter popup, int id) {
        prepareIcon(popup, id);
    }

    public AppInfo getDefaultFolder() {
        return loadLastApp();
    }

    public void addEntry(AppInfo app, String text, String subject) {
        sendText(app, text, subject);
    }

    public void showAddDialog(String text, String subject) {
        shareText(text, subject);
    }
}
