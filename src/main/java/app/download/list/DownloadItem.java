/*
 * Record for one download, as returned by the task manager's queries and turned into JSON by
 * toJson with Gson. It carries the source URL, referrer, request headers, stored name and type,
 * byte size, part counts and a queued flag. The list adapter turns each record into a row and
 * reads the counts to work out progress.
 */
package app.download.list;

import com.google.gson.Gson;

import java.util.Map;

import net.belvavio.browser.MainActivity;

import app.history.HistoryDatabase;

public class DownloadItem {
    private int downloadId;

    private String url;
    private String referrer;
    private String fileName;
    /**
     * The list adapter reads this value as a file extension: it is copied to the row's extension
     * and passed to MimeTypeMap to derive the MIME type.
     */
    private String mimeType; //video/mp4 등
    private String extension;
    private boolean queued;

    /**
     * Transient, so Gson leaves localPath and savedName out of the toJson output.
     */
    private transient String localPath;
    private transient String savedName;

    private Map<String, String> headers;

    private long sizeBytes;

    /**
     * When partCount is above zero the adapter's progress is completedParts / partCount * 100,
     * e.g. 3 of 12 parts gives 25; with no parts it uses bytes instead.
     */
    private int partCount;
    private int completedParts;

    public String getSavedName() {
        return savedName;
    }

    public long getSizeBytes() {
        return sizeBytes;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getDownloadId() {
        return downloadId;
    }

    public int getPartCount() {
        return partCount;
    }

    public int getCompletedParts() {
        return completedParts;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getReferrer() {
        return referrer;
    }

    public boolean isQueued() {
        return queued;
    }

    public void setSavedName(String name){
        // While MainActivity.noSavedName is set the call is ignored and any earlier name stays.
        if (MainActivity.noSavedName) return;

        savedName = name;
    }

    /**
     * The int overload widens into the long field, so both setters store the same value.
     */
    public void setSizeBytes(int sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setSizeBytes(long sizeBytes) {
        this.sizeBytes = sizeBytes;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setQueued(boolean queued) {
        this.queued = queued;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setDownloadId(int downloadId) {this.downloadId = downloadId;}

    public void setPartCount(int partCount) {
        this.partCount = partCount;
    }

    public void setCompletedParts(int completedParts) {
        this.completedParts = completedParts;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String toJson() {
        Gson converter = new Gson();

        String json = converter.toJson(this);
        return HistoryDatabase.escapeQuotes(json);
    }
}
