/*
 * Downloads one HlsStream item over HTTP into the item's output file, resuming from the bytes
 * already on disk, and reports progress while it runs. downloadFile builds and sends the request,
 * then copies the decoded body into the file. It handles redirects, a full-body reset, and retries
 * with credentials or a referer by calling itself. progressUpdater runs on a pool thread, reads
 * the counters that downloadFile writes, and pushes them to the UI handler and the notification. A
 * failure does not throw to the caller: the item comes back marked complete and hidden.
 */
package app.download;

import app.download.list.DownloadInfo;

import app.shared.AppUtils;
import app.shared.LocaleUtils;

import app.data.cookies.CookieReader;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.core.app.NotificationCompat;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.DownloadHandler;
import net.belvavio.browser.it.etc.ConnectionHeaders;

class DownloadTask {

    private final DownloadController settings;
    private final NotificationManager notificationManager;
    private final boolean showProgress;
    private final NotificationCompat.Builder notificationBuilder;
    private final DownloadInfo updateData;
    private final Bundle bundle;
    private final HlsStream item;
    private final AppUtils sizeFormatter;
    private final OkHttpClient httpClient;
    /**
     * These fields are volatile because downloadFile writes them on one thread while
     * progressUpdater reads them on another.
     */
    private volatile boolean downloading;
    private volatile long downloadedBytes = 0, remainingBytes, startTime, sessionBytes = 0;
    /**
     * Starting at -1 means the first pass always differs from the current percent, so the
     * notification progress bar is set at least once.
     */
    private int lastProgress = -1;
    /**
     * Counts redirects across all the recursive downloadFile calls of this task and is never reset
     * between them, so the limit covers the whole chain.
     */
    private int redirectCount = 0;

    DownloadTask(DownloadController parentManager, HlsStream downloadItem) {
        settings = parentManager;
        notificationManager = settings.getNotificationManager();
        sizeFormatter = parentManager.getSizeFormatter();
        // The subtext with the time left is set only when this is true.
        showProgress = settings.isAndroid7OrNewer();
        item = downloadItem;
        notificationBuilder = downloadItem.getNotification();
        bundle = new Bundle();
        updateData = new DownloadInfo();
        // Automatic redirects are off so that downloadFile can follow them itself, store the
        // response headers and rewrite the item URL.
        httpClient  = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .followRedirects(false)
                .build();
    }

    // Pushes progress to the UI handler and the notification every two seconds while downloading.
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            long totalSize = item.getEstimatedSize();
            String formattedSize = totalSize > 0 ? "/" + sizeFormatter.formatSize(totalSize) : "";

