/*
 * Provides a search bar whose layout is inflated once in the constructor and is later attached to
 * and removed from a container view; subclasses supply open, close, handleAction and the text
 * callbacks, which are no-ops here. Tapping the action button builds a popup menu, and picking an
 * item dismisses the menu and passes the item id to handleAction. While the bar is shown,
 * adjustAppBar stops a collapsing-toolbar parent from scrolling and turns footer auto-hide off,
 * and removeView undoes both. close marks the bar closed and detaches its text watcher, after
 * which isModeActive reports false.
 */
package app.findbar;

import app.popupmenu.MenuAdapter;
import app.base.BasePage;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import net.belvavio.browser.FooterBehavior;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.BaseTab;

import ui.binding.ConstraintFormBinding;

public class BaseSearchBar implements TextWatcher, View.OnClickListener {

    ViewGroup container;
    int itemCount;
    ConstraintFormBinding binding;
    /**
     * Stays -1 until a subclass's open assigns its own value; isModeActive compares against it.
     */
    int mode = -1;

    MainActivity activity;
    WebView webView;
    BaseTab findController;
    /**
     * Set by close and not cleared anywhere in these classes, which is why the subclasses'
     * dismissBar skips close on a later call.
     */
    private boolean closed = false;
    /**
     * The menu is dismissed before dispatching, so an action that closes the bar does not leave
     * the popup showing.
     */
    private final MenuAdapter.OnItemClickListener menuListener = (menu, item) -> {
        menu.dismiss();
        handleAction(item.getItemId());
    };

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}

    /**
     * Captured once in setUp from the footer auto-hide flag; when true, neither adjustAppBar nor
     * removeView touches the toolbar scroll flags.
     */
    private boolean appBarFixed;

    public BaseSearchBar(MainActivity activity, ViewGroup container) {
        this.container = container;
        this.activity = activity;

        // Must run here so binding exists before any subclass constructor body or open uses it.
        setUp();
    }
    private boolean keepOpen = false;

    public boolean isKeepOpen() {
        return keepOpen;
    }

    public void setKeepOpen(boolean keepOpen) {
        this.keepOpen = keepOpen;
    }

    void removeView() {
        // The keyboard is hidden while the edit text is still attached.
        MainActivity.keyboardHidden(binding.editText);
        ViewParent parent = container.getParent();
        // Reverses adjustAppBar, and only in the same case: a collapsing-toolbar parent and
        // auto-hide on at setup.
        if(parent instanceof CollapsingToolbarLayout ct && !appBarFixed) {
            // Let the app bar scroll again
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ct.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS |
                    AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP);
            ct.setLayoutParams(params);
            FooterBehavior.autoHide = true;
            FooterBehavior.updateFooterLater(null);
        }
        container.removeView(binding.getRoot());
    }


    public void showKeyboard(InputMethodManager imm) {
        // Every subclass passes null, so the service is looked up here.
        if(imm == null)
            imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Focus comes first because the soft input is shown for the focused edit text.
        binding.editText.requestFocus();
        imm.showSoftInput(binding.editText, InputMethodManager.SHOW_IMPLICIT);
    }

    public void dismissBar() {
        throw null;
    }

    public void open(BasePage target, String query) {
        throw null;
    }

    /**
     * Subclasses call this first and then undo their own changes; once the watcher is removed,
     * text edits no longer reach the subclass callbacks.
     */
    public void close() {
        closed = true;
        binding.editText.removeTextChangedListener(this);
    }

    public void handleAction(int id) {
        throw null;
    }

    public EditText getEditText() {
        return binding.editText;
    }

    public View getActionButton() {
        return binding.icon2;
    }

    void adjustAppBar() {
        int flags = MainActivity.featureFlags;
        // When bit 1 is set, fullscreen is reapplied with bit 2 cleared (flags 3 becomes 1);
        // restoreAndClose later reapplies the unchanged flags.
        if((flags & 1) == 1)
            activity.applyFullscreenMode(flags & ~2);
        if(!appBarFixed && container.getParent() instanceof CollapsingToolbarLayout ct) {
            // Keep the app bar in place while the search bar is shown
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) ct.getLayoutParams();
            params.setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL);
            ct.setLayoutParams(params);
            FooterBehavior.autoHide = false;
            FooterBehavior.updateFooterLater(false);
        }
    }

    /**
     * Undoes adjustAppBar's fullscreen change and then detaches the bar; only some subclasses'
     * close calls it.
     */
    void restoreAndClose() {
        int flags = MainActivity.featureFlags;
        if((flags & 1) == 1)
            activity.applyFullscreenMode(flags);
        FooterBehavior.updateFooterLater(null);
        removeView();
    }

    View getRootView() {
        return binding.getRoot();
    }


    public void setCurrentIndex(int i) {
        // With setCurrentIndex(4) and setTotal(12) the two views read "4" and " / 12", that is "4
        // / 12"; digits follow the app locale.
        binding.text1.setText(String.format(LocaleUtils.locale,"%d", i));
    }

    public void setTotal(int i) {
        binding.text2.setText(String.format(LocaleUtils.locale," / %d", i));
    }

    public void hideButtons() {
        // INVISIBLE keeps the icons' space, so the other views in the bar do not shift.
        binding.icon3.setVisibility(View.INVISIBLE);
        binding.icon1.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setUp() {
        // The layout is not attached here; each subclass's open adds it with
        // container.addView(getRootView()).
        binding = ConstraintFormBinding.inflate(activity.getLayoutInflater(), container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        binding.editText.addTextChangedListener(this);
        binding.icon2.setOnClickListener(this);

        // Consume touches so they don't reach the views below
        binding.getRoot().setOnTouchListener((v, ev) -> true);
        // The flag is read only once, at construction.
        appBarFixed = !FooterBehavior.autoHide;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isModeActive(int targetMode) {
        // For example, a bar opened with mode 2 answers true for 2 until close runs, and false
        // afterwards.
        return !closed && targetMode == mode;
    }

    @Override
    public void onClick(View v) {
        // A new menu is built on each click; subclass overrides of populateMenu add their items
        // and then call super, which shows it.
        MenuAdapter menu = new MenuAdapter(activity);
        menu.setOnItemClickListener(menuListener);
        populateMenu(menu, v);
    }

    public void populateMenu(MenuAdapter menu, View anchor) {
        // Shown below the tapped view; items must already be added when this runs.
        menu.showAt(anchor, Gravity.BOTTOM);
    }
}
