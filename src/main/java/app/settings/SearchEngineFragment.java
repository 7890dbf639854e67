/*
 * Runs a two-level settings panel for search behaviour and the home page. The top level lists two
 * rows with the radio group hidden; tapping the first opens search-mode choices and any other
 * opens default-mode choices, both reusing the same radio group and list, which then holds home
 * page options. While the radio group is visible, row taps set the home URL instead, and
 * collapsePanel steps back to the top level. Every panel method uses binding, which is null after
 * removeView.
 */
package app.settings;

import app.ui.Settings;

import app.base.BasePage;

import app.ui2.InputItemView;

import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.os.BaseBundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.DividerItemDecoration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;

import ui.binding.FragmentBinding;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;
import touch.RecyclerTouchListener.ItemClickListener;

import app.ui.ScreenHost;

public class SearchEngineFragment extends BasePage implements ItemClickListener {
    private SettingsAdapter adapter;
    private HomeMenuFragment browser;
    /**
     * Page address passed in as the "url" argument; null when none was given, in which case no
     * current-page row is offered.
     */
    private String customUrl;
    private FragmentBinding binding;

    /**
     * Prefills the field with the stored home URL. Confirming empty text does nothing and keeps
     * the dialog open; text that java.net.URL rejects shows an error and also keeps it open. Only
     * a parsed URL is stored, in the form URL.toString gives, and the Custom row is then marked.
     */
    private void showCustomUrlDialog() {
        InputItemView input = new InputItemView(browser.getActivity());
        EditText editText = input.createInputField(10, 32767);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        editText.setHint(R.string.url);
        editText.setText(Settings.getHomeUrl());
        editText.requestFocus();
        input.setCustomView(editText);
        input.setupEnterAction(editText);
        input.setSecondClickListener(v -> {
            String url = editText.getText().toString();
            if (!url.isEmpty()) {
                try {
                    Settings.setHomeUrl(new URL(url).toString());
                    this.adapter.setSelected("Custom");
                    adapter.notifyItemRangeChanged(0, adapter.getItemCount());
                    MainActivity.sessionStore.showMessage(url + browser.getString(R.string.custom_is_homepage));
                    input.dismiss();
                } catch (MalformedURLException e) {
                    MainActivity.sessionStore.showMessage(R.string.enter_valid_url);
                }
            }
        });

        input.show();
    }

    private void clearList() {
        // The count must be read before clearing, since notifyItemRangeRemoved needs how many rows
        // were there.
        int size = adapter.getItemCount();
        adapter.clearItems();
        adapter.setSelected(null);
        adapter.notifyItemRangeRemoved(0, size);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showSearchEngines() {
        browser.binding.title.setText(R.string.search_engine);
        binding.radioGroup.setVisibility(View.GONE);
        // Detaching the adapter before refilling and reattaching it afterwards makes the list
        // rebind every row without item-level notifications.
        binding.recyclerView.setAdapter(null);
        adapter.clearItems();
        adapter.setSelected(null);
        SettingItem settingItem0 = new SettingItem(getString(R.string.search_mode), null);
        settingItem0.setSummary(getString(R.string.search_mode_info));
        SettingItem settingItem1 = new SettingItem(getString(R.string.default_mode), null);
        settingItem1.setSummary(getString(R.string.info_search_default_mode));
        adapter.addItem(settingItem0);
        adapter.addItem(settingItem1);
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setOnTouchListener(new RecyclerTouchListener(binding.recyclerView, this));
    }

    private void showDefaultOptions() {
        browser.binding.title.setText(R.string.default_mode);
        clearList();
        // This panel uses only two radio buttons; the third is hidden here and shown again by the
        // search-mode panel.
        binding.normalFastpage.setVisibility(View.GONE);
        binding.optionBtn.setText(R.string.faster_page);
        if (Settings.getBooleanSFastPage()) binding.optionBtn.setChecked(true);
        else binding.deskBtn.setChecked(true);
        RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
            if (group.getId() == R.id.RadioGroup_runmode) {
                // In this panel option_btn means fast page: it gives minTabIndex 1, otherwise 2.
                MainActivity.fastPage = checkedId == binding.optionBtn.getId();
                WebTabFragment.minTabIndex = MainActivity.fastPage ? 1 : 2;
                Settings.setSFastPage(MainActivity.fastPage);
            }
        };
        binding.radioGroup.setOnCheckedChangeListener(listener);
        populateList();
    }

