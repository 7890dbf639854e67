/*
 * Downloads one segment of an HlsStream into a cache file and then appends it to the task's output
 * in segment order. Each worker gets its index and byte range through setRange before run. It
 * resumes a partial file with an HTTP Range request, decrypts the body when the task has a key,
 * and flags the segment as done. Workers share state only through the task: getErrorCount counts
 * the segments appended so far, so each worker polls until it equals its index, appends its file
 * and raises the count by one. A failure marks the task hidden and complete, which ends the read
 * and wait loops of the other workers.
 */
package app.download;

import app.data.cookies.CookieReader;
import app.shared.AppUtils;
import app.shared.PageTools;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import download.DownloadFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Map;

import net.belvavio.browser.it.WebTabFragment;

class DownloadWorker implements Runnable {
    private final HlsStream task;
    private final String url;
    private final ProgressNotifier progressListener;
    private long rangeStart;
    /**
     * Last byte for the Range header as text; empty leaves the range open-ended, e.g.
     * "bytes=300-".
     */
    private String rangeEnd;
    private int index;
    /**
     * Cleared for good once a ranged request gets a non-206 answer; after that partial files are
     * deleted and no Range header is sent.
     */
    private boolean rangeSupported = true;
    private final AppUtils host;

    private static OkHttpClient client;

    /**
     * One client shared by all workers, built on first use with connection retry off, so a dropped
     * connection throws and fails the task.
     */
    private static OkHttpClient getClient() {
        if (client == null) {
            client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
        }
        return client;
    }
    DownloadWorker(DownloadController controller, HlsStream task, String url, ProgressNotifier progressListener) {
        host = controller.getSizeFormatter();
        this.task = task;
        this.url = url;
        this.progressListener = progressListener;
    }

    /**
     * Copies the cache file into the task's output, then removes it. A failed copy marks the task
     * hidden and complete.
     */
    private void moveFileToOutput(DownloadFile destination, File temporaryFile) {
        try {
            try (FileInputStream inputStream = new FileInputStream(temporaryFile);
                 FileOutputStream outputStream = destination.openOutputStream()) {
                PageTools.copyStream(inputStream, outputStream);
            }
        } catch (Exception e) {
            task.setHidden(true);
            task.setComplete(true);
        }

        // Keeps calling delete until it succeeds or the file is gone.
        while(temporaryFile != null && temporaryFile.exists() && !temporaryFile.delete()) {
        }

        // Setting the count to index + 1 lets the next segment's worker leave its wait loop; after
        // a failed copy the count stays put.
        if (!task.isHidden()) {
            task.setErrorCount(index + 1);
        }
    }

    /**
     * off becomes the segment index, length the first byte, and range the last byte as text.
     */
    public void setRange(int off, long length, String range) {
        rangeStart = length;
        rangeEnd = range;
        index = off;
    }

