package net.belvavio.browser.it.etc;

import app.ui2.ProgressItemView;
import download.DownloadFile;
import app.download.list.DownloadItem;
import app.download.DownloadDatabase;
import app.download.DownloadNotifier;
import app.download.HlsStream;
import app.download.VideoSniffer;
import app.shared.LocaleUtils;
import app.shared.PageTools;
import app.ui.Settings;

import android.content.Context;
import android.util.Base64;
import android.util.Base64InputStream;
import android.webkit.ValueCallback;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BaseTab;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.WebAppBridge;
import net.belvavio.browser.it.WebTabFragment;

/** Handles file download operations including base64, charset, and data-URI downloads. */
public class DownloadHandler {
    /**
     * The download() session fields belong to one file at a time.
     */
    private final Context context;
    private ProgressItemView progressDialog;
    /**
     * Created on the first download() chunk and reused by every later chunk.
     */
    private DownloadFile session;
    boolean cancelled;

    public DownloadHandler(Context context) {
        this.context = context;
    }

    /** Decodes a base64 string and writes the result to the output stream, closing it. */
    private boolean writeBase64(FileOutputStream out, String base64Data) {
        // out is declared as a resource so it is closed together with the decoder streams, also on
        // failure.
        try (FileOutputStream stream = out;
             ByteArrayInputStream in = new ByteArrayInputStream(base64Data.getBytes());
             Base64InputStream b64In = new Base64InputStream(in, Base64.DEFAULT)
        ) {
            PageTools.copyStream(b64In, stream);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes base64 data from a DownloadFile to the output. */
    private boolean writeBase64Stream(DownloadFile dFile, String base64Data) {
        try {
            // An output stream that cannot be opened counts as a failed write, like a decode
            // error.
            return writeBase64(dFile.openOutputStream(), base64Data);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes download data, dispatching to base64 or charset-encoded write. */
    private boolean writeDownloadData(DownloadFile dFile, DataUri dataUri) {
        String parameters = dataUri.getParameters();
        // The base64 test comes first, so "charset=utf-8;base64" is decoded as base64 and not as
        // charset text.
        if (parameters.endsWith("base64")) {
            return writeBase64Stream(dFile, dataUri.getData());
        } else if (parameters.startsWith("charset=")) {
            // Drops the 8 characters of "charset=", e.g. "charset=UTF-8" gives "UTF-8". An unknown
            // name fails as an IOException and returns false.
            return writeUrlEncoded(dFile, dataUri.getData(), parameters.substring(8));
        } else {
            // Other parameter forms are not written, and the caller reports failure.
            return false;
        }
    }

    /** Returns a callback that writes the data URI content to the chosen file path. */
    private ValueCallback<String> createDownloadCallback(DownloadItem item, DataUri dataUri) {
        // The file is written on the executor, so the callback can be invoked from any thread.
        return downloadPath -> RequestHeaderCache.executor.execute(() -> {
            DownloadFile dFile = new DownloadFile(context, Settings.getDownloadPath(context));
            dFile.setName(downloadPath);
            if (writeDownloadData(dFile, dataUri)) {
                item.setDownloadId(DownloadService.newId());
                item.setUrl(dFile.getUriString());
                item.setFileName(dFile.getName());
                item.setMimeType(dataUri.getExtension());
                item.setSizeBytes(dataUri.getDecodedSize());
                item.setLocalPath(dFile.getMimeType());
                item.setQueued(true);
                try (DownloadDatabase db = new DownloadDatabase(context)){
                    db.insertDownload(item);
                }
                item.setReferrer(dFile.getPath());
                DownloadNotifier.sendDownloadBroadcast(context, item);
            } else {
                showDownloadError();
            }
        });
    }

    /** Shows a failure message. */
    private void showDownloadError() {
        // Posted because every caller runs on an executor thread.
        MainActivity.mainHandler.post(() -> MainActivity.sessionStore.showMessage(R.string.failure));
    }

    /** Encodes the data with the charset and writes it to the output stream, closing it. */
    private boolean writeCharsetData(FileOutputStream out, String data, String charset) {
        try (FileOutputStream stream = out;
             ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes(charset))) {
            PageTools.copyStream(in, stream);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the URL of the given tab.
     *
     * @param tab The tab (may be {@code null}).
     * @return The URL of the tab, or {@code null}.
     */
    public static String getFileName(BaseTab tab) {
        return tab != null ? tab.getUrl() : null;
    }

    /** The same for a page URL already at hand: the source page recorded with a saved file. */
    public static String getFileName(String pageUrl) {
        return pageUrl;
    }

    /**
     * Returns a Content-Disposition header value with the cached filename
     * for the URL. Returns {@code null} if no cached name exists.
     */
    public static String contentDisposition(String url) {
        String filename = (url != null) ? WebAppBridge.getCachedFilename(url) : null;
        return (filename != null) ? "inline; filename=" + filename : null;
    }

    // ── Remove AVIF from Accept header ──────────────────────────────────────

    /**
     * Removes "image/avif," from the Accept header and stores the
     * changed headers for the URL.
     */
    public static void stripAvifAccept(String url, Map<String, String> headers) {
        String accept = headers.get("Accept");
        if (accept != null && accept.contains("image/avif,")) {
            headers.put("Accept", accept.replace("image/avif,", ""));
            RequestHeaderCache.putHeaders(url, headers);
        }
    }

    // ── Write Windows-1252 data to file ──────────────────────────────────────

    /**
     * Writes data as Windows-1252 encoded bytes to the given DownloadFile.
     *
     * @param dFile The DownloadFile to write to.
     * @param str   The string data to write.
     * @return {@code true} if the write succeeded.
     * @throws IOException If an I/O error occurs.
     */
    public boolean writeWindows1252(DownloadFile dFile, String str) throws IOException {
        // Returns true or throws. It never returns false, so in download() the end flag alone
        // picks the branch.
        try (FileOutputStream out = dFile.openOutputStream();
             ByteArrayInputStream in = new ByteArrayInputStream(str.getBytes("windows-1252"))) {
            PageTools.copyStream(in, out);
        }
        return true;
    }

    // ── Open file download from WebView ─────────────────────────────────────

    /**
     * Opens a download for the given URL by creating a connection
     * and forwarding the metadata to the WebView download listener.
     *
     * @param url     The URL to download.
     * @param headers The request headers to send.
     */
    public void downloadAsync(final String url, final Map<String, String> headers) {
        // The connection is opened off the main thread. The listener is called back on the main
        // thread.
        RequestHeaderCache.executor.execute(() -> {
            stripAvifAccept(url, headers);
            HttpURLConnection conn = null;
            try {
                conn = VideoSniffer.openConnection(url, headers, true, false);
                final String contentDisp = StreamUtils.getContentDisposition(conn);
                // HttpURLConnection gives -1 when the length is unknown or larger than
                // Integer.MAX_VALUE.
                final long contentLength = conn.getContentLength();
                final String mimeType = StreamUtils.getMimeType(conn);
                MainActivity.mainHandler.post(() -> {
                    WebTabFragment.downloadListener.onDownloadStart(url, WebTabFragment.mobileUserAgent, contentDisp,mimeType,contentLength);
                });
            } catch (Exception ex) {
                if (conn != null) conn.disconnect();
                showDownloadError();
            }
        });
    }

    // ── Write URL-encoded data with charset ──────────────────────────────────

    /**
     * Decodes URL-encoded data with the given charset and writes it to a DownloadFile.
     *
     * @param dFile    The DownloadFile to write to.
     * @param data     The URL-encoded input string.
     * @param charset  The charset name (e.g. "UTF-8").
     * @return {@code true} if the write succeeded, {@code false} otherwise.
     */
    public boolean writeUrlEncoded(DownloadFile dFile, String data, String charset) {
        try {
            // %XX escapes are read as bytes in the charset and "+" is kept, e.g. "a%20b+c"
            // gives "a b+c".
            final String decoded = URLDecoder.decode(data.replace("+", "%2B"), charset);
            FileOutputStream out = dFile.openOutputStream();
            return writeCharsetData(out, decoded, charset);
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
    }

    /** Downloads the data URI of the given stream under the stream's file name. */
    public void startDownload(HlsStream hlsStream) {
        DownloadItem item = new DownloadItem();
        // The current tab is read before the background hop, so the name comes from the tab active
        // at call time.
        item.setSavedName(getFileName(MainActivity.tabManager.getCurrentBrowserPage()));
        RequestHeaderCache.executor.execute(() -> {
            DataUri dataUri = new DataUri(hlsStream.getUrl(), true);
            if (dataUri.isBase64()) {
                ValueCallback<String> callback = createDownloadCallback(item, dataUri);
                // The stream's own file name is used directly, with no path prompt.
                callback.onReceiveValue(hlsStream.getFileName());
            } else {
                showDownloadError();
            }
        });
    }

    // ── Download Data URI ──────────────────────────────────────────────────

    /**
     * Starts the download of a data URI (data:...) under a time-stamped file name.
     * Any other URL is downloaded by clicking a temporary link with a download
     * attribute in the WebView.
     *
     * @param webView The browser WebView.
     * @param dataUrl  The data URI to download.
     */
    public void downloadDataUrl(BrowserWebView webView, final String dataUrl) {
        // Only data: URIs are handled here. Other URLs go to the page. Backslashes are escaped
        // before quotes so the escape added for a quote is not doubled, and the URL stays inside
        // the single-quoted script string.
        if (dataUrl.startsWith("data:")) {
            DataUri dataUri = new DataUri(dataUrl, false);
            // Two-digit year through seconds, so two downloads in the same second get the same
            // name.
            String timeName = new SimpleDateFormat("yyMMdd_HHmmss", LocaleUtils.locale).format(new Date());
            String ext = dataUri.getExtension();
            // With no known extension the name has no dot.
            if (!ext.isEmpty())
                timeName += "." + ext;
            WebTabFragment.downloadListener.onDownloadStart(dataUrl, WebTabFragment.mobileUserAgent, "inline; filename=" + timeName, dataUri.getMimeType(), dataUri.getDecodedSize());
        } else webView.runScript("(function(){var a=document.createElement('a');a.href='"
                + dataUrl.replace("\\", "\\\\").replace("'", "\\'") +
                "';a.download='';a.click();a.remove();})();");
    }

    /**
     * Decodes a data URI and writes the content to a temporary file.
     *
     * @param dataUrl The data URI.
     * @return The temp File, or null on failure.
     */
    public File saveDataUrlToTemp(final String dataUrl) {
        DataUri dataUri = new DataUri(dataUrl, true);
        if (dataUri.isBase64()) {
            try {
                // The suffix is "." alone when the extension is empty. deleteOnExit removes the
                // file only when the VM exits normally.
                File tmpFile = File.createTempFile("tmp_", "." + dataUri.getExtension());
                tmpFile.deleteOnExit();
                if (writeBase64(new FileOutputStream(tmpFile), dataUri.getData())) return tmpFile;
                tmpFile.delete();
                return null;
            } catch (IOException e) {
                return null;
            }
        } else {
            showDownloadError();
            return null;
        }
    }

    /**
     * Appends a chunk of data to the file at the given path, showing progress,
     * and registers the finished download when {@code end} is true.
     */
    public boolean download(String path, String letter, int size, boolean end) {
        // The first chunk opens the session. A single call with end already true writes the file
        // without showing a dialog.
        if (session == null) {
            // Posts run in order on the main handler, so this dialog exists before any later
            // addProgress post runs.
            if (!end) MainActivity.mainHandler.post(() -> {
                progressDialog = new ProgressItemView(context, new ProgressItemView.ProgressListener() {
                    @Override public void onTotalChanged(long total) {}
                    @Override public void onLabelChanged(String newLabel) {}
                    @Override public void onProgress(int current) {}
                    @Override public void onCancel() {
                        cancelled = true;
                    }
                });
                progressDialog.setMessage(path);
                // Progress is counted in chars per chunk. Windows-1252 writes one byte per char,
                // so size matches the file size in bytes.
                progressDialog.setTotalSize(size);
                progressDialog.show();
            });
            session = new DownloadFile(context, Settings.getDownloadPath(context));
            session.setName(path);
        }
        // After a cancel, the partial file is deleted and false tells the caller to stop sending
        // chunks.
        if (cancelled) {
            session.delete(session.getUri());
            return false;
        }
        try {
            // Each char becomes one byte. Chars the charset cannot map are written as its
            // replacement byte.
            if (writeWindows1252(session, letter) && end) {
                DownloadItem item = new DownloadItem();
                item.setSavedName(getFileName(MainActivity.tabManager.getCurrentBrowserPage()));
                item.setDownloadId(DownloadService.newId());
                item.setUrl(session.getUriString());
                item.setFileName(session.getName());
                // Used only to get an extension from the saved file name.
                HlsStream fake = new HlsStream();
                fake.setFileName(session.getName());
                item.setMimeType(fake.getExtension());
                item.setSizeBytes(size);
                item.setLocalPath(session.getMimeType());
                item.setQueued(true);
                try (DownloadDatabase db = new DownloadDatabase(context)){
                    db.insertDownload(item);
                }
                item.setReferrer(session.getPath());
                DownloadNotifier.sendDownloadBroadcast(context, item);
            } else {
                int finalLen = letter.length();
                MainActivity.mainHandler.post(() -> progressDialog.addProgress(finalLen));
            }
            // The field is checked on the main thread, where it is also cleared.
            if (end) {
                MainActivity.mainHandler.post(() -> {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
