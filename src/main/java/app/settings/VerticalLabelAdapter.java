/*
 * Shows IconListAdapter items as vertical text labels, stacking the characters of each title or
 * subtitle one per line. The constructor fixes which of the two texts is shown. setItems replaces
 * the list by reference, without copying or notifying, so later changes to that list appear on the
 * next bind.
 */
package app.settings;

import app.shared.GeneralUtils;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ui.binding.FrameTextBinding;

public class VerticalLabelAdapter extends RecyclerView.Adapter<ItemHolder> {
    private List<IconListAdapter.Item> items;
    /**
     * true shows titles; false shows subtitles.
     */
    private final boolean showTitle;

    public VerticalLabelAdapter(boolean showTitle) {
        this.showTitle = showTitle;
        this.items = new ArrayList<>();
    }

    public void setItems(List<IconListAdapter.Item> items) {
        this.items = items;
    }

    public IconListAdapter.Item getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        IconListAdapter.Item item = getItem(position);
        holder.item = item;
        // Example: "Tab" becomes T, a and b, each followed by a newline, so the text ends with a
        // line break.
        String capitalized = showTitle ? item.getTitle() : item.getSubtitle();

        TextView textView = (TextView) holder.contentView;
        if (capitalized != null) {
            // one character per line
            StringBuilder verticalText = new StringBuilder();
            for (int i = 0; i < capitalized.length(); i++) {
                verticalText.append(capitalized.charAt(i));
                verticalText.append("\n");
            }
            textView.setText(verticalText);
        } else {
            // A null text clears any label left over from a recycled row.
            textView.setText(null);
        }
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        FrameTextBinding binding = FrameTextBinding.inflate(LayoutInflater.from(parent.getContext()), parent, false);
        GeneralUtils.applyTypefaceToTextViews(binding.getRoot());
        ItemHolder holder = new ItemHolder(binding.getRoot());
        // contentView is the label TextView that onBindViewHolder casts back.
        holder.contentView = binding.label;
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }
}
