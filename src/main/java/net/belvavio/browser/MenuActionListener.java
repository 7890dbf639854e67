package net.belvavio.browser;

import H3.TabItem;
import I3.PopupMenu;
import I3.PopupMenuItem;
import net.belvavio.browser.it.BrowserTab;
import net.belvavio.browser.it.etc.AutoPlayManager;

import x3.VoiceSearchHelper;

/**
 * Maps menu item ids 0 to 8 to browser actions. Ids outside that range only dismiss the popup.
 */
class MenuActionListener implements I3.PopupMenu.OnActionListener {
    final MainActivity mainActivity;
    MenuActionListener(MainActivity main) { mainActivity = main; }

    @Override
    public void onAction(I3.PopupMenu popup, PopupMenuItem menuItem) {
        popup.dismiss();
        switch (menuItem.getId()) {
            case 0:
                mainActivity.openUrl(null, false, true); break;
            case 1:
                mainActivity.showReaderMode(); break;
            case 2:
                AutoPlayManager.getInstance().toggle(); break;
            case 3:
                mainActivity.addBookmark(); break;
            case 4: {
                BrowserTab page = MainActivity.currentTab();
                if (page != null)
                    mainActivity.showShare(page.getShareText());
                break;
            }
            case 5:
                // When bit 1 of featureFlags is set, the first BlockingTab is deactivated and
                // removed before find opens. The loop stops there, so later ones stay.
                if ((MainActivity.featureFlags & 1) == 1) {
                    for (TabItem tab : MainActivity.tabManager.getItems())
                        if (tab instanceof BlockingTab blockingTab) {
                            blockingTab.setActive(false);
                            MainActivity.tabManager.removeItem(blockingTab);
                            MainActivity.tabManager.notifyChanged();
                            break;
                        }
                }
                // The 100 ms delay runs the find overlay after the popup dismissal and tab
                // removal.
                MainActivity.mainHandler.postDelayed(() -> mainActivity.showFindOverlay(""), 100);
                break;
            case 6:
                mainActivity.copyCurrentUrl();
                break;
            case 7: {
                BrowserTab currentTab = MainActivity.currentTab();
                if (currentTab != null) {
                    String url = currentTab.getUrl();
                    String title = currentTab.getTitle();
                    VoiceSearchHelper helper = new VoiceSearchHelper(mainActivity);
                    // A long click saves straight to the default folder. A short click opens the
                    // dialog so the user can choose.
                    if (menuItem.isLongClick()) helper.addEntry(helper.getDefaultFolder(), url, title);
                    else helper.showAddDialog(url, title);
                }
                break;
            }
            case 8: {
                BrowserTab currentTab = MainActivity.currentTab();
                if (currentTab != null)
                    currentTab.toggleDesktopMode(currentTab.isDesktopMode());
                break;
            }
        }
    }
}
