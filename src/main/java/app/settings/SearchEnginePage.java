/*
 * Lists search engines as rows whose key is the engine URL, and the adapter marks the row matching
 * the stored choice. Order is the default engine, regional engines for ru, zh or ko, Yahoo (the
 * Japanese URL for ja), Google, Yandex unless ru or ko, then Bing. A tap stores the URL, updates
 * item 1 of the host's list with the site name, and redraws the selection. attach must run before
 * onViewCreated, which uses mainFragment.
 */
package app.settings;

import app.base.BasePage;

import app.search.SearchEngines;

import app.shared.GeneralUtils;

import app.ui.ScreenHost;
import app.ui.Settings;

import androidx.appcompat.view.ContextThemeWrapper;

import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

import touch.RecyclerTouchListener;
import app.list.SettingItem;
import app.list.SettingsAdapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SearchEnginePage extends BasePage {
    private RecyclerView engineList;
    private SettingsAdapter adapter;
    private HomeMenuFragment mainFragment;

    @Override
    public void attach(ScreenHost appActivity) {
        super.attach(appActivity);
        this.mainFragment = ((HomeMenuFragment) appActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        adapter = new SettingsAdapter(getContext());
        engineList = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.Widget_AppTheme_List));
        engineList.setNestedScrollingEnabled(false);
        engineList.setLayoutManager(new LinearLayoutManager(getContext()));
        engineList.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        engineList.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.bgColor));
        engineList.setAdapter(adapter);
        return engineList;
    }

    @Override
    public void removeView() {
        super.removeView();
        GeneralUtils.releaseViewTree(engineList);
        engineList = null;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        mainFragment.binding.title.setText(R.string.search_engine);

        // The selected URL is set before any row exists, so every row is drawn against it.
        adapter.setSelectedUrl(Settings.getOffer());
        SearchEngines engines = new SearchEngines();
        SettingItem item = new SettingItem(getContext().getString(R.string.default_search_engine),
                engines.getEngineUrl(R.id.duckduckgo));
        adapter.addItem(item);
        String language = mainFragment.getLanguage();

        // Languages other than ru, zh and ko add nothing here.
        switch (language) {
            case "ru":
                item = new SettingItem(getContext().getString(R.string.yandex), engines.getEngineUrl(R.id.yandex));
                adapter.addItem(item);
                break;
            case "zh":
                item = new SettingItem("\u767e\u5ea6\u4e00\u4e0b", engines.getEngineUrl(R.id.baidu));
                adapter.addItem(item);
                break;
            case "ko":
                item = new SettingItem("\ub124\uc774\ubc84", engines.getEngineUrl(R.id.naver));
                adapter.addItem(item);
                item = new SettingItem("\ub2e4\uc74c", engines.getEngineUrl(R.id.daum));
                adapter.addItem(item);
                break;
        }
        // Japanese gets the Yahoo! JAPAN URL. Every other language gets the
        // generic one.
        if (language.equals("ja")) {
            item = new SettingItem(getContext().getString(R.string.yahoo), engines.getEngineUrl(R.id.yahoo_jp));
        } else item = new SettingItem(getContext().getString(R.string.yahoo), engines.getEngineUrl(R.id.yahoo));
        adapter.addItem(item);

        item = new SettingItem(getContext().getString(R.string.google), engines.getEngineUrl(R.id.google));
        adapter.addItem(item);

        // ru already added Yandex above, and ko skips it. For "en" the list is default, Yahoo,
        // Google, Yandex, Bing; for "ko" it is default, two Korean engines, Yahoo, Google, Bing.
        if (!language.equals("ru") && !language.equals("ko")) {
            item = new SettingItem(getContext().getString(R.string.yandex), engines.getEngineUrl(R.id.yandex));
            adapter.addItem(item);
        }
        item = new SettingItem(getContext().getString(R.string.bing), engines.getEngineUrl(R.id.bing));
        adapter.addItem(item);
        // One insert notice covers all rows once they are added.
        adapter.notifyItemRangeInserted(0, adapter.getItemCount());
        engineList.setOnTouchListener(new RecyclerTouchListener(engineList, (view12, position) -> {
            // The key holds the engine URL, not a label.
            String url = adapter.getItem(position).getKey();
            Settings.setOffer(url);
            ((SettingItem) mainFragment.getItems().get(1)).setValue(HomeMenuFragment.extractSiteName(url));
            adapter.setSelectedUrl(url);
            // The whole range is redrawn so both the old and the new selected rows update.
            adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        }));
    }
}
