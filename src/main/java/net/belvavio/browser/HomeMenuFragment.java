/*
 * Settings home screen built on ScreenHost. onAttached fills a list of SettingItems and attaches
 * the adapter and a touch listener; it reads binding, so createView must run first. A tap reaches
 * onItemClick, which maps the row key either to a page code or to an external action. openTab
 * passes the code to createFragment and stacks the resulting page inside binding.container through
 * PageManager. handleBack first lets the first open page consume the press, then closes one page.
 * Only when no page is open does it hand the result intent back and close the screen.
 */
package net.belvavio.browser;

import app.ui.ScreenHost;
import app.ui.ScreenStack;
import app.ui.Settings;

import app.shared.LocaleUtils;

import app.settings.SettingsFragment;
import app.settings.FontPickerFragment;
import app.settings.SettingsPage;
import app.settings.LicensePage;
import app.settings.SearchEnginePage;
import app.settings.GestureSettingsPage;
import app.settings.OptionListFragment;
import app.settings.SearchEngineFragment;
import app.settings.SettingsFragment2;
import app.settings.LanguageSettingsFragment;
import app.settings.PrivacySettingsPage;

import app.browser.compat.SecuritySettingsFragment;

import app.base.BasePage;
import app.base.PageManager;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;

import ui.binding.SettingsBinding;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;

import java.util.ArrayList;