    @Override
    public void run() {
        if (!task.isComplete()) {
            RandomAccessFile output = null;
            InputStream in = null;
            Response conn = null;
            File downloadFile = null;
            transfer: {
                try {
                    // Named per task and segment, e.g. "dl_7_3", so a rerun finds the same partial
                    // file.
                    downloadFile = new File(host.getContext().getCacheDir(), "dl_" + task.getRetries() + '_' + index);
                    // A partial file is reused only when ranges work and no key is set; otherwise
                    // it is deleted, and a failed delete fails the task.
                    if ((!rangeSupported || task.getEncryptionKey() != null) && downloadFile.exists() && !downloadFile.delete()) {
                        throw new Exception();
                    }

                    output = new RandomAccessFile(downloadFile, "rw");
                    // Seeking to the end makes new bytes append after those already stored.
                    output.seek(downloadFile.length());

                    // A flagged segment skips the request and goes straight to the append wait
                    // below.
                    if (rangeSupported && downloadFile.length() > 0L) {
                        // this segment was already downloaded completely
                        if ((Boolean) task.getSegmentFlags().get(index)) {
                            break transfer;
                        }
                        // E.g. rangeStart 1000, rangeEnd "1999" and 300 stored bytes request
                        // "bytes=1300-1999"; with no end, the request starts at the file length.
                        if (rangeEnd.isEmpty()) {
                            rangeStart = downloadFile.length();
                        } else {
                            rangeStart += downloadFile.length();
                        }
                    }

                    Request.Builder builder = new Request.Builder().url(url);
                    final Map<String, String> headers = task.getRequestHeaders();
                    for (final Map.Entry<String, String> entry : headers.entrySet()) {
                        builder.header(entry.getKey(), entry.getValue());
                    }

                    String cookie = CookieReader.getCookieWithHeaders(host.getContext(), new URL(url), headers);
                    if (cookie != null) builder.header("Cookie", cookie);
                    builder.header("User-Agent", WebTabFragment.mobileUserAgent);

                    if (rangeSupported) {
                        builder.header("Range", "bytes=" + rangeStart + '-' + rangeEnd);
                    }

                    final Request request = builder.build();
                    conn = getClient().newCall(request).execute();

                    // the server ignored the range request: start the segment over without it
                    if (rangeSupported && 206 != conn.code()) {
                        // With the flag cleared, the recursive run deletes the partial file and
                        // fetches the whole segment.
                        rangeSupported = false;
                        output.close();
                        conn.close();
                        run();
                        return;
                    }
                    // too many requests: wait a while and try again
                    if (conn.code() == 429) {
                        // Reached only when no Range was sent, since with a Range a 429 answer is
                        // taken by the non-206 branch above. It waits up to 5 s on this worker's
                        // monitor, then reruns.
                        output.close();
                        conn.close();
                        synchronized (this) {
                            try {
                                wait(5000);
                            } catch (InterruptedException ignored) {
                            }
                            run();
                            return;
                        }
                    }
                    int segmentCount = task.getSegmentUrls().size();
                    byte[] buf = new byte[8192];
                    in = conn.body().byteStream();

                    if (task.getEncryptionKey() != null) {
                        final CryptoUtil util = new CryptoUtil();
                        // The task's IV if it has one, otherwise one built from getDuration() plus
                        // the index.
                        byte[] aes = task.hasIv() ? task.getIv() : task.buildSequenceIv(task.getDuration() + index);
                        in = util.decryptStream(in, task.getEncryptionKey(), aes);
                    }
                    int lastPercent = -1;
                    while (true) {
                        int count = in.read(buf);
                        if (count == -1) break;
                        // A cache file removed mid-transfer fails the task; a task completed
                        // elsewhere stops the reading.
                        if (!downloadFile.exists()) {
                            throw new Exception();
                        }
                        if (task.isComplete()) {
                            break;
                        }

                        output.write(buf, 0, count);
                        // A byte counter shared by all segments of the task.
                        task.setByteOffset(task.getByteOffset() + count);
                        // Progress comes from the segment index, not bytes: index 4 of 10 segments
                        // gives 50, reported once per run.
                        int currentPercent = (int)((double)( index + 1) / segmentCount * 100.0D);
                        if (currentPercent > lastPercent) {
                            lastPercent = currentPercent;
                            progressListener.setPercent(currentPercent);
                        }
                    }

                    // Only a read that reached end of stream flags the segment, so a later run
                    // skips its download.
                    if (!task.isComplete()) task.getSegmentFlags().set(index, true);
                } catch (Exception e) {
                    task.setHidden(true);
                    task.setComplete(true);
                }
            }

            try {
                if (output != null) output.close();
                if (in != null) in.close();
            } catch (IOException ignored) {
            }

            if (conn != null) conn.close();

            // segments are appended to the output in order, so wait for this segment's turn
            while(downloadFile != null && !task.isComplete() && task.isAllowed()) {
                if (task.getErrorCount() == index) {
                    moveFileToOutput(task.getSource(), downloadFile);
                    return;
                }
                synchronized (this) {
                    try {
                        wait(100);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }
}
