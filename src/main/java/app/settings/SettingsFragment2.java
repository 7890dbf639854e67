/*
 * Builds the web settings page. It holds switches for rendering, JavaScript, cookies, pop-ups,
 * resource blocking, autoplay, web theme, saved form and password data and download notices, plus
 * rows for the user agent, the visible tab's title and private data. onInit snapshots stored
 * values, which onCreateView uses as initial switch states, and each switch writes its preference
 * at once. Most switches set settingsChanged, which removeView turns into a webSettingUpdate
 * extra. Clicks are routed by item key in onItemClick, and showUserAgent opens the user-agent
 * dialog on its own.
 */
package app.settings;

import app.ui.Settings;

import app.base.BasePage;

import app.ui2.DialogItemView;
import app.ui2.OptionData;
import app.ui2.OptionPicker;
import app.ui2.RenameDialog;

import app.shared.GeneralUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.activity.ComponentActivity;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.browser.compat.SecuritySettingsFragment;

import java.util.ArrayList;

import org.json.JSONObject;

import androidx.appcompat.view.ContextThemeWrapper;
import app.ui.ScreenHost;
import app.download.DownloadNotifier;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.HomeMenuFragment;
import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.ResourceBlocker;

import app.list.SettingItem;
import app.list.SettingsAdapter;
import touch.RecyclerTouchListener;

public class SettingsFragment2 extends BasePage implements RecyclerTouchListener.ItemClickListener {
    /**
     * Set in attach, or set directly by showUserAgent when there is no host.
     */
    private ComponentActivity activity;
    private SettingsAdapter adapter;
    private View listView;
    private HomeMenuFragment hostFragment;
    /**
     * Marks a change that needs the open tabs to reload their web settings; it is read in
     * removeView.
     */
    private boolean settingsChanged;
    /**
     * Values read in onInit that serve as the initial switch states; firstPref is also compared
     * later to decide whether the render switch needs a restart.
     */
    private boolean firstPref, secondPref, thirdPref, fourthPref, fifthPref, sixthPref, ninthPref, eighthPref, seventhPref;
    /**
     * Item keys of the tab-title row and the private-data header.
     */
    private final String zeroKey = "0", oneKey = "1";

    @Override
    public void attach(ScreenHost host) {
        super.attach(host);
        hostFragment = (HomeMenuFragment) host;
        activity = host.getActivity();
    }

    /**
     * Confirming sets GeneralUtils.counter to 2 only when rendering was turned on, then closes the
     * host with a finish extra and RESULT_OK. Cancel only dismisses the dialog.
     */
    private void showRestartDialog(boolean restart) {
        DialogItemView dialogItemView = new DialogItemView(getContext(), R.string.restart_notice);
        dialogItemView.setMessageRes(R.string.settings_render);
        dialogItemView.setClickListeners(v -> {
            if (restart) {
                GeneralUtils.counter = 2;
            }
            hostFragment.intent.putExtra("finish", true);
            hostFragment.setResult(Activity.RESULT_OK, hostFragment.intent);
            hostFragment.finish();
        }, v -> dialogItemView.dismiss());
        dialogItemView.setSecondButtonTextRes(android.R.string.cancel);
        dialogItemView.show();
    }

