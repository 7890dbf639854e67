/*
 * Builds a two-row list with history and online suggestion toggles. Each change sets a static
 * SuggestPopup flag, so it takes effect at once, and saves to Settings. The RecyclerView is made
 * in code with the app's list style and the theme background; removeView releases it and drops the
 * reference. onViewCreated only sets the host title, which needs attach to have stored
 * mainFragment.
 */
package app.settings;

import app.base.BasePage;

import app.search.SuggestPopup;

import app.shared.GeneralUtils;

import app.ui.ScreenHost;
import app.ui.Settings;

import androidx.appcompat.view.ContextThemeWrapper;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import app.list.SettingItem;
import app.list.SettingsAdapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class PrivacySettingsPage extends BasePage {
    private View listView;
    private HomeMenuFragment mainFragment;

    @Override
    public void attach(ScreenHost appActivity) {
        super.attach(appActivity);
        mainFragment = ((HomeMenuFragment) appActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        List<SettingItem> settingsList = new ArrayList<>();

        SettingItem item = new SettingItem(getString(R.string.history_suggestions), "");
        item.setChecked(Settings.isHSuggestion());
        item.setOnCheckedChangeListener((button, isChecked) -> {
            // The static flag and the stored value are both set, so the popup changes at once and
            // the choice persists.
            SuggestPopup.historyEnabled = isChecked;
            Settings.setHSuggestionValue(isChecked);
        });
        settingsList.add(item);
        item = new SettingItem(getString(R.string.online_suggestions), "");
        item.setChecked(Settings.isSSuggestion());
        item.setOnCheckedChangeListener((button, isChecked) -> {
            SuggestPopup.onlineEnabled = isChecked;
            Settings.setSSuggestion(isChecked);
        });
        settingsList.add(item);


        // The themed wrapper gives the RecyclerView the list style's attributes; nested scrolling
        // is off.
        RecyclerView engineList = new RecyclerView(new ContextThemeWrapper(getContext(),
                R.style.Widget_AppTheme_List));
        engineList.setLayoutManager(new LinearLayoutManager(getContext()));
        engineList.setNestedScrollingEnabled(false);
        engineList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        engineList.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.bgColor));
        listView = engineList;
        SettingsAdapter settingsAdapter = new SettingsAdapter(getContext());
        settingsAdapter.setItems(settingsList);

        engineList.setAdapter(settingsAdapter);

        return listView;
    }

    @Override
    public void removeView() {
        super.removeView();
        GeneralUtils.releaseViewTree(listView);
        // Cleared so the released view is not handed out again.
        listView = null;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mainFragment.binding.title.setText(R.string.privacy_and_security);
    }

}
