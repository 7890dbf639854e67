/*
 * Find-in-page bar, mode 0, for the current web view of a tab. open routes the web view's find
 * results to the counters, wires the two arrow icons to findNext, attaches the bar, then either
 * searches for the given query or shows the keyboard. While the tab is visible, each text change
 * posts a clear of the old matches and then a new findAllAsync on the web view's queue. close and
 * removeView clear the matches, and removeView also unregisters the find listener.
 */
package app.findbar;

import android.annotation.SuppressLint;
import android.view.View;

import app.popupmenu.MenuAdapter;
import app.base.BasePage;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.widget.AddAppBar;

@SuppressLint("ViewConstructor")
public class WebFindBar extends BaseSearchBar {

    public WebFindBar(MainActivity activity, AddAppBar container) {
        super(activity, container);
    }

    @Override
    public void close() {
        super.close();
        // Matches are cleared only while the tab is visible.
        if (findController.isVisible())
            webView.clearMatches();
        activity.closeOverlayPanel();
    }

    @Override
    public void handleAction(int id) {
        if (id == 0) {
            close();
        }
    }

    @Override
    public void dismissBar() {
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
        mode = 0;
        findController = (BaseTab) target;
        webView = findController.getCurrentWebView();
        setCurrentIndex(0);
        setTotal(0);
        adjustAppBar();
        // The ordinal is zero-based: the third of five matches shows "3 / 5", and no matches shows
        // "0 / 0".
        webView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            if (numberOfMatches > 0) {
                setCurrentIndex(activeMatchOrdinal + 1);
            } else {
                setCurrentIndex(0);
            }
            setTotal(numberOfMatches);
        });

        // icon3 searches backwards and icon1 forwards; this bar does not call hideButtons, so both
        // stay visible.
        binding.icon3.setOnClickListener(v -> {
            if (findController.isVisible()) webView.post(() -> webView.findNext(false));
        });

        binding.icon1.setOnClickListener(v -> {
            if (findController.isVisible()) webView.post(() -> webView.findNext(true));
        });
        container.addView(getRootView());
        // query must not be null here; setText fires the watcher, which posts another clear and
        // search for the same text.
        if (!query.isEmpty()) {
            webView.post(() -> webView.findAllAsync(query));
            binding.editText.setText(query);
        } else {
            showKeyboard(null);
        }
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (findController.isVisible()) {
            // Posting keeps the clear in order with find calls already queued on the web view.
            webView.post(() -> webView.clearMatches());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (findController.isVisible()) {
            // The text is read when the posted task runs, not when the change happened.
            webView.post(() -> webView.findAllAsync(binding.editText.getText().toString()));
        }
    }

    @Override
    public void removeView() {
        if(findController.isVisible()) {
            webView.clearMatches();
            // With the listener removed, later results no longer update the detached bar.
            webView.setFindListener(null);
        }
        super.removeView();
    }
}
