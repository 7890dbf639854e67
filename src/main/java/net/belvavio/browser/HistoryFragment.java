/*
 * Shows the browsing history as a date-grouped list with a search bar, infinite scrolling,
 * swipe-to-delete and a multi-select menu. The first page of results comes from run() on the
 * shared executor. Later pages come from loadRecentRunnable or loadSearchRunnable when the list
 * hits bottom. Each worker marks date headers, then posts results to uiHandler, which updates the
 * adapter on the main thread. The active flag stops workers when the text changes or the page
 * closes. The static searchQuery and searchTime keep the last query across instances so it can be
 * restored within three minutes.
 */
package net.belvavio.browser;

import app.base.BasePage;

import app.findbar.BaseSearchBar;
import app.findbar.SearchPanel;

import app.popupmenu.MenuAdapter;

import app.settings.BrowserDataCleaner;

import app.shared.ColorFilterHelper;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import app.share.ShareMenu;

import app.history.HistoryAdapter;
import app.history.HistoryDatabase;
import app.history.HistoryItem;

import app.ui.SwipeToDismissListener;

import app.ui2.DialogItemView;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;

import net.belvavio.browser.it.FileItemOptions;
import net.belvavio.browser.it.NightMode;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import touch.RecyclerTouchListener;

import ui.binding.RecyclerListBinding2;

public class HistoryFragment extends BasePage implements Runnable, View.OnClickListener, RecyclerTouchListener.ItemClickListener, RecyclerTouchListener.ItemLongClickListener {
    /**
     * Static, so they outlive this instance: onItemClick sets them, onViewCreated restores from
     * them, and the text watcher and removeView clear them.
     */
    private static Long searchTime;
    private static String searchQuery;

    private RecyclerListBinding2 binding;

    /**
     * Set before a paging runnable is queued and reset by uiHandler after a page is added, so
     * scrolling cannot queue two page loads at once.
     */
    private boolean loading = false;
    /**
     * loadOffset is the row offset of the next page: run() resets it to 30 after loading offset 0,
     * and each paging load adds 30. pageIndex is only a temporary for updatePageNumber.
     */
    private int totalCount, loadOffset, pageIndex;
    private String query = "";
    private SearchPanel searchBar;

    /**
     * Workers check this inside their loops and before posting, so setting it false stops an
     * in-flight load early and drops its result.
     */
    private boolean active = true;


    private final MainActivity activity;
    private final HistoryDatabase historyDb;
    private final HistoryAdapter adapter;

    /**
     * Both labels are formatted with dateFormat once, so setDateLabel can compare them directly
     * with each item's yyyy-MM-dd summary.
     */
    private final String todayLabel;
    private final String yesterdayLabel;
    private final SimpleDateFormat dateFormat;
    private View rootView;

    /**
     * Created lazily, either when the selection menu is built or when sharing starts, and cleared
     * after each share.
     */
    private ShareMenu share;
    public HistoryFragment() {
        this.activity = MainActivity.getInstance();
        historyDb = HistoryDatabase.getInstance(activity);
        adapter = new HistoryAdapter(this);

        // 오늘 / 어제 날짜 문자열을 미리 계산해둬요 (라벨 비교용)
        Calendar cal = Calendar.getInstance();
        // Steps the calendar back one day before taking yesterdayDate; todayLabel uses a fresh
        // Date instead.
        cal.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterdayDate = cal.getTime();
        dateFormat = new SimpleDateFormat("yyyy-MM-dd", LocaleUtils.locale);
        todayLabel = dateFormat.format(new Date());
        yesterdayLabel = dateFormat.format(yesterdayDate);

        // Hidden while this page exists; removeView makes it visible again.
        activity.viewBinding.softKey.setVisibility(View.GONE);
    }

