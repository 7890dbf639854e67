/*
 * Shows the open tabs as a list, a two-column grid or a horizontal carousel, and handles
 * selecting, duplicating, reordering, closing and restoring tabs from that page. onCreateView
 * turns the tab manager's order into TabSnapshot items and builds whichever view the static
 * tabMode names; the switchTo* methods tear that view down and build another. Tab changes are
 * queued on MainActivity.tabManager and applied together by runActions. Static state outlives any
 * one page: tabMode, pendingTab (a closed web tab kept alive for undo), pendingSnackbar and the
 * clearing flag. Closed tabs are recorded in ClosedTabs and brought back from the menus or from a
 * snackbar's restore action.
 */
package net.belvavio.browser;

import app.base.BasePage;
import net.belvavio.browser.it.TabHistory.HistoryList;
import app.popupmenu.MenuAdapter;
import app.popupmenu.MenuItem2;
import app.share.ShareMenu;
import app.shared.BitmapUtils;
import app.shared.ColorFilterHelper;
import app.shared.LocaleUtils;
import app.shared.GeneralUtils;
import app.shared.BitmapCache;
import app.shared.PreviewCacheHolder;
import app.tabs.ui.SpaceItemDecoration;
import app.tabs.ui.TabGridAdapter;
import app.tabs.ui.TabListAdapter;
import tabs.TabPagerAdapter;
import app.tabs.ui.TabSnapshot;
import tabs.TabTouchCallback;
import androidx.appcompat.view.ContextThemeWrapper;
import app.ui.Settings;
import app.ui.SwipeToDismissListener;
import app.ui2.Snackbar;
import binding.TabSwitcherBinding;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.FileItemOptions;
import net.belvavio.browser.it.HistoryTab;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.FaviconLoader;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.widget.CarouselView;

import touch.RecyclerTouchListener;

/**
 * Only one of recyclerView (list or grid) or carousel is built at a time, and the switchTo*
 * methods keep that true by removing the old view before building the new one. tabAdapter belongs
 * to the recycler modes and pagerAdapter to the carousel.
 */
public class TabSwitcherFragment extends BasePage {

    /**
     * The mode values equal the ACTION_*_MODE menu ids and the integer stored under the "tabMode"
     * setting, so a mode can go from menu to field to setting unchanged.
     */
    private final int modeLinear = 0;
    private final int modeCarousel = 1;
    private final int modeGrid = 2;
    /**
     * Static so the chosen mode outlives each switcher page. -1 means not read yet; onInit and
     * cacheThumbnail load it from settings on first use.
     */
    private static int tabMode = -1;

    public TabSwitcherBinding binding;
    private ConstraintLayout rootLayout;
    /**
     * Snapshots in tab-manager order, filled by loadItems and handed to the adapters through
     * getItems. In RTL carousel mode they are reversed in place, which the reversed flag records.
     */
    private final ArrayList<TabSnapshot> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private TabListAdapter tabAdapter;
    private TabPagerAdapter pagerAdapter;
    private CarouselView carousel;
    private ItemTouchHelper itemTouchHelper = null;
    /**
     * Lets the RTL reversal in showCarousel happen only once, and lets switchToList and
     * switchToGrid undo it so the recycler modes always see natural order.
     */
    private boolean reversed = false;
    /**
     * Set when the search button forced a non-list view into list mode. restoreToolbar and
     * rebuildCarouselLater clear it and rebuild the view chosen in settings.
     */
    private boolean pendingRebuild = false;
    /**
     * 0 means the carousel pages are not shrunk. showCarousel sets it below 1 when the content
     * frame is narrower than one page plus its side padding.
     */
    private float carouselScale = 0;
    private final MainActivity activity;
    private SwipeToDismissListener swipeHelper;
    private TabTouchCallback touchCallback;
    /**
     * While set, carousel taps and long presses are ignored. The recycler touch handlers do not
     * read this flag.
     */
    private boolean inputLocked;
    /**
     * A web tab that was closed but whose WebView is kept so an undo can reinsert the same
     * fragment. Whoever drops it without reinserting it must destroy its WebView, as
     * clearPendingTab and destroyWebView do.
     */
    public static WebTabFragment pendingTab = null;
    private static WeakReference<Snackbar> pendingSnackbar = null;  // 클리어 스낵바 추적
    /**
     * Set to this page in onInit and passed to openTabSearch, so search results come back to the
     * page that started the search.
     */
    private TabSwitcherFragment activeFragment;

    /**
     * Ids for the actions menu. They differ from the mode ids 0 to 2 because menuListener serves
     * both menus with one switch.
     */
    private static final int ACTION_CLOSE_ALL = 10;
    private static final int ACTION_RESTORE = 11;
    private static final int ACTION_VIEW = 12;
    private static final int ACTION_LIST_MODE = 0;
    private static final int ACTION_CAROUSEL_MODE = 1;
    private static final int ACTION_GRID_MODE = 2;
    /**
     * Header id in the closed-tabs menu. Entries there use ids from 101 upward, so subtracting 101
     * gives their index in ClosedTabs.
     */
    private static final int ACTION_RESTORE_ALL = 100;

    /**
     * Expects MainActivity.getInstance() to return a live activity, since it is dereferenced at
     * once to hide the suggestion list.
     */
    TabSwitcherFragment() {
        activity = MainActivity.getInstance();
        activity.hideSuggestions();
    }

    /**
     * For each row visible after a scroll, starts loading the thumbnail of a real page. In grid
     * mode it also captures a preview into the shared preview cache, so previews are made only for
     * rows that come on screen.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
            if (layoutManager == null) return;

            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) return;

            // 캐시 인스턴스 캐싱
            BitmapCache cache = tabAdapter.isGrid() 
                    ? PreviewCacheHolder.getInstance() 
                    : null;
            // Both ends come from the same layout manager, so the loop covers only positions it
            // reports as visible.
            int lastVisible = layoutManager.findLastVisibleItemPosition();

            for (int position = firstVisible; position <= lastVisible; position++) {
                TabSnapshot item = tabAdapter.getItem(position);
                // A row whose thumbnail was requested and is still loading is skipped, so repeated
                // scroll callbacks do not start the same load again.
                if (item == null || (item.isThumbnailRequested() && item.isLoading())) {
                    continue;
                }

                BaseTab tab;
                // Closable rows are real pages with a title. Their tab is found by the snapshot's
                // index, which holds the tab's id.
                if (item.isClosable()) {
                    tab = MainActivity.tabManager.getTypedPage(item.getIndex());
                    if (tab != null) {
                        item.loadThumbnail(item.getUrl(), tab, tabAdapter, position);
                    }
                } else {
                    // Rows shown as "new tab" get no thumbnail load. They are only marked loading.
                    item.setLoading(true);
                    tab = null;
                }

                // In grid mode a preview is captured for non-closable rows too, so their tab is
                // looked up here if the branch above did not. cache is non-null exactly when the
                // adapter is a grid.
                if (tabAdapter.isGrid()) {
                    if (tab == null) {
                        tab = MainActivity.tabManager.getTypedPage(item.getIndex());
                    }
                    if (cache != null) {
                        item.captureThumbnail(tab, tabAdapter, cache, position);
                    }
                }
            }
        }
    };

   /**
    * Closes the popup before acting, because some actions open another popup on the same anchor
    * and others close the whole switcher.
    */
   private final MenuAdapter.OnItemClickListener menuListener = (menu, item) -> {
        menu.dismiss();

        switch (item.getItemId()) {
            case ACTION_LIST_MODE:
                switchToList();
                break;
            case ACTION_CAROUSEL_MODE:
                switchToCarousel();
                break;
            case ACTION_GRID_MODE:
                switchToGrid();
                break;
            case ACTION_CLOSE_ALL:
                closeAllTabs();
                break;
            case ACTION_RESTORE:
                showTabGroupMenu(menu.getAnchorView());
                break;
            case ACTION_VIEW:
                showViewMenu(menu.getAnchorView());
                break;
        }

        // 그룹 ID가 1(탭 모드 변경 그룹)일 경우 설정 저장
        if (menu.getGroupId() == 1) {
            // The switchTo* methods have already updated tabMode by this point, so the newly
            // chosen mode is what gets saved. Only the view menu sets group id 1.
            Settings.putInt("tabMode", tabMode);
        }
    };