import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class HomeMenuFragment extends ScreenHost implements RecyclerTouchListener.ItemClickListener {

    private TextView titleText;
    public SettingsBinding binding;
    private SettingsAdapter mAdapter;
    private final ArrayList<SettingItem> items = new ArrayList<>();
    private PageManager tabManager;
    private String language = "", url;
    /**
     * Starts at -1, so the first page opens at position 0. The value is only ever incremented
     * here, so reopening after a back press uses the next number.
     */
    private int currentTab = -1;

    public HomeMenuFragment(ComponentActivity activity) {
        super(activity);
    }

    /**
     * The order position is reserved before the page is attached at that position, and runActions
     * then applies the queued page operations.
     */
    private void openTab(int position){
        BasePage newPage = createFragment(position);
        tabManager.addToOrder(++currentTab, false);
        tabManager.attachPageView(binding.container, newPage, currentTab);
        tabManager.runActions();
    }

    // Maps the page codes used by openTab to their pages.
    private BasePage createFragment(int position) {
        Bundle b = new Bundle();
        BasePage bp = null;
        // Code 10 is the only page that gets arguments: the "url" string read from the result
        // intent in onAttached. Codes with no branch, such as 80, return null.
        if (position == 10) {
            bp = new SearchEngineFragment();
            b.putString("url", url);
            bp.setArguments(b);
            return bp;
        } else if (position == 20) {
            bp = new SearchEnginePage();
        } else if (position == 30) {
            bp = new SettingsPage();
        } else if (position == 40) {
            bp = new GestureSettingsPage();
        } else if (position == 50) {
            bp = new FontPickerFragment();
        } else if (position == 60) {
            bp = new LicensePage();
        } else if (position == 70) {
            bp = new OptionListFragment();
        } else if (position == 90) {
            bp = new SettingsFragment();
        } else if (position == 100) {
            bp = new LanguageSettingsFragment();
        } else if (position == 110) {
            bp = new SettingsFragment2();
        } else if (position == 200) {
            bp = new PrivacySettingsPage();
        }
        return bp;
    }


    /**
     * Opens a fixed community URL inside this app's MainActivity, using an explicit class name,
     * and then finishes this screen.
     */
    private void openCafePage() {
        Intent hnt = new Intent(Intent.ACTION_VIEW);
        hnt.setClassName(getPackageName(), MainActivity.class.getName());
        hnt.setData(Uri.parse("https://community.example/cafes/browser/menus/9"));
        launch(hnt);
        finish();
    }

    /**
     * If launching throws ActivityNotFoundException, for example when no app handles the market
     * scheme, the tap does nothing.
     */
    private void openStorePage() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=com.example.browser"));
            launch(intent);
        } catch (ActivityNotFoundException ignored) {}
    }

    /**
     * Opens the security settings screen. When it returns RESULT_OK while the host is
     * MainActivity, the returned data is passed to applyPrivacySettings.
     */
    private void openFilePicker() {
        ScreenHost screen = new SecuritySettingsFragment(getActivity());
        screen.attachView();
        screen.setResultCallback(result -> {
            if(result.getResultCode() == Activity.RESULT_OK && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).applyPrivacySettings(result.getData());
            }
        });
    }

    public Intent intent;
    public static String extractSiteName(String url) {
        String site = url.replaceAll("\\.[a-z]{2,3}/.*$", "");
        site = site.replaceAll("https?://.*\\.", "");
        site = site.replaceAll("https?://", "");
        site = site.substring(0, 1).toUpperCase() + site.substring(1);
        return site;
    }
    public String getLanguage() {
        return language;
    }
    public ArrayList<SettingItem> getItems() {
        return items;
    }
    public void openSection() {
        openTab(200);
    }
    /**
     * Keys come from onAttached. Rows with an empty key, the Wi-Fi and tab-restore switches, match
     * no case and do nothing here.
     */
    @Override
    public void onItemClick(View view, int position){
        String key = mAdapter.getItems().get(position).getKey();
        switch (key) {
            case "0":
                openTab(10);
                break;
            case "1":
                openTab(20);
                break;
            case "2":
                openTab(110);
                break;
            case "3":
                openTab(40);
                break;
            case "4":
                openTab(30);
                break;
            case "5":
                openTab(60);
                break;
            case "6":
                openTab(50);
                break;
            case "7":
                openStorePage();
                break;
            case "8":
                openTab(100);
                break;
            case "9":
                openTab(90);
                break;
            case "10":
                openTab(70);
                break;
            case "12":
                openCafePage();
                break;
            case "13":
                openFilePicker();
                break;
        }
    }

    @Override
    public boolean handleBack() {
        // A page that has an open panel or list closes it and reports true, and that press ends
        // here with the page still open.
        if (!tabManager.getPages().isEmpty()) {
            BasePage p = tabManager.getPages().get(0);
            if (p instanceof SettingsPage) {
                if (((SettingsPage) p).checkRecycler()) {
                    return false;
                }
            } else if (p instanceof GestureSettingsPage) {
                if (((GestureSettingsPage) p).tryShowRefreshPanel()) {
                    return false;
                }
            } else if (p instanceof SearchEngineFragment) {
                if (((SearchEngineFragment)p).collapsePanel()) {
                    return false;
                }
            } else if (p instanceof FontPickerFragment) {
                if (((FontPickerFragment) p).showFontList(null)) {
                    return false;
                }
            }
        }

        if (!tabManager.getPages().isEmpty()) {
            // When only one page is left in the order, the title is reset to a fixed string
            // resource before that page closes.
            if(tabManager.getOrderCount() == 1) titleText.setText(2131886614);
            BasePage page = tabManager.getCurrentPage();
            if(page != null) {
                tabManager.removePage(page);
                tabManager.runActions();
                // The order entry is removed only after runActions has applied the page removal.
                tabManager.removeFromOrder(page.getPosition());
            }
            // Row 0 is the homepage item added first in onAttached. It is re-read after every page
            // close so that a changed home URL shows on return.
            mAdapter.getItems().get(0).setValue(Settings.getHomeUrl());
            mAdapter.notifyItemChanged(0);
            return false;
        } else {
            // The intent created in onAttached is handed back before the default back handling
            // closes the screen.
            setResult(Activity.RESULT_OK, intent);
            return super.handleBack();
        }
    }
    @Override
    public View createView() {
        binding = SettingsBinding.inflate(getLayoutInflater());
        return binding.getRoot();
    }
    @Override
    protected void closeWithResult() {
        super.closeWithResult();
        // Sets the flag that marks a return from a child screen. binding is released, so nothing
        // may use it after closing.
        MainActivity.returnedFromChild = true;
        binding = null;
    }
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onAttached() {
        // binding must already be set by createView, because the title, button and list are all
        // taken from it below.
        intent = new Intent();
        tabManager = new PageManager(this);
        titleText = binding.title;
        binding.backButton.setOnClickListener(v -> ScreenStack.handleBackPressed());
        // In right-to-left locales the back arrow is mirrored.
        if(LocaleUtils.isRtl()) binding.arrowIcon.setRotationY(180);
        SettingItem h = new SettingItem(getString(R.string.homepage), "0");
        h.setIconAttr(R.attr.setHome);
        h.setValue(Settings.getHomeUrl());
        items.add(h);
        SettingItem se = new SettingItem(getString(R.string.search_engine), "1");
        se.setIconAttr(R.attr.setEngine);
        se.setValue(extractSiteName(Settings.getOffer()));
        items.add(se);
        SettingItem m = new SettingItem(getString(R.string.searchCompletion), "2");
        m.setIconAttr(R.attr.setAuto);
        items.add(m);
        // An empty key marks a switch row: its value changes through the checked listener instead
        // of opening a page.
        SettingItem wifi = new SettingItem(getString(R.string.only_wifi), "");
        wifi.setIconAttr(R.attr.setWiFi);
        wifi.setChecked(Settings.isWifeSwitch());
        wifi.setOnCheckedChangeListener((b, c) -> Settings.setWifeSwitch(c));
        items.add(wifi);
        SettingItem open = new SettingItem(getString(2131886649), "");
        open.setIconAttr(2130969530);
        open.setChecked(Settings.isTabRestore());
        open.setOnCheckedChangeListener((b, c) -> {
            Settings.setTabRestore(c);
            // Turning tab restore off clears the closed-tab list at once and deletes the saved
            // files on the background executor.
            if (!c) {
                ClosedTabs.clearClosed();
                RequestHeaderCache.executor.execute(() ->
                        ClosedTabs.deleteSavedFiles(MainActivity.sessionStore.getContext()));
            }
        });
        items.add(open);
        SettingItem f = new SettingItem(getString(R.string.gesture), "3");
        f.setIconAttr(R.attr.setGesture);
        items.add(f);
        SettingItem ne = new SettingItem(getString(R.string.set_navigation), "4");
        ne.setIconAttr(R.attr.secBar);
        items.add(ne);
        SettingItem le = new SettingItem(getString(R.string.set_browser), "5");
        le.setIconAttr(R.attr.setWeb);
        items.add(le);
        SettingItem fy = new SettingItem(getString(R.string.security), "13");
        fy.setIconAttr(R.attr.secLock);
        items.add(fy);
        SettingItem fo = new SettingItem(getString(R.string.set_font), "6");
        fo.setIconAttr(R.attr.setFont);
        app.font.SettingItem fsi = Settings.getFontStyle();
        fo.setValue(fsi != null ? fsi.getName() : "");
        items.add(fo);
        SettingItem ds = new SettingItem(getString(R.string.theme), "8");
        ds.setIconAttr(R.attr.setTheme);
        items.add(ds);
        SettingItem so = new SettingItem(getString(R.string.language), "9");
        so.setIconAttr(R.attr.setLanguage);
        // The language row shows no switch; it only opens its page, code 90.
        so.setSwitchVisible(false);
        items.add(so);
        SettingItem la = new SettingItem(getString(R.string.set_info), "10");
        la.setIconAttr(R.attr.setInfor);
        items.add(la);
        SettingItem up = new SettingItem(getString(R.string.set_ratting), "7");
        up.setIconAttr(R.attr.setRating);
        items.add(up);
        language = LocaleUtils.locale.getLanguage();
        // The help row, key 12, exists only when the locale language is "ko".
        if(language.equals("ko")) {
            SettingItem ca = new SettingItem(getString(R.string.help), "12");
            ca.setIconAttr(R.attr.setHelp);
            items.add(ca);
        }
        mAdapter = new SettingsAdapter(getActivity());
        mAdapter.setItems(items);

        binding.recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        binding.recyclerView.setItemAnimator(null);
        binding.recyclerView.setAdapter(mAdapter);
        // Touches on the list go to onItemClick with the adapter position.
        binding.recyclerView.setOnTouchListener(new RecyclerTouchListener(binding.recyclerView, this));
        // Read last, but still before any tap can reach createFragment(10), which forwards it.
        url = getResultIntent().getStringExtra("url");
    }

}
