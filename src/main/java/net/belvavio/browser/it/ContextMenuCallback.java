/*
 * Extends a text-selection action menu with two extra items and handles their clicks.
 * addMenuItemsSafely adds the items to the mode's menu under group -1. onMenuItemClick later uses
 * that group to pick out its own items and run search or find on the current tab's web view.
 */
package net.belvavio.browser.it;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/**
 * Adds web search and find-in-page items to text selection action menus.
 */
class ContextMenuCallback implements MenuItem.OnMenuItemClickListener {

    private final MainActivity activity;

    ContextMenuCallback(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Adds browser-specific menu items to the given ActionMode menu.
     */
    private void addMenuItems(ActionMode mode) {
        Menu menu = mode.getMenu();
        int size = menu.size();
        // Items are added only when the menu already holds more than three entries. The web search
        // item also needs an entry whose title equals the platform's cut string, so a selection
        // without cut gets only find-in-page.
        if (size > 3) {
            boolean containsCut = false;
            String cut = activity.getString(android.R.string.cut);
            for (int i = 0; i < size; i++) {
                CharSequence item = menu.getItem(i).getTitle();
                if (item != null) {
                    containsCut = item.toString().equals(cut);
                    if (containsCut) break;
                }
            }
            if (containsCut)
                menu.add(-1, 0, 6,
                        activity.getResources().getIdentifier("websearch", "string", "android"))
                        .setOnMenuItemClickListener(this);
            menu.add(-1, 1, 8, R.string.find_page).setOnMenuItemClickListener(this);
            // Asks the mode to recompute its content rect now that the menu has grown.
            mode.invalidateContentRect();
        }
    }

    /**
     * Adds the menu items, ignoring any failure.
     */
    public void addMenuItemsSafely(ActionMode mode) {
        try {
            addMenuItems(mode);
        } catch (Exception e) {
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Group -1 marks the items added above, with ids 0 and 1 for search and find. True is
        // returned for these even when no tab is open, while other items are left to other
        // handlers.
        if (item.getGroupId() == -1) {
            switch (item.getItemId()) {
                case 0:
                    WebTabFragment webTab = MainActivity.tabManager.getCurrentBrowserPage();
                    if (webTab != null) {
                        // Resets the app bar's vertical offset to zero before the web view action
                        // starts.
                        activity.viewBinding.appBarLayout.setTranslationY(0f);
                        webTab.getCurrentWebView().searchInPage();
                    }
                    break;
                case 1:
                    webTab = MainActivity.tabManager.getCurrentBrowserPage();
                    if (webTab != null) {
                        activity.viewBinding.appBarLayout.setTranslationY(0f);
                        webTab.getCurrentWebView().findInPage();
                    }
                    break;
            }
            return true;
        }
        return false;
    }
}
