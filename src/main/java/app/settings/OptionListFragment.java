/*
 * Shows a settings page with three home page style options and a dark mode switch, each of which
 * rewrites the stored theme value and can then offer to restart the app. The host given to attach
 * supplies the title bar, the intent and the finish call, so attach must run before onViewCreated
 * or any tap. onCreateView builds the list and its adapter, onViewCreated fills it, and taps on
 * rows reach onItemClick through the touch listener.
 */
package app.settings;

import app.ui.Settings;

import app.base.BasePage;

import app.ui2.DialogItemView;

import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.R;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;
import touch.RecyclerTouchListener.ItemClickListener;

import app.ui.ScreenHost;

public class OptionListFragment extends BasePage implements ItemClickListener {
    private HomeMenuFragment browser;
    private SettingsAdapter adapter;
    /**
     * Dark flag as read when the view was created; toggling does not update it, so switching back
     * to the starting state skips the restart prompt.
     */
    private boolean flagEnabled;
    private View recyclerView;

    /**
     * The chosen style is only written once the user confirms; for example style 2 with the dark
     * flag set is stored as 10, and without it as 2. Confirming also marks the host intent with
     * finish and returns RESULT_OK before closing the host.
     */
    private void showRestartDialog(int theme) {
        DialogItemView dialog = new DialogItemView(getContext(), R.string.restart_app);
        dialog.setClickListeners(view -> {
            // bit 8 carries the dark-mode flag
            Settings.setTheme3(Settings.isDarkFlag() ? theme | 8 : theme & ~8);
            Settings.setDarkMode(0);
            browser.intent.putExtra("finish", true);
            browser.setResult(Activity.RESULT_OK, browser.intent);
            browser.finish();
        }, view -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        SettingItem item = adapter.getItem(position);
        // Only the style rows carry a value ("0" to "2"); the dark switch row has a null value, so
        // tapping it opens no dialog.
        if (item.getValue() != null)
            showRestartDialog(Integer.parseInt(item.getValue()));
    }

    @Override
    public void attach(ScreenHost host) {
        super.attach(host);
        this.browser = (HomeMenuFragment) host;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public View onCreateView(LayoutInflater inflater, ViewGroup container){
        // The themed context gives the list its scrollbar style; animations are turned off so item
        // changes redraw in place.
        RecyclerView recyclerView = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.RecyclerScrollBar));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(null);
        recyclerView.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.colorIconBackground));
        this.recyclerView = recyclerView;
        adapter = new SettingsAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setOnTouchListener(new RecyclerTouchListener(recyclerView, this));
        return this.recyclerView;
    }

    @Override
    public void removeView() {
        super.removeView();
        // Releases the views and drops the reference, so the page keeps no view after removal.
        GeneralUtils.releaseViewTree(recyclerView);
        recyclerView = null;
    }

    @Override
    public void onViewCreated(View view){
        super.onViewCreated(view);
        browser.binding.title.setText(R.string.homepage_option);
        adapter.addOption(browser.getString(R.string.default_style), "0");
        adapter.addOption(browser.getString(R.string.on_main), "1");
        adapter.addOption(browser.getString(R.string.on_frequent), "2");
        // Marks the option whose value equals the current base theme number.
        adapter.setSelected(String.valueOf(Settings.getThemeBase()));
        flagEnabled = Settings.isDarkFlag();
        SettingItem settingItem2 = new SettingItem(getString(R.string.darkness_mode), null);
        settingItem2.setCheckable(true);
        settingItem2.setSwitchVisible(true);
        settingItem2.setChecked(flagEnabled);
        settingItem2.setOnCheckedChangeListener((button, isChecked) -> {
            int theme = Settings.getThemeBase();
            // Unlike the style rows, the switch writes the theme at once, before any confirmation;
            // the dialog only appears when the new state differs from flagEnabled.
            Settings.setTheme3(isChecked ? theme | 8 : theme & ~8);
            Settings.setDarkMode(0);
            if (flagEnabled != isChecked) {
                DialogItemView dialog = new DialogItemView(getContext(), R.string.restart_app);
                dialog.setClickListeners(v -> {
                    browser.intent.putExtra("finish", true);
                    browser.setResult(Activity.RESULT_OK, browser.intent);
                    browser.finish();
                }, v -> dialog.dismiss());
                dialog.show();
            }
        });
        adapter.addItem(settingItem2);
    }


}