    /**
     * Dispatches on the ids given in showSelectionMenu; the menu is dismissed before any action
     * runs.
     */
    private final MenuAdapter.OnItemClickListener menuListener = (menu, item) -> {
    menu.dismiss();
    switch (item.getItemId()) {
        case 1 -> openInCurrentTab();
        case 2 -> openAllInNewTabs();
        case 3 -> openInBackground();
        case 4 -> shareSelected(item.isPressed());
        case 5 -> removeFirst();
        case 6 -> HistoryFragment.this.adapter.selectAll();
    }
};
    /**
     * Opens every ranked item as a hidden tab and keeps the current tab selected. The list is read
     * before exitSelectionMode resets the selection.
     */
    private void openAllInNewTabs() {
    query = "";
    ArrayList<HistoryItem> rankedItems = adapter.getRankedItems();
    int count = rankedItems.size();
    exitSelectionMode();
    // Drops any queued tab actions so that runActions below only performs the additions made in
    // this loop.
    MainActivity.tabManager.clearActions();
    int i = MainActivity.tabManager.getCurrentId();
    for (int i2 = 0; i2 < count; i2++) {
        openInNewTab(rankedItems.get(i2));
    }
    // Restores the tab that was current before the loop, so the new tabs stay in the background.
    MainActivity.tabManager.setCurrentId(i);
    MainActivity.tabManager.runActions();
    activity.setTabCount(MainActivity.tabManager.getOrderCount());
}

    /**
     * Builds the page options for one history entry and registers it as a hidden page under a
     * newly incremented global tab id.
     */
    private void openInNewTab(HistoryItem item) {
    FileItemOptions options = new FileItemOptions();
    options.setUrl(item.getUrl());
    options.setTitle(item.getTitle());
    options.setLocked(true);
    options.setEnabled(true);
    options.setSelected(true);
    WebTabFragment webTabFragment = new WebTabFragment();
    webTabFragment.setPageInfo(options);
    webTabFragment.onSelectionChanged(true);
    // The id is tabCounter plus one and is written back first, so each tab opened in a loop gets a
    // distinct id. For example, 5 becomes 6, then 7.
    int i = MainActivity.tabCounter + 1;
    MainActivity.tabCounter = i;
    MainActivity.tabManager.addToOrder(i, false);
    MainActivity.tabManager.addHiddenPage(activity.viewBinding.leftFrame, webTabFragment, MainActivity.tabCounter);
}

    /**
     * Works from the last ranked position to the first; when the positions are ascending, each
     * removal leaves the earlier ones still pointing at the right rows.
     */
    private void deleteSelected() {
    ArrayList<Integer> rankedPositions = adapter.getRankedPositions();
    for (int size = rankedPositions.size() - 1; size >= 0; size--) {
        Integer num = rankedPositions.get(size);
        adapter.removeItem(num);
    }
}

