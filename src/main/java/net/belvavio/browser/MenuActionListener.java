/*
 * Handles taps on the main popup menu: it dismisses the popup, then maps item ids 0 to 8 onto
 * actions in the owning MainActivity, such as new tab, reader, bookmark, share, find in page, URL
 * copy and desktop mode. Any other id only dismisses the popup.
 */
package net.belvavio.browser;

import app.base.BasePage;
import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.BlankPageView;

import voice.VoiceSearchHelper;

class MenuActionListener implements MenuAdapter.OnItemClickListener {
    /**
     * Activity whose methods every menu item calls.
     */
    final MainActivity mainActivity;
    MenuActionListener(MainActivity main) { mainActivity = main; }

    @Override
    public void onItemClick(MenuAdapter popup, MenuItem2 menuItem) {
        popup.dismiss();
        switch (menuItem.getItemId()) {
            case 0:
                mainActivity.newTab(null, false, true); break;
            case 1:
                mainActivity.openReader(); break;
            case 2:
                BlankPageView.getInstance().showPageMenu(); break;
            case 3:
                mainActivity.addBookmark(); break;
            case 4: {
                WebTabFragment page = MainActivity.getCurrentTab();
                // Sharing is skipped when no web tab is current.
                if (page != null)
                    mainActivity.shareCurrentPage();
                break;
            }
            case 5:
                // When flag bit 1 is set, the first BrowserMenuFragment page is removed without
                // restoring navigation and pending tab actions run at once; find in page then
                // opens 100 ms later with an empty query, after that removal.
                if ((MainActivity.featureFlags & 1) == 1) {
                    for (BasePage tab : MainActivity.tabManager.getPages())
                        if (tab instanceof BrowserMenuFragment blockingTab) {
                            blockingTab.setShouldRestoreNav(false);
                            MainActivity.tabManager.removePage(blockingTab);
                            MainActivity.tabManager.runActions();
                            break;
                        }
                }
                MainActivity.mainHandler.postDelayed(() -> mainActivity.openFindInPage(""), 100);
                break;
            case 6:
                mainActivity.copyCurrentUrl();
                break;
            case 7: {
                WebTabFragment currentTab = MainActivity.getCurrentTab();
                if (currentTab != null) {
                    String url = currentTab.getUrl();
                    String title = currentTab.getTitle();
                    VoiceSearchHelper helper = new VoiceSearchHelper(mainActivity);
                    // A tap on the row's end icon shares straight to the last app. A tap on the
                    // row opens the share sheet so the user can choose.
                    if (menuItem.isPressed()) helper.addEntry(helper.getDefaultFolder(), url, title);
                    else helper.showAddDialog(url, title);
                }
                break;
            }
            case 8: {
                WebTabFragment currentTab = MainActivity.getCurrentTab();
                // Passes the tab's present desktop state; nothing happens without a current tab.
                if (currentTab != null)
                    currentTab.toggleDesktopMode(currentTab.isDesktopMode());
                break;
            }
        }
    }
}