            // After downloading ends, the loop runs only if the last pass reached 100, and the
            // break below then stops it after that pass.
            while (downloading || lastProgress == 100) {
                if (downloadedBytes == 0) {
                    // Waits briefly instead of spinning until the first bytes arrive.
                    synchronized (this) {
                        try {
                            wait(200);
                        } catch (InterruptedException ignored) { }
                    }
                    continue;
                }

                // Gives the percent of the estimated size: 3,000,000 of 12,000,000 bytes gives 25.
                int currentProgress = (int) ((downloadedBytes / (double) totalSize) * 100);
                int secondsLeft = estimateSeconds(startTime, remainingBytes, sessionBytes);
                String timeText = formatTimeLeft(secondsLeft, item);

                Handler uiHandler = settings.getUiHandler();
                if (uiHandler != null) {
                    updateData.setCount(currentProgress);
                    updateData.setTotalBytes(downloadedBytes);
                    updateData.setTitle(timeText);
                    bundle.clear();
                    bundle.putSerializable("update", updateData);
                    // Message code 4 carries the item's retries value in arg1 and the shared
                    // DownloadInfo in a bundle, which is cleared and refilled on each pass because
                    // the same instances are reused.
                    Message msg = uiHandler.obtainMessage(4);
                    msg.arg1 = item.getRetries();
                    msg.obj = bundle;
                    msg.sendToTarget();
                }

                // The progress bar changes only when the percent changes, but the size text below
                // is refreshed on every pass.
                if (lastProgress != currentProgress) {
                    lastProgress = currentProgress;
                    if (showProgress) {
                        notificationBuilder.setSubText(timeText);
                    }
                    notificationBuilder.setProgress(100, currentProgress, false);
                }

                notificationBuilder.setContentText(sizeFormatter.formatSize(downloadedBytes) + formattedSize);
                // The notification id is item.getRetries(). Once the item is marked complete,
                // nothing is posted.
                if ((downloading || lastProgress == 100) && !item.isComplete()) {
                    notificationManager.notify(item.getRetries(), notificationBuilder.build());
                }
                if (lastProgress == 100) break; // Done

                synchronized (this) {
                    try {
                        wait(2000);
                    } catch (InterruptedException ignored) { }
                }
            }
        }
    };

    // Stored credentials are looked up by realm.
    private String buildBasicAuth(String realm) {
        Map<String, String> headers = item.getHeaders();
        if (headers != null) {
            String auth = headers.get(realm);
            if (auth != null) {
                // Uses the stored value for the realm, Base64-encoded as it is. Returns null when
                // the headers or the realm entry are missing.
                return "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
            }
        }
        return null;
    }

    // Extracts the quoted realm from a WWW-Authenticate header.
    private String parseRealm(String headerValue) {
        int idx = headerValue.indexOf("realm=\"");
        if (idx > -1) {
            // 7 is the length of realm=", so Basic realm="files" yields files.
            String sub = headerValue.substring(idx + 7);
            int end = sub.indexOf("\"");
            return sub.substring(0, end);
        }
        return "";
    }

    private String formatTimeLeft(int seconds, HlsStream item) {
        int minutes = seconds / 60;
        int secs = seconds % 60;
        if (seconds > 0) {
            // Minutes are rounded up by adding one: 130 s gives 2 + 1 = "3 Min", and 45 s gives
            // "45 Sec". With no estimate, the extension is shown instead.
            return minutes == 0 ? secs + " Sec" : (minutes + 1) + " Min";
        } else {
            return item.getExtension();
        }
    }

    // Remaining seconds, from the bytes still expected and the rate of this session.
    private int estimateSeconds(long start, long totalBytes, long downloaded) {
        // Elapsed time is in whole seconds, so within the first second the result is 0. With 10 s
        // elapsed, 5,000,000 bytes remaining at the start and 1,000,000 read so far, the result is
        // (4,000,000 × 10) / 1,000,000 = 40.
        long elapsed = (System.currentTimeMillis() - start) / 1000;
        if (elapsed == 0 || totalBytes <= 0 || downloaded == 0) return 0;
        return (int) ((totalBytes - downloaded) * elapsed / downloaded);
    }
    public void startProgressUpdates(ThreadPoolExecutor pool) {
        // The loop stops at once unless downloading is already true, so this has to run after
        // downloadFile has begun.
        pool.execute(progressUpdater);
    }

    // Resumes from the current file length; follows redirects and retries with credentials or a referer.
    public HlsStream downloadFile(int attempt) {
        // The complete flag serves both as the finished mark and as a stop signal, so it is
        // cleared before the request.
        downloading = true;
        item.setComplete(false);
        item.setHidden(false);

        try (FileOutputStream fileOut = item.getSource().openOutputStream()) {
            // The existing file length is the resume point.
            downloadedBytes = fileOut.getChannel().size();
            URL requestUrl = new URL(item.getUrl());
            String referer = item.getReferer();
            Map<String, String> headers = item.getRequestHeaders();
            // A referer becomes the POST body below. Without one the request is a GET, so
            // Content-Type is dropped.
            if(referer == null) headers.remove("Content-Type");

            Request.Builder builder = new Request.Builder()
                    .url(requestUrl);
            builder.header("User-Agent", WebTabFragment.mobileUserAgent);
            builder.header("Accept-Encoding", "gzip, deflate, br");
            builder.header("Sec-Fetch-Dest", "document");
            builder.header("Sec-Fetch-Mode", "navigate");
            builder.header("Sec-Fetch-Site", "same-origin");
            builder.header("Sec-Fetch-User", "?1");
            builder.header("Accept-Language", LocaleUtils.acceptLanguage);
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                builder.header(entry.getKey(), entry.getValue());
            }
            String cookie = CookieReader.getCookieWithHeaders(sizeFormatter.getContext(), requestUrl, headers);
            if(cookie != null) builder.header("Cookie", cookie);
            // Range is sent only on follow-up attempts with bytes already on disk. Attempt 0
            // always asks for the whole body.
            if (attempt > 0 && downloadedBytes > 0) {
                builder.header("Range", "bytes=" + downloadedBytes + "-");
            }

            if(referer != null) {
                RequestBody body = RequestBody.create(referer, MediaType.parse(DownloadHandler.formContentType));

                builder.post(body);
            }
            Request request = builder.build();

            Response  response = httpClient.newCall(request).execute();
            int responseCode = response.code();

            // If the item was marked complete while the request was in flight, it takes status 5
            // and the catch below aborts the download.
            if (item.isComplete()) {
                item.setStatus(5);
                response.close();
                throw new Exception();
            }

            // Codes 300 to 308 are followed, resolving relative locations against the request URL.
            // Without a Location header, the body is read as is. Past 20 hops (OkHttp's own limit),
            // such as in a redirect loop, the download fails.
            if (responseCode >= 300 && responseCode < 309) {
                String redirectLocation = response.header("Location");
                if(redirectLocation != null) {
                    response.close();
                    if (++redirectCount > 20) throw new Exception();
                    String currentUrl = item.getUrl();
                    // A relative location such as /file.bin is resolved against the request URL.
                    // The old URL's headers are stored under it, and the retry uses attempt 1 so
                    // that Range can be sent.
                    URL optimizedUrl = new URL(requestUrl, redirectLocation);
                    item.setUrl(optimizedUrl.toString());
                    ConnectionHeaders.storeResponseHeaders(currentUrl, response.headers().toMultimap());
                    return downloadFile(1);
                }
            } else if (responseCode == 200) {
                // A 200 means the full body follows, so the existing bytes are discarded and the
                // file starts over.
                downloadedBytes = 0;
                fileOut.getChannel().truncate(0);
                item.setByteOffset(0);
            } else if (responseCode >= 400 && attempt > 0) {
                response.close();
                String receivedRealm;
                if (responseCode == 401) {
                    String authHeader = response.header("WWW-Authenticate");
                    if (authHeader != null && authHeader.startsWith("Basic")) {
                        receivedRealm = parseRealm(authHeader);
                        String authValue = buildBasicAuth(receivedRealm);
                        if (authValue != null) {
                            headers.put("Authorization", authValue);
                            return downloadFile(attempt == 1 ? 2 : 0);
                        }
                    }
                }
                if (!headers.containsKey("Referer")) {
                    // The item title is used as the Referer only when none is set.
                    headers.put("Referer", item.getTitle());
                }
                return downloadFile(0);
            } else if (responseCode >= 400) {
                // The retries above are used up: an error response fails the attempt instead of
                // being saved as the file.
                response.close();
                throw new Exception();
            }

            InputStream encodedStream = response.body().byteStream();
            // 206 responses, 3xx without a Location header, and other codes below 400 are copied
            // here. The body is decoded according to its Content-Encoding.
            try (InputStream input = ConnectionHeaders.decodeStream(response.header("Content-Encoding"), encodedStream)) {
                // The remaining bytes are fixed at the start of this session and feed
                // estimateSeconds.
                remainingBytes = item.getEstimatedSize() - downloadedBytes;
                updateData.setPosition(item.getRetries());

                byte[] buffer = new byte[8192];
                startTime = System.currentTimeMillis();
                int bytesRead;
                while ((bytesRead = input.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, bytesRead);
                    downloadedBytes += bytesRead;
                    sessionBytes += bytesRead;
                    item.setByteOffset(downloadedBytes);
                    // Marking the item complete from elsewhere stops the copy, and the bytes
                    // written so far stay in the file.
                    if (item.isComplete()) break;
                }
            }
        } catch (Exception e) {
            // Any failure marks the item complete and hidden. The caller learns the outcome from
            // these flags on the returned item.
            item.setComplete(true);
            item.setHidden(true);
        }
        downloading = false;
        return item;
    }

}
