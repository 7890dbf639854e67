/*
 * Mutable model for one list row, with fields for files, stored downloads and web images, plus
 * thumbnail loading through Glide. The thumbnail source is the first present of previewUrl, the
 * local path, or an http URL with stored headers. Async loads run on a shared background executor
 * and then message the static main-thread handler, which redraws the row's position in the owning
 * adapter. The setters map null to an empty string for the extension and MIME type, so those
 * getters never return null.
 */
package app.download.list;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.Map;

import net.belvavio.browser.it.etc.RequestHeaderCache;

/**
 * One row of the file and download lists: a file or folder, a stored download, or a web image.
 */
public class DownloadRow {
    /**
     * Main-thread handler for finished background loads: what is the adapter position and obj the
     * adapter whose row changed.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        // The position is captured when the load starts; if rows moved in the meantime, whichever
        // row now sits there is redrawn.
        @Override
        public void handleMessage(Message msg) {
            // Messages whose obj is not an adapter are ignored.
            if (msg.obj instanceof RecyclerView.Adapter)
                ((RecyclerView.Adapter<?>) msg.obj).notifyItemChanged(msg.what);
        }
    };

    /**
     * extension and mimeType start as empty strings, and their setters keep them non-null.
     */
    private String name, fileName, extension = "", path, url, mimeType = "", title, statusText, previewUrl;
    private Map<String, String> headers;
    private boolean directory, selected, thumbnailLoaded, previewable, exists, fromPaging, enabled;
    private long size, fileSize, totalBytes, downloadedBytes, time;
    private int downloadId, selectionNumber, childCount;
    /**
     * An Integer, so that null can mean there is no progress value; isFinished relies on that.
     */
    private Integer progress;
    /**
     * Written on the background executor and read on the main thread after the handler message.
     */
    private Bitmap thumbnail;
    private DownloadItem downloadItem;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getExtension() { return extension; }
    public void setExtension(String extension) { this.extension = extension == null ? "" : extension; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getMimeType() { return mimeType; }
    public void setMimeType(String mimeType) { this.mimeType = mimeType == null ? "" : mimeType; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getStatusText() { return statusText; }
    public void setStatusText(String statusText) { this.statusText = statusText; }
    public void setPreviewUrl(String previewUrl) { this.previewUrl = previewUrl; }
    public Map<String, String> getHeaders() { return headers; }
    public void setHeaders(Map<String, String> headers) { this.headers = headers; }
    public boolean isDirectory() { return directory; }
    public void setDirectory(boolean directory) { this.directory = directory; }
    public boolean isSelected() { return selected; }
    public void setSelected(boolean selected) { this.selected = selected; }
    public boolean isThumbnailLoaded() { return thumbnailLoaded; }
    public void setThumbnailLoaded(boolean thumbnailLoaded) { this.thumbnailLoaded = thumbnailLoaded; }
    public boolean isPreviewable() { return previewable; }
    public void setPreviewable(boolean previewable) { this.previewable = previewable; }
    public boolean isExists() { return exists; }
    public void setExists(boolean exists) { this.exists = exists; }
    public boolean isFromPaging() { return fromPaging; }
    public void setFromPaging(boolean fromPaging) { this.fromPaging = fromPaging; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public long getTotalBytes() { return totalBytes; }
    public void setTotalBytes(long totalBytes) { this.totalBytes = totalBytes; }
    public long getDownloadedBytes() { return downloadedBytes; }
    public void setDownloadedBytes(long downloadedBytes) { this.downloadedBytes = downloadedBytes; }
    public long getTime() { return time; }
    public void setTime(long time) { this.time = time; }
    public int getDownloadId() { return downloadId; }
    public void setDownloadId(int downloadId) { this.downloadId = downloadId; }
    public int getSelectionNumber() { return selectionNumber; }
    public void setSelectionNumber(int selectionNumber) { this.selectionNumber = selectionNumber; }
    public int getChildCount() { return childCount; }
    public void setChildCount(int childCount) { this.childCount = childCount; }
    public Integer getProgress() { return progress; }
    public void setProgress(Integer progress) { this.progress = progress; }
    public Bitmap getThumbnail() { return thumbnail; }
    public void setThumbnail(Bitmap thumbnail) { this.thumbnail = thumbnail; }
    public DownloadItem getDownloadItem() { return downloadItem; }
    public void setDownloadItem(DownloadItem downloadItem) { this.downloadItem = downloadItem; }

    /**
     * A download still in progress: it has a progress value or a status line.
     */
    public boolean isFinished() { return progress == null && statusText == null; }

    /**
     * Only a finished download whose file exists can be opened.
     */
    public boolean isOpenable() { return isFinished() && exists; }

    /**
     * Hidden files (name starting with a dot) are drawn dimmed.
     */
    public boolean isDimmed() { return name != null && name.startsWith("."); }

    /**
     * The selection number badge is hidden while only one item can be chosen.
     */
    public boolean isCountHidden() { return selectionNumber <= 0; }

    /**
     * Chooses the Glide model in priority order: previewUrl, then path as a File, then a URL
     * starting with http (which includes https) that has headers, wrapped in a GlideUrl. Otherwise
     * the caller's fallback is used. For example, a row with both a path and a url loads the file,
     * and a url without headers falls through to the fallback.
     */
    private Object glideModel(Object fallback) {
        if (previewUrl != null) return previewUrl;
        if (path != null) return new File(path);
        if (url != null && headers != null && url.startsWith("http")) {
            LazyHeaders.Builder builder = new LazyHeaders.Builder();
            // Each stored header is added, so the image request carries the same headers as the
            // page request.
            for (Map.Entry<String, String> e : headers.entrySet()) builder.addHeader(e.getKey(), e.getValue());
            return new GlideUrl(url, builder.build());
        }
        return fallback;
    }

    /**
     * Loads the thumbnail synchronously; call it off the main thread.
     */
    public Bitmap loadBitmap(RequestManager glide) {
        try {
            // Blocks until Glide decodes the bitmap at its original size. Any exception, including
            // an interruption, returns null.
            return glide.asBitmap().load(glideModel(url)).submit().get();
        } catch (Exception e) {
            return null;
        }
    }

    private void loadAsync(RequestManager glide, Object model, RecyclerView.Adapter<?> adapter, int position) {
        // Set before the work starts, and left true even if the load fails.
        thumbnailLoaded = true;
        RequestHeaderCache.executor.execute(() -> {
            try {
                // Center-cropped to 270x270. If the load fails, thumbnail keeps its previous
                // value.
                thumbnail = glide.asBitmap().load(model).centerCrop().submit(270, 270).get();
            } catch (Exception ignored) {
            }
            // Sent after a failure too, so the row is redrawn either way.
            handler.obtainMessage(position, adapter).sendToTarget();
        });
    }

    public void loadThumbnail(RequestManager glide, RecyclerView.Adapter<?> adapter, int position) {
        // The url is the fallback when there is no preview, path or header-carrying URL.
        loadAsync(glide, glideModel(url), adapter, position);
    }

    public void loadContentThumbnail(RequestManager glide, RecyclerView.Adapter<?> adapter, int position) {
        // Without a preview, the url is parsed as a content Uri.
        loadAsync(glide, previewUrl != null ? previewUrl : Uri.parse(url), adapter, position);
    }

    public void loadFileThumbnail(RequestManager glide, RecyclerView.Adapter<?> adapter, int position) {
        // Without a preview, the url is used as a file path.
        loadAsync(glide, previewUrl != null ? previewUrl : new File(url), adapter, position);
    }
}
