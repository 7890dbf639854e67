/*
 * Shows HlsStream items in a RecyclerView and keeps a numbered multi-selection in each item's
 * buffer count: zero means unselected, and a positive value is the item's place in selection
 * order. toggleSelection hands out these numbers, reusing freed ones before raising
 * selectionOrder. getSelectedItems returns selected items sorted by their number. toggleSelectMode
 * either selects everything or clears all state. Binding reads the same counts to draw a badge,
 * and toggleSelectMode is the only method here that notifies the adapter.
 */
package app.download;

import app.ui.Settings;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

import net.belvavio.browser.MainActivity;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;
import ui.binding.HistoryItemBinding;

public class DownloadListAdapter extends RecyclerView.Adapter<DownloadViewHolder> {
    private final ArrayList<HlsStream> items;
    private final Context c;
    /**
     * One drawable shared by every bound row's iconView, so changing it changes all rows at once.
     */
    private final GradientDrawable layer;
    private final net.belvavio.browser.DownloadListFragment f;
    /**
     * Corner radius in pixels, converted once from 26 dp and used for every icon drawable.
     */
    private final int dRadius;

    public DownloadListAdapter(net.belvavio.browser.DownloadListFragment dc, Context con) {
        f = dc;
        c = con;
        items = new ArrayList<>();
        selectedOrders = new ArrayList<>();
        // Gradient runs from black at the bottom to a color resource at the top; alpha 230 of 255
        // leaves it slightly transparent.
        layer = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.BLACK, ContextCompat.getColor(c, 2131099770)});
        layer.setShape(GradientDrawable.RECTANGLE);
        layer.setAlpha(230);
        dRadius = Settings.dpToPx(26);
    }

    /**
     * Picks a fill from the lowercase extension: ts and mp3 share one color, mp4 has another,
     * anything else a third; each call builds a new rounded rectangle.
     */
    private Drawable createIconDrawable(String lute) {
        String co;
        switch (lute) {
            case "ts", "mp3" -> co = "d36cb4";
            case "mp4" -> co = "4666b0";
            default -> co = "b3b3b3";
        }
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(dRadius);
        gd.setColor(Color.parseColor("#" + co));
        return gd;
    }

    /**
     * The adapter is not notified here, so the caller must notify it before the new row appears.
     */
    public void addItem(HlsStream item) {
        items.add(item);
    }

    private boolean selectMode = false;
    /**
     * Highest number handed out so far; freed numbers in selectedOrders are reused before this
     * grows.
     */
    public int selectionOrder = 0;
    /**
     * Numbers freed by deselection, kept sorted so the smallest is reused first.
     */
    private final ArrayList<Integer>selectedOrders;

    public void toggleSelectMode() {
        selectMode = !selectMode;
        for(int i = 0; i < items.size(); i++) {
            HlsStream d = items.get(i);
            // Entering select mode selects each unselected item in list order: with nothing
            // selected, three items get 1, 2 and 3, while already selected items keep their
            // numbers.
            if(selectMode) {
                if(d.getBufferCount() == 0) toggleSelection(i);
            } else {
                d.setBufferCount(0);
            }
        }
        // Leaving select mode resets the counter and free list along with every item's count, so
        // numbering restarts at 1.
        if(!selectMode) {
            selectionOrder = 0;
            selectedOrders.clear();
        }
        notifyDataSetChanged();
    }

    public HlsStream getItem(int position) {
        return items.get(position);
    }

    public ArrayList<HlsStream> getSelectedItems() {
        ArrayList<HlsStream> selectedList = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).getBufferCount() > 0)
                selectedList.add(items.get(i));
        }
        // An ascending sort by number returns items in the order they were picked, e.g. counts 3,
        // 1, 2 come back as 1, 2, 3.
        Collections.sort(selectedList, (i1, i2) -> {
            if(i1.getBufferCount() < i2.getBufferCount()) return -1;
            else if(i1.getBufferCount() > i2.getBufferCount()) return 1;
            return 0;
        });
        return selectedList;
    }

    @Override
    public void onBindViewHolder(DownloadViewHolder holder, int position) {
        HlsStream item = getItem(position);
        // Rows are recycled, so each branch resets what the other sets: a thumbnail clears the
        // tile and its text, and no thumbnail shows the upper-case extension on a colored tile.
        if(item.getThumbnail() != null) {
            holder.thumbnail.setImageBitmap(item.getThumbnail());
            holder.selectionOverlay.setBackground(null);
            holder.sizeText.setText(null);
        } else {
            holder.thumbnail.setImageBitmap(null);
            String extT = item.getExtension().toUpperCase();
            holder.sizeText.setText("." + extT);
            holder.selectionOverlay.setBackground(createIconDrawable(item.getExtension().toLowerCase()));
        }
        // With no extension, the whole file name is the title and there is no subtitle.
        if(item.getExtension().isEmpty()) {
            holder.subtitleText.setText(null);
            holder.titleText.setText(item.getFileName());
        } else {
            holder.subtitleText.setText("." + item.getExtension());
            String fileName = item.getFileName();
            // The name is shown without its extension; a name without a dot is shown whole.
            int dot = fileName.lastIndexOf(".");
            holder.titleText.setText(dot > -1 ? fileName.substring(0, dot) : fileName);
        }
        holder.iconView.setBackground(layer);
        // A positive thumbnail size is shown as a number followed by "p", e.g. 720 gives "720p";
        // otherwise sessionStore formats the estimated size.
        if(item.getThumbnailSize() > 0) {
            holder.percentText.setText(String.format(Locale.ENGLISH, "%dp", item.getThumbnailSize()));
        } else {
            holder.percentText.setText(MainActivity.sessionStore.formatSize(item.getEstimatedSize()));
        }
        // The badge shows the selection number only for selected rows; GONE also removes it from
        // the layout.
        if (item.getBufferCount() > 0) {
            holder.statusText.setText(String.format(LocaleUtils.locale, "%d", item.getBufferCount()));
            holder.statusText.setVisibility(View.VISIBLE);
        } else {
            holder.statusText.setVisibility(View.GONE);
        }
        holder.menuButton.setOnClickListener(v -> {
            try {
                // The position is read at click time rather than at bind time, so the listener
                // stays correct after rows shift without a rebind.
                f.playVideo(holder.getAdapterPosition());
            } catch (MalformedURLException ignored) {}
        });
    }

    @Override
    public DownloadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        DownloadViewHolder downloadViewHolder = new DownloadViewHolder(HistoryItemBinding.inflate(LayoutInflater.from(c), parent, false));
        GeneralUtils.applyTypefaceToTextViews(downloadViewHolder.itemView);
        return downloadViewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * As with addItem, the caller must notify the adapter afterwards.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Returns true if the item is now selected and false if it was deselected; the row is not
     * refreshed here.
     */
    public boolean toggleSelection(final int position) {
        final HlsStream item = getItem(position);
        final int s = item.getBufferCount();
        // Deselecting sets the count back to zero, puts the freed number in the free list and
        // turns select mode off.
        if(s > 0) {
            selectMode = false;
            item.setBufferCount(0);
            selectedOrders.add(s);
            Collections.sort(selectedOrders);
            return false;
        } else {
            // Selecting reuses the smallest freed number: with A=1, B=2 and C=3, deselecting B
            // frees 2, so the next pick gets 2 and the one after gets 4.
            for(int i = 0; i < selectedOrders.size(); i++) {
                if(selectedOrders.get(i) > 0) {
                    item.setBufferCount(selectedOrders.get(i));
                    selectedOrders.remove(i);
                    return true;
                }
            }
            // The pre-increment makes the first number handed out 1.
            item.setBufferCount(++selectionOrder);
            return true;
        }
    }
}
