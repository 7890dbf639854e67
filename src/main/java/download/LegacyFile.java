/*
 * Stores a download as a plain file, either in a given folder path or, for an empty folder, in the
 * public Downloads directory. setNameAndType picks a name not already present there and fixes the
 * file, its absolute path and a file URI; the stream, path and URI getters then read that state.
 * setUri instead adopts an existing file whose path is carried as the URI's string form, and
 * delete and rename read their URI argument the same way.
 */
package download;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Traditional File-based destination. Used for:
 *   - Android < 10 when no download folder is set
 *   - Folders given as a plain file path (non-content://)
 */
public class LegacyFile extends DownloadTarget {

    /**
     * Null until setNameAndType or setUri runs; both stream openers throw IOException until then.
     */
    private File file;
    /**
     * Filled only by setNameAndType; setUri leaves it untouched, so getUriString keeps reporting
     * the earlier value or null.
     */
    private String absolutePath;

    LegacyFile(Context context, String directory) {
        super(context, directory);
    }

    @Override
    public void setNameAndType(String name, String contentType) {
        super.setNameAndType(name, contentType);
        int i = 1;
        String realName = null;
        String ext = null;
        File dir = "".equals(directory)
                ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : new File(directory);
        // Probing repeats until a free name is found, e.g. with report.pdf and report (1).pdf
        // present the loop yields report (2).pdf; a name without an extension gets no trailing
        // dot.
        while (new File(dir, this.name).exists()) {
            // Base and extension are split once from the requested name, so counters replace each
            // other instead of stacking.
            if (realName == null) {
                String[] splits = GeneralUtils.splitExtension(this.name);
                realName = splits[0];
                ext = splits[1].isEmpty() ? "" : "." + splits[1];
            }
            this.name = String.format(LocaleUtils.LOCALE, "%s (%d)%s", realName, i++, ext);
        }
        file = new File(dir, this.name);
        absolutePath = file.getAbsolutePath();
        uri = Uri.fromFile(file);
    }

    @Override
    public boolean delete(Uri uri) {
        // The URI string is used directly as a path, so it must hold a plain filesystem path;
        // after a successful delete the media scanner is told to drop the entry.
        File f = new File(uri.toString());
        if (f.delete()) {
            DownloadFile.scanFile(context, f);
            return true;
        }
        return false;
    }

    @Override
    public void setUri(Uri uri) {
        File f = new File(uri.toString());
        this.file = f;
        this.name = f.getName();
        this.uri = uri;
        // The MIME type is re-guessed only for an existing regular file; otherwise the previous
        // value stays.
        if (f.isFile())
            this.mimeType = guessMimeType(name);
    }

    @Override
    public FileInputStream openInputStream() throws IOException {
        if (file == null) throw new IOException();
        return new FileInputStream(file);
    }

    @Override
    public FileOutputStream openOutputStream() throws IOException {
        if (file == null) throw new IOException();
        // Opens in append mode, so written bytes follow whatever the file already holds.
        return new FileOutputStream(file, true);
    }

    @Override
    public String getUriString() {
        return absolutePath;
    }

    @Override
    public String getPath() {
        return uri != null ? uri.getPath() : null;
    }

    @Override
    public String[] rename(Uri uri, String name) {
        File f = new File(String.valueOf(uri));
        File dir = f.getParentFile();
        if (dir != null) {
            // The new file stays in the original's folder; the result is null when the path has no
            // parent or renameTo fails.
            String u = GeneralUtils.uniqueFileName(dir.getAbsolutePath(), name);
            File file = new File(dir, u);
            if (f.renameTo(file)) {
                String newPath = file.getAbsolutePath();
                return new String[]{u, newPath};
            }
        }
        return null;
    }
}
