/*
 * Search bar, mode 1, for a saved-site list page backed by BookmarkDb. open shows the database's
 * total row count and focuses the input. Each non-empty edit runs searchBookmarks on the text and,
 * if the page is visible, gives it the results and shows their count as the current index. close
 * asks the page to restore its layout, then detaches the bar.
 */
package app.findbar;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.view.View;

import java.util.ArrayList;

import app.bookmark.BookmarkDb;
import app.bookmark.SiteItem;
import app.base.BasePage;
import app.popupmenu.MenuAdapter;

import net.belvavio.browser.BookmarkFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.widget.AddAppBar;

@SuppressLint("ViewConstructor")
public class HistorySearchBar extends BaseSearchBar {

    private BookmarkFragment historyList;

    public HistorySearchBar(MainActivity activity, AddAppBar container) {
        super(activity, container);
    }

    @Override
    public void close() {
        super.close();
        historyList.restoreLayout();
        // Cleared before the bar is removed; later edits no longer arrive because super.close
        // removed the watcher.
        historyList = null;
        restoreAndClose();
    }

    @Override
    public void handleAction(int id) {
        if (id == 0) {
            close();
        }
    }

    @Override
    public void dismissBar() {
        // close calls restoreLayout on historyList, which it then nulls, so it runs only once.
        if(!isClosed()) close();
        removeView();
    }

    @Override
    public void populateMenu(MenuAdapter menu, View anchor) {
        menu.addItem(0, 0, R.string.close);
        super.populateMenu(menu, anchor);
    }

    @Override
    public void open(BasePage target, String query) {
        mode = 1;
        historyList = (BookmarkFragment) target;
        adjustAppBar();
        hideButtons();
        // If countAll returns 40 and a query matches 3 rows, the counters read "3 / 40".
        itemCount = BookmarkDb.getInstance(activity).countAll();
        setTotal(itemCount);
        setCurrentIndex(0);
        binding.editText.setHint(R.string.searchHistory);
        container.addView(getRootView());
        showKeyboard(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = binding.editText.getText().toString();
        if (!query.isEmpty()) {
            // The query runs even when the page is hidden; the results are then discarded.
            ArrayList<SiteItem> results =
                    BookmarkDb.getInstance(activity).searchBookmarks(query);
            if (historyList != null && historyList.isVisible()) {
                setCurrentIndex(results.size());
                historyList.showSearchResults(results, query);
            } else {
                setCurrentIndex(0);
            }
        } else {
            // Empty text resets the index but does not ask the page to change its list.
            setCurrentIndex(0);
        }
    }
}
