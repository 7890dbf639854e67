/*
 * Search bar for a site-data page that takes the container over while open. The constructor hides
 * the container's existing children, and dismissBar shows them again after removing the bar. open
 * fixes the bar's height, sets URI-style text input and starts the counters at 0 / 0. Non-empty
 * edits go to the page's searchList, and empty text resets the counters. close only detaches the
 * watcher and tells the page to show categories. Menu item 0 closes and 1 opens the page's clear
 * dialog.
 */
package app.findbar;

import app.base.BasePage;
import app.popupmenu.MenuAdapter;
import app.settings.SiteDataFragment;
import app.ui.Settings;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

@SuppressLint("ViewConstructor")
public class ListSearchBar extends BaseSearchBar {

    private SiteDataFragment listTarget;

    public ListSearchBar(MainActivity activity, ViewGroup container) {
        super(activity, container);
        // The bar's root is not attached yet, so only the earlier children are hidden; the bar
        // added in open stays visible.
        for (int i = 0; i < container.getChildCount(); i++)
            container.getChildAt(i).setVisibility(View.GONE);
    }

    @Override
    public void close() {
        super.close();
        listTarget.showCategories();
        listTarget = null;
    }

    @Override
    public void handleAction(int id) {
        if (id == 0) {
            close();
        } else if (id == 1) {
            listTarget.showClearDialog();
        }
    }

    @Override
    public void dismissBar() {
        if(!isClosed()) close();
        removeView();
        // Runs after removeView, so the bar is no longer a child and every remaining child is
        // shown again.
        for (int i = 0; i < container.getChildCount(); i++)
            container.getChildAt(i).setVisibility(View.VISIBLE);
    }

    @Override
    public void populateMenu(MenuAdapter menu, View anchor) {
        menu.addItem(0, 0, R.string.close);
        menu.addItem(1, 1, R.string.clear);
        super.populateMenu(menu, anchor);
    }

    @Override
    public void open(BasePage target, String query) {
        listTarget = (SiteDataFragment) target;
        View root = getRootView();
        // The root has layout params because inflation used the container as its parent.
        ViewGroup.LayoutParams params = root.getLayoutParams();
        params.height = Settings.dpToPx(55.0F);
        root.setLayoutParams(params);
        setCurrentIndex(0);
        setTotal(0);

        hideButtons();
        binding.editText.setHint(android.R.string.search_go);
        // URI variation for typed site addresses, on a plain text class.
        binding.editText.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                EditorInfo.TYPE_TEXT_VARIATION_URI);
        container.addView(getRootView());
        showKeyboard(null);
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = binding.editText.getText().toString();
        if (!query.isEmpty()) {
            // The counters are not changed on this path.
            listTarget.searchList(query);
        } else {
            setCurrentIndex(0);
            setTotal(0);
        }
    }
}
