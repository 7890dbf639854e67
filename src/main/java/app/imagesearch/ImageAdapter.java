/*
 * Holds the image rows shown in a RecyclerView grid and tracks a numbered multi-selection over
 * them. Each selected row carries a selection number above zero, handed out by toggleItem either
 * from a running counter or from a sorted list of numbers freed by deselected rows.
 * toggleSelectionMode selects or clears every row at once, and getSelectedItems returns the
 * selected rows in pick order. Binding shows the thumbnail, a GIF badge and the selection number,
 * and the select button passes the row's position to the fragment's context menu.
 */
package app.imagesearch;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.download.list.DownloadRow;

import app.shared.BitmapUtils;
import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import java.util.ArrayList;
import java.util.Collections;

import net.belvavio.browser.ImageDownloadFragment;
import net.belvavio.browser.R;

import ui.binding.ItemImageBinding2;

public class ImageAdapter extends RecyclerView.Adapter<ImageViewHolder> {
    /**
     * Highest selection number handed out so far; the next fresh pick gets one more than this.
     */
    public int selectionCounter = 0;
    private final ImageDownloadFragment listener;
    private final Context context;
    private boolean selectionMode = false;
    private final ArrayList<DownloadRow> items;
    /**
     * Selection numbers freed by deselected rows, kept sorted ascending so toggleItem reuses the
     * smallest first.
     */
    private final ArrayList<Integer> selectedOrder;
    public ImageAdapter(ImageDownloadFragment listener, Context context) {
        this.listener = listener;
        this.context = context;
        items = new ArrayList<>();
        selectedOrder = new ArrayList<>();

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xFF000000, ContextCompat.getColor(context, R.color.back)});
        gd.setShape(GradientDrawable.RECTANGLE);
        gd.setAlpha(230);
    }

    public void addItem(DownloadRow item) {
        items.add(item);
    }

    public void toggleSelectionMode() {
        // Entering the mode numbers every unselected row through toggleItem; leaving it zeroes
        // every row and resets the counter and freed list, so the next selection starts again from
        // 1.
        selectionMode = !selectionMode;
        for (int i = 0; i < items.size(); i++) {
            DownloadRow item = items.get(i);
            if (selectionMode) {
                if (item.getSelectionNumber() == 0)
                    toggleItem(i);
            } else item.setSelectionNumber(0);
        }
        if (!selectionMode) {selectionCounter = 0;selectedOrder.clear();}
        notifyDataSetChanged();
    }

    public ArrayList<DownloadRow> getItems() {return items;}

    public DownloadRow getItem(int i) {return items.get(i);}

    public ArrayList<DownloadRow> getSelectedItems() {
        ArrayList<DownloadRow> selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).getSelectionNumber() > 0)
                selectedItems.add(items.get(i));
        // Sorts ascending by selection number, so the list follows pick order; for example numbers
        // 3, 1, 2 come back as 1, 2, 3.
        Collections.sort(selectedItems, (o1, o2) -> {
            if (o1.getSelectionNumber() < o2.getSelectionNumber()) return -1;
            else if (o1.getSelectionNumber() > o2.getSelectionNumber()) return 1;
            return 0;
        });
        return selectedItems;
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        final DownloadRow item = getItem(position);
        if (item.getThumbnail() != null) {
            if (BitmapUtils.needsSoftwareLayer(item.getThumbnail().getWidth(), item.getThumbnail().getHeight())) {
                holder.image.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
                holder.image.setImageBitmap(item.getThumbnail());
        } else holder.image.setImageBitmap(null);

        if (item.getExtension().equals("gif"))
            holder.gifBadge.setVisibility(View.VISIBLE);
        else holder.gifBadge.setVisibility(View.GONE);


        // A selected row whose count is hidden still shows no number.
        if (item.getSelectionNumber() > 0 && !item.isCountHidden()) {
            holder.countText.setText(String.format(LocaleUtils.locale,"%d", item.getSelectionNumber()));
            holder.countText.setVisibility(View.VISIBLE);
        } else holder.countText.setVisibility(View.GONE);

        // The position is read when the click happens rather than captured at bind time, so it
        // follows rows that moved since binding.
        holder.selectButton.setOnClickListener(iv-> {
            int pos = holder.getAdapterPosition();
            listener.showContextMenu(pos);
        });
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ItemImageBinding2 binding = ItemImageBinding2.inflate(inflater, parent, false);
        ImageViewHolder mainHolder = new ImageViewHolder(binding);
        GeneralUtils.applyTypefaceToTextViews(mainHolder.itemView);
        // Mirrors the select button horizontally for right-to-left locales.
        if (LocaleUtils.isRtl())
            mainHolder.selectButton.setRotationY(180);
        return mainHolder;
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Returns true when the row ends up selected. Example: rows numbered 1, 2, 3 with counter 3;
     * deselecting 2 puts 2 in the freed list, the next pick reuses 2, and the one after gets 4.
     */
    public boolean toggleItem(int position) {
        DownloadRow item = getItem(position);
        int order = item.getSelectionNumber();
        // Deselecting also turns selection mode off and keeps the freed number for reuse.
        if (order > 0) {
            selectionMode = false;
            item.setSelectionNumber(0);
            selectedOrder.add(order);
            Collections.sort(selectedOrder);
            return false;
        } else {
            // reuse the lowest order freed by a deselected item
            for (int i = 0; i < selectedOrder.size(); i++) {
                if (selectedOrder.get(i) > 0) {
                    item.setSelectionNumber(selectedOrder.get(i));
                    selectedOrder.remove(i);
                    return true;
                }
            }
        }
        // No freed number is left, so the row takes the next number from the counter.
        item.setSelectionNumber(++selectionCounter);
        return true;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
