/*
 * Applies or removes dark rendering on browser web views and their containers. It uses algorithmic
 * darkening or the older force-dark setting, depending on what getAlgorithmicDarkening reports.
 */
package net.belvavio.browser.it;

import app.ui.Settings;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import androidx.webkit.WebSettingsCompat;

public class NightModeHandler extends NightMode{

    public NightModeHandler(int mode) {
        super(mode);
    }

    @Override
    @SuppressLint("RequiresFeature")
    public void applyNightMode(BrowserWebView webView, int mode) {
        WebSettings settings = webView.getSettings();
        // Mode 1 turns dark rendering on with a black background. Any other mode uses a
        // transparent background, and force dark becomes off when Settings.mode is 1 or less and
        // auto above that. The values 0, 1 and 2 are the library's off, auto and on levels.
        if (mode == 1) {
            webView.setBackgroundColor(Color.BLACK);
            if (getAlgorithmicDarkening())
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, true);
            else
                WebSettingsCompat.setForceDark(settings, 2);
        } else {
            webView.setBackgroundColor(Color.TRANSPARENT);
            if (getAlgorithmicDarkening())
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
            else WebSettingsCompat.setForceDark(settings, Settings.mode <= 1 ? 0 : 1);
        }
    }

    @Override
    public void applyNightView(final ViewGroup pagerParent, boolean home, boolean twoPane) {
        // The home and twoPane flags are not used; the parent always gets a hardware layer and a
        // black background.
        pagerParent.setLayerType(View.LAYER_TYPE_HARDWARE,null);
        pagerParent.setBackgroundColor(Color.BLACK);
    }

    @Override
    @SuppressLint("RequiresFeature")
    public void applyNightToTab(WebTabFragment tab) {
        boolean nightMode = NightMode.isNightActive();
        // Skipped only when night mode is active and the inherited previousMode is above zero.
        if (!nightMode|| previousMode <= 0) {
            BrowserWebView webView = tab.getCurrentWebView();
            if(!nightMode && Settings.mode <= 1) {
                webView.setBackgroundColor(Color.TRANSPARENT);
                tab.getContainer2().setBackgroundColor(Color.TRANSPARENT);
            } else {
                webView.setBackgroundColor(Color.BLACK);
                tab.getContainer2().setBackgroundColor(Color.BLACK);
            }
            if (getAlgorithmicDarkening()) {
                WebSettings settings = webView.getSettings();
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, nightMode);
            } else {
                WebSettings settings = webView.getSettings();
                WebSettingsCompat.setForceDark(settings, nightMode ? 2 : Settings.mode > 1? 1 : 0);
            }
            int current = tab.getContainer2().getCurrentItem();
            TabPagerAdapter adapter = tab.getTabAdapter();
            // Walks the pages from the last down to index 2, skipping the current one, and only
            // flags each existing web view with 1 or -1. With five pages and page 3 current, pages
            // 4 and 2 are flagged. Pages 0 and 1 are never flagged here.
            for (int i = adapter.getCount() - 1; i > 1; i--) {
                if (current != i) {
                    BrowserWebView wv = adapter.getWebViewAt(i);
                    if (wv != null)
                        wv.setNightRequire(nightMode ? 1 : -1);
                }
            }
        }
    }
}
