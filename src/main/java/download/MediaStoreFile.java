package download;

import androidx.documentfile.provider.DocumentFile;
import app.shared.LocaleUtils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * MediaStore / SAF-backed destination ({@code content://}) for picked document
 * tree folders and, on Android 10+, the shared Downloads folder.
 *
 * <p>On a name collision a counter suffix is appended to the name and the
 * file creation or MediaStore.Downloads insert is retried up to 3 times.</p>
 */
public class MediaStoreFile extends DownloadTarget {

    private final ContentResolver resolver;
    /**
     * Seeded on the first collision and then incremented, so successive suffixes within one
     * instance differ.
     */
    private Integer duplicateCounter = null;

    MediaStoreFile(Context context, String directory) {
        super(context, directory);
        this.resolver = context.getContentResolver();
    }

    /**
     * Recursion runs from cnt 0 to 3, and a null from createFile is treated as a collision. Each
     * level first retries the current name, then renames once and retries. This gives at most
     * seven createFile calls and three renames before null is returned.
     */
    private DocumentFile findExisting(DocumentFile df, Integer cnt) {
        DocumentFile result = df.createFile(mimeType, name);
        if (result != null) return result;
        if (cnt < 3) {
            makeUniqueName();
            result = df.createFile(mimeType, name);
            if (result != null) return result;
            return findExisting(df, cnt + 1);
        }
        return null;
    }

    /**
     * Each attempt rewrites DISPLAY_NAME from the current name. Only an IllegalStateException
     * mentioning a unique-name failure is retried, giving at most four inserts; any other
     * IllegalStateException yields null.
     */
    private Uri insertEntry(ContentValues values, Integer cnt) {
        values.put(MediaStore.Downloads.DISPLAY_NAME, name);
        try {
            return resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        } catch (IllegalStateException e) {
            if (cnt < 3) {
                String msg = e.getMessage();
                if (msg != null && msg.contains("Failed to build unique")) {
                    makeUniqueName();
                    return insertEntry(values, cnt + 1);
                }
            }
            return null;
        }
    }

    /**
     * The suffix goes before the last dot, e.g. photo.jpg with counter 4321 becomes
     * photo_4321.jpg, and a second call works on that result to give photo_4321_4322.jpg. A name
     * without a dot gets the suffix at the end.
     */
    private void makeUniqueName() {
        String base = name;
        String ext = "";
        if (base.contains(".")) {
            base = base.substring(0, base.lastIndexOf("."));
            ext = name.substring(name.lastIndexOf("."));
        }
        if (duplicateCounter == null)
            duplicateCounter = (int) (System.currentTimeMillis() % 99999);
        name = String.format(LocaleUtils.LOCALE, "%s_%d%s", base, duplicateCounter++, ext);
    }

    /**
     * Resolve the real filesystem path of a {@code content://} download URI.
     * MediaStore URIs are looked up via {@code MediaStore.MediaColumns.DATA};
     * other URIs have their SAF tree/document id decoded into a
     * {@code /storage/...} path. Returns null on failure.
     */
    public static String resolvePath(ContentResolver resolver, Uri uri) {
        // MediaStore entries report their path in the DATA column; a missing row or any query
        // failure gives null.
        if (uri.toString().startsWith("content://media/")) {
            try (Cursor c = resolver.query(uri, null, null, null, null)) {
                if (c != null && c.moveToNext()) {
                    int index = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                    return c.getString(index);
                }
            } catch (Exception ignored) {
            }
            return null;
        }
        // SAF: map the document id (e.g. "primary:Download/test.png") to a storage path
        String rootId = DocumentsContract.getTreeDocumentId(uri);
        String documentId = DocumentsContract.getDocumentId(uri);
        if (!documentId.contains(":")) return null;
        // split keeps only the text between the first and second colon as the relative path.
        String relPath = documentId.split(":")[1];
        String path;
        if (rootId.startsWith("primary:")) {
            path = "/storage/emulated/0/" + relPath;
        } else if (rootId.startsWith("home:")) {
            // For example, a home: tree with document id home:Notes/a.txt maps to
            // /storage/emulated/0/Documents/Notes/a.txt.
            path = "/storage/emulated/0/Documents/" + relPath;
        } else {
            String extRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
            // When the external storage root itself lies under /storage/sdcard, the relative path
            // is appended to it directly; otherwise the volume id before the colon names the mount
            // under /storage.
            if (extRoot.startsWith("/storage/sdcard"))
                path = extRoot + "/" + relPath;
            else {
                // SD-card: rootId looks like "ABCD-1234:relpath"
                if (!rootId.contains(":")) return null;
                String sdId = rootId.split(":")[0];
                path = "/storage/" + sdId + "/" + relPath;
            }
        }
        return path;
    }

    /**
     * Read the {@code lastModified} (epoch ms) of {@code uri}. Handles both
     * MediaStore ({@code content://media/}) and other document URIs.
     * Returns 0 if not available.
     */
    public static long getLastModified(Context context, Uri uri) {
        // MediaStore: query the DATE_MODIFIED column (seconds)
        if (uri.toString().startsWith("content://media/")) {
            try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
                // DATE_MODIFIED holds seconds, so it is multiplied by 1000 to match the
                // milliseconds that DocumentFile.lastModified returns.
                if (c != null && c.moveToNext())
                    return c.getLong(c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)) * 1000L;
            } catch (Exception ignored) {
            }
            return 0L;
        }
        // SAF / generic ContentProvider
        DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        if (df != null) return df.lastModified();
        return 0L;
    }

    @Override
    public void setNameAndType(String name, String contentType) {
        super.setNameAndType(name, contentType);
        // A writable tree folder takes priority. An empty directory, an unusable tree or a
        // read-only one falls through to MediaStore on Android 10+; below that, uri is left
        // unchanged.
        DocumentFile base = directory.isEmpty() ? null : DocumentFile.fromTreeUri(context, Uri.parse(directory));
        if (base != null && base.canWrite()) {
            DocumentFile exist = findExisting(base, 0);
            if (exist != null) {
                // The provider may alter the requested name, so the created document's own name
                // replaces it.
                this.name = exist.getName();
                uri = exist.getUri();
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Downloads.TITLE, name);
            values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
            // DATE_ADDED is stored in seconds, hence the division of the millisecond clock.
            values.put(MediaStore.Downloads.DATE_ADDED, (int) (System.currentTimeMillis() / 1000));
            values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
            if (contentType != null) {
                values.put(MediaStore.Downloads.DOWNLOAD_URI, contentType);
            }
            uri = insertEntry(values, 0);
            if (uri != null) {
                // The name is read back from the inserted entry, since MediaStore may have made it
                // unique.
                DocumentFile df = DocumentFile.fromSingleUri(context, uri);
                if (df != null)
                    this.name = df.getName();
            }
        }
    }

    @Override
    public boolean delete(Uri uri) {
        try {
            // MediaStore rows are removed through the resolver, and the delete counts as done when
            // at least one row goes.
            if (uri.toString().startsWith("content://media/")) {
                return resolver.delete(uri, null, null) > 0;
            }
            DocumentFile f = DocumentFile.fromSingleUri(context, uri);
            if (f != null && f.delete()) {
                // The path is computed after deletion, because for SAF URIs resolvePath only
                // decodes the URI without a query; the scanner can then drop the file from its
                // index. Any exception gives false.
                String path = resolvePath(resolver, uri);
                if (path != null) DownloadFile.scanPath(context, path);
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    @Override
    public void setUri(Uri uri) {
        // If no DocumentFile can be made, uri, name and mimeType all keep their previous values.
        DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        if (df != null) {
            this.uri = df.getUri();
            this.name = df.getName();
            this.mimeType = guessMimeType(name);
        }
    }

    @Override
    public FileInputStream openInputStream() throws IOException {
        if (uri == null) throw new IOException();
        return (FileInputStream) resolver.openInputStream(uri);
    }

    @Override
    public FileOutputStream openOutputStream() throws IOException {
        if (uri == null) throw new IOException();
        // Mode wa opens for writing in append mode, matching the file backend's behaviour.
        return (FileOutputStream) resolver.openOutputStream(uri, "wa");
    }

    @Override
    public String getUriString() {
        return uri != null ? uri.toString() : null;
    }

    @Override
    public String getPath() {
        if (uri != null) {
            // May be null when the URI cannot be mapped to a path.
            return resolvePath(resolver, uri);
        }
        return null;
    }

    @Override
    public String[] rename(Uri uri, String name) {
        // MediaStore entries are renamed by updating their columns, with the MIME type re-guessed
        // from the new name and DATE_MODIFIED in seconds. The returned name is read back from the
        // provider.
        if (uri.toString().startsWith("content://media/")) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, guessMimeType(name));
            values.put(MediaStore.MediaColumns.DATE_MODIFIED, (int) (System.currentTimeMillis() / 1000));

            if (resolver.update(uri, values, null, null) > 0) {
                DocumentFile df = DocumentFile.fromSingleUri(context, uri);
                if (df != null)
                    return new String[]{df.getName(), String.valueOf(df.getUri())};
            }
        } else {
            try {
                // A SAF rename may return a different URI, and that new URI is what the result
                // reports; a FileNotFoundException gives null.
                Uri newUri = DocumentsContract.renameDocument(resolver, uri, name);
                if (newUri != null) {
                    DocumentFile df = DocumentFile.fromSingleUri(context, newUri);
                    if (df != null)
                        return new String[]{df.getName(), String.valueOf(newUri)};
                }
            } catch (FileNotFoundException ignored) {
            }
        }
        return null;
    }
}
