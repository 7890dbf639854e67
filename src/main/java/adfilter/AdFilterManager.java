/*
 * Keeps ad-blocking filter lists as files in an "ad_filter" folder under the app's files
 * directory, each named "_" plus the hash code of its key (an HTTP URL, a content URI string or
 * the user-rules key). The rules (key, title, enabled flag) are held in memory, saved as one JSON
 * line, and loaded at construction, with defaults from resources when none are saved.
 * prepareActive fills the active file list and the stale list. updateAll re-downloads stale lists
 * in the background, and openCombinedStream chains the active files for a reader. Downloads drop
 * blank and directive lines and follow include directives.
 */
package adfilter;

import app.download.HlsStream;
import app.download.list.DownloadRow;
import app.settings.BrowserDataCleaner;
import app.shared.ContentDispositionParser;
import app.shared.LocaleUtils;
import app.shared.PageTools;
import app.ui2.ProgressItemView;

import android.content.Context;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.documentfile.provider.DocumentFile;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.belvavio.browser.R;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

public class AdFilterManager {
    private final Context context;
    private final String baseDir;
    /**
     * Every known rule in insertion order; save() persists exactly this list, so each add or
     * remove here is followed by save().
     */
    private final List<Rule> filters;
    /**
     * Cache files of enabled rules, filled only by prepareActive, or replaced by the single
     * bundled list through resetFileList.
     */
    private final List<File> activeFiles;
    /**
     * Enabled HTTP rules whose cache file is older than the cache period; only updateAll reads
     * this list.
     */
    private final List<Rule> staleFilters;
    /**
     * File in the filter folder that copyDefaultList writes the bundled asset to and that
     * resetFileList makes the only active file.
     */
    private final String listFileName = "_1042511992";
    private final String stargonTitle;
    /**
     * Reset at the start of each downloadFilter and checked after every buffer it writes.
     */
    private boolean cancelled;

    /**
     * load() runs last because it needs context and the empty rule list, and it creates the filter
     * folder if missing.
     */
    public AdFilterManager(Context context) {
        this.context = context;
        baseDir = context.getFilesDir().toString();
        stargonTitle = context.getString(R.string.stealth_title);
        filters = new ArrayList<>();
        activeFiles = new ArrayList<>();
        staleFilters = new ArrayList<>();
        load();
    }

    /**
     * Files missing on disk are skipped; with none left it returns an empty stream, so callers
     * never get null. Three files A, B, C become Sequence(Sequence(A, B), C), read in list order.
     */
    public InputStream openCombinedStream() throws FileNotFoundException {
        InputStream combinedInputStream = null;

        for (int i = 0, k = activeFiles.size(); i < k; i++) {
            File activeFile = activeFiles.get(i);

            if (activeFile.exists()) {
                if (combinedInputStream == null) {
                    combinedInputStream = new FileInputStream(activeFile);
                } else {
                    combinedInputStream = new SequenceInputStream(combinedInputStream, new FileInputStream(activeFile));
                }
            }
        }

        if (combinedInputStream == null) {
            combinedInputStream = new ByteArrayInputStream("".getBytes());
        }

        return combinedInputStream;
    }

