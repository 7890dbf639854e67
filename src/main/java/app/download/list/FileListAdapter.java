/*
 * Lists the files of one folder for the locker screen and binds them as list or grid rows.
 * openFolder picks a sort order and scans the folder on RequestHeaderCache.executor; each accepted
 * file becomes a DownloadRow and is posted to activity.uiHandler with what 1. search filters a
 * snapshot of the loaded rows the same way, and deleteFiles removes files in the background,
 * reporting progress and the final count through the handler field, which runs on the main looper.
 * getItemViewType and onCreateViewHolder share a bit-coded view type, so holders are built once
 * per layout and directory/checkbox shape and then only refreshed by the bind methods.
 */
package app.download.list;

import app.settings.BrowserDataCleaner;

import app.ui2.DialogItemView;

import app.shared.BitmapUtils;
import app.shared.AppUtils;
import app.shared.PageTools;
import app.shared.GeneralUtils;

import app.ui.Settings;

import ui.binding.ItemGridBinding;
import ui.binding.ItemListBinding;

import download.DownloadFile;

import com.bumptech.glide.RequestManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.VideoPlayerActivity;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class FileListAdapter extends BaseFileAdapter {
    /**
     * Search snapshot of the full loaded list; null until the first search after openFolder.
     */
    private ArrayList<DownloadRow> items;
    private boolean gridMode = false;
    private LockerActivity activity;
    /**
     * Taken from activity.isUploadMode(); when true, directories are always listed regardless of
     * filter and never show as selectable.
     */
    private boolean restricted;
    /**
     * One drawable instance shared by every grid holder's title background.
     */
    private GradientDrawable shadowDrawable;
    /**
     * Delegates to the private constructor for the base-class wiring, then keeps the
     * LockerActivity because later code needs its handler, inflater, settings and mime filter.
     */
    public FileListAdapter(LockerActivity activity) {
        this(activity, activity.getProgressBar(), activity.getSettings());
        this.activity = activity;
        restricted = activity.isUploadMode();
        // Gradient runs from black at the bottom to a theme color resource at the top; alpha 230
        // of 255 keeps it slightly see-through.
        shadowDrawable = new GradientDrawable(
                GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.BLACK, ContextCompat.getColor(activity, 2131099770)});
        shadowDrawable.setShape(GradientDrawable.RECTANGLE);
        shadowDrawable.setAlpha(230);
    }
    private FileListAdapter(Activity activity, ProgressBar progressBar, AppUtils appUtils) {
        super(activity, progressBar, appUtils);
    }

    private void bindListItem(@NonNull FileViewHolder holder, final int position) {
        DownloadRow item = getItem(position);
        if(item == null) return;
        // Directories in restricted mode keep the plain ripple background even in selection mode,
        // matching getItemViewType, which gives them no checkbox.
        if(!isSelectionMode() || (restricted && item.isDirectory())) {
            holder.itemView.setBackgroundResource(appUtils.getThemeResourceId(android.R.attr.selectableItemBackground));
        } else {
            holder.checkBox.setChecked(item.isSelected());
            if (item.isSelected()) {
                holder.itemView.setBackgroundColor(appUtils.getThemeData(2130968792));
            } else {
                holder.itemView.setBackgroundResource(appUtils.getThemeResourceId(android.R.attr.selectableItemBackground));
            }
        }
        // Rows store name and extension apart (see populateItem), so "report" with "pdf" is shown
        // as "report.pdf"; directories have an empty extension and show the bare name.
        String ext = item.getExtension();
        if(!ext.isEmpty()) {
            String extent = item.getName() + "." + ext;
            holder.nameText.setText(extent);
        }
        else
            holder.nameText.setText(item.getName());
        Bitmap bm = item.getThumbnail();
        if(bm != null) {
            // Holders are recycled, so each branch undoes what the other branch may have set: the
            // extension badge is hidden when a thumbnail exists and the thumbnail is hidden
            // otherwise.
            if(holder.extensionText.getVisibility() == ImageView.VISIBLE) {
                holder.extensionText.setBackground(null);
                holder.extensionText.setVisibility(ImageView.GONE);
            }
            if(BitmapUtils.needsSoftwareLayer(bm.getWidth(), bm.getHeight())) {
                holder.thumbnailView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            holder.thumbnailView.setImageBitmap(bm);
            if(holder.thumbnailView.getVisibility() == ImageView.GONE) {
                holder.thumbnailView.setVisibility(ImageView.VISIBLE);
            }
            holder.infoText.setText(appUtils.formatSize(item.getFileSize()));
        }
        else if (!item.isDirectory()) {
            if(holder.thumbnailView.getVisibility() == ImageView.VISIBLE) {
                holder.thumbnailView.setImageBitmap(null);
                holder.thumbnailView.setVisibility(ImageView.GONE);
            }
            holder.extensionText.setText(ext.toUpperCase());
            holder.extensionText.setBackground(getExtensionDrawable(ext.toLowerCase()));
            if(holder.extensionText.getVisibility() == ImageView.GONE) {
                holder.extensionText.setVisibility(ImageView.VISIBLE);
            }
            holder.infoText.setText(appUtils.formatSize(item.getFileSize()));
        } else {
            // For directories the size field holds the child count set in populateItem, not bytes,
            // so it is shown as a number.
            holder.infoText.setText(PageTools.formatNumber((int) item.getSize()));
        }
        // Alpha must be reset explicitly because a recycled holder may still carry 0.4 from a
        // dimmed row.
        if(item.isDimmed()) {
            holder.itemView.setAlpha(0.4f);
        } else if(holder.itemView.getAlpha() != 1.0f) {
            holder.itemView.setAlpha(1.0f);
        }
    }

    /**
     * Sort option 3: largest files first, each passed through scanFile with the single mime
     * filter.
     */
    private void scanBySize(File folder, String mimeFilter) {
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new SizeDescComparator());
            for (File f : files) scanFile(f, mimeFilter);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
        if (gridMode) bindGridItem(holder, position);
        else bindListItem(holder, position);
    }

    private static final class SizeDescComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(b.length(), a.length());
        }
    }

    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
        FileViewHolder holder;
        if (gridMode) {
            holder = new FileViewHolder(ItemGridBinding.inflate(
                    activity.getLayoutInflater(), parent, false));
        } else {
            holder = new FileViewHolder(ItemListBinding.inflate(
                    activity.getLayoutInflater(), parent, false));
        }
        GeneralUtils.applyTypefaceToTextViews(holder.itemView);
        // View type bit 2 marks a directory: the badge gets the "zip" extension drawable and the
        // thumbnail is hidden, INVISIBLE in grid so the cell keeps its size, GONE in list.
        if ((type & 2) == 2) {
            holder.extensionText.setBackground(getExtensionDrawable("zip"));
            holder.extensionText.setVisibility(ImageView.VISIBLE);
            if(gridMode) {
                holder.thumbnailView.setVisibility(ImageView.INVISIBLE);
            } else {
                holder.thumbnailView.setVisibility(ImageView.GONE);
            }
        }
        // Bit 4 marks selection mode for a selectable row; the checkbox is only ever made visible
        // here, so a change of selection mode relies on a new view type to get a fresh holder.
        if((type & 4) == 4) {
            holder.checkBox.setVisibility(CheckBox.VISIBLE);
        }
        return holder;
    }

    private void scanByName(File folder, String mimeFilter) {
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new NameComparator());
            for (File f : files) scanFile(f, mimeFilter);
        }
    }

    public static final class NameComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return a.getName().compareToIgnoreCase(b.getName());
        }
    }

    /**
     * Fills a row from a file and returns false for files whose extension is "dat", so callers
     * drop them. Directories get their child count as size (left unset when listFiles returns
     * null) and an empty extension; files get extension, byte length as both size and file size,
     * and are marked previewable when the row's mime type starts with image or video, except
     * "psd".
     */
    private boolean populateItem(File f, DownloadRow item) {
        String name = f.getName();
        item.setDirectory(!f.isFile());
        String ext;
        if (item.isDirectory()) {
            File[] files = f.listFiles();
            if(files != null)
                item.setSize(files.length);
            ext = "";
        } else {
            String[] splitName = GeneralUtils.splitExtension(name);
            name = splitName[0];
            ext = splitName[1];
            if(ext.equals("dat")) return false;
        }
        item.setName(name);
        item.setPath(f.getAbsolutePath());
        if(!item.isDirectory()) {
            item.setExtension(ext);
            item.setSize(f.length());
            item.setFileSize(item.getSize());
            String mime = item.getMimeType();
            if((mime.startsWith("image") || mime.startsWith("video"))
                    && !ext.equals("psd")) {
                item.setPreviewable(true);
            }
        }
        return true;
    }

    /**
     * Sort option 1: oldest modification time first.
     */
    private void scanByDateAsc(File folder, String mimeFilter) {
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new DateAscComparator());
            for (File f : files) scanFile(f, mimeFilter);
        }
    }

    private static final class DateAscComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(a.lastModified(), b.lastModified());
        }
    }

    /**
     * A null mime type is treated as empty. The "etc/" filter accepts anything not image, video,
     * audio or application, including files with no known type; an empty filter accepts all; any
     * other filter is a prefix match, so "image/" accepts "image/png".
     */
    private void scanFile(File f, String mimeFilter) {
        String mimeType = getMimeType(f);
        if (mimeType == null)
            mimeType = "";
        boolean mimeMatch;
        if (mimeFilter.equals("etc/")) {
            mimeMatch = (!mimeType.startsWith("image/")) && (!mimeType.startsWith("video/"))
                    && (!mimeType.startsWith("audio/")) && (!mimeType.startsWith("application/"));
        } else {
            mimeMatch = mimeFilter.equals("") || mimeType.startsWith(mimeFilter);
        }
        if (mimeMatch) {
            DownloadRow item = new DownloadRow();
            if (populateItem(f, item)) {
                activity.uiHandler.obtainMessage(1, item).sendToTarget();
            }
        }
    }

    /**
     * Sort option 0 path: wraps the single filter so it goes through scanFiltered and
     * addFileIfMatches rather than scanFile.
     */
    public void scanWithFilter(File folder, String mimeFilter) {
        scanFiltered(folder, new String[] {mimeFilter});
    }

    @Override
    public void showMenu(ArrayList<DownloadRow> items, View view) {
        // Scans from the end and stops as soon as both a folder and a file have been seen, since
        // only the mix matters for choosing one of three plural message resources.
        final int size = items.size();
        boolean folder = false;
        boolean file = false;
        for(int i = size-1; i >= 0; i--) {
            if(items.get(i).isDirectory()) {
                folder = true;
            } else {
                file = true;
            }
            if(folder && file) break;
        }
        String msg = activity.getResources().getQuantityString(folder && file ?
                2131755012 : file ? 2131755010 :
                2131755011,
                size, size);
        DialogItemView dialog = new DialogItemView(activity, msg);
        // Confirm hides the dialog, marks the adapter busy and shows the progress bar before the
        // background delete starts; progress and completion arrive through handler.
        dialog.setClickListeners(confirm -> {
            dialog.dismiss();
            setBusy(true);
            progressBar.setVisibility(ProgressBar.VISIBLE);
            deleteFiles(items, items.size(), null);
        }, cancel -> dialog.dismiss());
        dialog.show();
    }

    @Override
    public void openFolder(File folder, String mime, int sort) {
        super.openFolder(folder, mime, sort);
        // Clears the search snapshot so the next search works on the newly scanned rows.
        items = null;
        activity.setMimeFilter(mime);
        // Scanning runs off the main thread; rows reach the list only through activity.uiHandler.
        // Sort values other than 0 to 3 scan nothing.
        RequestHeaderCache.executor.execute(() -> {
            if (sort == 0) scanWithFilter(folder, mime);
            else if (sort == 1) scanByDateAsc(folder, mime);
            else if (sort == 2) scanByName(folder, mime);
            else if (sort == 3) scanBySize(folder, mime);
        });
    }

    /**
     * PageTools.getExtension is used here with its leading dot, hence the dotted comparisons and
     * substring(1): "clip.TS" gives ".ts" and maps to "video/MP2T", "a.png" asks MimeTypeMap for
     * "png". No extension yields null.
     */
    private String getMimeType(File f) {
        String ext = PageTools.getExtension(f.getName());
        ext = ext.toLowerCase();
        if(ext.equals(".hwp"))
            return "application/x-hwp";
        else if(ext.equals(".ts")) {
            return "video/MP2T";
        }
        else if (ext.length() > 0)
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.substring(1));
        else
            return null;
    }

    @Override
    public void openItem(int position, boolean button, boolean last) {
        DownloadRow item = getItem(position);
        // button false means a plain open. Otherwise images with a loaded thumbnail show the item
        // actions, videos open the in-app player with a file URI, and "mht" files open in
        // MainActivity.
        if(!button) {
            openFile(item);
            return;
        }
        String mime = item.getMimeType();
        if(mime.startsWith("image/") && item.getThumbnail() != null) {
            activity.showItemActions(position);
        } else if(mime.startsWith("video/")) {
            String path = item.getPath();
            File f = new File(path);
            Intent intent = new Intent(activity, VideoPlayerActivity.class);
            intent.setDataAndType(Uri.fromFile(f), mime);
            activity.startActivity(intent);
        } else if(item.getExtension().equals("mht")) {
            // The static flag is set before starting MainActivity so that activity can read it
            // when handling the intent.
            MainActivity.openLocalFile = true;
            String path = item.getPath();
            File f = new File(path);
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setData(Uri.fromFile(f));
            activity.startActivity(intent);
        } else
            openFile(item);
    }

    @Override
    public void scanFiltered(File folder, String[] filters) {
        File[] files = folder.listFiles();
        if (files != null) {
            // Arrays.sort on objects is stable, so the second sort puts directories first while
            // keeping newest-first order within directories and within files.
            Arrays.sort(files, new DateDescComparator());
            Arrays.sort(files, new DirectoriesFirstComparator());
            for (File f : files) addFileIfMatches(f, filters);
        }
    }

    public static final class DateDescComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Long.compare(b.lastModified(), a.lastModified());
        }
    }

    // Directories are ordered before files.
    private static final class DirectoriesFirstComparator implements Comparator<File> {
        @Override
        public int compare(File a, File b) {
            return Boolean.compare(!b.isFile(), !a.isFile());
        }
    }

    /**
     * Restricted mode lists every directory without checking filters. A filter starting with "."
     * is matched as a prefix of the lower-cased dotted extension, so ".mp" accepts ".mp3" and
     * ".mp4"; other filters are prefixes of the mime type. Only filters[0] being empty disables
     * filtering, and the first match adds the file once.
     */
    private void addFileIfMatches(File c, String[] filters) {
        if(restricted && !c.isFile()) {
            DownloadRow item = new DownloadRow();
            if(populateItem(c, item))
                activity.uiHandler.obtainMessage(1, item).sendToTarget();
            return;
        }
        if (!filters[0].isEmpty()) {
            for (String s : filters) {
                String checkString = s.startsWith(".")
                        ? PageTools.getExtension(c.getName()).toLowerCase()
                        : getMimeType(c);
                if (checkString != null && checkString.startsWith(s)) {
                    addItemByMime(c);
                    break;
                }
            }
        } else {
            addItemByMime(c);
        }
    }

    private void addItemByMime(File c) {
        DownloadRow item = new DownloadRow();
        if(populateItem(c, item))
            activity.uiHandler.obtainMessage(1, item).sendToTarget();
    }

    @Override
    public int getItemViewType(int position) {
        DownloadRow item = getItem(position);
        int type = gridMode ? 1 : 0;
        if(item.isDirectory()) {
            type |= 2;
        }
        if(isSelectionMode() && (!restricted || !item.isDirectory())) {
            type |= 4;
        }
        return type;
    }

    @Override
    public void search(String s, String mime, int sort) {
        // The first search snapshots the full list before clearing it. Later searches filter that
        // snapshot, not the already narrowed list. openFolder resets it to null so a new scan is
        // searched fresh.
        if(items == null)
            items = new ArrayList<>(itemList);
        // The count is read before clearItems so the removal notice covers every previously shown
        // row.
        int cnt = getItemCount();
        clearItems();
        notifyItemRangeRemoved(0, cnt);
        // The lambda captures this local, so a later openFolder setting items to null does not
        // affect a search already running.
        final ArrayList<DownloadRow> snapshot = items;
        RequestHeaderCache.executor.execute(() -> {
            int found = 0;
            for(int i = 0; i < snapshot.size(); i++) {
                DownloadRow item = snapshot.get(i);
                // Matching is case-sensitive and also checks the dotted extension, so "xt" matches
                // "notes" with extension "txt" through ".txt".
                if(item.getName().contains(s) || ("."+item.getExtension()).contains(s)) {
                    activity.uiHandler.obtainMessage(1, item).sendToTarget();
                    found++;
                }
            }
            // After all matches are posted, what 3 carries the match count in arg1; since both go
            // through the same handler, the count arrives after the rows.
            Message msg = activity.uiHandler.obtainMessage();
            msg.what = 3;
            msg.arg1 = found;
            msg.sendToTarget();
        });
    }

    private void bindGridItem(@NonNull FileViewHolder holder, int position) {
        DownloadRow item = getItem(position);
        if (item == null) return;
        // Grid cells show a separate badge when the row's selection number is above zero, and hide
        // it outside selection mode so recycled cells do not keep it.
        if(isSelectionMode()) {
            holder.checkBox.setChecked(item.isSelected());
            if(item.getSelectionNumber() > 0) {
                holder.selectionBadge.setVisibility(CheckBox.VISIBLE);
            } else {
                holder.selectionBadge.setVisibility(CheckBox.GONE);
            }
        } else {
            holder.selectionBadge.setVisibility(CheckBox.GONE);
        }
        Bitmap bm = item.getThumbnail();
        if(bm != null) {
            if(holder.extensionText.getVisibility() == ImageView.VISIBLE) {
                holder.extensionText.setBackground(null);
                holder.extensionText.setVisibility(ImageView.GONE);
            }
            if(BitmapUtils.needsSoftwareLayer(bm.getWidth(), bm.getHeight())) {
                holder.thumbnailView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            holder.thumbnailView.setImageBitmap(bm);
            if(holder.thumbnailView.getVisibility() == ImageView.INVISIBLE) {
                holder.thumbnailView.setVisibility(ImageView.VISIBLE);
            }
        } else if (!item.isDirectory()) {
            if(holder.thumbnailView.getVisibility() == ImageView.VISIBLE) {
                holder.thumbnailView.setImageBitmap(null);
                holder.thumbnailView.setVisibility(ImageView.INVISIBLE);
            }
            holder.extensionText.setText(item.getExtension().toUpperCase());
            holder.extensionText.setBackground(getExtensionDrawable(item.getExtension().toLowerCase()));
            if(holder.extensionText.getVisibility() == ImageView.GONE) {
                holder.extensionText.setVisibility(ImageView.VISIBLE);
            }
        } else {
            // In grid, directories show their child count in the extension badge instead of in
            // infoText.
            holder.extensionText.setText(String.valueOf(item.getSize()));
        }
        // Directories and files without extension clear infoText so a recycled cell does not show
        // a stale extension.
        if (item.getExtension().isEmpty()) holder.infoText.setText(null);
        else {
            String extent = "." + item.getExtension();
            holder.infoText.setText(extent);
        }
        if(item.isDimmed())
            holder.itemView.setAlpha(0.4f);
        else if(holder.itemView.getAlpha() != 1f) {
            holder.itemView.setAlpha(1f);
        }
        holder.titleBackground.setBackground(shadowDrawable);
        holder.nameText.setText(item.getName());
    }

    @Override
    public void loadThumbnail(RequestManager requestManager, DownloadRow item, int pos) {
        item.loadThumbnail(requestManager, this, pos);
    }

    @Override
    public void setGridMode(boolean mode) {
        gridMode = mode;
        // Only stores the mode and margin: 26 dp between grid cells, 12 dp in the list.
        // getItemViewType reads gridMode, so holders created afterwards use the matching layout.
        itemMargin = Settings.dpToPx(mode ? 26.0f : 12.0f);
    }

    /**
     * Deletes the first size rows on the executor, stopping early when isCancelled() turns true.
     * Directories are first passed to BrowserDataCleaner.deleteRecursively, then f.delete() is
     * tried for every row. The dir argument is not read.
     */
    public void deleteFiles(ArrayList<DownloadRow> items, int size, String dir) {
        RequestHeaderCache.executor.execute(() -> {
            int errors = 0, i;
            for (i = 0; i < size && !isCancelled(); i++) {
                DownloadRow d = items.get(i);
                File f = new File(d.getPath());
                if(d.isDirectory()) {
                    BrowserDataCleaner.deleteRecursively(f);
                }
                // One what 0 message per row: obj is the row only on success, so the handler
                // removes only deleted rows, while arg1 always advances the progress with
                // percentOf(i + 1, size).
                Message msg = handler.obtainMessage(0);
                if (f.delete()) {
                    msg.obj = d;
                    // DownloadFile.scanFile is called with the activity and the deleted file after
                    // each successful deletion.
                    DownloadFile.scanFile(activity, f);
                } else {
                    errors++;
                }
                msg.arg1 = GeneralUtils.percentOf(i + 1, size);
                msg.sendToTarget();
            }
            // i is the number of rows tried, so i - errors is the number deleted: five rows,
            // cancelled after three with one failure, reports 2.
            Message msg = handler.obtainMessage(1);
            msg.arg1 = i - errors;
            msg.sendToTarget();
        });
    }

    /**
     * Bound to the main looper so progress-bar and adapter changes from deleteFiles run on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msgObj) {
            if(msgObj.what == 0) {
                progressBar.setProgress(msgObj.arg1);
                DownloadRow item = (DownloadRow) msgObj.obj;
                if (item != null) {
                    // The position is read before removeItem because notifyItemRemoved needs the
                    // index the row had.
                    int pos = indexOf(item);
                    removeItem(item);
                    notifyItemRemoved(pos);
                    activity.updateViewerItem(item);
                }
            } else if(msgObj.what == 1) {
                // what 1 ends the delete: clears busy and selection mode, hides the progress bar
                // and shows a plural message with the deleted count.
                setBusy(false);
                setSelectionMode(false);
                progressBar.setVisibility(ProgressBar.INVISIBLE);
                appUtils.showLongMessage(activity.getResources().getQuantityString(
                        2131755017,
                        msgObj.arg1, msgObj.arg1));
            }
        }
    };
}
