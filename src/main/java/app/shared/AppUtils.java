/*
 * Shared helper for the browser UI. It shows snackbar messages, resolves theme attributes, formats
 * durations and byte sizes, checks for Wi-Fi, and reads and writes saved tab state under the app's
 * files/webViewHistory directory. The context is held weakly and fetched again through getContext
 * on each call, so any instance method that touches resources or files needs a live context;
 * setContext swaps it. Tab history is written as one-line Gson JSON to index-named .txt files, tab
 * bundles as marshalled Parcel bytes to .bundle files, and AnnotatedParams to stargon.pot. The
 * read methods return null or a default on failure instead of throwing.
 */
package app.shared;

import net.belvavio.browser.it.TabHistory.HistoryList;

import app.ui2.Snackbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Bundle;
import android.os.Parcel;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import app.browser.compat.AnnotatedParams;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

public class AppUtils {

    /**
     * Held weakly so this helper does not keep the context alive; get() returns null once it is
     * collected, and methods that dereference it then throw NullPointerException.
     */
    private WeakReference<Context> contextRef;
    /**
     * Created lazily by ensureSnackbar and reused for every message; it keeps the context it was
     * built with even after setContext.
     */
    private Snackbar snackbar;

    // Constructor
    public AppUtils(Context context) {
        this.contextRef = new WeakReference<>(context);
    }

