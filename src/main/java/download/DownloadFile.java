/*
 * Wraps one download destination and forwards its file operations to a DownloadTarget backend
 * chosen once in the constructor from the folder string. Callers first set a name, or point at an
 * existing file with setUri, which makes the backend reserve a destination. They then open
 * streams, and finally call addToDownloads so the system lists or indexes the finished file.
 * Static helpers turn a path or content URI into a DocumentFile and ask the media scanner to
 * rescan a path.
 */
package download;

import androidx.documentfile.provider.DocumentFile;
import app.shared.GeneralUtils;
import net.belvavio.browser.it.etc.UrlUtils;

import android.app.DownloadManager;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thin facade over {@link DownloadTarget}. Picks the right backend on
 * construction: an empty path selects {@link MediaStoreFile} on Android 10+
 * and {@link LegacyFile} below, a {@code content:} prefix selects
 * {@link MediaStoreFile}, anything else routes to {@link LegacyFile}.
 */
public class DownloadFile {

    /**
     * Fixed for the object's lifetime; isMediaStore reports which backend was chosen.
     */
    private final DownloadTarget target;
    /**
     * Looked up lazily in addToDownloads and cached; on Android 10+ that method returns before
     * reaching it, so it stays null there.
     */
    private DownloadManager downloadManager;

    public DownloadFile(Context context, String folder) {
        // Backends keep the application context rather than the caller's, so a stored reference
        // does not hold on to an Activity.
        Context appContext = context.getApplicationContext();
        // An empty folder means the default Downloads location: MediaStore.Downloads from Android
        // 10 onward, the public Downloads directory below that. A null folder throws here.
        if (folder.isEmpty())
            target = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new MediaStoreFile(appContext, folder)
                : new LegacyFile(appContext, folder);
        else if (folder.startsWith("content:"))
            target = new MediaStoreFile(appContext, folder);
        else
            target = new LegacyFile(appContext, folder);
    }

    // ----- static helpers -----

    public static DocumentFile toDocumentFile(Context context, String path) {
        // Anything not starting with content: is treated as a filesystem path, e.g.
        // /sdcard/Download/a.zip gives a file-backed DocumentFile.
        if (path == null) return null;
        if (path.startsWith("content:"))
            return DocumentFile.fromSingleUri(context, Uri.parse(path));
        else {
            File file = new File(path);
            return DocumentFile.fromFile(file);
        }
    }

    public static void scanFile(Context context, File f) {
        scanPath(context, f.getAbsolutePath());
    }

    public static void scanPath(Context context, String path) {
        try {
            // Scanner failures are swallowed so a rescan never breaks the caller; no completion
            // callback is registered.
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (Exception ignored) {
        }
    }

    /**
     * Registers the finished download with the system DownloadManager, or on
     * Android 10+ asks the media scanner to index it.
     */
    public void addToDownloads(Context context, String url, long length) {
        // From Android 10 the file is only handed to the media scanner, using the filesystem path
        // the backend resolves; nothing happens if that path is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String p = getPath();
            if (p != null) scanPath(context, p);
            return;
        }
        try {
            if (downloadManager == null)
                downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            if (downloadManager == null) return;
            // The file is registered as scannable with no notification; the URL formatted by
            // UrlUtils serves as the description and length as the reported size. Any exception
            // from this call is ignored.
            downloadManager.addCompletedDownload(getName(), UrlUtils.formatUrl(url, false),
                    true, getMimeType(), getPath(), length, false);
        } catch (Exception ignored) {
        }
    }

    // ----- delegation -----

    public void setName(String name) {
        // With a null content type the backend infers the MIME type from the name's extension.
        setNameAndType(name, null);
    }

    public void setNameAndType(String name, String contentType) {
        target.setNameAndType(name, contentType);
    }

    public boolean delete(Uri uri) {
        return target.delete(uri);
    }

    public void setUri(Uri uri) {
        target.setUri(uri);
    }

    public String getName() {
        return target.getName();
    }

    public FileInputStream openInputStream() throws IOException {
        return target.openInputStream();
    }

    public String getMimeType() {
        return target.getMimeType();
    }

    public FileOutputStream openOutputStream() throws IOException {
        return target.openOutputStream();
    }

    public String getUriString() {
        return target.getUriString();
    }

    public String getPath() {
        return target.getPath();
    }

    public Uri getUri() {
        return target.getUri();
    }

    public boolean isMediaStore() {
        // True for both picked SAF tree folders and the Android 10+ Downloads collection, since
        // MediaStoreFile serves both.
        return target instanceof MediaStoreFile;
    }

    public String[] rename(Uri uri, String name) {
        // The name is sanitized before either backend sees it; the backend may still change it to
        // avoid a clash with an existing file.
        name = GeneralUtils.sanitizeFileName(name);
        return target.rename(uri, name);
    }
}
