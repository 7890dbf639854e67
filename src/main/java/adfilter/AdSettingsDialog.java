/*
 * Shows a popup of ad-blocking controls: a master switch tied to a level bar, a per-site switch
 * backed by the allow list, and ad counts. Its content is inflated and filled only in cancelTouch,
 * so binding is null until that runs. On dismiss the level is stored in Settings, or 0 when the
 * switch is off, and AdBlocker reloads its settings.
 */
package adfilter;

import app.ui.Settings;
import app.shared.PageTools;
import app.ui2.PopupOverlay;

import android.content.Context;
import android.view.View;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import ui.binding.SettingsPanelBinding;

public class AdSettingsDialog extends PopupOverlay {

    private SettingsPanelBinding binding;
    private MainActivity activity;
    private WebTabFragment tab;
    private boolean fromMenu;
    /**
     * Shown as the subtitle and written to Settings each time the panel is filled; nothing in this
     * class changes it.
     */
    public static int adCount;

    private AdSettingsDialog(Context context) {
        super(context);
    }

    /**
     * The popup uses the MainActivity instance as its context. tab may be null, and then the
     * per-site switch gets no listener.
     */
    public static void show(WebTabFragment tab, boolean fromMenu){
        AdSettingsDialog asd = new AdSettingsDialog(MainActivity.getInstance(), tab, fromMenu);
        asd.show();
    }

    private void populate(){
        binding.captionText.setText(PageTools.formatNumber(AdBlocker.getRuleCount()));
        binding.panelBackground.setOnClickListener(v->{
            // The settings page opens 100 ms after the tap. The panel is dismissed first, so its
            // level is saved before the page reads it.
            v.postDelayed(() -> {
                MainActivity.dismissMenus();
                AdSettingsDialog.this.dismiss();
                SettingsPage dialog = new SettingsPage(activity);
                dialog.attachView();
            }, 100);
        });
        // Switching on always resets the level to 100, and switching off sets it to 0 and locks
        // the bar, so a lower level chosen earlier is lost on a toggle.
        binding.toggleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked){
                binding.loadingBar.setProgress(100);
                binding.loadingBar.setEnabled(true);
            } else {
                binding.loadingBar.setProgress(0);
                binding.loadingBar.setEnabled(false);
            }
        });
        // A stored level of 0 is how the off state is saved; AdBlocker.loadSettings then applies
        // whatever was stored.
        setOnDismissListener(() -> {
            if (binding.toggleSwitch.isChecked()) Settings.setAds(binding.loadingBar.getProgress());
            else Settings.setAds(0);
            AdBlocker.loadSettings();
        });
        // Get URL from tab if available, otherwise null
        String url = (tab != null) ? tab.getUrl() : null;

        // The per-site row is hidden when the panel was not opened from the menu or AdBlocker
        // already whitelists the url, and the page count then reads 0.
        if (!fromMenu || (url != null && AdBlocker.isWhitelisted(url))){
            binding.separator.setVisibility(View.GONE);
            binding.valueText.setVisibility(View.GONE);
            binding.secondaryToggle.setVisibility(View.GONE);
            binding.hintText.setText(PageTools.formatNumber(0));
        } else {
            if (url != null) {
                AllowListDb allowList = AllowListDb.getInstance(MainActivity.getInstance());
                String extractedHost = UrlUtils.extractHost(url);

                // The switch means protection on, so it is checked when the host is absent from
                // the allow list; with no host it keeps its layout state.
                if (extractedHost != null) {
                    boolean isSiteWhitelisted = allowList.contains(extractedHost);
                    binding.secondaryToggle.setChecked(!isSiteWhitelisted);
                }

                binding.secondaryToggle.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (extractedHost != null) {
                        // The list is read again at toggle time, so a host is inserted or deleted
                        // only when its stored state differs from the switch.
                        boolean isCurrentlyWhitelisted = allowList.contains(extractedHost);

                        if (isChecked && isCurrentlyWhitelisted) {
                            // Turning protection ON for a whitelisted site -> Remove from whitelist
                            allowList.delete(extractedHost);
                        } else if (!isChecked && !isCurrentlyWhitelisted) {
                            // Turning protection OFF for a non-whitelisted site -> Add to whitelist
                            allowList.insert(extractedHost);
                        }
                        // Only refresh AdBlocker if it was initialized
                        if (AdBlocker.isInitialized()) {
                            RequestHeaderCache.executor.execute(() -> AdBlocker.getInstance(activity).clearCache());
                        }
                    }
                });

                // tab is non-null here because url is only taken from a tab.
                binding.hintText.setText(PageTools.formatNumber(tab.getCurrentWebView().getNowAdCount()));
            }
        }
        // Set after the listener is attached, so if the state changes here the level bar is also
        // reset to 100 or 0.
        binding.toggleSwitch.setChecked(AdBlocker.isBlockEnabled());
        binding.subtitleText.setText(PageTools.formatNumber(adCount));
        Settings.setAdsCount(adCount);
    }

    @Override
    public void cancelTouch() {
        super.cancelTouch();
        // A fresh binding is inflated on every call, so populate attaches all listeners to new
        // views.
        binding = SettingsPanelBinding.inflate(getLayoutInflater());
        setContent(binding.getRoot());
        populate();
    }

    public AdSettingsDialog(MainActivity activity, WebTabFragment tab, boolean fromMenu){
        this(activity);
        this.activity = activity;
        this.tab = tab;
        this.fromMenu = fromMenu;
    }
}
