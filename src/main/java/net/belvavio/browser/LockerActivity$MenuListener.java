/*
 * Routes clicks from LockerActivity's options popup by item id to actions on the activity. Open
 * and rename need exactly one selected row. The layout entry opens a second popup whose pick flips
 * gridLayout, stores the new locker kind in Settings and rebuilds the list through
 * setupRecyclerView.
 */
package net.belvavio.browser;

import app.download.list.DownloadRow;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.ui.Settings;

import java.util.ArrayList;

class LockerActivity$MenuListener implements MenuAdapter.OnItemClickListener {
    final net.belvavio.browser.LockerActivity activity;

    LockerActivity$MenuListener(net.belvavio.browser.LockerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(MenuAdapter menu, MenuItem2 item) {
        menu.dismiss();
        // The selection is read before the switch. With more than one row selected, open and
        // rename show a message instead of acting, and with none they do nothing.
        ArrayList<DownloadRow> select_items = activity.fileAdapter.getSelectedItems();
        final int selectCount = select_items.size();
        switch (item.getItemId()) {
            case 0:{
                activity.refreshCurrentList();
                break;
            }
            case 1:{
                MenuAdapter renderMenu = new MenuAdapter(activity);
                renderMenu.addItem(0, 0, 2131886440);
                renderMenu.addItem(1, 1, 2131886406);
                // Item id 1 is the grid entry and id 0 the list entry, so index 1 is marked while
                // the grid is active and index 0 otherwise.
                renderMenu.showCheckIcon(0,activity.gridLayout ? 1 : 0);
                renderMenu.setOnItemClickListener((renderAdapter, selected) -> {
                    renderAdapter.dismiss();
                    switch (selected.getItemId()){
                        case 0:{
                            // Picking the layout already in use returns without touching Settings,
                            // so only a real change falls through to the toggle.
                            if(!activity.gridLayout) return;
                            break;
                        }
                        case 1:{
                            if(activity.gridLayout) return;
                            break;
                        }
                    }
                    activity.gridLayout = !activity.gridLayout;
                    // For example, switching to the list in the locker stores 0 | 4 | 2 = 6, and
                    // switching to the grid in upload mode stores 1 | 8 | 0 = 9; onCreate compares
                    // the stored value with the grid form to pick the starting layout.
                    Settings.setLockerKind((activity.gridLayout ? 1 : 0) | ((activity.uploadMode ? 8 : 4) | (activity.gridLayout ? 0 : 2)));
                    activity.setupRecyclerView(activity.gridLayout);
                });
                renderMenu.show(activity.binding.menuButton);
                break;
            }
            case 2:{
                if(selectCount == 1) activity.fileAdapter.openItem(activity.fileAdapter.indexOf(select_items.get(0)), activity.isShowHidden(), false);
                else if(selectCount > 1) MainActivity.sessionStore.showMessage(2131886528);
                break;
            }
            case 3:{
                if(selectCount == 1) activity.showRenameDialog(select_items.get(0));
                else if(selectCount > 1) MainActivity.sessionStore.showMessage(2131886528);
                break;
            }
            case 4:{
                activity.fileAdapter.selectAll();
                break;
            }
            case 5:{
                activity.showViewSettings();
                break;
            }
            case 6:{
                activity.finish();
                break;
            }
            case 7:{
                activity.showCreateFolderDialog();
                break;
            }
        }
    }
}