    private void showViewMenu(@NonNull View anchor) {
        MenuAdapter tabsMenu = new MenuAdapter(activity);
        // Group 1 is what makes menuListener save the chosen mode after a click.
        tabsMenu.setGroupId(1);
        // The item ids, the ACTION_*_MODE constants, equal the mode values, which menuListener
        // relies on.
        tabsMenu.addItem(ACTION_LIST_MODE, 1, R.string.contextmenu_list);
        tabsMenu.addItem(ACTION_CAROUSEL_MODE, 3, R.string.carousel);
        tabsMenu.addItem(ACTION_GRID_MODE, 2, R.string.mode_grid);
        // Passes the current mode so the item whose id equals it shows the check mark.
        tabsMenu.showCheckIcon(1, tabMode);
        tabsMenu.setOnItemClickListener(menuListener);
        tabsMenu.showAt(anchor, Gravity.END);
    }

    /**
     * Restores every recorded closed tab as new tabs. Only the entry marked active becomes a live
     * WebTabFragment attached to the left frame; the others are registered as lightweight
     * HistoryTab pages that carry the entry's title as their URL. The switcher closes afterwards.
     */
    private void restoreClosedTabs() {
        // The kept undo tab is destroyed first because this path rebuilds tabs from stored state,
        // not from a live WebView.
        clearPendingTab();
        dismissSnackbar();

        List<ClosedTabs.ClosedTab> closedTabs = ClosedTabs.drainClosedTabs();
        if (closedTabs.isEmpty()) return;

        // Queues an action on the current page before the new pages attach. Nothing takes effect
        // until runActions.
        BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
        if (currentTab != null) {
            MainActivity.tabManager.queueShow(currentTab);
        }

        // Falls back to the first entry when none is marked active. If several are marked, the
        // first one wins. Example: three entries with the second active give selectedIndex 1.
        int selectedIndex = 0;
        int activeTabId = -1;
        for (int i = 0; i < closedTabs.size(); i++) {
            if (closedTabs.get(i).isActive) {
                selectedIndex = i;
                break;
            }
        }

        for (int i = 0; i < closedTabs.size(); i++) {
            ClosedTabs.ClosedTab tab = closedTabs.get(i);
            // Every restored tab takes a fresh id from the shared counter, incremented before use,
            // so its id cannot collide with an existing tab.
            int tabId = ++MainActivity.tabCounter;
            MainActivity.tabManager.addToOrder(tabId, true);
            if (i == selectedIndex) {
                FileItemOptions info = buildTabOptions(tab, 0);
                WebTabFragment fragment = new WebTabFragment();
                fragment.setPageInfo(info);
                MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, fragment, tabId);
                activeTabId = tabId;
            } else {
                FileItemOptions info = buildTabOptions(tab, 1);
                info.setUrl(tab.title);
                HistoryTab historyTab = new HistoryTab();
                historyTab.setPageInfo(info);
                MainActivity.tabManager.registerPage(historyTab, tabId);
            }
        }

        // The list is not empty at this point and selectedIndex is a valid position, so
        // activeTabId has been set to a real id and is no longer -1.
        MainActivity.tabManager.setCurrentId(activeTabId);
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        MainActivity.tabManager.runActions();