    @Override
    public void onInit() {
        settingsChanged = false;
        firstPref = Settings.isRender();
        secondPref = Settings.isJavascript();
        thirdPref = Settings.isCookie();
        fourthPref = Settings.isOtherCookie();
        fifthPref = Settings.isPopup();
        sixthPref = Settings.isAutoPlay();
        seventhPref = Settings.isSaveFormData();
        ninthPref = Settings.isSavePassData();
        eighthPref = Settings.isWebTheme();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container) {
        adapter = new SettingsAdapter(getContext());

        SettingItem swSetting1 = new SettingItem(getString(R.string.settings_render), null);
        swSetting1.setChecked(firstPref);
        swSetting1.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Settings.setRender(isChecked);
            // The preference is saved on every toggle, but the dialog shows only when the new
            // state differs from the value read at onInit, so toggling back skips it.
            if (firstPref != isChecked) {
                showRestartDialog(isChecked);
            }
        });
        swSetting1.setSummary(getString(R.string.settings_render_alert));
        adapter.addItem(swSetting1);

        SettingItem swSetting2 = new SettingItem(getString(R.string.settings_javascript), null);
        swSetting2.setChecked(secondPref);
        swSetting2.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsChanged = true;
            Settings.setJavascript(isChecked);
        });
        adapter.addItem(swSetting2);

        SettingItem swSetting3 = new SettingItem(getString(R.string.settings_cookie), null);
        swSetting3.setChecked(thirdPref);
        swSetting3.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsChanged = true;
            Settings.setCookie(isChecked);
        });
        adapter.addItem(swSetting3);

        SettingItem swSetting4 = new SettingItem(getString(R.string.settings_cookie1), null);
        swSetting4.setChecked(fourthPref);
        swSetting4.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsChanged = true;
            Settings.setOtherCookie(isChecked);
        });
        adapter.addItem(swSetting4);

        SettingItem swSetting5 = new SettingItem(getString(R.string.settings_popup), null);
        swSetting5.setChecked(fifthPref);
        swSetting5.setOnCheckedChangeListener((buttonView, isChecked) -> {
            settingsChanged = true;
            Settings.setPopup(isChecked);
        });
        adapter.addItem(swSetting5);

        // Captured once at view creation; it restores the switch when the block dialog reports
        // neither 1 nor 0.
        boolean isBlockEnabled = ResourceBlocker.enabled;
        SettingItem swSetting6 = new SettingItem(getString(R.string.settings_resource_block), null);
        swSetting6.setChecked(isBlockEnabled);
        swSetting6.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Turning blocking on asks first through the dialog; turning it off resets the blocker
            // directly.
            if (isChecked) {
                ResourceBlocker.showBlockDialog(activity, integer -> {
                    // 1 keeps the switch on and clears the WebView memory cache (clearCache(false)
                    // keeps disk files). 0 turns the switch off.
                    if (integer == 1) {
                        buttonView.setChecked(true);
                        WebView webView = new WebView(activity);
                        webView.clearCache(false);
                        webView.destroy();
                    } else if (integer == 0) {
                        buttonView.setChecked(false);
                    } else {
                        buttonView.setChecked(isBlockEnabled);
                    }
                });
            } else {
                ResourceBlocker.reset();
            }
        });
        adapter.addItem(swSetting6);

        SettingItem swSetting8 = new SettingItem(getString(R.string.settings_autoplay), null);
        swSetting8.setChecked(sixthPref);
        swSetting8.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Autoplay is reported through its own extra instead of through settingsChanged.
            hostFragment.intent.putExtra("autoPlayUpdate", true);
            Settings.setAutoPlay(isChecked);
        });
        adapter.addItem(swSetting8);

        SettingItem swSetting10 = new SettingItem(getString(R.string.settings_theme), null);
        swSetting10.setInitialChecked(eighthPref);
        swSetting10.setOnCheckedChangeListener((buttonView, checked) -> {
            settingsChanged = true;
            Settings.setWebTheme(checked);
        });
        adapter.addItem(swSetting10);

        SettingItem swSetting12 = new SettingItem(getString(R.string.settings_form), null);
        swSetting12.setInitialChecked(seventhPref);
        swSetting12.setOnCheckedChangeListener((buttonView, checked) -> {
            settingsChanged = true;
            Settings.setSaveFormData(checked);
        });
        adapter.addItem(swSetting12);

        SettingItem swSetting13 = new SettingItem(getString(R.string.settings_pass), null);
        swSetting13.setInitialChecked(ninthPref);
        swSetting13.setOnCheckedChangeListener((buttonView, checked) -> {
            settingsChanged = true;
            Settings.setSavePassData(checked);
        });
        adapter.addItem(swSetting13);

        // Key userAgent routes clicks to the dialog. The switch rows above have a null key, so
        // clicks on them end early in onItemClick.
        SettingItem swSetting14 = new SettingItem(getString(R.string.settings_useragent), "userAgent");
        adapter.addItem(swSetting14);

        // Key "" matches no case in onItemClick, so clicking this row does nothing.
        SettingItem swSetting15 = new SettingItem(getString(R.string.settings_download_notify), "");
        swSetting15.setChecked(Settings.isDownNotify());
        swSetting15.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // DownloadNotifier is updated together with the stored preference.
            DownloadNotifier.setEnabled(isChecked);
            Settings.setDownNotify(isChecked);
        });
        adapter.addItem(swSetting15);

        SettingItem swSetting16 = new SettingItem(getString(R.string.tab_title), zeroKey);
        // The row shows the current tab's title.
        WebTabFragment titleTab = MainActivity.getVisibleBrowserTab();
        // With no visible tab the value is null.
        swSetting16.setValue(titleTab != null ? titleTab.getTitle() : null);
        adapter.addItem(swSetting16);

        // The header carries oneKey, so a click on it opens the private data screen.
        adapter.addHeader(R.string.settings_private, oneKey);

        RecyclerView rcListView = new RecyclerView(new ContextThemeWrapper(getContext(), R.style.AppTheme_Flat_NoActionBar)) ;
        rcListView.setLayoutManager(new LinearLayoutManager(getContext()));
        rcListView.setNestedScrollingEnabled(false);
        rcListView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        rcListView.setItemAnimator(null);
        rcListView.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.menuBackgroundColor));
        listView = rcListView;
        rcListView.setAdapter(adapter);
        rcListView.setOnTouchListener(new RecyclerTouchListener(rcListView, this));
        return listView;
    }

    @Override
    public void onItemClick(View view, int position) {
        SettingItem item = adapter.getItem(position);
        String key = item.getKey();
        // Switch rows have a null key and are ignored here.
        if (key == null) return;
        switch (key) {
            case "userAgent":
                showUserAgentDialog();
                break;
            case zeroKey:
                RenameDialog dint = new RenameDialog(activity, (ViewGroup) null);
                dint.setTitle(getString(R.string.tab_title));
                // The dialog opens with the row's current value.
                dint.setOnRenameListener(item.getValue(), s -> {
                    // This row is redrawn with the new title, and the visible tab's page takes it
                    // as its document title.
                    item.setValue(s);
                    adapter.notifyItemChanged(position);
                    WebTabFragment tab = MainActivity.getVisibleBrowserTab();
                    // JSONObject.quote produces a quoted, escaped JavaScript string, so the text
                    // a"b becomes "a\"b".
                    if (tab != null && tab.getCurrentWebView() != null) tab.getCurrentWebView().runScript("document.title=" + JSONObject.quote(s));
                });
                dint.cancelTouch();
                dint.show();
                break;
            case oneKey:
                Intent intent = new Intent();
                intent.putExtra("goClear", true);
                // The screen opens after 100 ms, with goClear set in its result intent.
                listView.postDelayed(() -> {
                    ScreenHost navigator = new SecuritySettingsFragment(activity);
                    navigator.setResultIntent(intent);
                    navigator.attachView();
                }, 100);
                break;
        }
    }

    /** The user-agent dialog without the settings screen, as the bottom bar opens it. */
    public static void showUserAgent(ComponentActivity activity) {
        // Only activity is set here, so hostFragment stays null on this path.
        SettingsFragment2 page = new SettingsFragment2();
        page.activity = activity;
        page.showUserAgentDialog();
    }

    /**
     * Options are: index 0 "none" with an empty value, one entry per user_agents item, then the
     * custom entry last.
     */
    private void showUserAgentDialog() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        labels.add(activity.getString(R.string.settings_useragent_none));
        values.add("");

        String[] agents = activity.getResources().getStringArray(R.array.user_agents);
        for (String agent : agents) {
            // Each entry has the form label#agent: Name#agent text gives the label Name and the
            // value agent text. An entry without # makes split[1] throw.
            String[] split = agent.split("#", -1);
            labels.add(split[0]);
            values.add(split[1]);
        }

        labels.add(activity.getString(R.string.settings_useragent_custom));
        values.add(Settings.getString("userAgentDefined"));
        // With three array entries the labels are none, those three and custom, so customIndex is
        // 4.
        int customIndex = labels.size() - 1;

        OptionData optionData = new OptionData();
        optionData.setOptions(labels.toArray(new String[0]));
        optionData.setValues(values.toArray(new String[0]));

        OptionPicker dialog = new OptionPicker(activity, Settings.getUserAgent(""));
        dialog.setHideTitle(true);
        EditText customInput = dialog.buildEditText();
        customInput.setVisibility(View.GONE);
        // Custom agents are limited to 250 characters; the field starts hidden and holds the saved
        // custom agent.
        customInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(250)});
        customInput.setMinHeight(Settings.dpToPx(100));
        customInput.setText(values.get(customIndex));

        dialog.setClickListeners(v -> {
            String finalAgent;
            // The custom entry takes the typed text and also stores it as userAgentDefined for the
            // next time the dialog opens; other entries use their listed value.
            if (dialog.getSelectedIndex() == customIndex) {
                finalAgent = customInput.getText().toString();
                Settings.putString("userAgentDefined", finalAgent);
            } else {
                finalAgent = dialog.getValue();
            }
            dialog.dismiss();
            // An empty agent, from none or from an empty custom text, removes the preference and
            // gives tabs the WebView default agent.
            if (finalAgent.isEmpty()) {
                Settings.removePref("userAgent");
                WebTabFragment.setUserAgent(WebSettings.getDefaultUserAgent(activity.getApplicationContext()));
            } else {
                Settings.setUserAgent(finalAgent);
                WebTabFragment.setUserAgent(finalAgent);
            }
            // The open tabs take the agent at once, also when the bottom bar opened the dialog.
            WebTabFragment.refreshSettings();
            settingsChanged = true;
        }, (v) -> dialog.dismiss());

        dialog.setSelectedIndexSilently(0);
        dialog.applyOptions(optionData);
        dialog.setMessageRes(R.string.settings_useragent);
        dialog.setCustomView(customInput);
        // the custom entry is the last option and shows the free-text field
        dialog.setValueCallback(value -> {
            if (value == customIndex) {
                customInput.setVisibility(View.VISIBLE);
            } else {
                customInput.setVisibility(View.GONE);
            }
        });
        dialog.show();
    }

    @Override
    public void removeView() {
        super.removeView();
        // The extra is set only after a change that needs a web settings refresh, and it is set
        // before the view tree is released.
        if (settingsChanged) {
            hostFragment.intent.putExtra("webSettingUpdate", true);
        }
        GeneralUtils.releaseViewTree(listView);
        listView = null;
    }

    @Override
    public void onViewCreated(View v) {
        super.onViewCreated(v);
        hostFragment.binding.title.setText(R.string.settings_title);
    }
}
