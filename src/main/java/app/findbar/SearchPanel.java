/*
 * Search bar, mode 2, for a history page; it has no text handling or item count of its own. open
 * only adjusts the app bar, hides the arrow icons and attaches the bar. close asks the page to
 * clear a pending query, and only when that returns false does it drop the page and clear the
 * activity's overlay panel. removeView clears the overlay panel each time before the base removal.
 */
package app.findbar;

import android.annotation.SuppressLint;
import android.view.View;

import app.base.BasePage;
import app.popupmenu.MenuAdapter;

import net.belvavio.browser.HistoryFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.widget.AddAppBar;

@SuppressLint("ViewConstructor")
public class SearchPanel extends BaseSearchBar {

    private HistoryFragment panel;
    private boolean actionEnabled = true;

    public SearchPanel(MainActivity activity, AddAppBar container) {
        super(activity, container);
    }

    @Override
    public void close() {
        super.close();
        // When clearPendingQuery returns true, the page reference and the overlay panel are both
        // kept.
        if(!panel.clearPendingQuery()) {
            panel = null;
            activity.setOverlayPanel(null);
        }
    }

    @Override
    public void handleAction(int id) {
        if (id == 0) {
            close();
        } else if (id == 1) {
            panel.showClearDialog();
        }
    }

    @Override
    public void dismissBar() {
        if(!isClosed()) close();
        removeView();
    }

    @Override
    public void removeView() {
        // Cleared on every removal, so dismissBar clears it even when close kept the panel.
        activity.setOverlayPanel(null);
        super.removeView();
    }

    @Override
    public void populateMenu(MenuAdapter menu, View anchor) {
        menu.addItem(0, 0, R.string.close);
        // The clear-all item is left out in private mode or after setActionEnabled(false).
        if(!MainActivity.privateMode && actionEnabled)
            menu.addItem(1, 1, R.string.clearAll);
        super.populateMenu(menu, anchor);
    }

    @Override
    public void open(BasePage target, String query) {
        mode = 2;
        panel = (HistoryFragment) target;
        adjustAppBar();
        hideButtons();
        container.addView(getRootView());
    }

    public void setActionEnabled(boolean actionEnabled) {
        this.actionEnabled = actionEnabled;
    }
}