        closeMenuAndSync(false);
    }

    /**
     * Undo for closeAllTabs, reached from the grouped snackbar with the number of tabs that were
     * closed. For the active entry it reuses the kept web tab if there is one, inserting the same
     * fragment instead of rebuilding it. The other entries become HistoryTab pages, as in
     * restoreClosedTabs.
     */
    private static void openTabGroup(int groupIndex) {
        dismissSnackbar();

        // Takes the kept tab and clears the field, so a later clearPendingTab cannot destroy the
        // WebView that is about to be reused.
        WebTabFragment webTab = pendingTab;
        pendingTab = null;

        List<ClosedTabs.ClosedTab> closedTabs = ClosedTabs.drainLastClosed(groupIndex);
        // When nothing can be restored, or the activity is gone, the kept WebView is destroyed
        // because no tab will own it.
        if (closedTabs.isEmpty()) {
            if (webTab != null) destroyWebView(webTab);
            return;
        }

        MainActivity activity = MainActivity.getInstance();
        if (activity == null) {
            if (webTab != null) destroyWebView(webTab);
            return;
        }

        int activeIndex = 0;
        int activeTabId = -1;
        // Same active-entry search as in restoreClosedTabs: the first entry marked active,
        // otherwise index 0.
        for (int i = 0; i < closedTabs.size(); i++) {
            if (closedTabs.get(i).isActive) {
                activeIndex = i;
                break;
            }
        }

        for (int i = 0; i < closedTabs.size(); i++) {
            ClosedTabs.ClosedTab tab = closedTabs.get(i);
            int tabId = ++MainActivity.tabCounter;
            MainActivity.tabManager.addToOrder(tabId, true);
            if (i == activeIndex) {
                if (webTab != null) {
                    MainActivity.tabManager.insertVisiblePage(webTab, tabId);
                } else {
                    FileItemOptions info = buildTabOptions(tab, 0);
                    WebTabFragment fragment = new WebTabFragment();
                    fragment.setPageInfo(info);
                    MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, fragment, tabId);
                }
                activeTabId = tabId;
            } else {
                FileItemOptions info = buildTabOptions(tab, 1);
                info.setUrl(tab.title);
                HistoryTab historyTab = new HistoryTab();
                historyTab.setPageInfo(info);
                MainActivity.tabManager.registerPage(historyTab, tabId);
            }
        }

        MainActivity.tabManager.setCurrentId(activeTabId);
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        MainActivity.tabManager.runActions();
    }

    /**
     * Restores one closed entry, chosen by its position in the closed-tabs menu, as a new live tab
     * with a new id, then closes the switcher. Does nothing if ClosedTabs has no entry at that
     * index.
     */
    private void openClosedTab(int index) {
        clearPendingTab();
        dismissSnackbar();

        ClosedTabs.ClosedTab ct = ClosedTabs.removeClosedAt(index);
        if (ct == null) return;

        FileItemOptions info = buildTabOptions(ct, 0);
        WebTabFragment fragment = new WebTabFragment();
        fragment.setPageInfo(info);

        BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
        if (currentTab != null) {
            MainActivity.tabManager.queueShow(currentTab);
        }
        MainActivity.tabManager.addToOrder(++MainActivity.tabCounter, false);
        MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, fragment, MainActivity.tabCounter);
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        MainActivity.tabManager.runActions();

        closeMenuAndSync(false);
    }

    /**
     * Undo for one closed tab. If a web tab was kept, its record is popped and the same fragment
     * is reinserted with its WebView intact. Otherwise the newest record is popped and rebuilt
     * from its saved state or URL.
     */
    private static void restoreLastClosedTab() {
        dismissSnackbar();

        WebTabFragment webTab = pendingTab;
        if (webTab != null) {
            pendingTab = null;
            // The returned record is discarded. Popping it keeps the reinserted tab from still
            // being listed as closed.
            ClosedTabs.popClosed();
            MainActivity activity = MainActivity.getInstance();
            // With no activity to attach to, the kept WebView is destroyed instead of being left
            // alive.
            if (activity == null) {
                destroyWebView(webTab);
                return;
            }
            BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
            if (currentTab != null) {
                MainActivity.tabManager.queueShow(currentTab);
            }
            MainActivity.tabManager.addToOrder(++MainActivity.tabCounter, false);
            MainActivity.tabManager.insertVisiblePage(webTab, MainActivity.tabCounter);
            activity.setTabCount(MainActivity.tabManager.getOrderCount());
            MainActivity.tabManager.runActions();
            return;
        }

        ClosedTabs.ClosedTab ct = ClosedTabs.popClosed();
        if (ct == null) return;

        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;

        FileItemOptions info = new FileItemOptions();
        // Same result as buildTabOptions(ct, 0): saved state is restored at position 0; otherwise
        // only the URL is carried, in the title field.
        if (isSavedTab(ct.state)) {
            info.setTag(ct.state);
            info.setPosition(0);
        } else {
            info.setTitle(ct.url);
        }

        WebTabFragment fragment = new WebTabFragment();
        fragment.setPageInfo(info);

        BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
        if (currentTab != null) MainActivity.tabManager.queueShow(currentTab);
        MainActivity.tabManager.addToOrder(++MainActivity.tabCounter, false);
        MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, fragment, MainActivity.tabCounter);
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        MainActivity.tabManager.runActions();
    }

    /**
     * Builds a 270dp-high carousel whose side padding lets neighbouring pages show. Each page is
     * 238dp wide with 78dp of padding on each side, so one page needs 394dp. Example: with a 354dp
     * content width the 40dp shortfall gives carouselScale (238 - 40) / 238, about 0.83, which the
     * adapter and updateCarouselHeight use to shrink pages.
     */
    private void showCarousel() {
        carousel = new CarouselView(activity);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, Settings.dpToPx(270));
        binding.tabContainer.addView(carousel, layoutParams);

        pagerAdapter = new TabPagerAdapter(this);
        carousel.setAdapter(pagerAdapter);

        int pagePadding = Settings.dpToPx(78);
        int pageWidth = Settings.dpToPx(238);
        carousel.setClipToPadding(false);
        carousel.setPadding(pagePadding, 0, pagePadding, 0);
        // Half the side padding, 39dp, separates neighbouring pages.
        carousel.setPageMargin(pagePadding / 2);

        int totalWidth = pageWidth + pagePadding * 2;
        // If the frame is narrower than the side padding alone, the formula gives a negative
        // scale. updateCarouselHeight applies only a positive scale.
        int contentWidth = activity.viewBinding.contentFrame.getWidth();
        if (contentWidth < totalWidth) {
            carouselScale = (float) (pageWidth - (totalWidth - contentWidth)) / pageWidth;
        }

        // The clicked page's snapshot index is the tab id that selectTab expects.
        carousel.setOnItemClickListener((parent, view, position) -> {
            if (inputLocked) return;
            selectTab(pagerAdapter.getItem(position).getIndex());
        });

        carousel.setOnItemLongClickListener((parent, view, position) -> {
            if (inputLocked) return true;
            showTabOptions(pagerAdapter.getItem(position), (FrameLayout) view);
            return true;
        });

        // Runs before any data is loaded, so an empty tab manager collapses the carousel to zero
        // height.
        updateCarouselHeight();

        if (!items.isEmpty()) {
            pagerAdapter.setCarouselScale(carouselScale);
            // In RTL the items are reversed once, and the flag stops a rebuilt carousel from
            // reversing them back. The starting item comes from the tab manager's offset index for
            // the same direction, and the move is not animated.
            if (LocaleUtils.isRtl() && !reversed) {
                reversed = true;
                Collections.reverse(items);
            }
            pagerAdapter.notifyDataChanged();
            carousel.moveToItem(MainActivity.tabManager.getOffsetIndex(LocaleUtils.isRtl()), false);
        }
    }

    private void showGrid() {
        recyclerView = createRecyclerView();
        // Two columns with 10dp spacing, and a grid adapter that the scroll listener recognises
        // through isGrid for preview capture.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, Settings.dpToPx(10)));
        tabAdapter = new TabGridAdapter(this);
        recyclerView.setAdapter(tabAdapter);
    }

    private void showList() {
        recyclerView = createRecyclerView();
        // One column with 14dp spacing. scrollToCurrent uses the same 14dp when it centres the
        // current row in list mode.
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, Settings.dpToPx(14)));
        tabAdapter = new TabListAdapter(this);
        recyclerView.setAdapter(tabAdapter);
    }

    /**
     * Long-press menu for one tab. It tints the pressed item, offers copy, share (real pages only)
     * and close others (more than one tab only), and clears the tint on dismiss. In list and grid
     * modes it also starts dragging the pressed row, and the menu closes once the drag begins.
     */
    private void showTabOptions(@NonNull TabSnapshot item, @NonNull FrameLayout layout) {
        // Settings.mode 1 outside night mode selects the light overlay colour; every other case
        // uses the default one.
        int overlayColor = Settings.mode == 1 && !NightMode.isNightActive()
                ? R.color.popup_bg_light : R.color.popup_bg;
        layout.setForeground(new ColorDrawable(ContextCompat.getColor(activity, overlayColor)));

        MenuAdapter menu = new MenuAdapter(activity);

        menu.addItem(1, 1, R.string.copy_tab);
        ShareMenu shareMenu = null;
        if (item.isClosable()) {
            shareMenu = new ShareMenu(activity);
            menu.addMenuItem(2, 2, null, getString(R.string.share_link), shareMenu.getLastIcon());
        }
        if (MainActivity.tabManager.getOrderCount() > 1) {
            menu.addItem(3, 3, R.string.close_others);
        }

        // A copy that the lambda can capture, since shareMenu is assigned after its declaration.
        ShareMenu finalShareMenu = shareMenu;
        menu.setOnItemClickListener((menuView, menuItem) -> {
            menuView.dismiss();
            switch (menuItem.getItemId()) {
                case 1:
                    BaseTab tab = MainActivity.tabManager.getTypedPage(item.getIndex());
                    if (tab != null) duplicateTab(tab);
                    break;
                case 2:
                    if (finalShareMenu != null) {
                        // The pressed state of the share item sends the link straight to the app
                        // from getLastApp. A plain click goes through shareText instead.
                        if (menuItem.isPressed()) {
                            finalShareMenu.sendText(finalShareMenu.getLastApp(), item.getUrl(), item.getTitle());
                        } else {
                            finalShareMenu.shareText(item.getUrl(), item.getTitle());
                        }
                    }
                    break;
                case 3:
                    closeOtherTabs(item);
                    break;
            }
        });

        menu.setDismissListener(() -> layout.setForeground(null));
        menu.show(layout.findViewById(R.id.menu));

        // The share icon is prepared only after the menu has been shown, for the item with id 2.
        if (finalShareMenu != null) finalShareMenu.prepareIcon(menu, 2);

        // 드래그 시작 로직
        if (itemTouchHelper == null && carousel == null) {
            touchCallback = new TabTouchCallback(tabAdapter);
            itemTouchHelper = new ItemTouchHelper(touchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);
        }

        if (itemTouchHelper != null) {
            // The pressed layout must be a direct child of recyclerView for its holder to be
            // found. This holds in the recycler modes, the only ones in which the helper exists.
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(layout);
            if (holder != null) {
                long now = SystemClock.uptimeMillis();
                float x = layout.getX() + (layout.getWidth() / 2f);
                float y = layout.getY() + (layout.getHeight() / 2f);

                // A synthetic ACTION_DOWN at the item's centre is dispatched before startDrag, and
                // the event is recycled right after dispatch, as MotionEvent.obtain requires.
                MotionEvent touch = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                recyclerView.dispatchTouchEvent(touch);
                touch.recycle();

                itemTouchHelper.startDrag(holder);
                // Swipe-to-dismiss is switched off during the drag so the row cannot be dismissed
                // while it is being moved. attachTouchHandlers creates swipeHelper for every list
                // and grid build, so it is set here.
                swipeHelper.setTouchEnabled(false);
                touchCallback.setOnDragStart(v -> menu.dismiss());
            }
        }
    }

    /**
     * Scrolls so the current tab sits about mid-screen. Example: a 1000px list, 200px rows and
     * 14dp spacing at density 3 (42px) give an offset of 500 - (200 + 42) / 2 = 379px.
     */
    private void scrollToCurrent(@NonNull RecyclerView rv) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) rv.getLayoutManager();
        // Needs at least one laid-out row, because the row height is measured from the first
        // child.
        if (layoutManager == null || rv.getChildCount() <= 0) return;

        RecyclerView.ItemAnimator animator = rv.getItemAnimator();
        // Removing the animator makes the jump immediate. It is put back on the next loop pass,
        // after the jump has been applied.
        rv.setItemAnimator(null);

        int offset = rv.getHeight() / 2 -
                (rv.getChildAt(0).getHeight() + Settings.dpToPx(tabMode == modeLinear ? 14 : 16)) / 2;

        layoutManager.scrollToPositionWithOffset(MainActivity.tabManager.getCurrentIndex(), offset);
        rv.post(() -> rv.setItemAnimator(animator));
    }

    /**
     * Records a tab that is being closed, for "restore closed tabs". keep also holds a web tab
     * (with its WebView) for the undo snackbar.
     */
    public static void rememberClosedTab(BaseTab f, boolean keep) {
        // With pageMainEnabled and newTabMode both on, the tab history list is stored; otherwise
        // the saved-state bundle is. isSavedTab checks the same flags later to recognise the
        // stored state.
        Object state = MainActivity.pageMainEnabled && MainActivity.newTabMode ? f.getTabHistory() : f.getSavedState();
        ClosedTabs.addClosed(f.getPosition(), f.getTitle(), f.getUrl(), state);
        // Only a web tab can be kept for undo, and only when the caller asks for it.
        if (keep && f instanceof WebTabFragment) setPendingTab((WebTabFragment) f);
    }

    private static void destroyWebView(WebTabFragment f) {
        BrowserWebView w = f.getWebView();
        // A tab whose WebView is already gone is ignored.
        if (w != null) w.destroy();
    }

    public static void setPendingTab(WebTabFragment f) {
        // Overwrites any earlier pending tab without destroying its WebView.
        pendingTab = f;
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachTouchHandlers(@NonNull RecyclerView rv) {
        // The listener removes itself, so it runs once, on the first layout where sizes are known.
        // It then centres the current tab and pins the container's minimum height to the list's
        // height; the switchTo* methods reset that minimum to 0.
        rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                scrollToCurrent(rv);
                binding.tabContainer.setMinimumHeight(rv.getHeight());
            }
        });

        // A tap selects the tab whose id the snapshot holds. A long press opens the tab menu on
        // the row view. The position is null-checked because the adapter may no longer have that
        // row.
        RecyclerTouchListener touch = new RecyclerTouchListener(rv,
                (view, position) -> {
                    TabSnapshot item = tabAdapter.getItem(position);
                    if (item != null) selectTab(item.getIndex());
                },
                (view, position) -> {
                    TabSnapshot item = tabAdapter.getItem(position);
                    if (item != null) showTabOptions(item, (FrameLayout) view);
                    return true;
                });

        swipeHelper = new SwipeToDismissListener(rv, new SwipeToDismissListener.SwipeCallback() {
            @Override
            public boolean canSwipe(int position) {
                // Every row can be swiped away, including "new tab" rows.
                return true;
            }

            @Override
            public void onDismissed(@NonNull RecyclerView rv, int position) {
                tabAdapter.closeTab(position);
            }
        });

        touch.setSwipeListener(swipeHelper);
        // One listener receives all touches on the list and hands swipes to swipeHelper, which is
        // why swipeHelper can be switched off separately during a drag.
        rv.setOnTouchListener(touch);
    }

    /**
     * Lists the closed tabs under a "restore recent tabs" header, each with a default favicon. It
     * then loads each entry's real favicon on the background executor and refreshes that row on
     * the main thread. Nothing is shown when no tabs are recorded.
     */
    private void showTabGroupMenu(@NonNull View anchor) {
        List<ClosedTabs.ClosedTab> groups = ClosedTabs.getClosedTabs();
        if (groups.isEmpty()) return;

        Drawable favIcon = ContextCompat.getDrawable(activity, R.drawable.favicon);
        MenuAdapter menu = new MenuAdapter(activity);
        menu.addItemWithTitle(ACTION_RESTORE_ALL, 0, getString(R.string.restore_recent_tabs));

        List<MenuItem2> menuItems = new ArrayList<>();
        for (int i = 0; i < groups.size(); i++) {
            // Entry i gets id 101 + i, placed after the header at position 0. Example: the third
            // entry has id 103 and position 3, and a click on it restores closed tab 2.
            menuItems.add(menu.addMenuItem(i + 101, i + 1, favIcon, groups.get(i).getLabel(), null));
        }

        menu.setOnItemClickListener((menuView, menuItem) -> {
            menuView.dismiss();
            // Closes the overlay panel and the switcher before restoring. The restore methods also
            // call closeMenuAndSync themselves.
            closeMenuAndSync(true);
            int id = menuItem.getItemId();
            if (id == ACTION_RESTORE_ALL) {
                restoreClosedTabs();
                return;
            }
            int groupIndex = id - 101;
            openClosedTab(groupIndex);
        });
        menu.showAt(anchor, Gravity.END);

        for (int i = 0; i < groups.size(); i++) {
            String url = groups.get(i).url;
            MenuItem2 menuItem = menuItems.get(i);
            // Captured per iteration so each background task updates its own row.
            int index = i + 1;
            RequestHeaderCache.executor.execute(() -> {
                FaviconLoader loader = new FaviconLoader();
                Bitmap favicon = loader.loadFavicon(url);
                if (favicon != null) {
                    // The icon is set on the worker thread, and only the adapter notification is
                    // posted to the main thread.
                    menuItem.setIcon(activity, favicon);
                    MainActivity.mainHandler.post(() -> menu.notifyItemChanged(index));
                }
            });
        }
    }

    /**
     * Snackbar shown after closing all tabs. Its restore action reopens the whole group of count
     * tabs through openTabGroup. When it is dismissed without use, clearPendingTab destroys the
     * kept WebView.
     */
    private static void showClosedTabsSnackbar(int count) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;

        dismissSnackbar();

        // count serves both as the plural selector and as the number formatted into the message.
        String message = activity.getResources().getQuantityString(R.plurals.drawer_tabs, count, count);
        Snackbar s;
        // While pages are stacked (stackDepth above 0, as while this switcher is open) an overlay
        // snackbar is used; otherwise it is attached to the softKey bar.
        if (MainActivity.stackDepth > 0) {
            s = Snackbar.createOverlay(activity);
        } else {
            s = Snackbar.forGroup(activity.viewBinding.softKey);
        }
        s.setDuration(5000);
        s.setActionText(activity.getString(R.string.restore));
        s.setActionListener(v -> {
            MainActivity.closeOverlayPage();
            openTabGroup(count);
        });
        s.setDismissCallback(TabSwitcherFragment::clearPendingTab);
        s.showPersistent(message);
        // Held weakly so the static field does not keep a finished snackbar alive; dismissSnackbar
        // accepts a collected reference.
        pendingSnackbar = new WeakReference<>(s);
    }

    /**
     * Single-tab undo snackbar. It is suppressed while closeAllTabs is running, so that path shows
     * only its grouped snackbar, and while the activity is finishing.
     */
    public static void showRestoreSnackbar() {
        if (clearing || isClosing()) return;

        clearPendingTab();
        dismissSnackbar();

        MainActivity activity = MainActivity.getInstance();
        if (activity == null) return;

        Snackbar s;
        if (MainActivity.stackDepth > 0) {
            s = Snackbar.createOverlay(activity);
        } else {
            s = Snackbar.forGroup(activity.viewBinding.softKey);
        }
        s.setDuration(5000);
        s.setActionText(activity.getString(R.string.restore));
        s.setActionListener(v -> {
            MainActivity.closeOverlayPage();
            restoreLastClosedTab();
        });
        s.setDismissCallback(TabSwitcherFragment::clearPendingTab);
        s.showPersistent(activity.getResources().getQuantityString(R.plurals.drawer_tabs, 1, 1));
        pendingSnackbar = new WeakReference<>(s);
    }

    private void duplicateTab(@NonNull BaseTab tab) {
        // The switcher closes before the copy is created.
        closeMenuAndSync(false);

        // Uses the tab's page info if it has one. Otherwise it builds one from the same state
        // rememberClosedTab would record, chosen by the same flags.
        FileItemOptions info = tab.getPageInfo();
        if (info == null) {
            info = new FileItemOptions();
            info.setTag(MainActivity.pageMainEnabled && MainActivity.newTabMode ? tab.getTabHistory() : tab.getSavedState());
        }
        info.setPosition(0);

        BaseTab newTab = new WebTabFragment();
        newTab.setPageInfo(info);

        BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
        if (currentTab != null) {
            MainActivity.tabManager.queueShow(currentTab);
        }

        MainActivity.tabManager.addToOrder(++MainActivity.tabCounter, false);
        MainActivity.tabManager.attachPageView(activity.viewBinding.leftFrame, newTab, MainActivity.tabCounter);
        activity.setTabCount(MainActivity.tabManager.getOrderCount());
        MainActivity.tabManager.runActions();
    }

    /**
     * Makes the tab with this id current. It drops pending actions and removes every page that is
     * not a tab, such as this switcher, then queues show and hide actions that run in one batch.
     */
    private void selectTab(int index) {
        MainActivity.tabManager.clearActions();
        BasePage target = MainActivity.tabManager.getTypedPage(index);
        for (BasePage fragment : MainActivity.tabManager.getPages()) {
            if (!(fragment instanceof BaseTab)) {
                MainActivity.tabManager.removePage(fragment);
            }
        }

        if (target != null) {
            BaseTab currentTab = MainActivity.tabManager.getCurrentPageLayer();
            // The current page gets a queued action only when a different tab is being selected.
            if (currentTab != target && currentTab != null) {
                MainActivity.tabManager.queueShow(currentTab);
            }
            // The current id changes only when the target was hidden. Selecting the tab that is
            // already visible just removes the pages above it.
            if (target.isHidden()) {
                MainActivity.tabManager.queueHide(target);
                MainActivity.tabManager.setCurrentId(target.getPosition());
            }
        }
        MainActivity.tabManager.runActions();
    }

    private void switchToCarousel() {
        // The helper is detached first, while the recycler view it is attached to still exists.
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        if (recyclerView != null) {
            recyclerView.setAdapter(null);
            binding.tabContainer.removeView(recyclerView);
            recyclerView = null;
        } else if (carousel != null) {
            carousel.setAdapter(null);
            binding.tabContainer.removeView(carousel);
            carousel = null;
            pagerAdapter = null;
        }
        // Set to null in both cases. In carousel mode only pagerAdapter is used.
        tabAdapter = null;

        tabMode = modeCarousel;
        // Clears the minimum height that attachTouchHandlers pinned for the previous list.
        binding.tabContainer.setMinimumHeight(0);
        showCarousel();
    }

    private void switchToGrid() {
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        if (carousel != null) {
            carousel.setAdapter(null);
            binding.tabContainer.removeView(carousel);
            carousel = null;
            pagerAdapter = null;
        } else if (recyclerView != null) {
            recyclerView.setAdapter(null);
            binding.tabContainer.removeView(recyclerView);
            recyclerView = null;
            tabAdapter = null;
        }

        // Reverses the items back if the carousel had reversed them for RTL, so the grid shows
        // tabs in natural order.
        if (reversed) {
            reversed = false;
            Collections.reverse(items);
        }
        tabMode = modeGrid;
        binding.tabContainer.setMinimumHeight(0);
        showGrid();
        attachTouchHandlers(recyclerView);
    }

    private void switchToList() {
        if (itemTouchHelper != null) {
            itemTouchHelper.attachToRecyclerView(null);
            itemTouchHelper = null;
        }
        if (carousel != null) {
            carousel.setAdapter(null);
            binding.tabContainer.removeView(carousel);
            carousel = null;
            pagerAdapter = null;
        } else if (recyclerView != null) {
            recyclerView.setAdapter(null);
            binding.tabContainer.removeView(recyclerView);
            recyclerView = null;
            tabAdapter = null;
        }

        // Same undo of the RTL reversal as in switchToGrid, before the list adapter reads the
        // items.
        if (reversed) {
            reversed = false;
            Collections.reverse(items);
        }
        tabMode = modeLinear;
        binding.tabContainer.setMinimumHeight(0);
        showList();
        attachTouchHandlers(recyclerView);
    }

    /**
     * Passed as both target width and target height to BitmapUtils.scale for cached previews.
     */
    private static final int THUMB_SIZE = 380;

    /**
     * Static so it can run while no switcher is open. It stores a scaled preview of the tab's
     * current page, keyed by its URL, for the grid and carousel modes. List mode (0) shows no
     * previews, so it stops there. A HistoryTab whose URL is already cached is skipped.
     */
    public static void cacheThumbnail(BaseTab f) {
        if (f == null || isClosing()) return;
        if (tabMode < 0) {
            tabMode = Settings.getInt("tabMode");
        }
        if (tabMode == 0) return;

        BrowserWebView webView = f.getCurrentWebView();
        if (webView == null) return;

        String url = webView.getUrl();
        if (url == null || (f instanceof HistoryTab && PreviewCacheHolder.getInstance().contains(url))) {
            return;
        }

        // The view is captured on the calling thread, and its orientation is read at the same
        // time. The worker then only crops, scales and stores bitmaps.
        Bitmap captured = GeneralUtils.captureViewBitmap(webView);
        boolean isVertical = webView.getWidth() < webView.getHeight();
        RequestHeaderCache.executor.execute(() -> {
            Bitmap opt = null;
            if (captured != null) {
                if (isVertical) {
                    // Portrait pages keep only the top band, whose height is 21/25 of the width.
                    // Example: a 1080px-wide capture keeps 1080 × 21 / 25 = 907px, cast down from
                    // 907.2.
                    int bitmapHeight = (int) (captured.getWidth() * 21 / 25.0F);
                    Bitmap cropped = Bitmap.createBitmap(captured, 0, 0, captured.getWidth(), bitmapHeight);
                    opt = BitmapUtils.scale(cropped, THUMB_SIZE, THUMB_SIZE);
                    BitmapUtils.recycle(cropped);
                } else {
                    opt = BitmapUtils.scale(captured, THUMB_SIZE, THUMB_SIZE);
                }
                // The full capture is recycled after scaling, and so is the intermediate crop.
                BitmapUtils.recycle(captured);
            }
            if (opt != null) {
                PreviewCacheHolder.getInstance().put(url, opt);
            }
            BitmapUtils.recycle(opt);
        });
    }

    /**
     * Saved state becomes the tab's tag at the given position. Without recognisable state only the
     * URL is carried, in the title field, and position is not used.
     */
    private static FileItemOptions buildTabOptions(ClosedTabs.ClosedTab ct, int position) {
        FileItemOptions options = new FileItemOptions();
        if (isSavedTab(ct.state)) {
            options.setTag(ct.state);
            options.setPosition(position);
        } else {
            options.setTitle(ct.url);
        }
        return options;
    }

    private static void dismissSnackbar() {
        if (pendingSnackbar != null) {
            // The snackbar may already have been collected. The field is cleared either way, so a
            // second call does nothing.
            Snackbar s = pendingSnackbar.get();
            if (s != null) s.cancel();
            pendingSnackbar = null;
        }
    }

    private void updateCarouselHeight() {
        // Only the layout params object is changed. No explicit layout request is made here.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) carousel.getLayoutParams();
        // With no tabs the carousel takes no height.
        if (MainActivity.tabManager.getOrderCount() == 0) {
            params.height = Settings.dpToPx(0);
            return;
        }

        double carouselHeight = Settings.dpToPx(270);
        // A positive scale shrinks the 270dp height, with 0.04 added. Example: a scale of 0.83
        // gives 270 × 0.87, about 235dp.
        if (carouselScale > 0.0f) carouselHeight *= (carouselScale + 0.04);
        else carouselHeight *= 1.0;
        params.height = (int) carouselHeight;
    }

    /**
     * True only while closeAllTabs removes pages. During that time showRestoreSnackbar returns at
     * once.
     */
    static boolean clearing = false;

    // True while the activity is going away, when no snackbar or preview work should start.
    private static boolean isClosing() {
        MainActivity a = MainActivity.getInstance();
        return a == null || a.isFinishing();
    }

    /**
     * Static so it can be called from outside the switcher. It records every tab as closed (when
     * restore is on), keeps the current web tab for undo, removes all pages, and then shows one
     * grouped restore snackbar for the whole set.
     */
    public static void closeAllTabs() {
        MainActivity.tabManager.clearActions();
        clearing = true;
        clearPendingTab();
        dismissSnackbar();

        // Read before anything is removed, because the snackbar needs the number of tabs that were
        // closed.
        int count = MainActivity.tabManager.getOrderCount();
        int currentTabId = MainActivity.tabManager.getCurrentId();
        ClosedTabs.setPendingIndex(currentTabId);
        // With tab restore on, every tab (restored placeholders too) is recorded as closed before
        // removal, in the tabs' order (pages are newest first), so the undo brings them back in it.
        // The current one is kept for the grouped undo.
        for (int id : MainActivity.tabManager.getOrder()) {
            BasePage f = MainActivity.tabManager.getPage(id);
            if (Settings.isTabRestore() && f instanceof BaseTab)
                rememberClosedTab((BaseTab) f, id == currentTabId);
        }
        // Every page is removed, including pages that are not tabs, but only tabs are taken out of
        // the tab order, by their id.
        for (BasePage f : MainActivity.tabManager.getPages()) {
            MainActivity.tabManager.removePage(f);
            if (f instanceof BaseTab) MainActivity.tabManager.removeFromOrder(f.getPosition());
        }
        MainActivity.tabManager.runActions();
        clearing = false;

        // The grouped snackbar appears only if tabs were actually closed and restore is enabled.
        if (!isClosing() && count > 0 && Settings.isTabRestore()) {
            showClosedTabsSnackbar(count);
        }

        if (!isClosing()) {
            MainActivity.getInstance().setTabCount(MainActivity.tabManager.getOrderCount());
            // The preview cache is reopened on the background executor, off the main thread.
            RequestHeaderCache.executor.execute(() -> {
                PreviewCacheHolder.getInstance().reopen(MainActivity.getInstance());
            });
        }
    }

    /**
     * Closes every item except keep, compared by identity. It walks backwards so removing an item
     * never shifts one that has not been visited yet. Example: with four items and keep at index
     * 1, indices 3, 2 and 0 are closed in that order.
     */
    private void closeOtherTabs(@NonNull TabSnapshot keep) {
        if (tabMode != modeCarousel) {
            List<TabSnapshot> all = tabAdapter.getItems();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (keep != tabAdapter.getItem(i)) tabAdapter.closeTab(i);
            }
        } else {
            List<TabSnapshot> all = pagerAdapter.getItems();
            for (int i = all.size() - 1; i >= 0; i--) {
                if (keep != pagerAdapter.getItem(i)) pagerAdapter.removeItem(i);
            }
        }
    }

    /**
     * Adds one snapshot per page in tab order and skips ids with no page. Pages with swipe enabled
     * or without a title become unclosable "new tab" rows with no URL, which the scroll listener
     * never loads thumbnails for.
     */
    private void loadItems() {
        List<Integer> indices = MainActivity.tabManager.getOrder();
        int size = indices.size();
        for (int i = 0; i < size; i++) {
            BaseTab fragment = MainActivity.tabManager.getTypedPage(indices.get(i));
            if (fragment == null) continue;

            TabSnapshot item = new TabSnapshot();
            item.setIndex(fragment.getPosition());
            // Only the snapshot whose id matches the current tab is marked selected.
            if (item.getIndex() == MainActivity.tabManager.getCurrentId()) item.setSelected(true);

            String title = fragment.getTitle();
            String url = fragment.getUrl();
            if (fragment.isSwipeEnabled() || title == null || title.isEmpty()) {
                item.setTitle(activity.getString(R.string.new_tab));
                item.setClosable(false);
            } else {
                BrowserWebView webView = fragment.getCurrentWebView();
                // When the web view reports a next URL, the tab is told about the current URL. The
                // title and URL stored below were read before this call.
                if (webView != null && webView.hasNextUrl()) {
                    fragment.onTitleChanged(webView.getUrl());
                }
                item.setTitle(title);
                item.setUrl(url);
            }
            items.add(item);
        }
    }

    private RecyclerView createRecyclerView() {
        // The RecyclerView is built with a themed context and the R.style.Mi style.
        ContextThemeWrapper context = new ContextThemeWrapper(activity, R.style.Mi);
        RecyclerView rv = new RecyclerView(context);
        rv.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        rv.setNestedScrollingEnabled(false);
        rv.setPadding(0, 0, 0, Settings.dpToPx(16));
        RecyclerView.ItemAnimator ami = rv.getItemAnimator();
        // Turns off change animations, so thumbnail updates sent through notifyItemChanged replace
        // the row without a cross-fade.
        if (ami instanceof androidx.recyclerview.widget.SimpleItemAnimator) {
            ((androidx.recyclerview.widget.SimpleItemAnimator) ami).setSupportsChangeAnimations(false);
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        binding.tabContainer.addView(rv, layoutParams);
        // The scroll listener is what starts thumbnail loading for rows that come into view.
        rv.addOnScrollListener(scrollListener);
        return rv;
    }

    public static void clearPendingTab() {
        // Destroys the kept web tab's WebView and clears the field. It also serves as the
        // snackbars' dismiss callback, so an unused undo frees the WebView.
        WebTabFragment f = pendingTab;
        if (f != null) {
            destroyWebView(f);
            pendingTab = null;
        }
    }

    private static boolean isSavedTab(Object state) {
        // Must match rememberClosedTab: with both flags on, only a history list counts as saved
        // state; otherwise only a Bundle does. State of the other type falls back to URL-only
        // restore.
        if (MainActivity.pageMainEnabled && MainActivity.newTabMode) {
            return state instanceof HistoryList;
        }
        return state instanceof Bundle;
    }

    private void refreshTabItem(@NonNull WebTabFragment web) {
        // Adapter positions follow the tab order, so the tab's id is mapped to its index in that
        // order. An id missing from the order ends the call.
        int pos = MainActivity.tabManager.getOrder().indexOf(web.getPosition());
        if (pos <= -1) return;

        TabSnapshot item = tabAdapter.getItem(pos);
        if (item == null) return;

        item.setLoading(false);
        item.setTitle(web.getTitle());
        item.loadThumbnail(web.getUrl(), web, tabAdapter, pos);
        // In grid mode the requested flag is reset so a new preview is captured for the updated
        // page.
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            item.setThumbnailRequested(false);
            item.captureThumbnail(web, tabAdapter, PreviewCacheHolder.getInstance(), pos);
        }
        tabAdapter.notifyItemChanged(pos);
    }

    /**
     * Refreshes the row of a tab whose page changed. In carousel mode the position is mirrored
     * when the items are reversed. Example: with 5 tabs, order index 1 maps to carousel item 5 - 1
     * - 1 = 3.
     */
    public void onTabUpdated(@NonNull WebTabFragment web) {
        if (tabMode != modeCarousel) {
            refreshTabItem(web);
            return;
        }
        int pos = MainActivity.tabManager.getOrder().indexOf(web.getPosition());
        if (pos <= -1) return;
        if (reversed) pos = MainActivity.tabManager.getOrder().size() - 1 - pos;

        TabSnapshot item = pagerAdapter.getItem(pos);
        item.setThumbnailRequested(false);
        item.setLoading(false);
        item.setTitle(web.getTitle());
        item.loadThumbnail(web.getUrl(), web, pagerAdapter, pos);
        item.captureThumbnail(web, pagerAdapter, PreviewCacheHolder.getInstance(), pos);
        pagerAdapter.notifyDataChanged();
    }

    public ArrayList<TabSnapshot> getItems() {
        return items;
    }

    public void releaseItems() {
        // Frees every snapshot's resources, walking backwards. The list itself keeps its entries.
        for (int i = items.size() - 1; i >= 0; i--) {
            items.get(i).recycle();
        }
    }

    public void updateCarouselItem(int index, boolean setCurrent) {
        // Does nothing outside carousel mode. When setCurrent is true, the carousel moves to the
        // tab manager's offset index for the current direction.
        if (tabMode != modeCarousel) return;
        pagerAdapter.refreshItem(index);
        pagerAdapter.notifyDataChanged();
        if (setCurrent) {
            carousel.setCurrentItem(MainActivity.tabManager.getOffsetIndex(LocaleUtils.isRtl()));
        }
    }

    public void restoreToolbar() {
        // Brings the toolbar parts and padding back after search.
        binding.toolbarStart.setVisibility(View.VISIBLE);
        binding.toolbarEnd.setVisibility(View.VISIBLE);
        binding.toolbarMiddle.setVisibility(View.VISIBLE);
        binding.toolbar.setPadding(0, 0, 0, 0);

        // pendingRebuild is set when search forced the list view. It is cleared before switching
        // so the chosen view is rebuilt only once. Otherwise an empty filter brings back all rows.
        if (!pendingRebuild) {
            tabAdapter.filter("");
        } else {
            pendingRebuild = false;
            if (Settings.getInt("tabMode") == modeCarousel) switchToCarousel();
            else switchToGrid();
        }
    }

    public int findTabIndex(String keyword) {
        // Filtering works only in list mode. Other modes return 0.
        if (tabMode == modeLinear) return tabAdapter.filter(keyword);
        else return 0;
    }

    public void scrollToCurrentIfNeeded(boolean isLast) {
        if (isLast) scrollToCurrent(recyclerView);
    }

    public void setInputLocked(boolean inputLocked) {
        this.inputLocked = inputLocked;
    }

    public void rebuildCarouselLater() {
        // The switch is posted to the main handler, so it runs after the current callback, and
        // only when search had forced list mode.
        if (pendingRebuild) {
            pendingRebuild = false;
            MainActivity.mainHandler.post(Settings.getInt("tabMode") == modeCarousel ? this::switchToCarousel : this::switchToGrid);
        }
    }

    public void notifyListChanged() {
        tabAdapter.closeAll();
    }

    @Override
    public void onInit() {
        activeFragment = this;
        // Loads the saved mode only if no earlier page or thumbnail capture has read it yet.
        if (tabMode < 0) tabMode = Settings.getInt("tabMode");
        activity.viewBinding.softKey.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group) {
        binding = TabSwitcherBinding.inflate(inflater, group, false);
        rootLayout = binding.getRoot();
        // Counts this page as stacked for the snackbars. removeView decrements it again.
        MainActivity.stackDepth++;

        // Bottom padding keeps the content clear of the softKey bar's height plus the bottom
        // inset.
        int h = activity.viewBinding.softKey.getHeight() + FooterBehavior.bottomInset;
        if (h > 0) rootLayout.setPadding(0, 0, 0, h);
        if (MainActivity.customTypeface != null) binding.titleText.setTypeface(MainActivity.customTypeface);
        // With no tabs, the empty view is shown and the container is held to 100dp.
        if (MainActivity.tabManager.getOrderCount() == 0) {
            binding.emptyView.setVisibility(View.VISIBLE);
            binding.tabContainer.getLayoutParams().height = Settings.dpToPx(100);
        }
        if (NightMode.isNightActive()) {
            binding.toolbar.setBackgroundColor(MainActivity.sessionStore.getThemeData(R.attr.nightTabToolbarBackgroundColor));
            // The cached colour filter is applied in night mode unless dark mode is forced.
            if (!NightMode.isDarkForced()) {
                new ColorFilterHelper().applyCachedFilter(rootLayout, true);
            }
        } else {
            binding.toolbar.setBackgroundResource(R.color.tab_toolbar);
        }
        // Items are loaded before any adapter is built, so the chosen view starts with every
        // snapshot.
        loadItems();
        if (tabMode == modeLinear) {
            showList();
            attachTouchHandlers(recyclerView);
        } else if (tabMode == modeCarousel) {
            showCarousel();
        } else {
            showGrid();
            attachTouchHandlers(recyclerView);
        }
        return rootLayout;
    }

    @Override
    public void removeView() {
        // Undoes the stackDepth increment from onCreateView, closes an open overlay panel,
        // releases the view tree and snapshots, and shows the softKey bar again.
        MainActivity.stackDepth--;
        if (activity.isOverlayOpen()) activity.closeOverlayPanel();
        super.removeView();
        GeneralUtils.releaseViewTree(rootLayout);
        rootLayout = null;
        releaseItems();
        activity.viewBinding.softKey.setVisibility(View.VISIBLE);
    }

   public void closeMenuAndSync(boolean immediately) {
        // immediately only adds closing the overlay panel. The top page, normally this switcher,
        // is closed in every case.
        if (immediately && activity.isOverlayOpen()) {
            activity.closeOverlayPanel();
        }
        MainActivity.closeTopPage();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(@NonNull View view) {
        view.setOnTouchListener((v, event) -> true);
        binding.toolbar.setOnTouchListener((v, event) -> true);
        // Touches that reach the root close the switcher. The toolbar consumes its own touches, so
        // taps on it do not close the page.
        view.setOnTouchListener((v, event) -> {
            closeMenuAndSync(false);
            return true;
        });

       // The menu button anchors the actions menu on the toolbar, while the more button anchors it
       // on itself.
       binding.menuButton.setOnClickListener(v -> showTabActions(binding.toolbar));
        binding.moreButton.setOnClickListener(this::showTabActions);
        binding.newTabButton.setOnClickListener(v -> activity.newTab(null, false, true));

        if (MainActivity.tabManager.getOrderCount() > 0) {
            // Search needs list mode. A grid or carousel is switched to a list first and
            // pendingRebuild remembers to switch back. A list no taller than the visible area is
            // set to wrap its content.
            binding.searchButton.setOnClickListener(v -> MainActivity.mainHandler.post(() -> {
                if (tabMode != modeLinear) {
                    pendingRebuild = true;
                    switchToList();
                }
                activity.openTabSearch(this.activeFragment);
                if (recyclerView.getHeight() <= view.getHeight() - view.getPaddingBottom()) {
                    ViewGroup.LayoutParams rv = recyclerView.getLayoutParams();
                    rv.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    rv.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    recyclerView.requestLayout();
                }
            }));
        } else {
            // With no tabs, search is faded and disabled, and its click listener does nothing.
            binding.searchButton.setAlpha(0.6f);
            binding.searchButton.setEnabled(false);
            binding.searchButton.setOnClickListener(v -> {
            });
        }
    }

    private void showTabActions(@NonNull View anchor) {
        MenuAdapter menu = new MenuAdapter(activity);
        menu.addItem(ACTION_CLOSE_ALL, 1, R.string.close_all_tabs);
        // The restore submenu is offered only when restore is enabled and at least one closed tab
        // is recorded.
        if (Settings.isTabRestore() && !ClosedTabs.isClosedEmpty()) {
            menu.addItem(ACTION_RESTORE, 2, R.string.contextmenu_restore);
        }
        menu.addItem(ACTION_VIEW, 3, R.string.contextmenu_view);
        menu.setOnItemClickListener(menuListener);
        menu.showAt(anchor, Gravity.END);
    }
}