    private void selectItem(int position) {
        String homeUrl = adapter.getItem(position).getValue();
        // An empty value is the default page row: an empty home URL is stored and the selection
        // key becomes the default page label. The Custom row opens the URL dialog and leaves the
        // selection unchanged until that dialog succeeds.
        if (homeUrl.isEmpty()) {
            Settings.setHomeUrl(homeUrl);
            homeUrl = browser.getString(R.string.default_page);
        } else if (homeUrl.equals("Custom")) {
            showCustomUrlDialog();
            return;
        } else {
            Settings.setHomeUrl(homeUrl);
        }
        this.adapter.setSelected(homeUrl);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    private void populateList() {
        // current page
        if(customUrl != null)
            this.adapter.addOption(browser.getString(R.string.current_page), customUrl);
        //default page
        this.adapter.addOption(browser.getString(R.string.default_page), "");
        //search provider
        if(browser.getLanguage().equals("ko")) {
            this.adapter.addOption("구글", "https://www.google.com/");
            this.adapter.addOption("네이버", "https://m.naver.com/");
            this.adapter.addOption("다음", "https://m.daum.net/");
            this.adapter.addOption("네이트", "https://m.nate.com/");
        }else {
            this.adapter.addOptionRes(R.string.search_provider_google, "https://www.google.com/");
            this.adapter.addOptionRes(R.string.search_provider_yahoo, "https://www.yahoo.com/");
            this.adapter.addOptionRes(R.string.search_provider_bing, "https://www.bing.com/");
            this.adapter.addOptionRes(R.string.search_provider_duckduckgo, "https://duckduckgo.com/");
        }
        //custom homepage
        this.adapter.addOption(browser.getString(R.string.custom_homepage), "Custom");
        String homeUrl = Settings.getHomeUrl();
        ArrayList<SettingItem> urls = this.adapter.getItems();
        for (int i = 0; i < urls.size(); i++) {
            SettingItem item = urls.get(i);
            if (item.getValue().equals(homeUrl)) {
                this.adapter.setSelected(homeUrl);
                if (customUrl == null) {
                    break;
                }
                if (i > 0 && urls.get(0).getValue().equals(homeUrl)) {
                    adapter.removeItem(0);
                    break;
                }
            }
        }
        if (adapter.getSelected() == null) this.adapter.setSelected("Custom");
        // Rows are added above without notifications, so one insert notice covers the whole list.
        adapter.notifyItemRangeInserted(0, adapter.getItemCount());
    }

    private void showSearchModeOptions() {
        browser.binding.title.setText(R.string.search_mode);
        clearList();
        binding.optionBtn.setText(R.string.always_showing_preview);
        binding.normalFastpage.setVisibility(View.VISIBLE);
        // Mode 0 is desk_btn, 1 option_btn and 2 normal_fastpage; only mode 2 shows the home page
        // list, and a stored value outside 0 to 2 leaves no button checked.
        int startMode = Settings.getStartFastPage();
        if (startMode == 1) binding.optionBtn.setChecked(true);
        else if (startMode == 0) binding.deskBtn.setChecked(true);
        else if (startMode == 2) {
            binding.normalFastpage.setChecked(true);
            populateList();
        }
        RadioGroup.OnCheckedChangeListener listener = (group, checkedId) -> {
            // Every change empties the list first, so leaving mode 2 hides the home page rows and
            // entering it rebuilds them.
            clearList();
            if (group.getId() == R.id.RadioGroup_runmode) {
                int newMode = checkedId == R.id.desk_btn ? 0 : checkedId == R.id.normal_fastpage ? 2 : 1;
                if (newMode == 2) populateList();
                WebTabFragment.desktopMode = (newMode == 0);
                Settings.setStartFastPageValue(newMode);
            }
        };
        binding.radioGroup.setOnCheckedChangeListener(listener);
    }

    public boolean collapsePanel(){
        // Returns true when it stepped back from an option panel to the top list, false when the
        // top list was already showing and nothing changed.
        boolean v = binding.radioGroup.getVisibility() == View.VISIBLE;
        if(v) showSearchEngines();
        return v;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (binding.radioGroup.getVisibility() == View.GONE) {
            binding.recyclerView.setPadding(0, 0, 0, 0);
            // The earlier panel's listener is removed before the next panel restores its checked
            // state, otherwise that restore would fire it and overwrite a stored setting.
            binding.radioGroup.setOnCheckedChangeListener(null);
            if (position == 0) showSearchModeOptions();
            else showDefaultOptions();
            binding.radioGroup.setVisibility(View.VISIBLE);
        }else {
            selectItem(position);
        }
    }

    @Override
    public void attach(ScreenHost host) {
        super.attach(host);
        this.browser = (HomeMenuFragment) host;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        binding = FragmentBinding.inflate(inflater, container, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        adapter = new SettingsAdapter(browser.getActivity());
        binding.recyclerView.setItemAnimator(null);
        binding.recyclerView.addItemDecoration(new DividerItemDecoration(browser.getActivity(), DividerItemDecoration.VERTICAL));
        return binding.getRoot();
    }

    @Override
    public void removeView() {
        super.removeView();
        GeneralUtils.releaseViewTree(binding.getRoot());
        binding = null;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // Consumes every touch on the root so it does not pass to views beneath this page.
        view.setOnTouchListener((v, e) -> true);
        BaseBundle arg = getArguments();
        // customUrl must be read before showSearchEngines, because populateList later uses it to
        // add the current-page row.
        if(arg != null) customUrl = arg.getString("url");
        showSearchEngines();
    }


}
