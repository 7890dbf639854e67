/*
 * Shows a three-item popup menu for one tab, anchored below the left icon of the hosting
 * activity's binding. A choice dismisses the menu and then calls newTab or closeTab on the
 * activity. The activity passed in must be a MainActivity, because the constructor casts it.
 */
package common;

import android.app.Activity;
import android.view.Gravity;

import app.popupmenu.MenuAdapter;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;

/**
 * Options for the current tab, opened from the tab button of the address bar: new tab, duplicate this
 * tab, close this tab.
 */
public class TabOptionsDialog {
    private final MainActivity activity;
    private final WebTabFragment tab;

    public TabOptionsDialog(Activity activity, WebTabFragment tab) {
        this.activity = (MainActivity) activity;
        this.tab = tab;
    }

    public void show() {
        MenuAdapter menu = new MenuAdapter(activity);
        // Item ids 0, 1 and 2 are both the identifiers and the order, and they must match the
        // cases of the click listener below.
        menu.addItemWithTitle(0, 0, activity.getString(2131886136));
        menu.addItemWithTitle(1, 1, activity.getString(R.string.duplicate_tab));
        menu.addItemWithTitle(2, 2, activity.getString(R.string.close_tab));
        menu.setOnItemClickListener((shown, item) -> {
            // Dismissed before acting, so the menu is gone before a tab is opened or closed.
            shown.dismiss();
            switch (item.getItemId()) {
                case 0:
                    activity.newTab(null, false, true);
                    break;
                case 1:
                    // Opens a new tab on the URL of the tab this dialog was built for.
                    activity.newTab(tab.getUrl(), false, false);
                    break;
                case 2:
                    activity.closeTab(false);
                    break;
            }
        });
        menu.showAt(activity.viewBinding.leftIcon, Gravity.BOTTOM);
    }
}
