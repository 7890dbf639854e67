/*
 * Shows stored download records as a paged, selectable grid and carries out per-row and batch
 * actions on them: open, pause or resume, retry, cancel, hide, delete the file, or delete both
 * file and record. Queries, counts, file deletion and service start run on
 * RequestHeaderCache.executor. Results come back as Messages: to uiHandler for progress, row
 * resets, row removal and end-of-batch notices, and to the activity's handler for each loaded row
 * (what 1) and for totals (what 3). pageOffset and totalCount are shared by paging loads, menus
 * and batch tasks, so batch work over unloaded records depends on them being current.
 */
package app.download.list;

import app.popupmenu.MenuAdapter;

import app.ui2.DialogItemView;
import app.ui2.RenameDialog;

import app.shared.BitmapUtils;
import app.shared.AppUtils;
import app.shared.GeneralUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.VideoPlayerActivity;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import ui.binding.ItemImageBinding;

import app.download.HlsStream;

import app.share.ShareMenu;

import app.ui.Settings;

import download.DownloadFile;

import androidx.documentfile.provider.DocumentFile;
import com.bumptech.glide.RequestManager;

public class DownloadListAdapter extends BaseFileAdapter {
    /**
     * Main-thread end of background work. what 8 moves the shared progress bar to arg1 percent; 2
     * drops the row in obj, if any, and shows file_removed when arg1 is 1; 1 resets the row in obj
     * to a deleted state and, when arg1 is 1, ends the batch and reports arg2 deleted files; 3
     * ends the batch and reports arg2; any other code, such as the empty 0 from a failed
     * removeItem in mode 1, shows unknown.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 8){
                progressBar.setProgress(msg.arg1);
            } else if (msg.what == 2){
                DownloadRow row = (DownloadRow) msg.obj;
                if (row != null){
                    int itemPosition = indexOf(row);
                    removeAt(itemPosition);
                    notifyItemRemoved(itemPosition);
                }
                if (msg.arg1 == 1) appUtils.showMessage(R.string.file_removed);
            } else if (msg.what == 1){
                DownloadRow row = (DownloadRow) msg.obj;
                if (row != null) {
                    // Zero bytes with no progress is what makes onBindViewHolder strike through
                    // the title and openItem report the row as deleted.
                    row.setDownloadedBytes(0);
                    row.setProgress(null);
                    row.setStatusText(null);
                    refreshItem(indexOf(row));
                    activity.updateViewerItem(row);
                }
                // Only runBatchTask's final message sets arg1 to 1, and it carries no row; the
                // per-row messages from removeItem pass mode 0 on the batch paths.
                if (msg.arg1 == 1){
                    setBusy(false);
                    setProcessing(false);
                    progressBar.setVisibility(View.INVISIBLE);
                    appUtils.showMessage(activity.getResources().getQuantityString(R.plurals.file_deleted, msg.arg2, msg.arg2));
                }
            } else if (msg.what == 3){
                appUtils.showMessage(activity.getResources().getQuantityString(R.plurals.file_deleted, msg.arg2, msg.arg2));
                setBusy(false);
                setProcessing(false);
                progressBar.setVisibility(View.INVISIBLE);
            } else {
                appUtils.showMessage(R.string.unknown);
            }
        }
    };

    /**
     * Assigned after the delegating constructor returns, because this(...) must come first; the
     * binding and action code read it.
     */
    private LockerActivity activity;
    /**
     * Database offset of the next page: it grows by 20 per non-empty page, shrinks by the rows
     * removed in confirmBatchDelete, and returns to 0 on openFolder, search and clearItems. It is
     * written from executor threads as well as the main thread.
     */
    private int pageOffset = 0;
    /**
     * Total of matching records from the last count, written on the executor; showMenu uses it to
     * size batches that reach past the loaded rows.
     */
    private int totalCount = 0;

    public DownloadListAdapter(LockerActivity activity) {
        // The activity supplies the shared progress bar and its settings object, which the base
        // class uses as its AppUtils.
        this(activity, activity.getProgressBar(), activity.getSettings());
        this.activity = activity;
    }

