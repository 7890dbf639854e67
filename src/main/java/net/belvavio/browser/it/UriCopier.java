/*
 * Copies the content behind a URI into a ctf folder in the app cache and returns a file URI for
 * the copy. The copy is named from the provider's display name, cut to its last path segment, with
 * an extension from the MIME type when the name has none. isMhtml tests the suffix of the same
 * display-name query.
 */
package net.belvavio.browser.it;

import app.shared.PageTools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Copies content URIs into the app cache, resolving file names and
 * extensions via the ContentResolver.
 */
class UriCopier {
    private final Context context;

    UriCopier(Context context) {
        this.context = context;
    }

    private String getExtension(Uri uri) {
        String mimeType = context.getContentResolver().getType(uri);
        return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
    }

    private String resolveFileName(Uri uri) {
        // Example: a display name "report" with type application/pdf becomes "report.pdf"; no
        // usable name gives "temp_file" plus any extension.
        String fileName = baseName(queryDisplayName(uri));
        if (fileName == null) {
            String extension = getExtension(uri);
            return "temp_file" + (extension != null ? "." + extension : "");
        }
        if (!fileName.contains(".")) {
            String extension = getExtension(uri);
            return fileName + (extension != null ? "." + extension : "");
        }
        return fileName;
    }

    private static String baseName(String name) {
        if (name == null) return null;
        // Keeping only the text after the last slash and rejecting "." and ".." keeps the copy
        // inside the ctf folder; "a/b.txt" becomes "b.txt".
        String base = name.substring(name.lastIndexOf('/') + 1);
        if (base.isEmpty() || base.equals(".") || base.equals("..")) return null;
        return base;
    }

    private String queryDisplayName(Uri uri) {
        String result = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{android.provider.OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            // Only the first row is read; a missing cursor, an empty result or a missing column
            // yields null.
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    result = cursor.getString(index);
                }
            }
            cursor.close();
        }
        return result;
    }

    public Uri copyToCache(Uri sourceUri) throws IOException {
        String fileName = resolveFileName(sourceUri);
        File dir = new File(context.getCacheDir() + "/ctf/");
        // If the folder cannot be created, the folder's own URI is returned without copying.
        if (!dir.exists() && !dir.mkdirs()) return Uri.fromFile(dir);

        File destFile = new File(dir, fileName);
        // createNewFile returns false for an existing file, so that file is left as is and its URI
        // is returned without copying again. A null input stream leaves an empty file.
        if (destFile.createNewFile()) {
            destFile.deleteOnExit();
            try (OutputStream output = new FileOutputStream(destFile)) {
                InputStream input = context.getContentResolver().openInputStream(sourceUri);
                if (input != null) {
                    try (input) {
                        PageTools.copyStream(input, output);
                    }
                }
            }
        }
        return Uri.fromFile(destFile);
    }

    boolean isMhtml(Uri uri) {
        String fileName = queryDisplayName(uri);
        if (fileName == null) return false;
        // Locale.ROOT keeps lowercasing independent of the device locale.
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".mht") || lower.endsWith(".mhtml");
    }
}
