/*
 * Builds and manages the browser's bottom button row, in which each slot number maps to a view in
 * the row and to a pair of tap and long-press action codes, and the order string lists the visible
 * slots' digits in display order. The constructor reads the stored pairs, adopts the layout's
 * existing buttons as slots 0–5, removes those missing from order, adds extra slots 6–9 and
 * rearranges the row to match. Every tap, every long press and the stored quick action go through
 * runAction, which maps an action code to a browser operation. The editing methods (addItem,
 * removeButton, replaceButton) update views, items, order and the row's children together, and
 * removeButton relies on a digit's position in order being the child's index. bind has to run
 * after MainActivity has set its own listeners on the fixed buttons.
 */
package app.settings;

import app.base.BasePage;

import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;

import app.share.ShareMenu;

import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.SavePageSetting;
import app.shared.AppUtils;

import adfilter.AdSettingsDialog;

import translate.TranslateManager;

import android.animation.ObjectAnimator;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.belvavio.browser.BookmarkFragment;
import net.belvavio.browser.BrowserMenuFragment;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.TabSwitcherFragment;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.BlankPageView;
import net.belvavio.browser.it.etc.FaviconLoader;
import net.belvavio.browser.HistoryFragment;
import net.belvavio.browser.it.TabHistory.HistoryEntry;

/**
 * Registered as the long-press listener on every button; onLongClick maps the pressed view back to
 * a slot.
 */
public class ToolbarController implements View.OnLongClickListener {
    private final MainActivity activity;
    /**
     * Maps each slot number to its button view, first filled from the row's children by index and
     * then by added slots.
     */
    private final Map<Integer, View> views;
    /**
     * Maps each slot number to its pair of tap action and long-press action, read from the "bFun"
     * setting; an action of zero or less does nothing when a button is pressed.
     */
    private final Map<Integer, IntPair> items;
    /**
     * The last child of the softKey bar, which holds the buttons; its weightSum is kept equal to
     * the child count.
     */
    private final LinearLayout container;
    // Slot digits of the visible buttons, in display order
    private String order;
    // Generated view ids of the extra slots, starting at slot 6
    private final int[] buttonIds = new int[4];
    /**
     * Set to true when stored pairs were loaded; resetOrder then applies slot 0's stored tap
     * action once and sets this back to null.
     */
    private Boolean orderPending = null;
    // -2 means the stored value has not been read yet
    private static int lastFunction = -2;

    /**
     * The order string comes from the caller. If building the buttons throws, the "bOrder0" and
     * "bFun" preferences are removed, so the pairs come back empty next time and loadButtons
     * writes the defaults.
     */
    public ToolbarController(String order) {
        this.order = order;
        activity = MainActivity.getInstance();
        views = new HashMap<>();
        items = Settings.getPageMap("bFun");
        ViewGroup bar = activity.viewBinding.softKey;
        this.container = (LinearLayout) bar.getChildAt(bar.getChildCount() - 1);
        try {
            loadButtons();
        } catch (Exception e) {
            Settings.removePref("bOrder0");
            Settings.removePref("bFun");
        }
    }

    /**
     * Moves one screen height, minus the left frame's bottom padding, and clamps the result to the
     * page. Example: with scrollY 500, height 1000 and padding 100, the target is 1400 going
     * forward (capped at the scroll range minus the height) and max(0, -400) = 0 going back.
     */
    private void scrollPage(boolean forward) {
        int sign = forward ? 1 : -1;
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        if (tab == null || tab.isBlank()) return;
        BrowserWebView wv = tab.getWebView();
        int target = wv.getScrollY() + (wv.getHeight() - activity.viewBinding.leftFrame.getPaddingBottom()) * sign;
        if (forward) {
            target = Math.min(wv.computeVerticalScrollRange() - wv.getHeight(), target);
        } else {
            target = Math.max(0, target);
        }
        int finalTarget = target;
        // Posting the call makes the scroll run on the view's message queue after the current
        // event.
        wv.post(() -> wv.scrollTo(0, finalTarget));
    }

    /**
     * Does nothing when only one tab is open; goLeft picks the previous tab id and false picks the
     * next one.
     */
    private void switchTab(boolean goLeft) {
        if (MainActivity.tabManager.getOrderCount() > 1) {
            MainActivity.switchToTab(goLeft ? MainActivity.tabManager.getPrevId() : MainActivity.tabManager.getNextId());
        }
    }

