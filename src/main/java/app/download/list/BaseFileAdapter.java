/*
 * Shared RecyclerView adapter base for the file lists. It owns the row list and the flags that
 * track background work, while subclasses supply opening, menus and the actual loading. A load
 * calls beginScan to clear the rows, then fills them and reports progress through setProcessing or
 * setBusy. isLoading and isCancelled let the loader and the UI check that state. Selection is
 * stored on each row rather than in the adapter, so the selected list is rebuilt on every request.
 */
package app.download.list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;

import java.io.File;
import java.util.ArrayList;

import app.shared.AppUtils;

/**
 * Common part of the locker's two lists (stored downloads and the folder browser): the rows, the
 * selection mode and the state of a background load or batch job.
 */
public abstract class BaseFileAdapter extends RecyclerView.Adapter<FileViewHolder> {
    protected final Activity baseActivity;
    protected final ProgressBar progressBar;
    protected final AppUtils appUtils;
    /** Rows per page for lists loaded in pages; 0 loads everything at once. */
    protected int pageSize = 0;
    /**
     * getAllItems returns this same list, so changes made through it reach the adapter without
     * notifying it.
     */
    protected final ArrayList<DownloadRow> itemList = new ArrayList<>();
    protected int itemMargin;
    /**
     * busy marks a batch job, loading marks a background scan, and cancelled asks either one to
     * stop.
     */
    private boolean selectionMode, busy, processing, cancelled, loading;

    protected BaseFileAdapter(Activity activity, ProgressBar progressBar, AppUtils appUtils) {
        this.baseActivity = activity;
        this.progressBar = progressBar;
        this.appUtils = appUtils;
    }

