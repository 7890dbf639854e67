/*
 * Backs the tab switcher RecyclerView with TabSnapshot items from the host fragment, offers title
 * search with match highlighting, and closes tabs through MainActivity.tabManager. visibleTabs
 * points either at allTabs, the host's own list, or at filteredTabs after a non-empty search, and
 * every read, bind and removal goes through it. Closing a tab updates the tab manager first and
 * only then removes the row, which may make the host close its menu or scroll.
 */
package app.tabs.ui;

import app.base.BasePage;
import app.shared.LocaleUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.TabSwitcherFragment;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.WebTabFragment;

import binding.TabListItemBinding;

@SuppressLint("NotifyDataSetChanged")
public class TabListAdapter extends RecyclerView.Adapter<TabViewHolder> {
    private final TabSwitcherFragment tabHost;
    /**
     * Search results; cleared and refilled on each filter call.
     */
    private final ArrayList<TabSnapshot> filteredTabs;
    /**
     * The list object returned by host.getItems(), not a copy, so removals here act on it
     * directly.
     */
    private final ArrayList<TabSnapshot> allTabs;
    private ArrayList<TabSnapshot> visibleTabs;
    /**
     * Created on the first search and reused for every highlighted title.
     */
    private ForegroundColorSpan highlightSpan;
    /**
     * Lowercased search text, or null when no search is active.
     */
    private String query;

    public TabListAdapter(TabSwitcherFragment host) {
        this.tabHost = host;
        this.visibleTabs = host.getItems();
        this.filteredTabs = new ArrayList<>();
        this.allTabs = this.visibleTabs;
    }

    /**
     * Runs after tabManager has dropped the tab: removes the row and, when none remain, asks the
     * host to close the menu; otherwise the host may scroll, depending on whether the removed tab
     * was selected.
     */
    private void removeAndRefresh(TabSnapshot item, int position) {
        removeItem(position);
        notifyItemRemoved(position);

        if (getItemCount() == 0) {
            tabHost.closeMenuAndSync(true);
            return;
        }

        tabHost.scrollToCurrentIfNeeded(item.isSelected());
    }

    /**
     * Matches titles by case-insensitive substring in LocaleUtils.locale, keeping allTabs order;
     * e.g. "new" keeps "New Tab" and "Good news". Returns the match count, which is 0 for empty
     * text even though all tabs are then shown.
     */
    public int filter(String text) {
        filteredTabs.clear();

        if (!text.isEmpty()) {
            query = text.toLowerCase(LocaleUtils.locale);

            if (highlightSpan == null) {
                highlightSpan = new ForegroundColorSpan(Color.parseColor("#e61e34"));
            }

            for (int i = 0; i < allTabs.size(); i++) {
                TabSnapshot tab = allTabs.get(i);
                if (tab.getTitle().toLowerCase(LocaleUtils.locale).contains(query)) {
                    filteredTabs.add(tab);
                }
            }
            visibleTabs = filteredTabs;
        } else {
            query = null;
            visibleTabs = allTabs;
        }

        notifyDataSetChanged();

        return filteredTabs.size();
    }

    public void closeAll() {
        // Walks backward so each removal leaves the indices still to visit unchanged.
        for (int i = visibleTabs.size() - 1; i >= 0; i--) {
            closeTab(i);
        }
    }

    public ArrayList<TabSnapshot> getVisibleTabs() {
        return visibleTabs;
    }

    Context getContext() {
        return tabHost.getContext();
    }