    /**
     * Every edit first stops current loads and forgets the saved query; afterTextChanged then runs
     * search, which turns active back on.
     */
    private final TextWatcher searchWatcher = new TextWatcher() {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        active = false;
        searchQuery = null;
        searchTime = null;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        search(s.toString());
    }
};

    /**
     * Uses only the first ranked item and copies its URL to the clipboard.
     */
    private void openInBackground() {
        String url = adapter.getRankedItems().get(0).getUrl();
        WebTabFragment.copyToClipboard(url);
    }

    /**
     * Reads the ranked items before exitSelectionMode resets the selection, then loads the first
     * one.
     */
    private void openInCurrentTab() {
        query = "";
        ArrayList<HistoryItem> rankedItems = adapter.getRankedItems();
        exitSelectionMode();
        activity.newTab(rankedItems.get(0).getUrl(), false, true);
    }

    /**
     * Builds the menu for the current selection. With zero items selected the menu gets no
     * entries.
     */
    private void showSelectionMenu(View anchor) {
    int selectionCount = adapter.getSelectedCount();
    MenuAdapter menu = new MenuAdapter(activity);
    if (selectionCount > 0) {
        if (selectionCount == 1) {
            // These entries need exactly one selection, because their handlers act on element 0 of
            // the ranked list.
            menu.addItem(1, 1, 2131886511);
            menu.addItem(3, 3, 2131886437);
            menu.addItem(5, 5, 2131886262);
        }
        // Opening all selected items in tabs is offered only up to 30 selections.
        if (selectionCount <= 30) {
            menu.addItem(2, 2, 2131886164);
        }
        // A fresh ShareMenu supplies the icon for the share entry, and prepareIcon below uses the
        // same instance after the menu is shown.
        this.share = new ShareMenu(activity);
        menu.addItemWithDrawable(4, 4, 2131886438, this.share.getLastIcon());
        menu.addItem(6, 0, android.R.string.selectAll);
    }
    menu.setOnItemClickListener(menuListener);
    menu.show(anchor);
    ShareMenu shareMenu = this.share;
    if (shareMenu != null) {
        shareMenu.prepareIcon(menu, 4);
    }
}

    /**
     * Leaves multi-select by re-enabling the search bar action, clearing the selection, redrawing
     * every row and hiding the selection toolbar.
     */
    private void exitSelectionMode() {
        searchBar.setActionEnabled(true);
        adapter.setSelectionMode(false);
        adapter.resetSelection();
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        binding.listContainer.setVisibility(View.GONE);
    }

    /**
     * Does nothing while MainActivity.searchDisabled is set or when the text equals the current
     * query, so a repeated call with the same text starts no new load.
     */
    private void search(String text) {
    if (!MainActivity.searchDisabled) {
        active = true;
        if (!this.query.equals(text)) {
            this.query = text;
            if (adapter.isSelectionMode()) {
                exitSelectionMode();
            }
            // The adapter filter is lowercased with the app locale, but the database query uses
            // the text as typed.
            adapter.setFilter(this.query.toLowerCase(LocaleUtils.locale));
            // Runs this fragment's run() on the executor to count matches and load page one for
            // the new query.
            RequestHeaderCache.executor.execute(this);
        }
    }
}

    /**
     * Must be called after searchBar is created in onCreateView; clearSearchWatcher removes the
     * same watcher instance.
     */
    private void attachSearchWatcher() {
        TextView editText = searchBar.getEditText();
        editText.setHint(2131886404);
        editText.addTextChangedListener(searchWatcher);
    }

    /**
     * Also dismisses and clears the activity's overlay panel if one is still set.
     */
    private void clearSearchWatcher() {
        searchBar.getEditText().removeTextChangedListener(searchWatcher);
        BaseSearchBar searchPanel = activity.getOverlayPanel();
        if (searchPanel != null) {
            searchPanel.dismissBar();
            activity.setOverlayPanel(null);
        }
    }

    /**
     * Replaces the date with the today or yesterday label when the summary matches; any other date
     * is shown as is.
     */
    private void setDateLabel(HistoryItem item, String summary) {
        if (todayLabel.equals(summary)) {
            item.setSubtitle(activity.getString(R.string.today));
        } else if (yesterdayLabel.equals(summary)) {
            item.setSubtitle(activity.getString(2131886724));
        } else {
            item.setSubtitle(summary);
        }
    }

    /**
     * Loads the next page of unfiltered history at loadOffset. The lock is taken on this runnable,
     * so it serializes runs of this runnable only.
     */
    private final Runnable loadRecentRunnable = new Runnable() {
    @Override
    public void run() {
        synchronized (this) {
            ArrayList<HistoryItem> page = historyDb.getHistoryPage(loadOffset);
            // Index of the last row already shown; it is -1 on an empty list, and then the page's
            // first item always becomes a header.
            int index = adapter.getItemCount() - 1;
            int size = page.size();
            for (int i = 0; i < size && active; i++) {
                HistoryItem item = page.get(i);
                long timestamp = item.getTimestamp();
                String formatted = dateFormat.format(new Date(timestamp));
                // The first item is compared with the last row in the adapter, and later items
                // with the previous item on the page. For example, if the list ends with
                // 2024-03-01 and the page starts with 2024-03-01, no header is added.
                if (i == 0) {
                    if (index < 0 || !formatted.equals(adapter.getItem(index).getSummary())) {
                        item.setHeader(true);
                        setDateLabel(item, formatted);
                    }
                } else if (!formatted.equals(page.get(i - 1).getSummary())) {
                    item.setHeader(true);
                    setDateLabel(item, formatted);
                }
                // The summary is set after the comparison, so the next item compares against this
                // item's formatted date.
                item.setSummary(formatted);
            }
            // arg1 = 1 tells uiHandler to append; run() leaves arg1 at 0 so that the list gets
            // replaced instead.
            if (active) {
                loadOffset += 30;
                Message msg = uiHandler.obtainMessage(1, page);
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        }
    }
};

    /**
     * Same as loadRecentRunnable, but pages through results matching the current query.
     */
    private final Runnable loadSearchRunnable = new Runnable() {
    @Override
    public void run() {
        synchronized (this) {
            ArrayList<HistoryItem> page = historyDb.searchHistory(query, loadOffset);
            int index = adapter.getItemCount() - 1;
            int size = page.size();
            for (int i = 0; i < size && active; i++) {
                HistoryItem item = page.get(i);
                long timestamp = item.getTimestamp();
                String formatted = dateFormat.format(new Date(timestamp));
                if (i == 0) {
                    if (index < 0 || !formatted.equals(adapter.getItem(index).getSummary())) {
                        item.setHeader(true);
                        setDateLabel(item, formatted);
                    }
                } else if (!formatted.equals(page.get(i - 1).getSummary())) {
                    item.setHeader(true);
                    setDateLabel(item, formatted);
                }
                item.setSummary(formatted);
            }
            if (active) {
                loadOffset += 30;
                Message msg = uiHandler.obtainMessage(1, page);
                msg.arg1 = 1;
                msg.sendToTarget();
            }
        }
    }
};

    /**
     * 비동기 작업의 결과를 메인 스레드에서 처리하는 Handler.
     * {@code what == 1} → 어댑터에 아이템 추가, {@code what == 2} → 총 개수 업데이트
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
        int what = msg.what;
        if (what == 1) {
            ArrayList arrayList = (ArrayList) msg.obj;
            int itemCount = adapter.getItemCount();
            // Replace mode: removes the old rows before appending, and insertion starts at
            // position 0.
            if (msg.arg1 == 0) {
                adapter.clearItems();
                adapter.notifyItemRangeRemoved(0, itemCount);
                itemCount = 0;
            }
            adapter.addItems(arrayList);
            adapter.notifyItemRangeInserted(itemCount, arrayList.size());
            loading = false;
            return;
        }
        if (what == 2) {
            // Adds one here because updatePageNumber pre-decrements: a count of 42 becomes 43,
            // then setTotal(42).
            pageIndex = msg.arg1 + 1;
            updatePageNumber();
        }
    }
};

    /**
     * Loads the next page when scrolling stops at the bottom; onScrolled keeps the search bar's
     * position indicator in step.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        // canScrollVertically(1) is false at the bottom; the loading flag keeps repeated state
        // changes from queuing duplicate loads.
        if (!recyclerView.canScrollVertically(1) && !loading) {
            loading = true;
            if (query == null || query.isEmpty()) {
                RequestHeaderCache.executor.execute(loadRecentRunnable);
            } else {
                RequestHeaderCache.executor.execute(loadSearchRunnable);
            }
        }
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstVisibleItemPosition();
            int lastVisible = layoutManager.findLastVisibleItemPosition();
            // Shows the 1-based position of the last visible row, but only while an overlay panel
            // is set.
            if (firstVisible != -1 && activity.getOverlayPanel() != null) {
                searchBar.setCurrentIndex(lastVisible + 1);
            }
        }
    }
};

    /**
     * Offers five clearing ranges and asks for confirmation.
     */
    public void showClearDialog() {
    final MenuAdapter menu = new MenuAdapter(activity);
    menu.addItem(0, 0, 2131886661);
    menu.addItem(1, 1, 2131886662);
    menu.addItem(2, 2, 2131886664);
    menu.addItem(3, 3, 2131886663);
    menu.addItem(4, 4, 2131886660);
    menu.setOnItemClickListener((shownMenu, item) -> {
        final DialogItemView dialog = new DialogItemView(activity, 2131886403);
        dialog.setMessage(item.getTitle());
        dialog.setClickListeners(view -> {
            shownMenu.dismiss();
            dialog.dismiss();
            // With an active query, confirming deletes only the history matching that query,
            // whichever range was picked, and then empties the list and the counters.
            if (query != null && !query.isEmpty()) {
                historyDb.deleteHistoryMatching(query);
                int count = adapter.getItemCount();
                adapter.clearItems();
                adapter.notifyItemRangeRemoved(0, count);
                searchBar.setTotal(0);
                searchBar.setCurrentIndex(0);
                return;
            }
            // The chosen menu id is passed to the cleaner. Setting query to a space makes it
            // differ from the empty string, so search("") reloads everything.
            new BrowserDataCleaner(activity).updateSetting(item.getItemId());
            query = " ";
            search("");
        }, view -> dialog.dismiss());
        dialog.show();
    });
    // The menu opens above the action button, or below it when MainActivity.bottomCombined is set.
    menu.showAt(searchBar.getActionButton(), !MainActivity.bottomCombined ? Gravity.TOP | Gravity.END : Gravity.BOTTOM | Gravity.END);
}

    /**
     * In selection mode a tap toggles the row, and deselecting the last row exits the mode.
     * Otherwise the URL is loaded and the query is saved for restoring later.
     */
    @Override
    public void onItemClick(View view, int position) {
    if (adapter.isSelectionMode()) {
        adapter.toggleSelection(position);
        if (adapter.getSelectedCount() > 0) {
            adapter.notifyItemChanged(position);
        } else {
            exitSelectionMode();
        }
        
    } else {
        MainActivity.keyboardHidden(searchBar.getEditText());
        // Saves the query before clearing it; the timestamp is taken only for a non-empty query,
        // which onViewCreated checks against the three-minute limit.
        searchQuery = query;
        query = "";
        if (!searchQuery.isEmpty())
            searchTime = System.currentTimeMillis();
        activity.loadInput(adapter.getItem(position).getUrl());
    }
}

    @Override
    public boolean onItemLongClick(View view, int position) {
    // The first long press enters selection mode, and later long presses only consume the event.
    if (!adapter.isSelectionMode()) {
        if (!binding.headerImage.hasOnClickListeners()) {
            binding.headerImage.setOnClickListener(this);
            binding.menuImage.setOnClickListener(this);
        }
        searchBar.setActionEnabled(false);
        adapter.setSelectionMode(true);
        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
        // Marks the item and toggles its selection, then redraws just that row after the
        // full-range refresh above.
        adapter.getItem(position).setSelected(true);
        adapter.toggleSelection(position);
        adapter.notifyItemChanged(position);
        binding.listContainer.setVisibility(View.VISIBLE);
    }
    return true;
}

    /**
     * Returns true after clearing the saved query and the visible text, so the caller can treat
     * the event as handled.
     */
    public boolean clearPendingQuery() {
        if (searchQuery != null) {
            searchBar.getEditText().setText(null);
            search("");
            return true;
        }
        return false;
    }

    /**
     * Back-press order: leave selection mode first, then clear a non-empty query, and only then
     * allow the page to close.
     */
    @Override
    public boolean isClosable() {
        if (adapter.isSelectionMode()) {
            exitSelectionMode();
            return false;
        }
        if (!query.isEmpty()) {
            searchBar.getEditText().setText(null);
            search("");
            return false;
        }
        return super.isClosable();
    }

    public void updatePageNumber() {
        searchBar.setCurrentIndex(0);
        searchBar.setTotal(--pageIndex);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menuImage) {
            showSelectionMenu(v);
        } else if (id == R.id.headerImage) {
            deleteSelected();
        }
    }

    /**
     * One item shares its URL and title. Several items share a single text made of title and URL
     * lines, with a null title. No items leaves both null.
     */
    private void shareSelected(boolean toLastApp) {
    String url;
    String title;
    ArrayList<HistoryItem> rankedItems = adapter.getRankedItems();
    int count = rankedItems.size();
    boolean multi = count > 1;
    StringBuilder title2 = new StringBuilder();
    Iterator<HistoryItem> it = rankedItems.iterator();
    while (true) {
        if (!it.hasNext()) {
            url = null;
            title = null;
            break;
        }
        HistoryItem item = it.next();
        // multi is fixed before the loop, so for a single item the loop exits on its first
        // element.
        if (!multi) {
            url = item.getUrl();
            title = item.getTitle();
            break;
        } else {
            title2.append(item.getTitle());
            title2.append(System.lineSeparator());
            title2.append(item.getUrl());
            title2.append(System.lineSeparator());
        }
    }
    if (multi) {
        url = title2.toString();
    }
    if (share == null) {
    share = new ShareMenu(activity);
    }
    if (toLastApp) {
    share.sendText(share.getLastApp(), url, title);
    } else {
    share.shareText(url, title);
    }
    // Cleared so the next selection menu creates a fresh ShareMenu.
    share = null;
}

    /**
     * Opens the detail view for the first ranked item only.
     */
    public void removeFirst() {
    ArrayList<HistoryItem> items = adapter.getRankedItems();
    adapter.showDetails(items.get(0));
}

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        // The root view consumes every touch so that it does not reach the views underneath.
        view.setOnTouchListener((v, event) -> true);
        binding.itemList.addOnScrollListener(scrollListener);

        RecyclerTouchListener touchListener = new RecyclerTouchListener(binding.itemList, this, this);
        SwipeToDismissListener swipeListener = new SwipeToDismissListener(
            binding.itemList,
            new SwipeToDismissListener.SwipeCallback() {
                @Override
                public boolean canSwipe(int position) {
                    return true;
                }
                @Override
                public void onDismissed(RecyclerView view, int position) {
                    adapter.removeItem(position);
                }
            }
        );
        // The swipe listener is given child index 1 of each row.
        swipeListener.setChildIndex(1);
        touchListener.setSwipeListener(swipeListener);
        binding.itemList.setOnTouchListener(touchListener);

        // 마지막 검색어는 3분 동안만 복원해요
        if (searchQuery == null || searchQuery.isEmpty()
                || searchTime != null && searchTime + 180000L < System.currentTimeMillis()) {
            // With no saved query, or one older than three minutes, the saved state is dropped and
            // the unfiltered first page is loaded.
            searchQuery = null;
            searchTime = null;
            loading = true;
            RequestHeaderCache.executor.execute(loadRecentRunnable);
        } else {
            // Restores the saved query into the field before attachSearchWatcher runs, so this
            // setText does not clear searchQuery. The timestamp is renewed.
            searchBar.getEditText().setText(searchQuery);
            search(searchQuery);
            searchTime = System.currentTimeMillis();
        }
        attachSearchWatcher();
    }

    @Override
    public void removeView() {
        // Balances the increment in onCreateView. Active is cleared so that pending workers stop
        // and post nothing.
        MainActivity.stackDepth--;
        active = false;
        int flags = MainActivity.featureFlags;
        if ((flags & 1) == 1) {
            activity.applyFullscreenMode(flags);
        }
        clearSearchWatcher();
        super.removeView();
        GeneralUtils.releaseViewTree(rootView);
        rootView = null;

        // An empty saved query is discarded, and so is any query while search is disabled.
        if (searchQuery != null && searchQuery.isEmpty() || MainActivity.searchDisabled) {
            searchQuery = null;
            searchTime = null;
        }
        activity.viewBinding.softKey.setVisibility(View.VISIBLE);
}

    /**
     * Counts matches and loads page one for the current query. The count message goes out first,
     * so the total can appear before the rows do.
     */
    @Override
    public void run() {
        synchronized (this) {
            if (!active) {
                return;
            }
            // The count is posted with what = 2, which uiHandler passes to updatePageNumber.
            totalCount = historyDb.countHistoryMatching(query);
            Message page = uiHandler.obtainMessage(2);
            page.arg1 = totalCount;
            page.sendToTarget();
            ArrayList<HistoryItem> items = historyDb.searchHistory(query, 0);
            HistoryItem prev = null;
            int count = items.size();
            for (int i = 0; i < count && active; i++) {
                HistoryItem item = items.get(i);
                long timestamp = item.getTimestamp();
                String formatted = dateFormat.format(new Date(timestamp));
                // prev is null only when i is 0, and idx < 0 is checked first, so the first item
                // always becomes a header.
                int idx = i - 1;
                if (idx < 0 || !formatted.equals(prev.getSummary())) {
                    item.setHeader(true);
                    setDateLabel(item, formatted);
                }
                item.setSummary(formatted);
                prev = item;
            }
            if (active) {
                // Page one covers offset 0, so the next scroll load starts at 30.
                loadOffset = 30;
                // arg1 stays 0, so uiHandler replaces the current rows instead of appending.
                uiHandler.obtainMessage(1, items).sendToTarget();
            }
        }
    }
    /**
     * Posts the total for the empty query only when no query is being restored; a restored query
     * gets its count from run().
     */
    @Override
    public void onReady() {
        super.onReady();
        if (searchQuery == null || searchQuery.isEmpty()) {
            RequestHeaderCache.executor.execute(() -> {
                totalCount = historyDb.countHistoryMatching("");
                Message message = uiHandler.obtainMessage(2);
                message.arg1 = totalCount;
                message.sendToTarget();
            });
        }
    }
    /**
     * Formats the timestamp as yyyy-MM-dd and applies the today, yesterday or date label to the
     * item.
     */
    public void setDateLabelFromMillis(HistoryItem item, long timestamp) {
        setDateLabel(item, dateFormat.format(new Date(timestamp)));
    }
        @Override
