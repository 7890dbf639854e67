package app.findbar;

import android.annotation.SuppressLint;
import android.view.View;

import app.popupmenu.MenuAdapter;
import app.base.BasePage;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.widget.AddAppBar;

@SuppressLint("ViewConstructor")
public class WebFindBar extends BaseSearchBar {

    public WebFindBar(MainActivity activity, AddAppBar container) {
        super(activity, container);
    }

    /**
     * Clears highlights only while the tab is active. The find listener stays attached until
     * removeView.
     */
    @Override
    public void close() {
        super.close();
        if (findController.isActive())
            webView.clearMatches();
        activity.getFindHost().onFindClosed();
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
        findController = (WebTabFragment) target;
        webView = findController.getCurrentWebView();
        setCurrentIndex(0);
        setTotal(0);
        adjustAppBar();
        // activeMatchOrdinal is zero-based, so the first of 5 matches shows "1 / 5". No matches
        // shows "0 / 0".
        webView.setFindListener((activeMatchOrdinal, numberOfMatches, isDoneCounting) -> {
            if (numberOfMatches > 0) {
                setCurrentIndex(activeMatchOrdinal + 1);
            } else {
                setCurrentIndex(0);
            }
            setTotal(numberOfMatches);
        });

        // thirdIcon steps backward and firstIcon steps forward. Both are posted to the WebView's
        // queue.
        binding.thirdIcon.setOnClickListener(v -> {
            if (findController.isActive()) webView.post(() -> webView.findNext(false));
        });

        binding.firstIcon.setOnClickListener(v -> {
            if (findController.isActive()) webView.post(() -> webView.findNext(true));
        });
        container.addView(getRootView());
        // A preset query is searched at once and placed in the input. setText also fires the
        // watcher, which clears and searches again. The keyboard opens only for an empty query.
        if (!query.isEmpty()) {
            webView.post(() -> webView.findAllAsync(query));
            binding.input.setText(query);
        } else {
            showKeyboard(null);
        }
    }


    /**
     * Each edit clears the old highlights. Both this and onTextChanged post to the same queue, so
     * the clear runs before the new findAllAsync.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (findController.isActive()) {
            webView.post(() -> webView.clearMatches());
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (findController.isActive()) {
            webView.post(() -> webView.findAllAsync(binding.input.getText().toString()));
        }
    }

    @Override
    public void removeView() {
        // The listener is detached only when the tab is active, and before the base removal.
        if(findController.isActive()) {
            webView.clearMatches();
            webView.setFindListener(null);
        }
        super.removeView();
    }
}