    private DownloadListAdapter(Activity activity, ProgressBar progressBar, AppUtils appUtils) {
        super(activity, progressBar, appUtils);
        this.pageSize = 12;
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ItemImageBinding binding = ItemImageBinding.inflate(activity.getLayoutInflater(), parent, false);
        FileViewHolder holder = new FileViewHolder(binding);
        GeneralUtils.applyTypefaceToTextViews(holder.itemView);
        // The extension label starts hidden; onBindViewHolder shows it only for rows without a
        // thumbnail.
        holder.labelView.setVisibility(View.INVISIBLE);
        // SELECT rows trade the menu button for a checkbox; getItemViewType returns SELECT for
        // every row while selection mode is on.
        if (viewType == SELECT){
            holder.menuButton.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.VISIBLE);
        } else {
            holder.itemView.setBackgroundResource(appUtils.getThemeResourceId(android.R.attr.selectableItemBackground));
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(FileViewHolder holder, int position) {
        final DownloadRow row = getItem(position);
        if (row == null) return;

        // Selected rows get the dim_button theme color and others go back to the selectable
        // background, because holders are reused.
        if (isSelectionMode()) {
            holder.checkBox.setChecked(row.isSelected());

            if (row.isSelected()){
                holder.itemView.setBackgroundColor(appUtils.getThemeData(R.attr.dim_button));
            } else {
                holder.itemView.setBackgroundResource(appUtils.getThemeResourceId(android.R.attr.selectableItemBackground));
            }
        }

        // ext must be non-null here; e.g. name clip with ext mp4 shows as clip.mp4.
        String ext = row.getExtension();
        if (!ext.isEmpty()){
            String fullName = row.getName() + "." + ext; // 확장자 추가된 전체 파일명
            holder.titleView.setText(fullName);
        } else {
            holder.titleView.setText(row.getName());
        }

        // A row with zero downloaded bytes is treated as a deleted file and its title is struck
        // through; any other size restores normal paint.
        if (row.getDownloadedBytes() == 0){
            holder.titleView.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        } else {
            holder.titleView.setPaintFlags(Paint.ANTI_ALIAS_FLAG);
        }

        Bitmap thumbnail = row.getThumbnail();

        if (thumbnail != null) {
            if (holder.labelView.getVisibility() == View.VISIBLE){
                holder.labelView.setBackground(null);
                holder.labelView.setVisibility(View.INVISIBLE);
            }

            // BitmapUtils decides from the bitmap's width and height whether the image view
            // switches to a software layer.
            if (BitmapUtils.needsSoftwareLayer(thumbnail.getWidth(), thumbnail.getHeight()))
                holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            holder.imageView.setImageBitmap(thumbnail);

            if (holder.imageView.getVisibility() == View.GONE)
                holder.imageView.setVisibility(View.VISIBLE);
        } else {
            // 썸네일 없으면 플레이스홀더 표시
            if (holder.imageView.getVisibility() == View.VISIBLE) {
                holder.imageView.setImageBitmap(null);
                holder.imageView.setVisibility(View.GONE);
            }
            // Without a thumbnail the label shows the upper-cased extension, e.g. mp4 as MP4, on a
            // background from getExtensionDrawable; an empty extension leaves a blank label.
            holder.labelView.setText(ext.toUpperCase());
            holder.labelView.setBackground(getExtensionDrawable(ext));

            if (holder.labelView.getVisibility() == View.INVISIBLE){
                holder.labelView.setVisibility(View.VISIBLE);
            }
        }

        // The subtitle shows bytes on disk, not the expected total, so a deleted row shows zero.
        holder.subtitleView.setText(appUtils.formatSize(row.getDownloadedBytes())); // 크기

        // A non-null progress marks the row as active: the bar shows it and the footer prefers the
        // status text, which showItemMenu treats as the cue to offer retry.
        Integer progress = row.getProgress(); //다운로드 관련 정보
        if (progress != null) { //다운로드 중이면
            if (holder.progressBar.getVisibility() != View.VISIBLE)
                holder.progressBar.setVisibility(View.VISIBLE); //진행 막대 표시

            holder.progressBar.setProgress(progress); //진행 상황 적용

            if (row.getStatusText() != null){
                holder.footerView.setText(row.getStatusText()); //상태 메시지
            } else if (!ext.isEmpty()){
                holder.footerView.setText(ext);
            } else {
                holder.footerView.setText(R.string.unknown_file_type);
            }
        } else { // 다운로드 중이 아니면 진행 막대 숨김
            if (holder.progressBar.getVisibility() != View.GONE)
                holder.progressBar.setVisibility(View.GONE);

            if (!ext.isEmpty()){
                holder.footerView.setText(ext); //파일 형식
            } else {
                holder.footerView.setText(R.string.unknown_file_type);
            }
        }

        // The row and the position are both resolved from the holder's current position at click
        // time.
        holder.menuButton.setOnClickListener(view -> {
            int currentPosition = holder.getAdapterPosition();
            showItemMenu(getItem(currentPosition), view, currentPosition);
        });
    }

    @Override
    public void openItem(int position, boolean appLink, boolean options) {
        DownloadRow row = getItem(position);

        if (!options && row.getProgress() != null) return;

        if (!options && row.getDownloadedBytes() == 0){
            appUtils.showLongMessage(R.string.deleted_file);
            return;
        }

        if (!appLink) {
            openFile(row);
            return;
        }

        String mime = row.getMimeType();
        String ext = row.getExtension();

        // An image without a thumbnail falls through to the later branches: svg goes to the
        // browser, other images to openFile.
        if (mime.startsWith("image/") && row.getThumbnail() != null){
            activity.showItemActions(position);
        } else if (mime.startsWith("video/")) {
            String uri = row.getUrl();
            Intent intent = new Intent(activity, VideoPlayerActivity.class);

            intent.setDataAndType(Uri.parse(uri), mime);

            activity.startActivity(intent);
        } else if (ext.equals("mht") || ext.equals("svg")) {
            // mht and svg files open in MainActivity with fromLocker set; content: URIs are parsed
            // as they are, anything else is taken as a file path and wrapped with Uri.fromFile.
            MainActivity.fromLocker = true;
            String uri = row.getUrl();
            Uri path = uri.startsWith("content:") ? Uri.parse(uri) : Uri.fromFile(new File(uri));
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setData(path);
            activity.startActivity(intent);
        } else {
            openFile(row);
        }
    }

    @Override
    public void openFolder(File file, String mimeType, int sortOrder) {
        // The total is counted and posted to the activity's handler as what 3 before the first
        // page loads in the same executor task, so the count message is queued ahead of that
        // page's rows.
        super.openFolder(file, mimeType, sortOrder);

        pageOffset = 0;

        RequestHeaderCache.executor.execute(() -> {
            totalCount = activity.taskManager.countByMimeType(mimeType); //전체 파일 수 조회

            Message msg = activity.uiHandler.obtainMessage(); //전체 파일 수 보냄
            msg.what = 3;
            msg.arg1 = totalCount;
            msg.sendToTarget();

            loadFiles(mimeType, sortOrder);
        });
    }

    @Override
    public void search(String query, String mimeType, int sortOrder) {
        pageOffset = 0;

        // The count is taken before clearItems empties the list so the removal notice covers every
        // old row; clearItems also resets pageOffset.
        int count = getItemCount();
        clearItems();
        notifyItemRangeRemoved(0, count);

        RequestHeaderCache.executor.execute(() -> {
            totalCount = activity.taskManager.countSearchResults(query, mimeType); //검색 결과 수 조회

            Message msg = activity.uiHandler.obtainMessage(); //검색 결과 수 보냄
            msg.what = 3;
            msg.arg1 = totalCount;
            msg.sendToTarget();

            loadSearchPage(query, mimeType, sortOrder);
        });
    }

    @Override
    public void loadThumbnail(RequestManager glide, DownloadRow row, int position) {
        String uriStr = row.getUrl();

        // Rows without a URL get no thumbnail; content: URIs and file paths go to separate loaders
        // on the row.
        if (uriStr == null) return;

        if (uriStr.startsWith("content:")) {
            row.loadContentThumbnail(glide, this, position);
        } else {
            row.loadFileThumbnail(glide, this, position);
        }
    }

    @Override
    public void loadFolderPage(String mimeType, int sortOrder) {
        // Loads the next page at the current pageOffset with no search text; loadSearchPage does
        // the same with the query.
        RequestHeaderCache.executor.execute(() -> {
            loadFiles(mimeType, sortOrder);
        });
    }

    @Override
    public void loadSearchPage(String query, String mimeType, int sortOrder) {
        RequestHeaderCache.executor.execute(() -> {
            addItemsFromDatabase(activity.taskManager.queryDownloads(query, mimeType, sortOrder, pageOffset));
        });
    }

    @Override
    public int getItemViewType(int position) {
        return isSelectionMode() ? SELECT : 0; //선택 모드에 체크박스 추가
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    @Override
    public void onSelectionChanged(boolean selectionMode) {

    }

    @Override
    public void clearItems() {
        super.clearItems();
        pageOffset = 0;
    }

    /**
     * Runs on the executor: it turns each record into a row, checks its file on disk and posts the
     * row to the activity's handler as what 1, then advances pageOffset and ends the loading-more
     * state.
     */
    private void addItemsFromDatabase(ArrayList<DownloadItem> items) {
        for (int i = 0; i < items.size(); i++) {
            DownloadItem p = items.get(i);

            DownloadRow row = new DownloadRow();
            row.setDownloadId(p.getDownloadId());
            row.setUrl(p.getUrl());
            // The row's actions (share, open with, rename, file info) read the stored file's URI as its path.
            row.setPath(p.getUrl());
            row.setName(p.getFileName());
            // The stored item keeps the extension in mimeType; its MIME type (localPath) is not
            // stored in the item, so it follows from the extension.
            row.setExtension(p.getMimeType());
            row.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(p.getMimeType()));
            row.setTotalBytes(p.getSizeBytes());
            setFileNameAndType(row);

            // When the stored URL does not resolve to a DocumentFile the row keeps zero bytes and
            // no progress, so it binds as deleted.
            DocumentFile file = DownloadFile.toDocumentFile(activity, p.getUrl());

            if (file != null){
                if (file.exists()){
                    row.setExists(true);
                    row.setDownloadedBytes(file.length());
                }

                // Queued records get no progress. Others do: by bytes when there are no parts,
                // e.g. 512 of 2048 bytes gives 25, or by parts, e.g. 3 of 12 gives 25.
                if (!p.isQueued())
                    row.setProgress((int)(p.getPartCount() == 0 ? (double) row.getDownloadedBytes() / p.getSizeBytes() * 100
                            : (double) p.getCompletedParts() / p.getPartCount() * 100));
            } else {
                row.setDownloadedBytes(0); //파일이 없으므로 용량을 0으로 초기화
            }

            row.setFromPaging(usesPaging());

            row.setDownloadItem(p);

            activity.uiHandler.obtainMessage(1, row).sendToTarget();
        }

        // The offset moves by 20 for each non-empty page; an empty page leaves it unchanged.
        if (!items.isEmpty()) pageOffset += 20;
        activity.setLoadingMore(false);
    }

    /**
     * Reached from the row menu's PAUSE id, labelled pause or resume. A queued record asks for a
     * file name first and then restarts from the bytes already on disk through
     * startDownloadService, which deletes the old record; an unqueued one is only cleared and
     * handed to the download handler as what 6 with its id.
     */
    private void resumeDownload(DownloadRow row, int position){
        DownloadItem p = row.getDownloadItem();

        if (p.isQueued()){
            RenameDialog renameDialog = new RenameDialog(activity, activity.filePickerLauncher);

            renameDialog.setExtension(row.getExtension());
            renameDialog.setFileInfo("." + row.getExtension(), row.getTotalBytes(), p.getPartCount() == 0);
            renameDialog.show();
            renameDialog.setOnRenameListener(row.getName(), s -> {
                HlsStream stream = new HlsStream();
                stream.setEstimatedSize(row.getTotalBytes());
                stream.setByteOffset(row.getDownloadedBytes());

                row.setStatusText(null);

                updateItem(row);

                notifyItemChanged(position);

                stream.setFileName(GeneralUtils.sanitizeFileName(s));
                stream.setLocation(Settings.getDownloadPath(activity));

                startDownloadService(stream, p, true);
            });
        } else {
            row.setStatusText(null);

            refreshItem(position);

            Handler handler = activity.getDownloadHandler();
            if (handler != null){
                Message message = handler.obtainMessage(6);
                message.arg1 = row.getDownloadId();
                message.sendToTarget();
            }
        }

    }

    /**
     * Drops the text after the last dot from the name, e.g. clip.final.mp4 becomes clip.final and
     * .nomedia becomes empty, then sets the previewable flag from the row's MIME type and
     * extension.
     */
    private void setFileNameAndType(DownloadRow row){
        String fileName = row.getName();

        int lastIndexOfDot = fileName.lastIndexOf(".");

        row.setName(lastIndexOfDot > -1 ? fileName.substring(0, lastIndexOfDot) : fileName);

        row.setPreviewable(isPreviewable(row.getMimeType(), row.getExtension()));
    }

    private void loadFiles(String mimeType, int sortOrder) {
        ArrayList<DownloadItem> items = activity.taskManager.queryDownloads("", mimeType, sortOrder, pageOffset);

        addItemsFromDatabase(items);
    }

    /**
     * Judged by MIME prefix, images other than psd and all videos are previewable; e.g. image/png
     * with png is, a psd image is not, and application/pdf is not.
     */
    public static boolean isPreviewable(String mime, String ext){
        return (mime.startsWith("image") && !ext.equals("psd")) || mime.startsWith("video");
    }


    /**
     * Builds the row's popup from its state. A status text offers retry and cancel, an active
     * progress offers pause and cancel, and a zero-byte row that still has request headers offers
     * resume under the PAUSE id. Hide and file info are always offered; finished rows also get
     * delete-file and delete, plus open or rename entries when bytes remain.
     */
    private void showItemMenu(DownloadRow row, View view, int position){
        long downloadedSize = row.getDownloadedBytes();
        DownloadItem p = row.getDownloadItem();

        MenuAdapter popupMenu = new MenuAdapter(activity);

        if (row.getStatusText() != null){
            popupMenu.addItem(RETRY, 0, R.string.retry);
            popupMenu.addItem(CANCEL, 7, android.R.string.cancel);
        } else if (row.getProgress() != null) {
            popupMenu.addItem(PAUSE, 0, R.string.pause);
            popupMenu.addItem(CANCEL, 7, android.R.string.cancel);
        } else if (downloadedSize == 0 && p.getHeaders() != null) {
            popupMenu.addItem(PAUSE, 0, R.string.resume);
        }

        popupMenu.addItem(REMOVE, 3, R.string.hide);

        if (row.isFinished()) {
            popupMenu.addItem(CHANGE, 4, R.string.delete_file);
            popupMenu.addItem(DELETE, 5, R.string.delete);

            if (downloadedSize > 0){
                if (p.isQueued()){
                    popupMenu.addItem(SHARE, 1, R.string.set_filename);
                    popupMenu.addItem(RENAME, 2, R.string.change);
                } else if (row.isOpenable()){
                    popupMenu.addItem(OPEN, 1, R.string.open);

                    if (popupMenu.findItemById(PAUSE) != null){
                        popupMenu.addItem(SHARE, 2, R.string.set_filename);
                    }
                }
            }
        }

        popupMenu.addItem(INFOS, 6, R.string.file_info);

        // Wraps the single row so share, delete, delete-file and hide reuse the batch paths with a
        // count of 1.
        final ArrayList<DownloadRow> tempRow = new ArrayList<>();

        popupMenu.setOnItemClickListener((adapter, item) -> {
            adapter.dismiss();

            int id = item.getItemId();

            if (id == PAUSE) {
                resumeDownload(row, position);
            } else if (id == OPEN) {
                // Passes options true so openItem skips its active and deleted checks; the
                // hidden-files setting decides whether the type-based viewer is used.
                openItem(position, activity.isShowHidden(), true);
            } else if (id == SHARE) {
                ShareMenu shareMenu = new ShareMenu(activity);

                tempRow.add(row);

                shareMenu.shareFiles(tempRow);
            } else if (id == RENAME) {
                activity.showRenameDialog(row);
            } else if (id == DELETE) {
                tempRow.add(row);

                confirmBatchDelete(tempRow, 1);
            } else if (id == CHANGE) {
                tempRow.add(row);

                confirmBatchAction(tempRow, 1);
            } else if (id == CANCEL){
                // Cancel and retry go to the activity by download id rather than through this
                // adapter.
                activity.cancelDownload(row.getDownloadId());
            } else if (id == RETRY){
                activity.resumeDownload(row.getDownloadId());
            } else if (id == INFOS) {
                activity.showFileInfo(row);
            } else if (id == REMOVE) {
                tempRow.add(row);

                confirmBatchRemove(tempRow, 1);
            }
        });

        popupMenu.show(view);
    }

    @Override
    public void showMenu(final ArrayList<DownloadRow> selectedItems, View view) {
        // With paging, the batch covers every matching record except the loaded rows that are not
        // selected: e.g. 100 records, 24 loaded, 4 selected gives 100 - 20 = 80. Without paging it
        // is just the selection.
        int totalCount = usesPaging() ? (this.totalCount - (getItemCount() - selectedItems.size())) : selectedItems.size();

        // A null view skips the menu and asks at once to delete the files.
        if (view == null) {
            confirmBatchAction(selectedItems, totalCount);
        } else {
            MenuAdapter popupMenu = new MenuAdapter(activity);

            popupMenu.addItem(REMOVE, 2, R.string.hide);

            if (selectedItems.size() == 1){
                DownloadRow row = selectedItems.get(0);
                if (row.getDownloadedBytes() > 0){
                    popupMenu.addItem(CHANGE, 3, R.string.delete_file);
                    popupMenu.addItem(DELETE, 4, R.string.delete);
                }
            } else {
                popupMenu.addItem(CHANGE, 3, R.string.delete_file);
                popupMenu.addItem(DELETE, 4, R.string.delete);
            }

            popupMenu.setOnItemClickListener((adapter, item) -> {
                adapter.dismiss();

                switch (item.getItemId()) {
                    case DELETE:
                        confirmBatchDelete(selectedItems, totalCount);
                        break;
                    case CHANGE:
                        confirmBatchAction(selectedItems, totalCount);
                        break;
                    case REMOVE:
                        confirmBatchRemove(selectedItems, totalCount);
                        break;
                }
            });

            popupMenu.show(view);
        }
    }

    /**
     * Asks for confirmation with the plural count, then marks the adapter busy, shows the bar and
     * runs runBatchTask with the current search word; cancel only closes the dialog.
     */
    private void confirmBatchAction(final ArrayList<DownloadRow> selectedItems, final int count){
        String confirmMessage = activity.getResources().getQuantityString(R.plurals.file_count_message, count, count);

        DialogItemView dialog = new DialogItemView(activity, confirmMessage);

        dialog.setClickListeners(d -> { //지우기
            dialog.dismiss();

            setBusy(true);
            progressBar.setVisibility(View.VISIBLE);

            String query = activity.getSearchWord();

            runBatchTask(selectedItems, count, query);
        }, d -> dialog.dismiss() //취소
        );

        dialog.show();
    }

    /**
     * Deletes the files of records past the loaded rows, reading 300 records at a time from offset
     * with the activity's filter and sort, until a read comes back empty or the task is cancelled.
     * Records stay in the database here, so the offset steps by 300. Each attempt raises progress
     * and posts what 8 with its share of total; only successful deletes add to the returned
     * deleteCount.
     */
    private int processPages(String query, int offset, int deleteCount, int progress, int total){
        while (!isCancelled()) {
            ArrayList<DownloadItem> fileItems = activity.taskManager.queryDownloadsWithLimit(query, activity.getMimeFilter(), activity.getSortOrder(), offset, 300);

            if (fileItems.isEmpty())
                break;

            offset += 300;

            int stackOffset = fileItems.size() - 1;

            for (int i = stackOffset; i >= 0; i--){
                if (isCancelled()) break;

                DownloadItem p = fileItems.get(i);

                boolean flag = new DownloadFile(activity, p.getUrl()).delete(Uri.parse(p.getUrl()));

                if (flag)
                    deleteCount++;

                progress++;

                uiHandler.obtainMessage(8, GeneralUtils.percentOf(progress, total), 8).sendToTarget();
            }
        }
        return deleteCount;
    }

    /**
     * Deletes the selected rows' files on the executor while keeping their records: removeItem
     * resets each row, then with paging processPages handles unloaded records from pageOffset, and
     * a final what 1 with arg1 1 ends the busy state and reports the count.
     */
    public void runBatchTask(final ArrayList<DownloadRow> selectedItems, final int totalCount, String query){
        RequestHeaderCache.executor.execute(() -> {
            int deleteCount = 0;
            int progress = 0;

            int stackOffset = selectedItems.size() - 1;

            for (int i = stackOffset; i >= 0; i--){
                if (isCancelled()) break;

                DownloadRow row = selectedItems.get(i);

                if (removeItem(row, 0)) deleteCount++;

                progress++;

                uiHandler.obtainMessage(8, GeneralUtils.percentOf(progress, totalCount), 0).sendToTarget();
            }

            if (usesPaging()){
                deleteCount = processPages(query, pageOffset, deleteCount, progress, totalCount);
            }

            Message message = uiHandler.obtainMessage(1);
            message.arg1 = 1;
            message.arg2 = deleteCount;
            message.sendToTarget();
        });
    }

    /**
     * Like runBatchTask, but it also deletes each record: queueItemRemoval drops it from the
     * database and posts what 2 to remove the row.
     */
    private void confirmBatchDelete(final ArrayList<DownloadRow> selectedItems, final int count){
        String confirmMessage = activity.getResources().getQuantityString(R.plurals.confirm_delete, count, count);

        DialogItemView dialog = new DialogItemView(activity, confirmMessage);

        dialog.setClickListeners(d -> { //삭제
            dialog.dismiss();

            setBusy(true);
            progressBar.setVisibility(View.VISIBLE);

            String query = activity.getSearchWord();

            RequestHeaderCache.executor.execute(() -> {
                int deleteCount = 0;
                int progress = 0;

                int stackOffset = selectedItems.size() - 1;

                for (int i = stackOffset; i >= 0; i--){
                    if (isCancelled()) break;

                    DownloadRow row = selectedItems.get(i);

                    if (removeItem(row, 0)) deleteCount++;

                    queueItemRemoval(row, 0);

                    progress++;

                    uiHandler.obtainMessage(8, GeneralUtils.percentOf(progress, count), 0).sendToTarget();
                }

                if (usesPaging()){
                    // pageOffset -= progress also lowers the shared field, since the deleted
                    // records no longer come before the unloaded ones; e.g. offset 40 after 5
                    // deletions becomes 35, and processPages and deleteDownloads both start there.
                    deleteCount = processPages(query, pageOffset -= progress, deleteCount, progress, count);

                    // Once the files are gone, database entries from the adjusted offset onward
                    // are removed in one call, unless the task was cancelled.
                    if (!isCancelled())
                        activity.taskManager.deleteDownloads(query, activity.getMimeFilter(), activity.getSortOrder(), pageOffset);
                }

                // what 3 on uiHandler ends the busy state and reports the deleted count; the
                // recount then goes to the activity's handler so its total reflects the removals.
                Message message = uiHandler.obtainMessage(3);
                message.arg1 = 1;
                message.arg2 = deleteCount;
                message.sendToTarget();

                Message msg = activity.uiHandler.obtainMessage(3);
                msg.arg1 = activity.taskManager.countSearchResults(query, activity.getMimeFilter());
                msg.sendToTarget();
            });

        }, d -> dialog.dismiss() //취소
        );

        dialog.show();
    }

    /**
     * Hides records without touching their files; the search word is read when the dialog is
     * built, not on confirm. With paging, records from pageOffset onward are deleted first, then
     * each selected row's record is removed and its row posted for removal; a final what 2 with
     * arg1 1 shows file_removed and a recount goes to the activity's handler.
     */
    private void confirmBatchRemove(final ArrayList<DownloadRow> selectedItems, final int count){
        String query = activity.getSearchWord();
        String confirmMessage = activity.getResources().getQuantityString(R.plurals.confirm_hide, count, count);

        DialogItemView dialog = new DialogItemView(activity, confirmMessage);

        dialog.setClickListeners(d -> { //지우기
            dialog.dismiss();

            RequestHeaderCache.executor.execute(() -> {
                if (usesPaging()){
                    activity.taskManager.deleteDownloads(query, activity.getMimeFilter(), activity.getSortOrder(), pageOffset);
                }

                int stackOffset = selectedItems.size() - 1;

                for (int i = stackOffset; i >= 0; i--){
                    if (isCancelled()) break;

                    queueItemRemoval(selectedItems.get(i), 0);
                }

                uiHandler.obtainMessage(2, 1, 0).sendToTarget();

                Message msg = activity.uiHandler.obtainMessage(3);
                msg.arg1 = activity.taskManager.countSearchResults(query, activity.getMimeFilter());
                msg.sendToTarget();
            });

        }, d -> dialog.dismiss() //취소
        );

        dialog.show();
    }

    /**
     * Marks the record finished, sends the download handler, if there is one, what 5 with its id,
     * then deletes the file. On success the item is flagged queued, so resumeDownload later asks
     * for a name and startDownloadService starts its error count at 0, and the row is posted as
     * what 1 with arg1 set to mode. On failure mode 1 posts an empty what 0. Returns whether the
     * file was deleted, which callers count.
     */
    public boolean removeItem(DownloadRow item, int mode) {
        activity.taskManager.markFinished(item.getDownloadId());

        Handler uiThreadHandler = activity.getDownloadHandler();
        if (uiThreadHandler != null) {
            Message msg = uiThreadHandler.obtainMessage(5);
            msg.arg1 = item.getDownloadId();
            msg.sendToTarget();
        }

        DownloadFile downloadFile = new DownloadFile(activity, item.getUrl());

        //삭제 처리
        boolean isDeleted = downloadFile.delete(Uri.parse(item.getUrl()));

        if (isDeleted){
            item.getDownloadItem().setQueued(true);

            Message msg = uiHandler.obtainMessage(1, item);
            msg.arg1 = mode;
            msg.arg2 = 1;
            msg.sendToTarget();
            return true;
        } else if (mode == 1){
            uiHandler.sendEmptyMessage(0);
        }
        return false;
    }

    @Override
    public void retryItem(DownloadRow row) {
        HlsStream stream = new HlsStream();
        stream.setEstimatedSize(row.getTotalBytes());
        stream.setByteOffset(row.getDownloadedBytes());

        DownloadItem p = row.getDownloadItem();
        stream.setRetries(p.getDownloadId());
        stream.setFileName(p.getFileName());
        stream.setChecksum(p.getUrl());
        stream.setLocation(Settings.getDownloadPath(activity));

        startDownloadService(stream, p, false);
    }

    /**
     * Deletes the record on the calling thread and posts what 2 so the row leaves the list on the
     * main thread; mode 1 also shows file_removed.
     */
    public void queueItemRemoval(DownloadRow item, int mode) {
        activity.taskManager.deleteDownload(item.getDownloadId());

        Message msg = uiHandler.obtainMessage(2, item);
        msg.arg1 = mode;
        msg.sendToTarget();
    }

    private void startDownloadService(HlsStream stream, DownloadItem p, boolean removeEntry) {
        appUtils.showCheckmark();

        RequestHeaderCache.executor.execute(() -> {
            String internalName = activity.taskManager.getAuthor(p.getDownloadId());

            if (removeEntry) activity.taskManager.deleteDownload(p.getDownloadId()); //조회한 정보 임시 보관 후 삭제함

            // The stream's URL comes from the stored referrer field, and the stream gets its own
            // copy of the stored headers.
            stream.setUrl(p.getReferrer());
            stream.setRequestHeaders(new HashMap<>(p.getHeaders()));
            stream.setPaused(Settings.isWifeSwitch());
            stream.setTitle(internalName);

            if (p.getPartCount() > 0){
                stream.parseContent(null);

                HlsStream.releasePattern();
            }

            // Queued items restart with an error count of 0; others carry their completed part
            // count into it.
            if (p.isQueued()){
                stream.setErrorCount(0);
            } else {
                stream.setErrorCount(p.getCompletedParts());
            }

            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, DownloadService.class);
            // The stream is registered through DownloadService.addTask, its return value travels
            // as the data extra, and the service is started from the application context.
            intent.putExtra("data", DownloadService.addTask(stream));

            context.startService(intent);
        });
    }

    /**
     * Popup item ids matched by the click listeners; the labels shown with them vary, e.g. PAUSE
     * serves both pause and resume.
     */
    private static final int PAUSE = 0;
    private static final int REMOVE = 2;
    private static final int CHANGE = 3;
    private static final int DELETE = 4;
    private static final int RETRY = 5;
    private static final int OPEN = 6;
    private static final int SHARE = 7;
    private static final int RENAME = 8;
    private static final int CANCEL = 9;
    private static final int INFOS = 10;

    private static final int SELECT = 1;
}
