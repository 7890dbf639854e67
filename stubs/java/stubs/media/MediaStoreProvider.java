// Stand-in for the device's MediaStore provider ("media" authority): Downloads rows kept as files in the public
// Download folder, where a device stores a RELATIVE_PATH=Download entry.
package stubs.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStoreProvider extends ContentProvider {
    private final Map<Long, File> files = new ConcurrentHashMap<>();
    private final Map<Long, String> mimeTypes = new ConcurrentHashMap<>();
    private final AtomicLong nextId = new AtomicLong(1);
    private File folder;

    @Override
    public boolean onCreate() {
        folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return folder.mkdirs() || folder.isDirectory();
    }

    /** Where the rows' files are kept. */
    public File getFolder() {
        return folder;
    }

    private File fileOf(Uri uri) throws FileNotFoundException {
        File f = files.get(ContentUris.parseId(uri));
        if (f == null) throw new FileNotFoundException(uri.toString());
        return f;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        File file = new File(folder, name);
        // Any existing file with this name fails here, whereas the platform MediaStore picks a
        // free name by adding a counter such as " (1)"; RELATIVE_PATH and other values are ignored
        // and every row lands in this folder.
        if (file.exists()) throw new IllegalStateException("Failed to build unique file: " + file);
        try {
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            return null;
        }
        long id = nextId.getAndIncrement();
        files.put(id, file);
        String mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        if (mime != null) mimeTypes.put(id, mime);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_MODIFIED, "last_modified", "flags"};
        MatrixCursor cursor = new MatrixCursor(projection == null ? columns : projection);
        // Other tables (such as the image thumbnails Glide asks for) have no rows here, as on a device without thumbnails.
        File f = TextUtils.isDigitsOnly(uri.getLastPathSegment()) ? files.get(ContentUris.parseId(uri)) : null;
        if (f == null) return cursor;
        Object[] all = {ContentUris.parseId(uri), f.getName(), f.getAbsolutePath(), f.length(), mimeTypes.get(ContentUris.parseId(uri)),
                f.lastModified() / 1000, f.lastModified(), 0};
        String[] names = cursor.getColumnNames();
        Object[] row = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
            for (int j = 0; j < columns.length; j++) if (columns[j].equals(names[i])) row[i] = all[j];
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        File f = files.get(id);
        String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
        if (f == null || name == null) return 0;
        File renamed = new File(folder, name);
        if (!f.renameTo(renamed)) return 0;
        files.put(id, renamed);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File f = files.remove(ContentUris.parseId(uri));
        return f != null && f.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        return mimeTypes.get(ContentUris.parseId(uri));
    }
}
