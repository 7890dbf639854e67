/*
 * Builds one card view per TabSnapshot in the host fragment's list, which is read from the host on
 * every call. A card's close button calls removeItem. removeItem closes the matching tab through
 * the tab manager, drops the snapshot from the host list and notifies the pager. Because
 * getItemPosition always answers POSITION_NONE, the pager then rebuilds its cards. Each card
 * carries its snapshot as its tag, so a pager can map a view back to its position.
 */
package tabs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;

import app.base.BasePage;
import app.tabs.ui.TabSnapshot;
import binding.TabGridItemBinding;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.TabSwitcherFragment;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.ClosedTabs;
import net.belvavio.browser.it.WebTabFragment;

/**
 * Pages of the tab switcher's carousel: one card per tab of the host's list, with thumbnail,
 * favicon, title and close button.
 */
public class TabPagerAdapter extends PagerAdapter {
    private final TabSwitcherFragment host;
    /**
     * Scale factor applied to newly built cards; existing cards keep theirs until they are
     * rebuilt.
     */
    private float carouselScale = 0;

    public TabPagerAdapter(TabSwitcherFragment host) {
        this.host = host;
    }

    public TabSnapshot getItem(int position) {
        ArrayList<TabSnapshot> items = host.getItems();
        // Out-of-range positions give null instead of throwing.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    public ArrayList<TabSnapshot> getItems() {
        return host.getItems();
    }

    /** 0 keeps the cards at full size; another value scales them. */
    public void setCarouselScale(float scale) {
        carouselScale = scale;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    /** Redraws the card of the tab with this id. */
    public void refreshItem(int tabId) {
        ArrayList<TabSnapshot> items = host.getItems();
        for (TabSnapshot item : items) {
            if (item.getIndex() == tabId) {
                // Both branches compare a snapshot's index with the current tab id, so after the
                // loop exactly the snapshots whose index equals it are marked selected.
                item.setSelected(tabId == MainActivity.tabManager.getCurrentId());
            } else {
                item.setSelected(item.getIndex() == MainActivity.tabManager.getCurrentId());
            }
        }
    }

    /** Closes the tab behind a card and removes the card. */
    public void removeItem(int position) {
        TabSnapshot item = getItem(position);
        // A stale position, such as -1 from a card whose snapshot is gone, does nothing.
        if (item == null) return;
        int id = item.getIndex();
        BasePage page = MainActivity.tabManager.getPage(id);
        if (page != null) {
            int currentId = MainActivity.tabManager.getCurrentId();
            ClosedTabs.setPendingIndex(currentId);
            if (page instanceof WebTabFragment) { TabSwitcherFragment.showRestoreSnackbar(); TabSwitcherFragment.rememberClosedTab((WebTabFragment) page, true); }
            MainActivity.tabManager.clearActions();
            MainActivity.tabManager.removePage(page);
            MainActivity.tabManager.removeFromOrder(id);
            BaseTab next = null;
            // When the closed tab was current and others remain, the page the manager now reports
            // as current is read after the removal, then queued with queueHide and run as a second
            // batch.
            if (currentId == id && MainActivity.tabManager.getOrderCount() > 0)
                next = MainActivity.tabManager.getTypedPage(MainActivity.tabManager.getCurrentId());
            MainActivity.tabManager.runActions();
            if (next != null) {
                MainActivity.tabManager.queueHide(next);
                MainActivity.tabManager.runActions();
            }
            // The tab count shown is taken from the order list after the removal.
            MainActivity.getInstance().setTabCount(MainActivity.tabManager.getOrderCount());
        }
        // position is valid here because getItem returned a snapshot for it.
        host.getItems().remove(position);
        notifyDataSetChanged();
        // Closing the last card also closes the switcher through the host.
        if (host.getItems().isEmpty()) host.closeMenuAndSync(true);
    }

    @Override
    public int getCount() {
        return host.getItems().size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        TabSnapshot item = getItem(position);
        TabGridItemBinding binding = TabGridItemBinding.inflate(LayoutInflater.from(container.getContext()), container, false);
        // An empty title shows the new-tab string instead.
        binding.title.setText(item.getTitle().isEmpty() ? container.getContext().getString(R.string.new_tab) : item.getTitle());
        binding.favicon.setImageBitmap(item.getBitmap());
        binding.thumbnail.setImageBitmap(item.getThumbnail());
        binding.container.setSelected(item.isSelected());
        // Looks the position up at click time, since earlier removals shift positions. A card
        // whose snapshot is already gone gets -1, and removeItem ignores it.
        binding.closeButton.setOnClickListener(v -> removeItem(host.getItems().indexOf(item)));
        if (carouselScale > 0) {
            binding.getRoot().setScaleX(carouselScale);
            binding.getRoot().setScaleY(carouselScale);
        }
        // CarouselView reads this tag to find the card's position in the list.
        binding.getRoot().setTag(item);
        container.addView(binding.getRoot());
        // The root view itself is the page object, which isViewFromObject matches by identity and
        // destroyItem removes.
        return binding.getRoot();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // Cards are rebuilt on every change, so thumbnails and removals show at once.
        return POSITION_NONE;
    }
}
