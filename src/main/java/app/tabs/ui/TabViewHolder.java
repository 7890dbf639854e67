/*
 * Caches the views of one tab row, from either the list or the grid item binding, so the adapters
 * can fill them without repeated lookups.
 */
package app.tabs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import binding.TabGridItemBinding;
import binding.TabListItemBinding;

public class TabViewHolder extends RecyclerView.ViewHolder {
    TabViewHolder(TabListItemBinding binding) {
        super(binding.getRoot());
        container = binding.container;
        favicon = binding.favicon;
        titleView = binding.title;
        closeButton = binding.closeButton;
    }

    TabViewHolder(TabGridItemBinding binding) {
        super(binding.getRoot());
        container = binding.container;
        favicon = binding.favicon;
        titleView = binding.title;
        closeButton = binding.closeButton;
        thumbnailView = binding.thumbnail;
    }

    /**
     * Set only by the grid constructor; null for list rows, which TabListAdapter's own methods do
     * not touch.
     */
    ImageView thumbnailView;
    View container;
    ImageView favicon;
    TextView titleView;
    View closeButton;
}