    /**
     * Resolves attr against the given context's theme, following references, and returns the raw
     * data word, such as a colour value.
     */
    public static int getThemeAttrData(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Same lookup as getThemeAttrData, but returns the resource id the attribute finally points
     * to.
     */
    public static int getThemeAttrResourceId(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }

    /**
     * Sets a 2000 ms duration on each call; ensureSnackbar cancels any snackbar already showing
     * first.
     */
    public void showLongMessage(String message){
        ensureSnackbar();
        snackbar.setDuration(2000);
        snackbar.show(message);
    }

    /**
     * Formats a count of seconds as H:MM:SS, or MM:SS under an hour, with the hour unpadded. For
     * example, 3725 gives second 5, minute 2 and hour 1, so "1:02:05"; 65 gives "01:05"; 120 takes
     * the else branch and gives "02:00"; 3600 gives "1:00:00".
     */
    public String formatDuration(int duration) {
        int second = duration % 60;
        int minute = (duration / 60) % 60;
        int hour = (duration / 60) / 60;
        String str = "";
        if (second > 0) {
            if (hour > 0) str += String.format(LocaleUtils.locale, "%d:", hour);
            if (minute > 0) str += String.format(LocaleUtils.locale, "%02d:", minute);
            else str += String.format(LocaleUtils.locale, "%02d:", 0);
            str += String.format(LocaleUtils.locale, "%02d", second);
        } else {
            if (hour > 0) str = hour + String.format(LocaleUtils.locale, ":%02d:", minute) + String.format(LocaleUtils.locale, "%02d", second);
            else str= String.format(LocaleUtils.locale, "%02d:", minute) + String.format(LocaleUtils.locale, "%02d", second);
        }
        return str;
    }

    /**
     * On first use this builds the snackbar from the current context; on later calls it cancels
     * the existing one before it is shown again.
     */
    public void ensureSnackbar(){
        if (snackbar == null){
            snackbar = new Snackbar(getContext());
        }else{
            snackbar.cancel();
        }
    }

    /**
     * Picks the unit from the base-1024 logarithm and prints up to two decimals with grouping,
     * with no space before the unit. For example, 1536 gives a ratio of about 1.06, so unit index
     * 1 and "1.5KB"; 500 gives index 0 and "500bytes". Zero prints "0KB" and a negative size
     * prints the size_unknown string resource. The units array covers sizes below 1024^5.
     */
    public final String formatSize(long size) {
        String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
        StringBuilder result = new StringBuilder();
        if (size > 0) {
            double d = (double) size;
            int unitIndex = (int) Math.floor(Math.log(size) / Math.log(1024));
            String formattedSize = new DecimalFormat("#,###.##").format(d / Math.pow(1024, unitIndex));
            result.append(formattedSize).append(units[unitIndex]);
        } else if (size == 0) {
            result.append("0KB");
        } else {
            result.append(getContext().getString(R.string.size_unknown));
        }
        return result.toString();
    }

    /**
     * Parses the string as a decimal long, so non-numeric text throws NumberFormatException. It
     * then formats like formatSize but with a space before the unit, so "1536" gives "1.5 KB".
     */
    public final String formatSizeString(String str) {
        String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
        long size = Long.parseLong(str);
        StringBuilder result = new StringBuilder();
        if (size > 0) {
            double d = (double) size;
            int unitIndex = (int) Math.floor(Math.log(size) / Math.log(1024));
            String formattedSize = new DecimalFormat("#,###.##").format(d / Math.pow(1024, unitIndex));
            result.append(formattedSize).append(" ").append(units[unitIndex]);
        } else if (size == 0) {
            result.append("0KB");
        } else {
            result.append(getContext().getString(R.string.size_unknown));
        }
        return result.toString();
    }

    /**
     * Same as formatSize, except that zero and negative sizes both print "0KB", so this method
     * never reads the context.
     */
    public String formatSizeShort(long size) {
        String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
        StringBuilder result = new StringBuilder();
        if (size > 0) {
            double d = (double) size;
            int unitIndex = (int) Math.floor(Math.log(size) / Math.log(1024));
            String formattedSize = new DecimalFormat("#,###.##").format(d / Math.pow(1024, unitIndex));
            result.append(formattedSize).append(units[unitIndex]);
        } else {
            result.append("0KB");
        }
        return result.toString();
    }

    /**
     * Deletes each entry directly inside files/webViewHistory and keeps the directory itself;
     * entries that fail to delete, such as a non-empty subdirectory, are skipped without notice.
     */
    public void clearHistory() {
        String path = getContext().getFilesDir().getAbsolutePath() + "/webViewHistory";
        File history = new File(path);
        if (history.isDirectory()){
            File[] files = history.listFiles();
            if (files != null) {
                for (File fileItem : files) {
                    fileItem.delete();
                }
            }
        }
    }

    /**
     * Deletes one named file from the history directory. If the immediate delete fails, the file
     * is scheduled for deletion when the JVM exits. A null name or a missing file does nothing.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void deleteHistoryFile(String fileName) {
        if (fileName != null) {
            String destDirectory = getContext().getFilesDir().getAbsolutePath() + "/webViewHistory";
            File fileItem = new File(destDirectory, fileName);
            if (fileItem.exists()){
                if (!fileItem.delete()) fileItem.deleteOnExit();
            }
        }
    }

    public Context getContext() {
        return contextRef.get();
    }

    /**
     * Instance counterpart of getThemeAttrData that uses the held context.
     */
    public final int getThemeData(int attr) {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.data;
    }

    /**
     * Resolves the attribute to a resource id and loads that drawable through ContextCompat.
     */
    public final Drawable getThemeDrawable(int attr) {
        int resId = getThemeResourceId(attr);
        return ContextCompat.getDrawable(getContext(), resId);
    }

    public final int getThemeResourceId(int attr) {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(attr, typedValue, true);
        return typedValue.resourceId;
    }

    // Method to get history directory
    public File getHistoryDirectory() {
        // Returns files/webViewHistory and creates it with any missing parents if it is absent;
        // the result of mkdirs is not checked.
        String directoryPath = getContext().getFilesDir().getAbsolutePath() + "/webViewHistory";
        File historyDirectory = new File(directoryPath);

        // Ensure the directory exists
        if (!historyDirectory.isDirectory()) {
            historyDirectory.mkdirs();
        }

        return historyDirectory;
    }

    /**
     * Reads only the first line of stargon.pot as AnnotatedParams JSON, which matches the single
     * line writeStargonPot writes. Returns null when the file is absent, unreadable or does not
     * parse.
     */
    public AnnotatedParams readStargonPot(File historyDirectory) {
        AnnotatedParams result = null;
        File potFile = new File(historyDirectory, "stargon.pot");
        if (potFile.exists()){
            try (Reader isr = new FileReader(potFile);
                 BufferedReader br = new BufferedReader(isr)) {
                Gson converter = new Gson();
                Type typeParams = new TypeToken<AnnotatedParams>() {}.getType();
                result = converter.fromJson(br.readLine(), typeParams);
            } catch (Exception e) {
                // Ignored
            }
        }
        return result;
    }

    /**
     * Checks every network the system reports and ORs their Wi-Fi flags, so this is true if any
     * network, not only the active one, has a Wi-Fi transport. Networks whose capabilities are
     * null are skipped.
     */
    public boolean isWifiConnected() {
        ConnectivityManager connMgr =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean wifiConnected = false;
        for (Network network : connMgr.getAllNetworks()) {
            NetworkCapabilities capabilities = connMgr.getNetworkCapabilities(network);
            if (capabilities != null) {
                wifiConnected |= capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            }
        }
        return wifiConnected;
    }

    public String timestampNow() {
        // Produces the current local time as a two-digit year, month and day, an underscore, then
        // hours, minutes and seconds in 24-hour form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd_HHmmss", LocaleUtils.locale);
        return sdf.format(new Date());
    }

    /**
     * Loads a Bundle written by writeBundle, where itemHash is the file name inside the history
     * directory. Returns null for a null name, a missing or empty file, or any read or
     * unmarshalling error.
     */
    public Bundle readBundle(String itemHash) {
        Bundle result = null;
        if (itemHash == null) return null;
        File file = new File(getHistoryDirectory(), itemHash);
        if (!file.exists()) return null;
        Parcel parcel = null;
        try (FileInputStream stream = new FileInputStream(file)){
            int fileBytes = (int)file.length();
            byte[] buffer = new byte[fileBytes];
            // Only one read call fills the buffer, which is sized from the file length; if that
            // call returns 0 or -1, result stays null.
            if (stream.read(buffer) > 0) {
                parcel = Parcel.obtain();
                parcel.unmarshall(buffer, 0, fileBytes);
                // unmarshall leaves the read position at the end of the data, so it must be
                // rewound before readBundle.
                parcel.setDataPosition(0);
                result = parcel.readBundle(getClass().getClassLoader());
            }
        } catch (Exception e) {
            // Ignored
        }finally {
            // Recycled in finally so the pooled Parcel is released even when unmarshalling or
            // readBundle throws.
            if (parcel != null) parcel.recycle();
        }
        return result;
    }

    /**
     * Reads the first line of the named history file as HistoryList JSON. A null name returns
     * null, but a missing file or any read or parse failure returns a new HistoryList(null, 1, 0,
     * 0) instead.
     */
    public HistoryList readHistory(String itemHash) {
        if (itemHash == null) return null;
        File file = new File(getHistoryDirectory(), itemHash);
        try (Reader isr = new FileReader(file);
             BufferedReader br = new BufferedReader(isr)) {
            Gson converter = new Gson();
            Type typeHistoryItem = new TypeToken<HistoryList>() {}.getType();
            return converter.fromJson(br.readLine(), typeHistoryItem);
        } catch (Exception e) {
            // Ignored
        }
        return new HistoryList(null, 1, 0, 0);
    }

    /**
     * Stores the bitmap under key only when both the bitmap and the cache are non-null.
     */
    public void cacheBitmap(String key, Bitmap bitmap, BitmapCache cache) {
        if (bitmap != null && cache != null){
            cache.put(key, bitmap);
        }
    }

    /**
     * Serialises with Gson, whose default output is one line as readHistory expects, to
     * <index>.txt in the given directory; for example, index 3 writes "3.txt" and overwrites it. A
     * null item writes nothing, and IO errors are dropped.
     */
    public void writeHistory(HistoryList item, File directory, int index) {
        if (item != null) {
            Gson converter = new Gson();
            String result = converter.toJson(item);

            try(Writer writer = new FileWriter(directory.getAbsolutePath()+"/"+index+".txt", false)) {
                writer.write(result);
            }catch (IOException e){
                // Ignored
            }
        }
    }

    /**
     * Marshals the bundle into a Parcel and writes the raw bytes to <index>.bundle; readBundle
     * unmarshals the same bytes. The stream is opened in truncate mode before anything is written,
     * so an error, which is swallowed, leaves an empty or partial file. The inner finally recycles
     * the Parcel either way.
     */
    public void writeBundle(Bundle bundle, File directory, int index) {
        File bundleFile = new File(directory, index + ".bundle");
        try (FileOutputStream fos = new FileOutputStream(bundleFile, false)){
            Parcel p = Parcel.obtain();
            try {
                bundle.writeToParcel(p, 0);
                fos.write(p.marshall());
            } finally {
                p.recycle();
            }
        } catch (Exception e) {
            // Ignored
        }
    }

    /**
     * Writes one JSON line to stargon.pot in the directory and replaces any earlier file. Nothing
     * is written when trie is null, and IO errors are dropped.
     */
    public void writeStargonPot(File directory, int valueProvider, String[] trie) {
        if (trie != null){
            // valueProvider is stored as a string alongside MainActivity.tabCounter and trie.
            AnnotatedParams params = new AnnotatedParams(MainActivity.tabCounter, String.valueOf(valueProvider), trie);
            Gson converter = new Gson();
            String result = converter.toJson(params);
            try (Writer writer = new FileWriter(directory.getAbsolutePath() + "/stargon.pot", false)) {
                writer.write(result);
                writer.flush();
            } catch (IOException e) {
                // Ignored
            }
        }
    }

    /**
     * Shows a check-mark glyph with the long duration.
     */
    public void showCheckmark() {
        showLongMessage("✓");
    }

    /**
     * Replaces only the weak reference; an existing snackbar is not rebuilt.
     */
    public void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Looks up the string resource with the current context and shows it without setting a
     * duration.
     */
    public void showMessage(int string_id) {
        showMessage(getContext().getString(string_id));
    }

    public void showMessage(String message){
        ensureSnackbar();
        snackbar.show(message);
    }

    public void showLongMessage(int string_id) {
        showLongMessage(getContext().getString(string_id));
    }

}