    /**
     * Returns null instead of throwing for out-of-range positions, such as -1 from a holder whose
     * row was already removed.
     */
    public TabSnapshot getItem(int position) {
        try {
            return visibleTabs.get(position);
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public ArrayList<TabSnapshot> getItems() {
        return visibleTabs;
    }

    public boolean isGrid() {
        return false;
    }

    @Override
    public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
        TabSnapshot item = getItem(position);
        if (item == null) {
            return;
        }

        String title = item.getTitle();
        if (title.isEmpty()) {
            holder.titleView.setText(R.string.new_tab);
        } else {
            holder.titleView.setText(title);
        }

        // Only the first match is highlighted; e.g. title "My News" with query "new" gives start 3
        // and a span from 3 to 6.
        if (query != null && !query.isEmpty()) {
            int start = title.toLowerCase(LocaleUtils.locale).indexOf(query);
            int end = query.length();
            if (start > -1) {
                SpannableStringBuilder spannable = new SpannableStringBuilder(title);
                spannable.setSpan(highlightSpan, start, start + end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.titleView.setText(spannable);
            }
        }

        if (item.isClosable()) {
            holder.favicon.setImageBitmap(item.getBitmap());
        } else {
            holder.favicon.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.actNewTab));
        }
        holder.closeButton.setOnClickListener(v -> closeTab(holder.getAdapterPosition()));
    }

    @NonNull
    @Override
    public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TabViewHolder holder = new TabViewHolder(TabListItemBinding.inflate(LayoutInflater.from(tabHost.getContext()), parent, false));

        // view type 1 marks the selected tab
        if (viewType == 1) {
            holder.container.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.tabHoover));
            holder.titleView.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.text));
            holder.titleView.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
        } else {
            holder.container.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.tabColor));
            holder.titleView.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.reverse));
            if (MainActivity.customTypeface != null) {
                holder.titleView.setTypeface(MainActivity.customTypeface);
            }
        }
        return holder;
    }

    /**
     * During a search the item is also removed from allTabs so the full list stays in step.
     */
    public void removeItem(int position) {
        TabSnapshot removed = visibleTabs.remove(position);
        if (visibleTabs != allTabs) {
            allTabs.remove(removed);
        }
    }

    /**
     * Closes the tab behind a row. The current tab id is recorded before removal; if another tab
     * was current it is restored afterwards, otherwise the manager's new current id is read and
     * the selection flags of the remaining rows are updated, skipping the closed item, which stays
     * in the list until removeAndRefresh.
     */
    public void closeTab(int position) {
        TabSnapshot item = getItem(position);
        if (item == null) return;
        int index = item.getIndex();
        BasePage fragment = MainActivity.tabManager.getPage(index);
        if (fragment == null) return;

        int currentIndex = MainActivity.tabManager.getCurrentId();
        BaseTab newTab = null;
        ClosedTabs.setPendingIndex(currentIndex);
        if (fragment instanceof WebTabFragment)
            { TabSwitcherFragment.showRestoreSnackbar(); TabSwitcherFragment.rememberClosedTab((WebTabFragment) fragment, true); }

        MainActivity.tabManager.clearActions();
        MainActivity.tabManager.removePage(fragment);
        MainActivity.tabManager.removeFromOrder(index);
        if (MainActivity.tabManager.getOrderCount() > 0) {
            if (currentIndex == index) {
                int selectedTabIndex = MainActivity.tabManager.getCurrentId();
                for (int i = visibleTabs.size() - 1; i >= 0; i--) {
                    TabSnapshot tab = visibleTabs.get(i);
                    if (item != tab)
                        tab.setSelected(tab.getIndex() == selectedTabIndex);
                }
                newTab = MainActivity.tabManager.getTypedPage(selectedTabIndex);
            } else {
                MainActivity.tabManager.setCurrentId(currentIndex);
            }
        }
        MainActivity.tabManager.runActions();
        MainActivity.getInstance().setTabCount(MainActivity.tabManager.getOrderCount());

        // The newly selected tab is queued for hiding in a second runActions pass, after the tab
        // count is updated.
        if (newTab != null) {
            MainActivity.tabManager.queueHide(newTab);
            MainActivity.tabManager.runActions();
        }

        removeAndRefresh(item, position);
    }

    @Override
    public int getItemCount() {
        return visibleTabs.size();
    }

    @Override
    public int getItemViewType(int position) {
        // 1 for the selected tab, 0 otherwise; onCreateViewHolder styles holders by this value.
        return visibleTabs.get(position).isSelected() ? 1 : 0;
    }
}