    /**
     * Shares the page address and title through the share menu; when there is no tab or the page
     * is blank, nothing happens.
     */
    private void showSiteInfo() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        if (tab == null || tab.isBlank()) return;
        new ShareMenu(activity).shareText(tab.getUrl(), tab.getTitle());
    }

    /**
     * Dispatches every action code. Codes without a case, including zero and negatives, do
     * nothing. Several codes lead to the same call: 2, 34, 35 and 36 open the reader, 14 and 26
     * toggle the tab list, 28 and 47 toggle display mode, and 4 and 22 both call goHome on the
     * activity.
     */
    private void runAction(int which, View anchor) {
        switch (which) {
            case 1 -> activity.loadInput(Settings.getHomeUrl());
            case 2 -> activity.openReader();
            case 3 -> loadStartPage();
            case 4 -> goHome();
            case 5 -> showSearch();
            case 6 -> activity.scrollToTop();
            case 7 -> scrollToBottom();
            case 8 -> scrollPage(false);
            case 9 -> scrollPage(true);
            case 10 -> switchTab(true);
            case 11 -> switchTab(false);
            case 12 -> activity.newTab(null, false, true);
            case 13 -> activity.newTab(null, false, false);
            case 14 -> activity.toggleTabList();
            case 15 -> showSiteInfo();
            case 16 -> focusUrlBar();
            case 17 -> loadBlankPage();
            case 18 -> rotateScreen();
            case 19 -> openHistory();
            case 20 -> SettingsFragment2.showUserAgent(activity);
            case 21 -> activity.closeTab(false);
            case 22 -> activity.goHome();
            case 23 -> activity.reloadOrClear(false);
            case 24 -> activity.getOnBackPressedDispatcher().onBackPressed();
            case 25 -> MainActivity.goForward();
            case 26 -> activity.toggleTabList();
            case 27 -> activity.showMainMenu(anchor);
            case 28 -> BrowserMenuFragment.toggleDisplayMode(activity, true);
            case 29 -> BrowserMenuFragment.openInBrowser(activity);
            case 30 -> activity.copyCurrentUrl();
            case 31, 32 -> showHistoryList(which == 31);
            case 33 -> {
                WebTabFragment tab = MainActivity.getVisibleBrowserTab();
                if (tab != null && !tab.isBlank()) {
                    // The second argument is whether the translate manager finds a bar view for
                    // this page's web view.
                    BrowserMenuFragment.toggleBookmark(tab, TranslateManager.getInstance().findBarView(tab.getWebView()) != null);
                }
            }
            case 34 -> activity.openReader();
            case 35 -> activity.openReader();
            case 36 -> activity.openReader();
            case 37 -> toggleDesktopMode();
            case 38 -> BrowserMenuFragment.showDeleteData(activity);
            case 39 -> {
                // The menu button starts voice input while the address field has focus.
                activity.viewBinding.urlField.requestFocus();
                activity.showMainMenu(anchor);
            }
            case 40 -> activity.shareCurrentPage();
            case 41 -> showPagePreview();
            case 42 -> activity.toggleWarningPage();
            case 43 -> BrowserMenuFragment.printPage(activity);
            case 44 -> BrowserMenuFragment.openPageInfo(activity);
            case 45 -> {
                // Flips the stored web-theme flag, refreshes the tab settings and reports the new
                // state, using the text "OFF" when the flag is now off.
                Settings.setWebTheme(!Settings.isWebTheme());
                activity.refreshTabSettings();
                MainActivity.sessionStore.showMessage(activity.getString(2131886162) + " " + (Settings.isWebTheme() ? activity.getString(2131886527) : "OFF"));
            }
            case 46 -> BrowserMenuFragment.showTextSizeDialog(activity);
            case 47 -> BrowserMenuFragment.toggleDisplayMode(activity, true);
            case 48 -> {
                // Opens the current page again in a new tab.
                WebTabFragment tab = MainActivity.getVisibleBrowserTab();
                // Passes a null address when there is no tab or the page is blank.
                activity.newTab(tab != null && !tab.isBlank() ? tab.getUrl() : null, false, true);
            }
            case 49 -> {
                WebTabFragment tab = MainActivity.getVisibleBrowserTab();
                // Saving needs a non-blank page and uses the activity's result launcher.
                if (tab != null && !tab.isBlank()) new SavePageSetting(activity, activity.activityResultLauncher).startSave(tab.getWebView());
            }
        }
    }

    private void loadStartPage() {
        // Asks the visible tab to load its home, whether or not the page is blank; when there is
        // no tab, nothing happens.
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        if (tab != null) tab.loadHome();
    }

    private void rotateScreen() {
        // Flips between portrait and landscape.
        boolean landscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Requests a fixed orientation, so the screen stays in it until this runs again.
        activity.setRequestedOrientation(landscape ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    private void openHistory() {
        // -19 is the key of the history page, like -12 for bookmarks.
        if (MainActivity.tabManager.getPage(-19) == null) {
            MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, new HistoryFragment(), -19);
            // runActions applies the attach; the null check above keeps a second press from adding
            // a second history page.
            MainActivity.tabManager.runActions();
        }
    }

    private void toggleDesktopMode() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        // Passes the tab's current desktop flag to toggleDesktopMode.
        if (tab != null) tab.toggleDesktopMode(tab.isDesktopMode());
    }

    /**
     * flingScroll(0, 0) first stops any running fling, so the fling does not fight the 200 ms
     * animation of scrollY up to the full scroll range.
     */
    private void scrollToBottom() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        if (tab == null || tab.isBlank()) return;
        BrowserWebView wv = tab.getWebView();
        wv.flingScroll(0, 0);
        int from = wv.getScrollY();
        int to = wv.computeVerticalScrollRange();
        ObjectAnimator.ofInt(wv, "scrollY", from, to).setDuration(200).start();
    }

    /**
     * Removes each fixed slot 0–5 whose digit is absent from order, taking container index i to be
     * slot i. The loop counts down so that each removal leaves the lower indices in place: for
     * order "0135" it removes index 4 and then index 2.
     */
    private void removeHiddenViews() {
        for (int i = 5; i >= 0; i--) {
            if (!order.contains(Integer.toString(i))) {
                container.removeViewAt(i);
                views.remove(i);
            }
        }
    }

    /**
     * Closes any overlay panel, empties the address field, focuses it and asks for the soft
     * keyboard.
     */
    private void focusUrlBar() {
        if (activity.getOverlayPanel() != null) activity.closeOverlayPanel();
        activity.viewBinding.urlField.setText(null);
        activity.viewBinding.urlField.requestFocus();
        MainActivity.inputMethodManager.showSoftInput(activity.viewBinding.urlField, 1);
    }

    /**
     * Appends the view for an extra slot 6–9 at the end of the row and stores its generated id at
     * index slot minus 6, so onLongClick can find the slot later. The slot must already have a
     * pair in items.
     */
    private void addButtonView(int slot) {
        View v = createButton(getItem(slot).getAction());
        v.setId(View.generateViewId());
        buttonIds[slot - 6] = v.getId();
        views.put(slot, v);
        container.addView(v, new LinearLayout.LayoutParams(0, -1, 1));
        // With the weight sum equal to the child count, each button of weight 1 takes an equal
        // share of the row.
        container.setWeightSum(container.getChildCount());
        container.requestLayout();
    }

    private void loadBlankPage() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        // Opens find-in-page with an empty query, and only for a non-blank page.
        if (tab != null && !tab.isBlank()) {
            activity.openFindInPage("");
        }
    }

    private void showPagePreview() {
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        // The second argument tells AdSettingsDialog whether a non-blank page is showing; tab may
        // be null here.
        AdSettingsDialog.show(tab, tab != null && !tab.isBlank());
    }

    private void goHome() {
        activity.goHome();
    }

    /**
     * Inserts the slot's digit into order at the place where addItem put the view: extra slots go
     * before the last two digits and fixed slots go at the front. Example: "01245" becomes
     * "012645" for slot 6 and "301245" for slot 3.
     */
    private void recordOrder(int slot) {
        StringBuilder sb = new StringBuilder(order);
        sb.insert(slot > 5 ? order.length() - 2 : 0, slot);
        order = sb.toString();
    }

    private void showSearch() {
        // Key -12 holds the bookmark page. If that page is on screen, its search opens; otherwise
        // a new bookmark page is attached with its "search" argument set to true.
        BookmarkFragment bf = (BookmarkFragment) MainActivity.tabManager.getPage(-12);
        if (bf != null && bf.isVisible()) {
            activity.openBookmarkSearch(bf);
        } else {
            Bundle b = new Bundle();
            b.putBoolean("search", true);
            BasePage on = new BookmarkFragment();
            on.setArguments(b);
            MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, on, -12);
            MainActivity.tabManager.runActions();
        }
    }

    /**
     * Builds the view for an action code. Code 26 gets a FrameLayout with a centred icon 19 dp
     * high; every other code gets an ImageView with 11.5 dp of padding above and below, which
     * updatePadding can change later. Both kinds take this long-press handler, and the plain
     * button ignores taps when its code is zero or less.
     */
    private View createButton(int fun) {
        if (fun == 26) {
            // The tab counter button is a frame that later receives the counter view
            FrameLayout fl = new FrameLayout(activity);
            fl.setBackgroundResource(2131231033);
            fl.setFocusable(true);
            fl.setOnClickListener(v -> runAction(fun, v));
            fl.setOnLongClickListener(this);

            ImageView counter = new ImageView(activity);
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-2, Settings.dpToPx(19));
            p.gravity = Gravity.CENTER;
            counter.setImageResource(getIconResource(fun));
            fl.addView(counter, p);

            return fl;
        } else {
            int em = Settings.dpToPx(11.5f);
            ImageView imageView = new ImageView(activity);
            imageView.setImageResource(getIconResource(fun));
            imageView.setBackgroundResource(2131231033);
            imageView.setPadding(0, em, 0, em);
            imageView.setFocusable(true);
            imageView.setOnLongClickListener(this);
            imageView.setOnClickListener(v -> {
                if (fun > 0) {
                    runAction(fun, v);
                }
            });
            return imageView;
        }
    }

    /**
     * Adopts the row's existing children as slots 0 up to the child count, fills in default pairs
     * when nothing was stored, then reshapes the row to match order. The defaults are: slot 0 taps
     * 22 with long press 1, slot 1 taps 23, slot 2 taps 24 with long press 31, slot 3 taps 25 with
     * long press 32, slot 4 taps 26 with long press 12, and slot 5 taps 27. A long action of -1
     * does nothing.
     */
    private void loadButtons() {
        int count = container.getChildCount();
        for (int i = 0; i < count; i++) {
            views.put(i, container.getChildAt(i));
        }
        if (items.isEmpty()) {
            items.put(0, new IntPair(22, 1));
            items.put(1, new IntPair(23, -1));
            items.put(2, new IntPair(24, 31));
            items.put(3, new IntPair(25, 32));
            items.put(4, new IntPair(26, 12));
            items.put(5, new IntPair(27, -1));
        } else {
            // Stored pairs exist, so resetOrder, called from bind, still has to apply slot 0's
            // stored tap action.
            orderPending = true;
        }
        attachLongClickListeners();

        // The default order needs no removals, no extra slots and no reordering.
        if (order.equals("012345")) return;
        removeHiddenViews();
        if (order.contains("6")) addButtonView(6);
        if (order.contains("7")) addButtonView(7);
        if (order.contains("8")) addButtonView(8);
        if (order.contains("9")) addButtonView(9);
        // Added views sit at the end of the row, so reorder moves every view into the sequence
        // given by the order string.
        reorder(order);
    }

    /**
     * Called by MainActivity after it has set its own click listeners on the fixed buttons: a
     * stored slot 0 action replaces the home button's listener, and every slot gets the long-press
     * handler.
     */
    public void bind() {
        // resetOrder acts only when stored pairs were loaded, and then only once.
        resetOrder();
        attachLongClickListeners();
    }

    /** The bar height sets the buttons' vertical padding. */
    public void setHeight(int height) {
        updatePadding(height);
    }

    /**
     * Resolves every button's icon again through the current theme. For the action 26 button the
     * icon is the frame's first child, and its second child is cast to TextView and given the
     * theme's text colour.
     */
    public void refreshIcons() {
        for (var item : views.entrySet()) {
            IntPair p = getItem(item.getKey());
            ImageView imageView;
            if (p.getAction() != 26) {
                imageView = (ImageView) item.getValue();
            } else {
                ViewGroup fl = (ViewGroup) item.getValue();
                imageView = (ImageView) fl.getChildAt(0);
                ((TextView) fl.getChildAt(1)).setTextColor(AppUtils.getThemeAttrData(activity, 2130969670));
            }
            imageView.setImageResource(getIconResource(p.getAction()));
        }
    }

    public void updatePadding(int width) {
        // Centres the icons vertically with em = round((size - 42 dp) / 2 + 11.5 dp) in pixels, so
        // a size of exactly 42 dp keeps the default 11.5 dp and a size 10 dp larger gives 16.5 dp.
        // Views with zero bottom padding, such as the tab frame, are skipped. The loop stops at
        // the first view that already has em and takes the rest to be up to date.
        int em = Math.round((width - Settings.dpToPxFloat(42)) / 2 + Settings.dpToPxFloat(11.5f));
        int p;
        for (int i = 0; i < container.getChildCount(); i++) {
            View v = container.getChildAt(i);
            p = v.getPaddingBottom();
            if (p == 0) continue;
            if (p != em) {
                v.setPadding(0, em, 0, em);
            } else return;
        }
    }

    /**
     * Removes a button rather than only finding an id. It takes the largest slot key in views,
     * moves on to the next number when that slot's digit is not in order, and returns what
     * removeButton returns for it. Collections.max throws when views is empty.
     */
    public int nextFreeId() {
        int id = Collections.max(views.keySet());
        if (order.indexOf(String.valueOf(id)) < 0) id++;
        return removeButton(id);
    }

    /**
     * Drops slot n from items, views, the row and order, and returns the row index it had. It
     * returns -1 when there are no pairs or n is not in order. The digit's position in order is
     * used as the child index. Example: order "2013" with n = 1 gives index 2 and leaves order as
     * "203".
     */
    public int removeButton(int n) {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        int index = order.indexOf(Integer.toString(n));
        if (index < 0) {
            return -1;
        }
        items.remove(n);
        views.remove(n);
        container.removeViewAt(index);
        container.setWeightSum(container.getChildCount());
        container.requestLayout();
        order = order.replace(Integer.toString(n), "");
        return index;
    }

    /** Whether a button other than the menu button (slot 5) is left to remove. */
    public boolean canRemove() {
        // Example: order "5" gives false and "25" gives true.
        return !order.replace("5", "").isEmpty();
    }

    /**
     * Sets the action that runSelected performs and stores it under "blFun". Zero clears both, so
     * the next runSelected loads the default 31 again.
     */
    public void setLastFunction(int slot) {
        if (slot != 0) {
            lastFunction = slot;
            Settings.putInt("blFun", slot);
        } else {
            lastFunction = -2;
            Settings.removePref("blFun");
        }
    }

    public void replaceButton(int n, int fun) {
        // Gives slot n a new tap action by replacing the click listener, the stored pair (through
        // withAction) and the icon; slots without a view are ignored.
        View v = views.get(n);
        if (v == null) {
            return;
        }
        v.setOnClickListener(v1 -> {
            if (fun > 0) {
                runAction(fun, v1);
            }
        });
        IntPair item = getItem(n);
        item = item.withAction(fun);
        items.put(n, item);
        ((ImageView) v).setImageResource(getIconResource(item.getAction()));
    }

    public void attachLongClickListeners() {
        // Looks up keys 0 to views.size() - 1 and sets this controller as the long-press handler
        // on each view it finds.
        for (int i = 0; i < views.size(); i++) {
            View item = views.get(i);
            if (item != null) {
                item.setOnLongClickListener(this);
            }
        }
    }

    public void setItemVariant(int slot, int longFun) {
        // Replaces the slot's long-press action through withLongAction; the slot must already have
        // a pair.
        items.put(slot, getItem(slot).withLongAction(longFun));
    }

    public void setOrder(String order) {
        // Only replaces the string; the row is not rearranged until reorder is called.
        this.order = order;
    }

    public int itemCount() {
        return items.size();
    }

    /**
     * Rearranges the row to follow searchOrder, and does nothing when its length differs from the
     * child count. Each digit, read from last to first, has its view moved to the front, so the
     * first digit ends up leftmost. Example: "2013" is read as 3, 1, 0, 2, which leaves the row as
     * 2, 0, 1, 3.
     */
    public void reorder(String searchOrder) {
        int count = container.getChildCount();
        if (searchOrder.length() != count) return;
        String reversed = new StringBuilder(searchOrder).reverse().toString();
        for (int i = 0; i < reversed.length(); i++) {
            int j = reversed.charAt(i) - '0';
            View v = views.get(j);
            container.removeView(v);
            container.addView(v, 0);
        }
        container.setWeightSum(container.getChildCount());
        container.requestLayout();
    }

    public void resetOrder() {
        // Runs once after stored pairs were loaded: when slot 0's stored tap action is not the
        // default 22, replaceButton puts it on slot 0, over MainActivity's own listener.
        if (orderPending != null) {
            orderPending = null;
            IntPair home = items.get(0);
            if (home != null) {
                int action = home.getAction();
                if (action != 22) {
                    replaceButton(0, action);
                }
            }
        }
    }

    public int addItem(int action) {
        // Adds a button for an action and returns its slot, or -1 when eight pairs already exist
        // or slots 6–9 are all taken. Codes 22–27 return to their fixed slot (code minus 22) at
        // the front of the row, and codes 22–26 also get their fixed id and default pair. Any
        // other code takes the lowest free slot from 6 on and is placed before the last two
        // children. recordOrder then writes the digit at the matching place in order.
        if (items.size() >= 8) return -1;
        int slot;
        View btn = createButton(action);
        if (action >= 22 && action <= 27) {
            slot = action - 22;
            switch (action) {
                case 22 -> {
                    btn.setId(R.id.bar_home);
                    items.put(0, new IntPair(action, 1));
                }
                case 23 -> {
                    btn.setId(R.id.bar_reload);
                    items.put(1, new IntPair(action, -1));
                }
                case 24 -> {
                    btn.setId(R.id.bar_back);
                    items.put(2, new IntPair(action, 31));
                }
                case 25 -> {
                    btn.setId(R.id.bar_forward);
                    items.put(3, new IntPair(action, 32));
                }
                case 26 -> {
                    btn.setId(R.id.bar_tab);
                    items.put(4, new IntPair(action, 12));
                    // Detaches the existing bottom frame from its parent and places it inside the
                    // tab button.
                    View c = MainActivity.getInstance().viewBinding.bottomFrame;
                    ViewGroup parent = (ViewGroup) c.getParent();
                    if (parent != null) parent.removeView(c);
                    ((ViewGroup) btn).addView(c);
                }
            }
            views.put(slot, btn);
            container.addView(btn, 0, new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            slot = 6;
            // Finds the lowest slot from 6 to 9 that has no pair; slot becomes -1 when all four
            // are taken.
            while (true) {
                if (slot >= 10) {
                    slot = -1;
                    break;
                }
                if (items.containsKey(slot)) {
                    slot++;
                } else break;
            }
            if (slot < 0) return -1;
            btn.setLayoutParams(new LinearLayout.LayoutParams(0, -1, 1));
            items.put(slot, new IntPair(action, -1));
            views.put(slot, btn);
            container.addView(btn, container.getChildCount() - 2);
            btn.setId(View.generateViewId());
            // Stores the generated id so onLongClick can map this view back to its slot.
            buttonIds[slot - 6] = btn.getId();
        }
        container.setWeightSum(container.getChildCount());
        container.requestLayout();
        recordOrder(slot);
        return slot;
    }

    public void runSelected() {
        // lastFunction is static, so every instance shares it. It is read from "blFun" on first
        // use, with 31 (the back-history list) as the default, and the row itself serves as the
        // anchor.
        if (lastFunction == -2) lastFunction = loadLastFunction();
        runAction(lastFunction, container);
    }

    /**
     * Shows a dialog that lists the tab's back entries (back = true) or forward entries from index
     * 1 on, followed by a footer that opens the full history page. Each row's id is its list
     * index, and its order number counts up alongside, so the two stay equal even when an entry
     * with no url gets no row. With no tab the list is empty and only the footer appears.
     */
    public void showHistoryList(boolean back) {
        activity.closeOverlayPanel();
        WebTabFragment tab = MainActivity.getVisibleBrowserTab();
        DialogItemView history = new DialogItemView(activity);
        MenuAdapter historyList = new MenuAdapter(activity);
        List<HistoryEntry> hl = (tab != null) ? tab.getHistory(back) : new ArrayList<>();
        int e = hl.size(), c = 1;
        for (int i = 1; i < e; i++) {
            HistoryEntry old = hl.get(i);
            if (old.getUrl() != null) historyList.addItemWithTitle(i, c, old.getTitle()).addFlags(1);
            c++;
        }
        // Last row opens the full history
        historyList.addItemWithIconAndDrawable(e, c, 2130969055, R.string.history, null);
        // A row click calls goTo with the row's position, negated for the back list: row 2 of the
        // back list gives goTo(hl, -2). The footer's id is the list size e, which no entry row
        // uses.
        historyList.setOnItemClickListener((v, item) -> {
            history.dismiss();
            if (item.getItemId() != e) {
                int pos = item.getOrder();
                tab.goTo(hl, back ? -pos : pos);
            } else {
                openHistory();
            }
        });
        FaviconLoader loader = new FaviconLoader();
        Set<MenuItem2> loaded = new HashSet<>();
        historyList.setBindListener((v, i) -> {
            // The last row is the footer and has no favicon. The set makes each row start its
            // icon load only once.
            if (i != historyList.getItemCount() - 1) {
                MenuItem2 item = historyList.getItem(i);
                if (!loaded.add(item)) return;
                String url = hl.get(item.getItemId()).getUrl();
                loader.fetchFaviconAsync(url, value -> {
                    Bitmap icon = loader.getBitmap();
                    // The icon is set only if the loader produced a bitmap.
                    if (icon != null) item.setIcon(activity, icon);
                }, historyList, i);
            }
        });
        history.setCancelable(true);
        history.setHideTitle(true);
        history.setButtonsHidden(true);
        history.setCustomView(historyList.createRecyclerView(AppUtils.getThemeAttrData(activity, 2130968619)));
        history.show();
    }

    public boolean hasItem(int key) {
        return items.containsKey(key);
    }

    @Override
    public boolean onLongClick(View v) {
        // Finds the pressed slot by its fixed id, then by the ids saved for slots 6–9, and lastly
        // by matching the view itself in views. It then runs that slot's long action if the action
        // is above zero, and returns true in every case, so the press is always consumed.
        int slot = -1, i, id = v.getId();
        if (id == R.id.bar_home) {
            slot = 0;
        } else if (id == R.id.bar_reload) {
            slot = 1;
        } else if (id == R.id.bar_back) {
            slot = 2;
        } else if (id == R.id.bar_forward) {
            slot = 3;
        } else if (id == R.id.bar_tab) {
            slot = 4;
        } else if (id == R.id.bar_menu) {
            slot = 5;
        }
        for (i = 0; i < buttonIds.length; i++) {
            if (buttonIds[i] == id) {
                slot = i + 6;
                break;
            }
        }
        // Buttons of a layout without the bar_* ids are found as the slot's own view.
        if (slot < 0) {
            for (Map.Entry<Integer, View> e : views.entrySet()) {
                if (e.getValue() == v) slot = e.getKey();
            }
        }
        if (slot >= 0) {
            int fun = getItem(slot).getLongAction();
            if (fun > 0) {
                runAction(fun, v);
            }
        }
        return true;
    }

    public int loadLastFunction() {
        // Reads the stored quick action, or 31 when none was saved.
        return Settings.getIntOr("blFun", 31);
    }

    public int countVisibleSlots() {
        // Counts how many of the extra slots 6–9 appear in order, giving a result from 0 to 4.
        int u = 0, v;
        for (int i = 6; i < 10; i++) {
            v = order.contains(String.valueOf(i)) ? 1 : 0;
            u += v;
        }
        return u;
    }

    public IntPair getItem(int slot) {
        // Returns null for a slot that has no pair.
        return items.get(slot);
    }

    public Map<Integer, IntPair> getItems() {
        // Returns the live map itself, so changes made through it change this controller's pairs.
        return items;
    }

    public int iconResId(int fun) {
        // Maps an action code to the id that getIconResource resolves through the theme; 19, 31
        // and 32 share one id, and unknown codes give 0.
        return switch (fun) {
            case 1 -> 2130969058;
            case 2 -> 2130969062;
            case 3 -> 2130968983;
            case 4 -> 2130968984;
            case 5 -> 2130968689;
            case 6 -> 2130969338;
            case 7 -> 2130969336;
            case 8 -> 2130969037;
            case 9 -> 2130969035;
            case 10 -> 2130969193;
            case 11 -> 2130969372;
            case 12 -> 2130969533;
            case 13 -> 2130969531;
            case 14 -> 2130969631;
            case 15 -> 2130969426;
            case 16 -> 2130968991;
            case 17 -> 2130969570;
            case 18 -> 2130969363;
            case 19, 31, 32 -> 2130969055;
            case 20 -> 2130969030;
            case 21 -> 2130968958;
            case 22 -> 2130968977;
            case 23 -> 2130969466;
            case 24 -> 2130969192;
            case 25 -> 2130969371;
            case 26 -> 2130969498;
            case 27 -> 2130969031;
            case 28 -> 2130969361;
            case 29 -> 2130969405;
            case 30 -> 2130968855;
            case 33 -> 2130969630;
            case 34 -> 2130969399;
            case 35 -> 2130969287;
            case 36 -> 2130968851;
            case 37 -> 2130968898;
            case 38 -> 2130968735;
            case 39 -> 2130968915;
            case 40 -> 2130968918;
            case 41 -> 2130968616;
            case 42 -> 2130969344;
            case 43 -> 2130968713;
            case 44 -> 2130969658;
            case 45 -> 2130968659;
            case 46 -> 2130969341;
            case 47 -> 2130969217;
            case 48 -> R.attr.thirdParty;
            case 49 -> 2130969379;
            default -> 0;
        };
    }

    public Map<Integer, String> getLabels() {
        // Builds pairs of action code and label. The LinkedHashMap keeps insertion order, so 0
        // comes first, then 22–28, then 1–49, with 48 listed right after 12; 48's label is 12's
        // label followed by a second label in parentheses.
        Map<Integer, String> map = new LinkedHashMap<>();
        map.put(0, activity.getString(2131886081));
        map.put(22, activity.getString(2131886359));
        map.put(23, activity.getString(2131886360));
        map.put(24, activity.getString(2131886167));
        map.put(25, activity.getString(2131886381));
        map.put(26, activity.getString(2131886645));
        map.put(27, activity.getString(2131886449));
        map.put(28, activity.getString(2131886582));
        map.put(1, activity.getString(R.string.homepage));
        map.put(2, activity.getString(2131886630));
        map.put(3, activity.getString(2131886130));
        map.put(4, activity.getString(R.string.addBookmark));
        map.put(5, activity.getString(2131886361));
        map.put(6, activity.getString(2131886566));
        map.put(7, activity.getString(2131886565));
        map.put(8, activity.getString(2131886667));
        map.put(9, activity.getString(2131886180));
        map.put(10, activity.getString(2131886435));
        map.put(11, activity.getString(2131886594));
        map.put(12, activity.getString(2131886136));
        map.put(48, activity.getString(2131886136) + " (" + activity.getString(2131886677) + ")");
        map.put(13, activity.getString(2131886219));
        map.put(14, activity.getString(2131886217));
        map.put(15, activity.getString(2131886538));
        map.put(16, activity.getString(android.R.string.search_go));
        map.put(17, activity.getString(2131886655));
        map.put(18, activity.getString(2131886583));
        map.put(19, activity.getString(R.string.history));
        map.put(20, activity.getString(2131886384));
        map.put(21, activity.getString(2131886295));
        map.put(29, activity.getString(2131886614));
        map.put(30, activity.getString(2131886437));
        map.put(31, activity.getString(2131886568));
        map.put(32, activity.getString(2131886513));
        map.put(33, activity.getString(2131886670));
        map.put(34, activity.getString(2131886608));
        map.put(35, activity.getString(2131886516));
        map.put(36, activity.getString(2131886236));
        map.put(37, activity.getString(2131886260));
        map.put(38, activity.getString(2131886198));
        map.put(39, activity.getString(2131886409));
        map.put(40, activity.getString(2131886698));
        map.put(41, activity.getString(2131886121));
        map.put(42, activity.getString(2131886580));
        map.put(43, activity.getString(2131886188));
        map.put(44, activity.getString(2131886631));
        map.put(45, activity.getString(2131886162));
        map.put(46, activity.getString(2131886569));
        map.put(47, activity.getString(2131886443));
        map.put(49, activity.getString(2131886537));
        return map;
    }

    public String getOrder() {
        return order;
    }

    public int getIconResource(int fun) {
        // Resolves iconResId through the session's theme to the image resource id that the buttons
        // display.
        return MainActivity.sessionStore.getThemeResourceId(iconResId(fun));
    }

    public boolean hasExtraSlots() {
        // True when any digit 6–9 appears in order, which is the same as countVisibleSlots() > 0.
        for (int j = 6; j < 10; j++) {
            if (order.contains(String.valueOf(j))) return true;
        }
        return false;
    }
}