public View onCreateView(LayoutInflater inflater, ViewGroup container) {
    binding = RecyclerListBinding2.inflate(inflater, container, false);
    rootView = binding.getRoot();
    // Matched by the decrement in removeView.
    MainActivity.stackDepth++;
    rootView.setPadding(0, 0, 0, FooterBehavior.getFooterHeight());
    binding.itemList.addItemDecoration(new DividerItemDecoration(activity, 1));
    RecyclerView.ItemAnimator itemAnimator = binding.itemList.getItemAnimator();
    if (itemAnimator instanceof SimpleItemAnimator) {
        ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
    }
    binding.itemList.setAdapter(adapter);
    // Dismisses any existing overlay panel before this page's SearchPanel replaces it.
    if (activity.getOverlayPanel() != null) {
        activity.getOverlayPanel().dismissBar();
    }
    searchBar = new SearchPanel(activity, activity.viewBinding.addAppBar);
    searchBar.setKeepOpen(true);
    activity.setOverlayPanel(searchBar);
    searchBar.open(this, null);
    // In night mode, unless dark is forced, a hardware layer with a dim paint is applied to the
    // whole list.
    if (NightMode.isNightActive() && !NightMode.isDarkForced()) {
        Paint paint = new ColorFilterHelper().createDimPaint(true);
        rootView.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }
    binding.headerImage.setOnClickListener(this);
    binding.menuImage.setOnClickListener(this);
    return rootView;
}
}
