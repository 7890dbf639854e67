/*
 * Settings page that lists the app languages and saves the chosen one after a restart notice.
 * onCreateView builds the list and an empty adapter. onViewCreated then fills the adapter with a
 * default entry keyed "" and one entry per tag in R.array.languages, and marks the saved locale as
 * selected. A click on an unselected entry opens the dialog; confirming writes or removes the lng
 * and country preferences and closes the host with a finish flag. attach must run first, because
 * the host is cast to HomeMenuFragment there and used throughout.
 */
package app.settings;

import app.ui.ScreenHost;
import app.ui.Settings;

import app.base.BasePage;

import app.ui2.DialogItemView;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import adfilter.AdBlocker;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;

import androidx.appcompat.view.ContextThemeWrapper;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;

public class LanguageSettingsFragment extends BasePage implements RecyclerTouchListener.ItemClickListener {
    private SettingsAdapter adapter;
    private RecyclerView listView;
    private HomeMenuFragment hostFragment;

    @Override
    public void attach(ScreenHost host) {
        super.attach(host);
        hostFragment = (HomeMenuFragment) host;
    }

    /**
     * Returns lng-country, for example pt and BR give pt-BR. It returns "" unless both parts are
     * set, which matches the default entry's key.
     */
    private String getSavedLocale() {
        String lng = Settings.getString("lng");
        if (!lng.isEmpty()) {
            String country = Settings.getString("country");
            if (!country.isEmpty()) return lng + "-" + country;
        }
        return "";
    }

    /**
     * An empty key means the default language. Any other key must contain a hyphen: pt-BR splits
     * into pt and BR, while a key without a hyphen makes locales[1] throw.
     */
    private void showLocaleDialog(String s) {
        String lng, country;
        if (s.isEmpty()) {
            lng = null;
            country = null;
        } else {
            String[] locales = s.split("-", -1);
            lng = locales[0];
            country = locales[1];
        }
        DialogItemView dialogItemView = new DialogItemView(hostFragment.getActivity(), R.string.restart_notice);
        dialogItemView.setClickListeners(v -> {
            // A chosen language is applied to the context at once and AdBlocker is reset. The
            // default path only removes the preferences and sets GeneralUtils.counter to 2.
            if (lng != null) {
                Settings.putString("lng", lng);
                Settings.putString("country", country);
                LocaleUtils.applyLocale(getContext());
                AdBlocker.reset();
            } else {
                Settings.removePref("lng");
                Settings.removePref("country");
                GeneralUtils.counter = 2;
            }
            // The finish extra is returned with RESULT_OK so the caller can act on it.
            hostFragment.intent.putExtra("finish", true);
            hostFragment.setResult(Activity.RESULT_OK, hostFragment.intent);
            hostFragment.finish();
        }, v -> dialogItemView.dismiss());
        dialogItemView.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        RecyclerView rcListView = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.AppTheme_Flat_NoActionBar));
        rcListView.setLayoutManager(new LinearLayoutManager(getContext()));
        rcListView.setNestedScrollingEnabled(false);
        rcListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        rcListView.setItemAnimator(null);
        rcListView.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.menuBackgroundColor));
        listView = rcListView;

        // The adapter starts empty; onViewCreated fills it, so it relies on this method running
        // first.
        adapter = new SettingsAdapter(getContext());
        return listView;
    }

    @Override
    public void removeView() {
        super.removeView();
        GeneralUtils.releaseViewTree(listView);
        listView = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);
        hostFragment.binding.title.setText(R.string.settings_language_title);
        adapter.setSelectedKey(getSavedLocale());

        // The default entry comes first, at position 0, with key "".
        adapter.addItem(new SettingItem(hostFragment.getString(R.string.language_default) + " (default)", ""));

        String[] locales = getContext().getResources().getStringArray(R.array.languages);
        for (String loc : locales) {
            Locale locale = Locale.forLanguageTag(loc);
            // Each language is named in its own language: for example, a de-DE tag shown in the
            // de-DE locale gives Deutsch (Deutschland).
            adapter.addOption(locale.getDisplayName(locale), loc);
        }
        listView.setAdapter(adapter);
        listView.setOnTouchListener(new RecyclerTouchListener(listView, this));
    }

    @Override
    public void onItemClick(View view, int position) {
        SettingItem item = adapter.getItem(position);
        // Clicking the entry that is already selected does nothing.
        if (!adapter.getSelectedKey().equals(item.getKey())) {
            showLocaleDialog(item.getKey());
        }
    }
}
