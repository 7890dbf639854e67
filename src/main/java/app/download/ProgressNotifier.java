/*
 * Keeps one job's progress notification and UI current from a thread on the controller's shared
 * executor. run() repeats a pass every two seconds while active. When the job has a segment list
 * it shows a percent supplied through setPercent; otherwise runProgressLoop derives the percent
 * and a time estimate from bytes against the estimated size. awaitCompletion clears active and
 * waits for the current pass to end, which is how downloadSegments stops it before choosing the
 * outcome.
 */
package app.download;

import app.download.list.DownloadInfo;

import app.shared.AppUtils;

import android.app.NotificationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

public class ProgressNotifier implements Runnable {
    private final DownloadController owner;
    private final HlsStream task;
    private final NotificationCompat.Builder notificationBuilder;
    private final AppUtils sizeFormatter;
    private final long startTime;
    /**
     * True when the job has a segment list, even an empty one; it selects updateNotification over
     * runProgressLoop.
     */
    private final boolean sizeKnown;
    private final NotificationManager notificationManager;
    /**
     * Volatile because awaitCompletion and run() read and write these from different threads.
     */
    private volatile boolean active;
    private volatile boolean iterationDone;
    /**
     * Set from outside through setPercent in the segment case; run() stops once it reaches 100.
     */
    private int percent;
    private long lastBytes = 0L;

    ProgressNotifier(DownloadController owner, HlsStream task) {
        this.owner = owner;
        this.task = task;
        notificationBuilder = task.getNotification();
        sizeFormatter = owner.getSizeFormatter();
        notificationManager = owner.getNotificationManager();
        startTime = System.currentTimeMillis();
        // The bytes already on disk at the start; the time estimate counts only this session's.
        lastBytes = task.getByteOffset();
        sizeKnown = task.getSegmentUrls() != null;
        active = true;
    }

    /**
     * Under a minute it gives "N Sec"; otherwise whole minutes plus one, so 125 s gives "3 Min".
     * Zero or less, meaning no estimate, shows the file extension instead.
     */
    private String formatRemaining(int seconds, HlsStream item) {
        int secondsPart = seconds % 60;
        int minutes = seconds / 60;
        if (seconds > 0) {
            return minutes == 0 ? secondsPart + " Sec" : minutes + 1 + " Min";
        } else {
            return item.getExtension();
        }
    }

    /**
     * Scales elapsed seconds by bytes still missing over bytes gained this session. With an
     * estimate of 10,000,000 and 2,000,000 at start, remainingBytes is 8,000,000; at 4,000,000
     * after 20 s, progress is 2,000,000, giving 6,000,000 × 20 / 2,000,000 = 60 s. It returns 0 in
     * the first second or with no progress.
     */
    private int computeEta(long startTime, long remainingBytes, long currentProgress) {
        long elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000L;
        return elapsedSeconds != 0 && remainingBytes > 0 && currentProgress != 0 ?
                (int) ((remainingBytes - currentProgress) * elapsedSeconds / currentProgress) : 0;
    }

    /**
     * Sends the stored percent and byte count to the UI as message 4, then updates the bar and
     * size text. On Android 7+ the subtext shows the percent.
     */
    private void updateNotification() {
        String progressText = (percent + "%");
        Handler uiHandler = owner.getUiHandler();
        if (uiHandler != null) {
            DownloadInfo info = new DownloadInfo();
            info.setPosition(task.getRetries());
            info.setCount(percent);
            info.setTotalBytes(task.getByteOffset());
            info.setTitle(progressText);
            Bundle bundle = new Bundle();
            bundle.putSerializable("update", info);
            Message uiMessage = uiHandler.obtainMessage(4);
            uiMessage.arg1 = task.getRetries();
            uiMessage.obj = bundle;
            uiMessage.sendToTarget();
        }
        notificationBuilder.setProgress(100, percent, false)
                .setContentText(sizeFormatter.formatSize(task.getByteOffset()));
        if (owner.isAndroid7OrNewer()) {
            notificationBuilder.setSubText(progressText);
        }
        notificationManager.notify(task.getRetries(), notificationBuilder.build());
    }

    private void runProgressLoop() {
        // This is recomputed on each cycle. For example, 2,500,000 of 10,000,000 bytes gives
        // 25. An estimated size of 0 gives Infinity or NaN, which the int cast turns into
        // Integer.MAX_VALUE or 0.
        while (active) {
            int percentComplete = (int) ((double) task.getByteOffset() / task.getEstimatedSize() * 100.0);
            String remaining = null;
            Handler uiHandler = owner.getUiHandler();
            if (uiHandler != null) {
                // The UI gets the estimate on every pass, but the notification subtext is
                // recomputed only when the percent changes.
                remaining = formatRemaining(computeEta(startTime, task.getEstimatedSize() - lastBytes, task.getByteOffset() - lastBytes), task);
                DownloadInfo info = new DownloadInfo();
                info.setCount(percentComplete);
                info.setTotalBytes(task.getByteOffset());
                info.setTitle(remaining);
                Bundle bundle = new Bundle();
                bundle.putSerializable("update", info);
                Message uiMessage = uiHandler.obtainMessage(4);
                uiMessage.arg1 = task.getRetries();
                uiMessage.obj = bundle;
                uiMessage.sendToTarget();
            }
            if (percent != percentComplete) {
                percent = percentComplete;
                if (owner.isAndroid7OrNewer()) {
                    if (remaining == null) {
                        remaining = formatRemaining(computeEta(startTime, task.getEstimatedSize() - lastBytes, task.getByteOffset() - lastBytes), task);
                    }
                    notificationBuilder.setSubText(remaining);
                }
                notificationBuilder.setProgress(100, percentComplete, false);
            }
            notificationBuilder.setContentText(sizeFormatter.formatSize(task.getByteOffset()));
            // After awaitCompletion clears active, only a final 100% state is still posted. The
            // loop has no pause of its own and ends at 100 or when active goes false.
            if (active || percentComplete == 100) {
                notificationManager.notify(task.getRetries(), notificationBuilder.build());
            }
            if (percentComplete == 100) break;
        }
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /**
     * Returns once the current pass has finished; run() then exits at its next loop check.
     */
    public void awaitCompletion() {
        active = false;
        while (!iterationDone) {
            synchronized (this) {
                try {
                    wait(100);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    @Override
    public void run() {
        // iterationDone brackets each pass so awaitCompletion can tell whether one is in progress.
        // The two-second wait sets the update rate.
        while (active) {
            iterationDone = false;
            if (!sizeKnown) {
                runProgressLoop();
            } else {
                updateNotification();
            }
            iterationDone = true;
            if (percent == 100) break;
            synchronized (this) {
                try {
                    wait(2000);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
