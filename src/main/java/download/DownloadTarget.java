package download;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Backend abstraction for a downloaded/renamable file. Two implementations exist:
 *   - LegacyFile: traditional File-based I/O for download folders given as a file path.
 *   - MediaStoreFile: ContentResolver/MediaStore-backed storage. Preferred for Android 10+ folders.
 */
public abstract class DownloadTarget {

    protected final Context context;
    protected final String directory;
    /**
     * name and mimeType stay null until setNameAndType or setUri runs. uri stays null until a
     * backend assigns it.
     */
    protected String name = null;
    protected String mimeType = null;
    protected Uri uri;

    public DownloadTarget(Context context, String directory) {
        this.context = context;
        this.directory = directory;
    }

    public abstract boolean delete(Uri uri);

    public abstract void setUri(Uri uri);

    public abstract FileInputStream openInputStream() throws IOException;

    public abstract FileOutputStream openOutputStream() throws IOException;

    public abstract String getUriString();

    public abstract String getPath();

    /** @return {new file name, new uri or path} on success, null on failure */
    public abstract String[] rename(Uri uri, String name);

    /**
     * Set the requested filename and (optionally) the source download URL.
     * Backends may append a suffix to avoid collisions.
     */
    public void setNameAndType(String name, String contentType) {
        this.name = name;
        // The type comes only from the name's extension. contentType is left to subclasses.
        this.mimeType = guessMimeType(name);
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Uri getUri() {
        return uri;
    }

    protected String guessMimeType(String nameHint) {
        String mime = null;
        if (nameHint != null && nameHint.contains(".")) {
            // Only the last extension counts, so "archive.tar.gz" gives "gz". A name without a
            // dot, or with an unknown extension, falls back to application/octet-stream.
            String ext = nameHint.substring(nameHint.lastIndexOf(".") + 1);
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        return mime == null ? "application/octet-stream" : mime;
    }
}
