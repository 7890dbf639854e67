/*
 * Tab-list search bar, mode 3, for a tab switcher page. open re-anchors the page's tab list to the
 * parent top, hides its toolbar, carousel and footer, and shows the tab manager's order count as
 * the total. Each text edit passes the query to the page's findTabIndex and shows the returned
 * value as the current index. close puts the constraints and views back, asks the page to rebuild
 * its carousel and restore its toolbar, then detaches the bar. Menu item 0 closes and 1 asks the
 * page to refresh its list.
 */
package app.findbar;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.base.BasePage;
import app.popupmenu.MenuAdapter;
import app.ui.Settings;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.TabSwitcherFragment;
import net.belvavio.browser.widget.AddAppBar;

@SuppressLint("ViewConstructor")
public class BrowserSearchBar extends BaseSearchBar {

    private TabSwitcherFragment browserTarget;

    public BrowserSearchBar(MainActivity activity, AddAppBar container) {
        super(activity, container);
    }

    @Override
    public void close() {
        super.close();
        // Reverses open: the tab list goes back between the selection toolbar and the carousel.
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) browserTarget.binding.tabList.getLayoutParams();
        params.topToTop = ConstraintLayout.LayoutParams.UNSET;
        params.topToBottom = R.id.selection_toolbar;
        params.bottomToTop = R.id.carousel_widget;
        browserTarget.binding.tabList.setPadding(0, 0, 0, 0);
        browserTarget.binding.toolbar.setVisibility(View.VISIBLE);
        browserTarget.binding.carousel.setVisibility(View.VISIBLE);
        browserTarget.binding.footer.setVisibility(View.VISIBLE);
        browserTarget.rebuildCarouselLater();
        browserTarget.restoreToolbar();
        // Cleared only after the page is restored; afterTextChanged checks for null before
        // searching non-empty text.
        browserTarget = null;
        // Last step: reapply the fullscreen flags and remove the bar.
        restoreAndClose();
    }

    @Override
    public void handleAction(int id) {
        switch (id) {
            case 0 -> close();
            case 1 -> browserTarget.notifyListChanged();
        }
    }

    @Override
    public void dismissBar() {
        // close dereferences browserTarget, which the first close sets to null, so it runs only
        // while the bar is still open.
        if(!isClosed()) close();
        removeView();
    }

    @Override
    public void populateMenu(MenuAdapter menu, View anchor) {
        // These ids match the cases in handleAction.
        menu.addItem(0, 0, R.string.close);
        menu.addItem(1, 1, R.string.refresh);
        super.populateMenu(menu, anchor);
    }

    @Override
    public void open(BasePage target, String query) {
        mode = 3;
        browserTarget = (TabSwitcherFragment) target;
        ConstraintLayout.LayoutParams params =
                (ConstraintLayout.LayoutParams) browserTarget.binding.tabList.getLayoutParams();
        // The bottom-side anchors are replaced and the top is pinned to the parent, which close
        // reverses.
        params.topToBottom = ConstraintLayout.LayoutParams.MATCH_PARENT;
        params.bottomToTop = ConstraintLayout.LayoutParams.MATCH_PARENT;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // The 16 dp top padding is reset to 0 by close.
        browserTarget.binding.tabList.setPadding(0,Settings.dpToPx(16.0F),0,0);
        browserTarget.binding.toolbar.setVisibility(View.GONE);
        browserTarget.binding.carousel.setVisibility(View.GONE);
        browserTarget.binding.footer.setVisibility(View.GONE);
        setCurrentIndex(0);
        adjustAppBar();
        hideButtons();
        // The total is fixed at open; typing changes only the current index.
        itemCount = MainActivity.tabManager.getOrderCount();
        setTotal(itemCount);
        binding.editText.setHint(activity.getString(R.string.searchTeb));
        container.addView(getRootView());
        // The keyboard is requested after the bar is attached.
        showKeyboard(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = binding.editText.getText().toString();
        if (!query.isEmpty()) {
            // When the page is not visible, no search runs and the index shows 0.
            if (browserTarget != null && browserTarget.isVisible()) {
                setCurrentIndex(browserTarget.findTabIndex(query));
            } else {
                setCurrentIndex(0);
            }
        } else {
            // Empty text still passes an empty string to findTabIndex, ignores its result and
            // shows 0.
            browserTarget.findTabIndex("");
            setCurrentIndex(0);
        }
    }

}