    /**
     * Out-of-range positions give null instead of throwing.
     */
    public DownloadRow getItem(int position) {
        return position >= 0 && position < itemList.size() ? itemList.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

    /** Download id of the row at position, 0 for none. */
    public int getDownloadId(int position) {
        DownloadRow row = getItem(position);
        return row == null ? 0 : row.getDownloadId();
    }

    /**
     * None of the add, remove or clear methods notify the adapter; callers must trigger the redraw
     * themselves.
     */
    public void addItem(DownloadRow row) {
        itemList.add(row);
    }

    public void clearItems() {
        itemList.clear();
    }

    public void removeItem(DownloadRow row) {
        itemList.remove(row);
    }

    public void removeAt(int position) {
        if (position >= 0 && position < itemList.size()) itemList.remove(position);
    }

    public int indexOf(DownloadRow row) {
        return itemList.indexOf(row);
    }

    public ArrayList<DownloadRow> getAllItems() {
        return itemList;
    }

    /**
     * Builds a new list on each call by scanning every row's flag, keeping list order.
     */
    public ArrayList<DownloadRow> getSelectedItems() {
        ArrayList<DownloadRow> selected = new ArrayList<>();
        for (DownloadRow row : itemList) if (row.isSelected()) selected.add(row);
        return selected;
    }

    public void toggleSelection(int position) {
        DownloadRow row = getItem(position);
        if (row == null) return;
        row.setSelected(!row.isSelected());
        // Only this one row is redrawn.
        notifyItemChanged(position);
    }

    /** Selects every row, or clears the selection when every row is already selected. */
    public void selectAll() {
        // all starts false for an empty list. With 3 rows of which 2 are selected, all ends false
        // and every row becomes selected; with 3 of 3 selected, every row is cleared.
        boolean all = !itemList.isEmpty();
        for (DownloadRow row : itemList) all &= row.isSelected();
        for (DownloadRow row : itemList) row.setSelected(!all);
        notifyDataSetChanged();
    }

    public void clearOtherSelections(boolean notify) {
        for (int i = 0; i < itemList.size(); i++) {
            DownloadRow row = itemList.get(i);
            if (row.isSelected()) {
                row.setSelected(false);
                // Passing false lets a caller that redraws everything afterwards, such as
                // setSelectionMode, skip the per-row updates.
                if (notify) notifyItemChanged(i);
            }
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        // Leaving selection mode clears every selection without per-row notifies, since a full
        // redraw follows.
        if (!selectionMode) clearOtherSelections(false);
        // The subclass hook runs before the redraw.
        onSelectionChanged(selectionMode);
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    public void onSelectionChanged(boolean selectionMode) {
    }

    /** True for the stored-download list, false for the folder browser. */
    public boolean isSelectable() {
        return false;
    }

    public void setGridMode(boolean gridMode) {
    }

    /** Starts listing folder; rows arrive later through the owner's handler. */
    public void openFolder(File folder, String mimeType, int sortOrder) {
        // The base implementation only calls beginScan and lists nothing.
        beginScan();
    }

    public void scanFiltered(File folder, String[] mimeTypes) {
    }

    public void search(String query, String mimeType, int sortOrder) {
    }

    public void loadFolderPage(String mimeType, int sortOrder) {
    }

    public void loadSearchPage(String query, String mimeType, int sortOrder) {
    }

    /** Clears the rows and marks a load as running. */
    public void beginScan() {
        // Clears any earlier cancel, so the new load is not stopped at once.
        cancelled = false;
        loading = true;
        clearItems();
        notifyDataSetChanged();
    }

    public void loadThumbnail(RequestManager glide, DownloadRow row, int position) {
        row.loadThumbnail(glide, this, position);
    }

    public abstract void openItem(int position, boolean option, boolean last);

    public abstract void showMenu(ArrayList<DownloadRow> rows, View anchor);

    public void showMenu(DownloadRow row, View anchor) {
        ArrayList<DownloadRow> rows = new ArrayList<>();
        rows.add(row);
        showMenu(rows, anchor);
    }

    /** Opens the file in another app. */
    public void openFile(DownloadRow row) {
        if (row == null) return;
        String location = row.getPath() != null ? row.getPath() : row.getUrl();
        if (location == null) return;
        Uri uri;
        if (location.startsWith("content:")) {
            uri = Uri.parse(location);
        } else {
            // The path is used first and the URL is the fallback. content: strings are parsed as
            // they are, and plain paths are shared through the FileProvider with authority package
            // name + ".provider".
            uri = FileProvider.getUriForFile(baseActivity, baseActivity.getPackageName() + ".provider", new File(location));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, row.getMimeType().isEmpty() ? "*/*" : row.getMimeType());
        // The receiving app gets temporary read access to the URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // If no app can handle the intent, ActivityNotFoundException is ignored and nothing
            // happens.
            baseActivity.startActivity(Intent.createChooser(intent, row.getName()));
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public void retryItem(DownloadRow row) {
    }

    public void updateItem(DownloadRow row) {
        int position = indexOf(row);
        // indexOf gives -1 when the row is not in the list, and then nothing is redrawn.
        if (position > -1) notifyItemChanged(position);
    }

    public void refreshItem(int position) {
        if (position > -1) notifyItemChanged(position);
    }

    /** Round-cornered label background; its colour follows the extension. */
    public Drawable getExtensionDrawable(String extension) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(8f);
        // The hash is masked to a non-negative value before taking it modulo 360. The same
        // extension therefore always gets the same hue in 0..359, and null gets hue 0.
        float hue = ((extension == null ? 0 : extension.hashCode()) & 0x7fffffff) % 360;
        drawable.setColor(Color.HSVToColor(new float[]{hue, 0.5f, 0.75f}));
        return drawable;
    }

    public boolean usesPaging() {
        // The default pageSize of 0 means no paging.
        return pageSize > 0;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        // Starting a batch clears any earlier cancel.
        if (busy) cancelled = false;
    }

    public boolean isBusy() {
        return busy;
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
        // Both flags are set together, so isLoading follows the processing state.
        loading = processing;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isLoading() {
        // True during either a scan or a batch job.
        return loading || busy;
    }

    public void cancelLoading(boolean cancel) {
        cancelled = cancel;
        // Cancelling also ends loading, leaving isLoading to depend on busy alone.
        // cancelLoading(false) clears the cancel flag but leaves loading unchanged.
        if (cancel) loading = false;
    }
}
