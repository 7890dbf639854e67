/*
 * Grid form of the tab switcher list: it takes data, search and closing from TabListAdapter and
 * swaps in grid item layouts that also show a thumbnail. The tile height is computed once at
 * construction from the main content frame and applied to every holder it creates. Binding fills
 * the title, favicon and thumbnail from the TabSnapshot at each position.
 */
package app.tabs.ui;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.shared.ColorFilterHelper;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.TabSwitcherFragment;
import net.belvavio.browser.it.NightMode;

import binding.TabGridItemBinding;

public class TabGridAdapter extends TabListAdapter {

    /**
     * Thumbnail height in pixels, shared by all grid tiles.
     */
    private final int tileSize;
    public TabGridAdapter(TabSwitcherFragment host) {
        super(host);
        View container = MainActivity.getInstance().viewBinding.contentFrame;
        // Scales the shorter side of the frame by 420/1080 and caps the result at 420; e.g. a
        // frame 720 wide in portrait gives 720*420/1080 = 280, while a 1440 side would give 560
        // and is capped to 420. Multiplying before dividing keeps integer precision.
        int size = Math.min(container.getWidth(), container.getHeight());
        tileSize = Math.min(size * 420 / 1080, 420);
    }

    @Override
    public boolean isGrid() {
        return true;
    }

    @Override
    public void onBindViewHolder(@NonNull TabViewHolder holder, int position) {
        TabSnapshot item = getItem(position);
        if (item == null) return;

        String title = item.getTitle();
        if (title.isEmpty()) {
            holder.titleView.setText(R.string.new_tab);
        } else {
            holder.titleView.setText(title);
        }
        if (item.isClosable()) {
            holder.favicon.setImageBitmap(item.getBitmap());
        } else {
            holder.favicon.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.actNewTab));
        }
        holder.thumbnailView.setImageBitmap(item.getThumbnail());
        // The position is read at click time, not at bind time, so it follows rows removed since
        // binding.
        holder.closeButton.setOnClickListener(v -> closeTab(holder.getAdapterPosition()));
    }

    @NonNull
    @Override
    public TabViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TabViewHolder h = new TabViewHolder(TabGridItemBinding.inflate(LayoutInflater.from(getContext()), parent, false));
        h.thumbnailView.getLayoutParams().height = tileSize;

        // The filter is applied only when night mode is on but dark mode is not forced.
        if (NightMode.isNightActive() && !NightMode.isDarkForced()) {
            new ColorFilterHelper().applyCachedFilter(h.thumbnailView, true);
        }

        // view type 1 marks the selected tab
        if (viewType == 1) {
            h.container.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.tabHoover));
            h.titleView.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.text));
            h.titleView.setTypeface(MainActivity.customTypeface, Typeface.BOLD);
        } else {
            h.titleView.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.reverse));
            if (MainActivity.customTypeface != null) {
                h.titleView.setTypeface(MainActivity.customTypeface);
            }
        }
        return h;
    }
}
