/*
 * Builds a find-in-page bar that inflates its layout into itself and adds itself to a given
 * container, whose parent must be a CollapsingToolbarLayout inside an AppBarLayout. While the bar
 * is shown, the toolbar's scroll flags are cleared so the toolbar stays put. Each text change
 * passes the whole current query to the callback from setCallback, and the owner reports the match
 * position and total back through setNowText and setTotalText. show creates the views, so it must
 * run before showKeyboard, getWord, the setters or dismiss. dismiss also hides the keyboard
 * through the manager that showKeyboard stored.
 */
package app.ui;

import app.popupmenu.MenuAdapter;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import net.belvavio.browser.R;

import ui.binding.ConstraintFormBinding;

@SuppressLint("ViewConstructor")
public class FindBarView extends FrameLayout implements View.OnClickListener {
    /**
     * Set by the public constructor and set to null by dismiss. A null value is what isDismissed
     * reports, and show needs it to be non-null.
     */
    private ViewGroup container;
    private InputMethodManager inputMethod;
    private ValueCallback<String> callback;
    private final Activity activity;
    /**
     * When false, dismiss leaves the toolbar's scroll flags at the 0 that show set.
     */
    private boolean toolbarScrollEnabled = true;
    private EditText searchInput;
    private TextView nowText, totalText;
    /**
     * Closes the popup first and then the bar. onClick adds only one item, so any click on the
     * menu dismisses.
     */
    private final MenuAdapter.OnItemClickListener dismissListener =
            (menuAdapter, menuItem2) -> {
                menuAdapter.dismiss();
                dismiss();
            };

    private FindBarView(final Activity activity) {
        super (activity);
        this.activity = activity;
    }
    public FindBarView(final Activity activity, final ViewGroup container) {
        this (activity);
        this.container = container;
    }

    /**
     * Stores the manager so dismiss can hide the keyboard later. searchInput exists only after
     * show, so call show first.
     */
    public void showKeyboard(final InputMethodManager inputMethod){
        this.inputMethod = inputMethod;
        searchInput.requestFocus();
        inputMethod.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void show(final int extra){
        // Setting the scroll flags to 0 pins the collapsing toolbar while searching. Both casts
        // assume the container sits directly in a CollapsingToolbarLayout inside an AppBarLayout.
        CollapsingToolbarLayout parent = (CollapsingToolbarLayout) container.getParent();
        AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) parent.getLayoutParams();
        params.setScrollFlags(0);
        parent.setLayoutParams(params);
        ConstraintFormBinding binding = ConstraintFormBinding.inflate(activity.getLayoutInflater(), this, true);
        GeneralUtils.applyTypefaceToTextViews(this);
        binding.icon3.setVisibility(INVISIBLE);
        binding.icon1.setVisibility(INVISIBLE);
        // The inflated child's params object gets height extra and is then also set on this view.
        // For example, extra 120 makes both the bar and its content 120 px high.
        ViewGroup.LayoutParams shift = getChildAt(0).getLayoutParams();
        shift.height = extra;
        setLayoutParams(shift);
        totalText = binding.text2;
        nowText = binding.text1;
        searchInput = binding.editText;
        searchInput.setHint(android.R.string.search_go);
        binding.icon2.setOnClickListener(this);
        // Consumes every touch so taps don't fall through to the views behind the bar.
        setOnTouchListener((v, event) -> true);
        // The counters start as "0" and " / 0" until the owner reports results.
        setNowText(0);
        setTotalText(0);

        TextWatcher textWatcher = new TextWatcher () {
            public void afterTextChanged (final Editable s) {
                // Reads the full field rather than the edit, so the callback always gets the whole
                // query, or "" once the text is cleared.
                String word = searchInput.getText().toString();
                if(callback != null)
                    callback.onReceiveValue(word);
            }
            public void beforeTextChanged (final CharSequence s, final int start, final int count, final int after) {}
            public void onTextChanged (final CharSequence s, final int start, final int before, final int count) {}
        };
        searchInput.addTextChangedListener(textWatcher);
        // The bar is added only after its views, listeners and counters are ready.
        container.addView(this);
    }

    public boolean isDismissed (){
        return container == null;
    }

    public String getWord () {
        return searchInput.getText().toString();
    }

    public boolean dismiss () {
        if(container != null) {
            // Relies on showKeyboard having stored inputMethod.
            inputMethod.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            if(toolbarScrollEnabled) {
                CollapsingToolbarLayout parent = (CollapsingToolbarLayout) container.getParent();
                AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) parent.getLayoutParams();
                // Scroll flags are set back to the fixed value 21 only when toolbarScrollEnabled
                // is true.
                params.setScrollFlags(21);
                parent.setLayoutParams(params);
            }
            container.removeView(this);
            // After this, isDismissed returns true and any further dismiss call returns false.
            container = null;
            return true;
        }
        return false;
    }

    @Override
    public void onClick (final View v) {
        // Each click builds a fresh popup holding only the close item.
        MenuAdapter menu = new MenuAdapter(activity);
        menu.addItem(0, 0, R.string.close_str);
        menu.setOnItemClickListener(dismissListener);
        menu.showAt(v, Gravity.BOTTOM);
    }

    public void setCallback(ValueCallback<String> callback){
        this.callback = callback;
    }

    public void setNowText(int now){
        // Formats with LocaleUtils.locale so the digits follow the app's locale.
        nowText.setText(String.format(LocaleUtils.locale, "%d", now));
    }
    public void setToolbarScroll_ON(final boolean b) {
        toolbarScrollEnabled = b;
    }
    public void setTotalText(int total){
        // The " / " prefix makes the two labels read, for example, "3 / 12".
        totalText.setText(String.format(LocaleUtils.locale, " / %d", total));
    }
}
