/*
 * Shared base for night-mode strategies, holding static state for the whole app: the current and
 * previous mode, cached WebView dark-feature support and a forced-dark flag. Subclasses apply the
 * mode to web views, view groups and tabs. The base builds the script that adds or removes the
 * night stylesheet, and can reapply the mode to every open web tab on the main thread.
 */
package net.belvavio.browser.it;

import app.base.BasePage;

import app.ui.Settings;

import android.view.ViewGroup;

import androidx.webkit.WebViewFeature;

import net.belvavio.browser.MainActivity;

public abstract class NightMode {
    /**
     * Null until loadDarkFlags runs; forceDark is queried only when algorithmic darkening is
     * unsupported.
     */
    private static Boolean algorithmicDarkening, forceDark;
    public static int mode, previousMode;
    private static boolean forcedDark;

    /**
     * Each construction moves the old mode into previousMode and stores the new one with bit 0x80
     * cleared, so 0x82 is stored as 2.
     */
    public NightMode(int mode) {
        NightMode.previousMode = NightMode.mode;
        NightMode.mode = mode & ~0x80;
    }

    public static Boolean getAlgorithmicDarkening() {
        loadDarkFlags();
        return algorithmicDarkening;
    }

    /**
     * Without adBlockScript, enabling adds a style element with id star_night. It holds the night
     * CSS, or only a black background when WebView dark is forced, and is queued on the page's
     * start array if there is no head yet. Disabling removes that element by id. With
     * adBlockScript set, ScriptInjector builds the script instead.
     */
    public static String buildNightScript(boolean enable) {
        if (WebTabFragment.adBlockScript == null) {
            return enable ? "(function(){var e=document.createElement('style');e.setAttribute('id','star_night');e.media='screen';e.textContent=\"" + (!isDarkForced() ?
                        ScriptInjector.nightModeCss() : "html,body{background-color:#000 !important}\";")
                        + "if(document.head){document.head.appendChild(e);}else{start.push(e);}})();" :
                    "(function(){var e=document.getElementById('star_night');e.parentNode.removeChild(e);})();";
        } else
            return ScriptInjector.nightModeScript(enable);
    }

    public abstract void applyNightMode(BrowserWebView bw, int night);
    public static boolean isDarkForced() {
        loadDarkFlags();
        // Short-circuits when algorithmic darkening is supported, so the still-null forceDark is
        // never unboxed.
        return algorithmicDarkening || forceDark;
    }
    public static boolean isNightActive() {
        return forcedDark || Settings.isNightMode();
    }

    public static void loadDarkFlags() {
        if (algorithmicDarkening == null) {
            if (!(algorithmicDarkening = WebViewFeature.isFeatureSupported("ALGORITHMIC_DARKENING")))
                forceDark = WebViewFeature.isFeatureSupported("FORCE_DARK");
        }
    }

    public void applyNightGroup(ViewGroup vg, boolean lst) {}
    public abstract void applyNightView(ViewGroup vg, boolean end, boolean clear);

    public void applyToAllTabs() {
        MainActivity.mainHandler.post(() -> {
            for (BasePage tab : MainActivity.tabManager.getPages()) {
                if (tab instanceof WebTabFragment) {
                    applyNightToTab((WebTabFragment) tab);
                }
            }
        });
    }

    public abstract void applyNightToTab(WebTabFragment wtf);

    public static void setForcedDark(boolean forcedDark) {
        NightMode.forcedDark = forcedDark;
    }
}
