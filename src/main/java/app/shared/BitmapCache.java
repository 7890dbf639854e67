/*
 * Disk cache of bitmaps keyed by URL, built on DiskLruCache with one value file per entry and a
 * size limit given in megabytes. Each public method first maps the URL to a key with toKey, so
 * callers pass raw URLs. Bitmaps are stored as PNG through an editor that is committed only after
 * a successful compress and aborted otherwise. resolveDirectory places the cache under the app
 * files directory and, when that directory is absent, moves files in from an older cache-directory
 * location.
 */
package app.shared;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.bumptech.glide.disklrucache.DiskLruCache;

import net.belvavio.browser.it.etc.UrlUtils;

public class BitmapCache {

    /**
     * Stays null if opening fails in the constructor; get checks for that case.
     */
    private DiskLruCache diskCache;
    private final int maxSize;
    private Bitmap.CompressFormat format;
    private String directoryName;

    public BitmapCache(Context context, String directoryName, int maxMegaByte) {
        // Converts megabytes to bytes: 10 gives 10 * 1024 * 1024 = 10485760.
        this.maxSize = maxMegaByte * 1024 * 1024;
        try {
            this.directoryName = directoryName;
            File cacheDirectory = resolveDirectory(context, directoryName);
            // Opens with app version 1 and one value per entry, so every entry's data is in file
            // index 0.
            diskCache = DiskLruCache.open(cacheDirectory, 1, 1, maxSize);
            format = Bitmap.CompressFormat.PNG;
        } catch (IOException ignored) {}
    }

    /**
     * After normalising, replaces each dot, colon, slash, comma, percent sign, question mark,
     * ampersand, equals sign or Unicode space with '+', collapses runs of '+', and cuts the result
     * to 128 characters. For example, a normalised "a.com/x?y=1" becomes "a+com+x+y+1". URLs that
     * match in their first 128 mapped characters share one entry, and a null URL throws.
     */
    private String toKey(String url) {
        if (url == null) {
            throw new RuntimeException("Null url passed in");
        }
        url = UrlUtils.normalize(url);
        url = url.replaceAll("[.:/,%?&=\\p{Z}]", "+").replaceAll("[+]+", "+");
        int SIZE = 128;
        if (url.length() > SIZE) {
            url = url.substring(0, SIZE);
        }
        return url;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private File resolveDirectory(Context context, String directoryName) {
        String filesPath = context.getFilesDir() + File.separator + directoryName;
        File filesDir = new File(filesPath);
        if (!filesDir.exists()){
            String path;
            // Falls back to internal cache storage when external storage is removable and not
            // mounted, or when it has no cache directory.
            if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && Environment.isExternalStorageRemovable()
                    || context.getExternalCacheDir() == null){
                path = context.getCacheDir().getPath();
            } else {
                path = context.getExternalCacheDir().getPath();
            }
            // Move files left in the old cache location into the files directory
            File cacheDirectory = new File(path + File.separator + directoryName);
            if (cacheDirectory.exists()){
                // Files are moved only when this call creates the new directory; if mkdirs fails,
                // nothing is moved.
                if (filesDir.mkdirs()){
                    File[] files = cacheDirectory.listFiles();
                    if(files == null) return filesDir;
                    for (File file : files) {
                        File moved = new File(filesDir.getPath() + File.separator + file.getName());
                        // When rename fails, for example across storage volumes, the file is
                        // copied in 1 KB chunks and the source is deleted even if the copy threw.
                        if(!file.renameTo(moved)){
                            byte[] buf = new byte[1024];
                            int len;
                            try (InputStream in = new FileInputStream(file);
                                 OutputStream out = new FileOutputStream(moved)){
                                while ((len = in.read(buf, 0, buf.length)) != -1) {
                                    out.write(buf, 0, len);
                                }
                            } catch (IOException ignored) {}
                            file.delete();
                        }
                    }
                }
            }
        }
        return filesDir;
    }

    /**
     * Compresses into the editor's single value file through an 8 KB buffer. PNG is lossless, so
     * the quality of 100 has no effect; the method returns compress's success flag.
     */
    private boolean writeBitmap(Bitmap image, DiskLruCache.Editor editor)
            throws IOException {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(editor.getFile(0)),
                8 * 1024)) {
            return image.compress(format, 100, out);
        }
    }

    /**
     * Deletes all cached entries, then opens a fresh cache with the same directory name and size
     * limit. Any error, including a null diskCache, is swallowed.
     */
    public void reopen(Context context) {
        try {
            diskCache.delete();

            File cacheDirectory = resolveDirectory(context, directoryName);
            diskCache = DiskLruCache.open(cacheDirectory, 1, 1, maxSize);
            format = Bitmap.CompressFormat.PNG;
        } catch (Exception ignored) {}

    }

    public void close() {
        try {
            diskCache.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns false for a null or empty name and for any error, including a cache that failed to
     * open. A hit confirms only that the key exists, not that its bitmap decodes.
     */
    public boolean contains(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        DiskLruCache.Value snapshot = null;
        try {
            name = toKey(name);
            snapshot = diskCache.get(name);
            return snapshot != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Decodes the stored file back to a Bitmap. Returns null on a miss, an IO error, an unopened
     * cache or data that does not decode. Only IOException is caught, so a null name still throws
     * from toKey.
     */
    public Bitmap get(String name) {
        DiskLruCache.Value snapshot = null;
        try {
            name = toKey(name);
            if (diskCache == null) {
                return null;
            }
            snapshot = diskCache.get(name);
            if (snapshot == null) {
                return null;
            }
            // The stream is closed on every path so its file handle is released.
            try (InputStream in = new FileInputStream(snapshot.getFile(0))) {
                final BufferedInputStream buffIn =
                        new BufferedInputStream(in, 8 * 1024);
                return BitmapFactory.decodeStream(buffIn);
            }
        } catch (IOException ignore) {
        }
        return null;
    }

    /**
     * edit returns null while another edit of the same key is open, and the write is then skipped.
     * A recycled bitmap cannot be compressed, so that edit is aborted. Any exception aborts the
     * editor, so the existing entry is left as it was.
     */
    public void put(String name, Bitmap imageBitmap) {
        DiskLruCache.Editor editor = null;

        try {
            name = toKey(name);

            editor = diskCache.edit(name);
            if (editor == null) {
                return;
            }

            if (imageBitmap.isRecycled()) {
                editor.abort();
                return;
            }

            boolean success = writeBitmap(imageBitmap, editor);
            if (success) {
                diskCache.flush();
                editor.commit();
            } else {
                editor.abort();
            }
        } catch (Exception ignore) {
            try {
                if (editor != null) {
                    editor.abort();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike the other methods, an IO failure here is rethrown as an unchecked exception.
     */
    public void remove(String name) {
        try {
            name = toKey(name);
            diskCache.remove(name);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
