/*
 * Night mode that darkens native views with color filters, clearing their backgrounds, and darkens
 * web pages by injecting or removing the night stylesheet script built in NightMode.
 */
package net.belvavio.browser.it;

import app.shared.ColorFilterHelper;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

@SuppressLint("RequiresFeature")
public class FilterNightMode extends NightMode {
    public FilterNightMode(int mode) {
        super(mode);
    }

    private void clearBackground(ViewGroup vg) {
        if (vg.getBackground() != null)
            vg.setBackground(null);
    }

    /**
     * A night value of 1 turns the stylesheet on; any other value turns it off.
     */
    @Override
    public void applyNightMode(BrowserWebView bw, int night) {
        bw.runScript(buildNightScript(night == 1));
    }

    @Override
    public void applyNightView(ViewGroup vg, boolean end, boolean clear) {
        new ColorFilterHelper().applyFilter(vg, end, clear);
        clearBackground(vg);
    }

    @Override
    public void applyNightGroup(ViewGroup vg, boolean lst) {
        new ColorFilterHelper().applyCachedFilter(vg, lst);
        clearBackground(vg);
    }

    /**
     * Runs only when night mode is off or the previous mode was not positive. The current web view
     * gets its injected script rebuilt and the night script applied now. Other pager pages, from
     * the last index down to 2, are only flagged with 1 or -1 for later, and pages 0 and 1 are
     * skipped.
     */
    @Override
    public void applyNightToTab(WebTabFragment wtf) {
        if (!isNightActive() || previousMode <= 0) {
            BrowserWebView bw = wtf.getCurrentWebView();
            WebTabFragment.buildInjectedScript(bw);
            bw.runScript(buildNightScript(isNightActive()));
            int current = wtf.getContainer2().getCurrentItem();
            TabPagerAdapter adapt = wtf.getTabAdapter();
            for (int i = adapt.getCount() - 1; i > 1; --i) {
                if (current != i) {
                    BrowserWebView abw = adapt.getWebViewAt(i);
                    if (abw != null)
                        abw.setNightRequire(isNightActive() ? 1 : -1);
                }
            }
        }
    }
}