    /**
     * File.lastModified gives 0 for a missing file, so an uncached list formats as the epoch in
     * the app locale.
     */
    public String formatCacheDate(String fileName) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd a h:mm", LocaleUtils.locale);
        File cachedFile = new File(baseDir+"/ad_filter/", "_" + fileName.hashCode());
        return simpleDateFormat.format(new Date(cachedFile.lastModified()));
    }

    public boolean hasCache(String filter) {
        return new File(baseDir + "/ad_filter/", "_" + filter.hashCode()).exists();
    }

    public void resetFileList() {
        activeFiles.clear();
        activeFiles.add(new File(baseDir+"/ad_filter/", listFileName));
    }

    /**
     * Memory is cleared even when deletion fails; load() then finds no saved list and writes the
     * defaults. activeFiles stays empty until prepareActive runs again.
     */
    public boolean reset() {
        filters.clear();
        activeFiles.clear();
        staleFilters.clear();
        boolean deleted = deleteListFile();
        if(deleted) load();
        return deleted;
    }

    /**
     * Overwrites the bundled list file from the "easylist" asset; copy errors are ignored.
     */
    public void copyDefaultList(Context context) {
        File ad_filter_dir = new File(baseDir+"/ad_filter/");
        if (!ad_filter_dir.exists() && !ad_filter_dir.mkdirs()) return;
        File dst = new File(ad_filter_dir, listFileName);
        try (InputStream is = context.getAssets().open("easylist")) {
            try(OutputStream os = new FileOutputStream(dst, false)) {
                PageTools.copyStream(is, os);
            }
        } catch (IOException e) {
        }
    }

    /**
     * The cache file is named after the hash of the URI string, and the rule is added with no
     * check for an existing key, so a repeated add gives a second rule.
     */
    public boolean addFromUri(DocumentFile ff, String info) {
        Uri uri = ff.getUri();
        String urlUri = uri.toString();
        File dst = new File(baseDir+"/ad_filter/", "_"+urlUri.hashCode());

        boolean mk = false;
        try(InputStream in = context.getContentResolver().openInputStream(uri)) {
            try(OutputStream os = new FileOutputStream(dst)) {
                if (in != null) {
                    PageTools.copyStream(in, os);
                    filters.add(new Rule(urlUri, info));
                    save();
                    mk = true;
                }
            }
        } catch (IOException ignore) {}
        // Reached when the stream could not be opened or was null: the partial file goes, and the
        // result is true only if a rule with this key already existed and is now removed.
        if(!mk) {
            deleteFilterFile(urlUri);
            return removeFilter(urlUri);
        }
        return true;
    }

    private boolean deleteFilterFile(String fileName) {
        File del = new File(baseDir+"/ad_filter/", "_"+fileName.hashCode());
        // False both when there is no file and when deletion fails.
        if(del.exists()) return del.delete();
        else return false;
    }

    public boolean containsUrl(String urlUri) {
        for(int i = 0, k = filters.size(); i < k; i++) {
            Rule ff = filters.get(i);
            if(ff.getKey().equals(urlUri)) return true;
        }
        return false;
    }

    /**
     * Reads the saved JSON rather than the in-memory rules, falling back to defaults; size and
     * time come from the cache file and are 0 when it is missing.
     */
    public ArrayList<DownloadRow> getFilterInfos() {
        ArrayList<DownloadRow> ffs = new ArrayList<>();
        List<Rule> fs = loadSavedList();
        if(fs == null) fs = loadDefaults();
        for(int i = 0, k = fs.size(); i < k; i++) {
            Rule fr = fs.get(i);
            DownloadRow ff = new DownloadRow();
            ff.setUrl(fr.getKey());
            ff.setTitle(fr.getValue());
            // The panel reads the key as the row's path and the title as its name.
            ff.setPath(fr.getKey());
            ff.setName(fr.getValue());
            ff.setEnabled(fr.isEnabled());
            File fil = new File(baseDir+"/ad_filter/", "_"+fr.getKey().hashCode());
            ff.setSize(fil.length());
            ff.setTime(fil.lastModified());
            ffs.add(ff);
        }
        return ffs;
    }

    /**
     * Changes only the first matching rule in memory; nothing is saved here, and the active files
     * change only on the next prepareActive.
     */
    public void setEnabled(String key, boolean enable) {
        for(int i = 0, k = filters.size(); i < k; i++) {
            Rule fr = filters.get(i);
            if(fr.getKey().equals(key)) {
                fr.setEnabled(enable);
                return;
            }
        }
    }

    public File getFilterDir() {
        return new File(baseDir, "/ad_filter/");
    }

    public boolean isStargon(String originUrl) {
        return AdFilterManager.STARGON_URL.equals(originUrl);
    }

    public boolean hasFilters() {
        return !filters.isEmpty();
    }

    /**
     * With no stale rules, the callback gets -32768 once, on the caller's thread. Otherwise, on
     * the executor, it gets the count done after each list (1..n), then -1 if all succeeded or
     * -32768 if any failed. Two stale lists with the second failing give 1, 2, -32768.
     */
    public void updateAll(final ValueCallback<Integer> postUpdate) {
        int size = staleFilters.size();
        if(size == 0) {
            if(postUpdate != null) postUpdate.onReceiveValue(-32768);
            return;
        }
        RequestHeaderCache.executor.execute(() -> {
            int status = -1;
            for (int i = 0; i < size; i++) {
                Rule fr = staleFilters.get(i);
                String uri = fr.getKey();
                // Downloading into a "__" file keeps the old cache readable until the new copy is
                // complete.
                File tmp = new File(baseDir+"/ad_filter/", "__"+uri.hashCode());
                if(download(uri, tmp)) {
                    File dst = new File(baseDir+"/ad_filter/", "_"+uri.hashCode());
                    if(dst.exists()) {
                        // If the old file can't be deleted, the remaining lists are skipped and
                        // only the final status is reported.
                        if(!dst.delete()) break;
                    }
                    tmp.renameTo(dst);
                } else {
                    tmp.delete();
                    status = -32768;
                }
                if(postUpdate != null) postUpdate.onReceiveValue(i + 1);
            }
            if(postUpdate != null) postUpdate.onReceiveValue(status);
        });
    }

    /**
     * The cache period is the day setting in milliseconds (3 days is 259,200,000). Non-HTTP keys
     * are never downloaded or marked stale, but their files join the active list when enabled. A
     * missing HTTP cache is downloaded at once, even for a disabled rule. A failed download throws
     * and stops the loop with the lists partly filled. Neither list is cleared first, so a second
     * call appends duplicates.
     */
    public void prepareActive() throws Exception {
        long cacheMillis = daysToMillis(AdBlocker.getAdDay());
        for (int i = 0; i < filters.size(); i++) {
            Rule fr = filters.get(i);
            String httpUrl = fr.getKey();
            File filterFile = new File(baseDir+"/ad_filter/", "_"+httpUrl.hashCode());
            if(UrlUtils.isHttpUrl(httpUrl)) {
                if(filterFile.exists()) {
                    long lastCache = filterFile.lastModified();
                    // Stale means enabled, refresh turned on (a period above 0) and file age over
                    // the period.
                    if(fr.isEnabled() && cacheMillis > 0 && System.currentTimeMillis() - lastCache > cacheMillis) {
                        staleFilters.add(fr);
                    }
                } else if(!download(httpUrl, filterFile)) {
                    filterFile.delete();
                    throw new Exception();
                }
            }
            if(fr.isEnabled()) activeFiles.add(filterFile);
        }
    }

    /**
     * True when the JSON list file is absent or was deleted; the folder deletion result is not
     * checked.
     */
    private boolean deleteListFile() {
        BrowserDataCleaner.deleteRecursively(getFilterDir());
        File listFile = new File(baseDir, "_filter"+"_easyList2");
        if(listFile.exists()) return listFile.delete();
        else return true;
    }

    /**
     * Returns an unconnected connection with 7-second connect and read timeouts; gzip is
     * requested, so readers decode through ConnectionHeaders.decodeStream.
     */
    private HttpURLConnection openConnection2(String url) throws IOException {
        // The "adfilter.server" system property sends list downloads to another server (runs and
        // tests use one on this machine); the list's path is kept.
        String server = System.getProperty("adfilter.server");
        URL u = server == null ? new URL(url) : new URL(new URL(server), new URL(url).getFile());
        HttpURLConnection conn = (HttpURLConnection) u.openConnection();
        conn.setRequestProperty("Accept", "text/plain");
        conn.setRequestProperty("User-Agent", WebTabFragment.mobileUserAgent);
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        conn.setConnectTimeout(7000);
        conn.setReadTimeout(7000);
        return conn;
    }

    private void load() {
        File listDir = getFilterDir();
        if(!listDir.exists()) listDir.mkdirs();

        // Null means the saved file is absent, unreadable or unparseable; each case falls back to
        // defaults, which are then saved so the next start reads them back.
        List<Rule> ranges = loadSavedList();
        if(ranges != null) {
            addFilters(ranges);
        } else {
            addFilters(loadDefaults());
            save();
        }
    }

    void addFilters(List<Rule> ranges) {
        filters.addAll(ranges);
    }

    /**
     * Each entry is "language;key;title". The first entry is always taken, and the others only
     * when their language equals the locale's. Given "x;k1;T1", "de;k2;T2" and "fr;k3;T3" under
     * German, the result is T1 and T2. split with -1 keeps an empty trailing title, and an entry
     * with fewer than three fields throws.
     */
    List<Rule> loadDefaults() {
        String lang = LocaleUtils.locale.getLanguage();
        List<Rule> ranges = new ArrayList<>();
        String[] def = context.getResources().getStringArray(R.array.ad_filters);
        for (int i = 0; i < def.length; i++) {
            String[] s = def[i].split(";", -1);
            if(i == 0) {
                Rule fr = new Rule(s[1], s[2]);
                ranges.add(fr);
            } else if(lang.equals(s[0])) {
                Rule fr = new Rule(s[1], s[2]);
                ranges.add(fr);
            }
        }
        return ranges;
    }

    /**
     * Only the first line is parsed, since save writes the JSON on a single line; any read or
     * parse error gives null.
     */
    List<Rule> loadSavedList() {
        File listFile = new File(baseDir, "_filter"+"_easyList2");
        if(listFile.exists()) {
            try(FileReader fr = new FileReader(listFile)) {
                try(BufferedReader bf = new BufferedReader(fr)) {
                    String json = bf.readLine();
                    Gson converter = new Gson();
                    return converter.fromJson(json, new TypeToken<List<Rule>>(){}.getType());
                }
            } catch (Exception ignore) {}
        }
        return null;
    }

    /**
     * Overwrites the file with the whole rule list using the platform charset; errors are ignored.
     */
    public void save() {
        Gson converter = new Gson();
        String json = converter.toJson(filters);
        File dst = new File(baseDir, "_filter"+"_easyList2");
        try(FileOutputStream fw = new FileOutputStream(dst, false)) {
            fw.write(json.getBytes());
        } catch (Exception ignore) {}
    }

    /**
     * Removes only the first matching rule and its cache file; when no rule matches, nothing is
     * deleted.
     */
    public boolean removeFilter(String filterUrl) {
        for(int i = 0, k = filters.size(); i < k; i++) {
            Rule ff = filters.get(i);
            if(ff.getKey().equals(filterUrl)) {
                deleteFilterFile(filterUrl);
                filters.remove(ff);
                save();
                return true;
            }
        }
        return false;
    }

    /**
     * Sends the content length (-1 when unknown) and a file name from the headers to the listener,
     * then streams the decoded body into a temp file, reporting each chunk. It filters the result
     * into the cache file, and a new rule is saved only when not editing. Any I/O or runtime error
     * returns false.
     */
    public boolean downloadFilter(String getUrl, String titleTag, ProgressItemView.ProgressListener listener, boolean edit) {
        cancelled = false;
        HttpURLConnection conn = null;
        try {
            conn = openConnection2(getUrl);
            int fileSize = conn.getContentLength();
            listener.onTotalChanged(fileSize);
            String title = ConnectionHeaders.getContentDisposition(conn);
            String type = ConnectionHeaders.getContentType(conn);
            String fileName = ContentDispositionParser.getFileName(getUrl, title, type);
            listener.onLabelChanged(fileName);
            File tmpFile = File.createTempFile("temp_", ".bin");
            tmpFile.deleteOnExit();

            InputStream in = ConnectionHeaders.decodeStream(conn.getContentEncoding(), conn.getInputStream());
            try(OutputStream out = new FileOutputStream(tmpFile, false)) {
                int bytesRead;
                byte[] buffer = new byte[8192];
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                    listener.onProgress(bytesRead);
                    if(cancelled) break;
                }
            } finally {
                in.close();
            }
            conn.disconnect();
            if(cancelled) {
                // A cancel is noticed after at most one more buffer, and the result here reflects
                // only the temp file's deletion.
                return tmpFile.delete();
            }
            InputStream is = new FileInputStream(tmpFile);
            File dst = new File(baseDir+"/ad_filter/", "_"+getUrl.hashCode());
            // The cache file is written in append mode, so an edit must remove the old file first;
            // without edit, an existing file keeps its content and new lines follow it.
            if(edit && dst.exists()) {
                if(!dst.delete()) {
                    is.close();
                    tmpFile.delete();
                    return false;
                }
            }
            writeFilteredLines(getUrl, is, dst);
            boolean del = tmpFile.delete();
            if(del) {
                if(!edit) {
                    filters.add(new Rule(getUrl, titleTag));
                    save();
                }
                return true;
            } else return false;
        } catch (IOException | RuntimeException e) {
        }
        if (conn != null) conn.disconnect();
        return false;
    }

    /**
     * Seeding the set with the list's own URL stops an include that points back at it from being
     * downloaded again.
     */
    private void writeFilteredLines(String getUrl, InputStream is, File outputFile) {
        Set<String> visited = new HashSet<>();
        visited.add(getUrl);
        writeFilteredLines(getUrl, is, outputFile, visited);
    }

    /**
     * Output is opened in append mode so included lists add to the same file. Read and write errors
     * are passed on as an unchecked exception and leave whatever was already written; other errors
     * are swallowed.
     */
    private void writeFilteredLines(String getUrl, InputStream is, File outputFile, Set<String> visited) {
        // Ordinary rule lines are written whether or not they sit inside a matching "!#if" block;
        // only include handling depends on the condition. Nesting is not tracked, so one "!#endif"
        // ends every open block.
        try(Reader reader = new InputStreamReader(is)) {
            try (BufferedReader br = new BufferedReader(reader)) {
                try (OutputStream outputStream = new FileOutputStream(outputFile, true)) {
                    String eachLine;
                    boolean target = false;
                    boolean inIf = false;
                    while ((eachLine = br.readLine()) != null) {
                        String trimmed = eachLine.trim();
                        // Trace: "!#if env_firefox" sets inIf without target, a following
                        // "!#include a.txt" is skipped, and "!#endif" clears both flags.
                        boolean isIf = trimmed.startsWith("!#if ");
                        boolean isInclude = trimmed.startsWith("!#include ");
                        if (isIf) {
                            inIf = true;
                        } else if (trimmed.startsWith("!#endif")) {
                            target = false;
                            inIf = false;
                            continue;
                        }

                        // Conditional blocks for supported platforms: their includes are followed
                        if (!target && isIf &&
                                (trimmed.equals("!#if adguard")
                                        || trimmed.equals("!#if ext_ublock")
                                        || trimmed.equals("!#if ext_abp")
                                        || trimmed.contains("adguard_ext_chromium")
                                        || trimmed.contains("env_chromium"))) {
                            target = true;
                            continue;
                        }

                        // Included lists are downloaded and appended to the same output file
                        if (target && isInclude || !inIf && isInclude) {
                            // "!#include " is 10 characters, so anything longer has a path,
                            // resolved against the list URL. A null result or an already visited
                            // URL is skipped, which stops include loops. The included list is
                            // appended to this same file while it is open, so its lines follow
                            // those already written.
                            if (trimmed.length() > 10) {
                                String includeUrl = HlsStream.resolveUrl(getUrl, trimmed.substring(10).trim());
                                if (includeUrl != null && visited.add(includeUrl)) download(includeUrl, outputFile, visited);
                            }
                            continue;
                        }

                        // Also drops unmatched "!#if" lines and includes inside non-matching
                        // blocks; kept lines are trimmed and end in "\n".
                        if(trimmed.isEmpty() || isIf || isInclude) continue;
                        outputStream.write((trimmed+"\n").getBytes());
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception ignore) {}
    }

    /**
     * Starts a fresh visited set for a top-level download, as prepareActive and updateAll need.
     */
    private boolean download(String getUrl, File dest) {
        return download(getUrl, dest, new HashSet<>());
    }

    /**
     * Appends filtered lines to dest, so callers pass a missing or temporary file. Read errors
     * arrive as a RuntimeException and give false, while a failed include still leaves its parent
     * true.
     */
    private boolean download(String getUrl, File dest, Set<String> visited) {
        visited.add(getUrl);
        boolean ok = true;
        HttpURLConnection conn = null;
        try {
            conn = openConnection2(getUrl);
            InputStream in = ConnectionHeaders.decodeStream(conn.getContentEncoding(), conn.getInputStream());
            writeFilteredLines(getUrl, in, dest, visited);
        } catch(IOException | RuntimeException e) {
            ok = false;
        }

        if (conn != null) conn.disconnect();
        return ok;
    }

    /**
     * Every line, the last included, ends in "\n"; a missing or unreadable file gives null.
     */
    public String readUserRules() {
        File dst = new File(baseDir+"/ad_filter/", "_"+ STARGON_URL.hashCode());
        if(!dst.exists()) return null;
        try(FileReader fr = new FileReader(dst)) {
            try (BufferedReader br = new BufferedReader(fr)) {
                StringBuilder result = new StringBuilder();
                String line;
                while( (line = br.readLine()) != null ) {
                    result.append(line).append("\n");
                }
                return result.toString();
            }
        } catch (Exception ignore) {}
        return null;
    }

    /**
     * Content of 9 bytes or fewer counts as empty and removes the rule and file; 5 bytes, for
     * example, returns true only if the rule existed. Otherwise the file is overwritten and the
     * rule is added once.
     */
    public boolean writeStargon(byte[] bytes) {
        File stargon = new File(baseDir+"/ad_filter/", "_"+STARGON_URL.hashCode());

        if(bytes.length > 9) {
            try(OutputStream os = new FileOutputStream(stargon, false)) {
                os.write(bytes);
                if(!containsUrl(STARGON_URL)) {
                    filters.add(new Rule(STARGON_URL, stargonTitle));
                    save();
                }
            } catch (Exception ignore) {
                // A write error also drops the rule and its file.
                return removeFilter(STARGON_URL);
            }
        } else {
            return removeFilter(STARGON_URL);
        }
        return true;
    }

    /**
     * Only a downloadFilter loop in progress sees this flag, and the next downloadFilter clears
     * it.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Not an HTTP URL, so prepareActive never downloads or refreshes this list.
     */
    public static final String STARGON_URL = "c0_stargon";

    /**
     * Long arithmetic avoids int overflow: 30 days is 2,592,000,000 ms, above the int maximum.
     */
    private long daysToMillis(long day) {
        return day * 24L * 60L * 60L * 1000L;
    }
}
