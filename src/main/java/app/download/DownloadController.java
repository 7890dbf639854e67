/*
 * Runs a service's downloads. buildNotification registers a job, posts its progress notification
 * with cancel and stop actions, and starts the job on a shared thread pool. A job with no segment
 * list goes through DownloadTask. A job with segment URLs gets one DownloadWorker per segment, run
 * on a five-thread pool kept per job, while a ProgressNotifier updates the notification. A run
 * ends in completeDownload, in a capped retry, or in a failed or stopped notification that carries
 * a Retry action. getRetries() serves as job id, notification id and map key throughout, and state
 * goes to the system notification and, when set, to a UI Handler as message codes 3 to 6.
 */
package app.download;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import app.download.list.DownloadListAdapter;

import app.shared.AppUtils;

import app.browser.compat.NotificationChannelHelper;

import download.DownloadFile;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.belvavio.browser.DownloadReceiver;
import net.belvavio.browser.DownloadService;
import net.belvavio.browser.LockerActivity;
import net.belvavio.browser.R;

public class DownloadController {
    /**
     * Static, and the constructor replaces it, so hasActiveDownloads and every controller see the
     * map made by the latest instance.
     */
    private static Map<Integer, HlsStream> activeDownloads;
    private final DownloadService service;
    private final Context context;
    private final AppUtils sizeFormatter;
    private final NotificationManager notificationManager;
    /**
     * With core size 1 and a SynchronousQueue nothing waits in a queue: each submission runs on an
     * idle thread or a new one, up to Short.MAX_VALUE (32767). Threads above the core exit after
     * 10 idle seconds. It runs whole jobs, progress notifiers and async stops.
     */
    public final ThreadPoolExecutor executor;
    private final DownloadDatabase taskDatabase;
    private final boolean isAndroid7OrNewer;
    /**
     * One segment pool per job id, replaced on each segment run. The map is synchronized because
     * stop calls come from other threads than the download.
     */
    private final Map<Integer, ThreadPoolExecutor> executors = Collections.synchronizedMap(new HashMap<>());
    private final String channelId = "mediaDownloader";
    private final String completedChannelId = "downloadCompleted";
    /**
     * When set, it receives message 3 for a new row, 4 for progress, 5 for finished or failed
     * (arg2 0 or 1) and 6 for resuming an unknown job. It also suppresses the completion
     * notification.
     */
    private Handler uiHandler;
    /**
     * Compiled on first use in downloadSegments, then reused.
     */
    private Pattern rangePattern;

    public DownloadController(DownloadService service) {
        this.service = service;
        this.context = service.getApplicationContext();
        this.executor = new ThreadPoolExecutor(1, Short.MAX_VALUE, 10L, TimeUnit.SECONDS, new SynchronousQueue<>());
        // Reassigning the static map here drops jobs registered through any earlier controller.
        activeDownloads = new HashMap<>();
        sizeFormatter = new AppUtils(context);
        taskDatabase = new DownloadDatabase(context);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        isAndroid7OrNewer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
        createDownloadChannel();
        createCompletedChannel();
    }

    /**
     * Counts a retry in status unless the failed attempt gained at least 10240 bytes. Starting at
     * 50,000 and failing at 55,000 (below 60,240) raises status by one; failing at 70,000 resets
     * it to 0. Callers stop retrying at status 5, so five low-progress attempts in a row end the
     * job. It sleeps 1.5 s before the next attempt, and an interrupt only shortens the sleep.
     */
    private void pauseForRetry(long originalByteOffset, HlsStream task) {
        if (task.getByteOffset() < originalByteOffset + 10240L) {
            task.setStatus(task.getStatus() + 1);
        } else {
            task.setStatus(0);
        }
        try {
            Thread.sleep(1500L);
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Passes the intent to the service directly through handleIntent, not as a system broadcast.
     */
    private void broadcastCancel(HlsStream task) {
        Intent intent = new Intent();
        intent.putExtra("cancel", task.getRetries());
        service.handleIntent(intent);
    }

    private void broadcastComplete(HlsStream task) {
        Intent intent = new Intent();
        intent.putExtra("complete", task.getRetries());
        service.handleIntent(intent);
    }

    /**
     * On API 26+ creates the low-importance channel that progress notifications from
     * buildNotification post to. Older versions have no channels.
     */
    private void createDownloadChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannelHelper.newNotificationChannel(channelId, context.getString(R.string.download), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * areNotificationsEnabled reads this channel's importance to decide whether to post a
     * completion notice.
     */
    private void createCompletedChannel() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = NotificationChannelHelper.newNotificationChannel(completedChannelId, context.getString(R.string.finish), NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Runs the whole job, retries included, on the shared executor. Only a result that is not
     * ready and has isHidden set (the failure flag) gets a failure notification here; a null
     * result skips it.
     */
    private void scheduleDownload(HlsStream item) {
        executor.execute(() -> {
            HlsStream resultItem = runDownload(item);
            if (resultItem != null && !resultItem.isReady() && resultItem.isHidden()) {
                showFailedNotification(resultItem, false);
            }
        });
    }

    private Intent createOpenFileIntent(DownloadFile source) {
        String mimeType = source.getMimeType();
        boolean isApk = mimeType.equals("application/vnd.android.package-archive");
        Intent openIntent = new Intent(isApk ? Intent.ACTION_INSTALL_PACKAGE : Intent.ACTION_VIEW);
        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isApk) {
                String path = source.getPath();
                if (path != null) {
                    openIntent.setDataAndType(Uri.fromFile(new File(path)), mimeType);
                    return openIntent;
                }
            } else {
                openIntent.setDataAndType(source.getUri(), mimeType);
            }
        } catch (Exception ignored) {
        }
        return openIntent;
    }

    /**
     * On API 26+ only the completion channel is checked: muting that channel suppresses completion
     * notices even when the app's notifications are on. Older versions use the app-wide setting.
     */
    private boolean areNotificationsEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return notificationManager.getNotificationChannel(completedChannelId).getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Static so callers need no controller instance; false before any controller exists.
     */
    public static boolean hasActiveDownloads() {
        return activeDownloads != null && !activeDownloads.isEmpty();
    }

    @SuppressLint("RestrictedApi")
    private void completeDownload(HlsStream item) {
        item.setRestricted(true);
        int notificationId = item.getRetries();
        taskDatabase.markFinished(notificationId);
        // A completion notification is posted only when no UI handler is attached. In either case
        // the service is told the job completed; "cancel" would also delete its database row.
        if (uiHandler == null && areNotificationsEnabled(context)) {
            // Reuses the job's progress builder. The bar is removed and cancel and stop are
            // cleared through mActions, a restricted API (hence the SuppressLint). Auto-cancel
            // lets a tap dismiss it.
            NotificationCompat.Builder builder = item.getNotification();
            builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setProgress(0, 0, false)
                    .setAutoCancel(true)
                    .setContentText(context.getString(R.string.download_completed))
                    .mActions.clear();
            if (isAndroid7OrNewer) {
                builder.setSubText(item.getExtension());
            }
            // isMerge records that a thumbnail was loaded, so a successful load happens once per
            // job. A failed load stores false and is tried again next time.
            if (!item.isMerge() && DownloadListAdapter.isPreviewable(item.getSource().getMimeType(), item.getExtension())) {
                Bitmap thumbnail = loadThumbnail(item);
                item.setMerge(thumbnail != null);
                builder.setLargeIcon(thumbnail);
            }
            Intent openIntent = createOpenFileIntent(item.getSource());
            builder.setContentIntent(PendingIntent.getActivity(context, notificationId + 2, openIntent, PendingIntent.FLAG_IMMUTABLE));
            notificationManager.notify(notificationId, builder.build());
        }
        broadcastComplete(item);
        DownloadFile downloadFile = item.getSource();
        // With a UI attached, the UI gets message 5 with arg2 0 and the final byte count.
        // Otherwise an app-only "stargon_download" broadcast carries URI, path, type and name, and
        // it is sent only when the URI is known.
        if (uiHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("byteCompleted", item.getByteOffset());
            Message uiMessage = uiHandler.obtainMessage(5);
            uiMessage.arg1 = notificationId;
            uiMessage.arg2 = 0;
            uiMessage.obj = bundle;
            uiMessage.sendToTarget();
        } else {
            Uri uri = downloadFile.getUri();
            if (uri != null) {
                Intent intent = new Intent("stargon_download");
                intent.setPackage(context.getPackageName());
                intent.putExtra("id", notificationId);
                intent.putExtra("uri", uri.toString());
                intent.putExtra("realPath", downloadFile.getPath());
                intent.putExtra(Intent.EXTRA_MIME_TYPES, downloadFile.getMimeType());
                intent.putExtra("fileName", item.getFileName());
                context.sendBroadcast(intent);
            }
        }
        // Runs in every case, recording the source URL and final byte count.
        downloadFile.addToDownloads(context, item.getUrl(), item.getByteOffset());
    }

    @SuppressLint("RestrictedApi")
    private void showFailedNotification(HlsStream item, boolean isStopped) {
        taskDatabase.updateStruct(item);
        if (uiHandler != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("byteCompleted", item.getByteOffset());
            Message uiMessage = uiHandler.obtainMessage(5);
            uiMessage.arg1 = item.getRetries();
            uiMessage.arg2 = 1;
            uiMessage.obj = bundle;
            uiMessage.sendToTarget();
        }
        Intent resumeIntent = new Intent(context, DownloadReceiver.class);
        resumeIntent.putExtra("resume", item.getRetries());
        // Request code id + 3 keeps this apart from cancel (id), stop (id + 1) and content (id +
        // 2) of the same job.
        PendingIntent resumePending = PendingIntent.getBroadcast(context, item.getRetries() + 3, resumeIntent, pendingIntentFlags());
        NotificationCompat.Action resumeAction = new NotificationCompat.Action.Builder(R.drawable.dl_cancel, context.getString(R.string.retry), resumePending).build();
        NotificationCompat.Builder builder = item.getNotification();
        // Index 0 is cancel and index 1 is stop or an earlier Retry. Removing index 1 before
        // addAction keeps two actions however often the job fails.
        if (builder.mActions.size() > 1) {
            builder.mActions.remove(1);
        }
        builder.setContentText(context.getString(isStopped ? R.string.download_stopped : R.string.download_failed))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setAutoCancel(false)
                .addAction(resumeAction)
                .setProgress(0, 0, false);
        if (isAndroid7OrNewer) {
            builder.setSubText(item.getExtension());
        }
        // Loads the thumbnail once, as completeDownload does, and also hands the file path to
        // DownloadFile.scanPath.
        if (!item.isMerge() && DownloadListAdapter.isPreviewable(item.getSource().getMimeType(), item.getExtension())) {
            Bitmap thumbnail = loadThumbnail(item);
            item.setMerge(thumbnail != null);
            builder.setLargeIcon(thumbnail);
            String path = item.getSource().getPath();
            if (path != null) {
                DownloadFile.scanPath(context, path);
            }
        }
        notificationManager.notify(item.getRetries(), builder.build());
    }

    /**
     * Android 12 (S) requires each PendingIntent to state mutability, so FLAG_IMMUTABLE is added
     * there. FLAG_UPDATE_CURRENT makes a re-created PendingIntent take the new extras.
     */
    public static int pendingIntentFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }

    /**
     * Handles jobs without segment URLs; segmented jobs go to downloadSegments. After DownloadTask
     * returns, the flags set the outcome. If isComplete is still false, the transfer ran through
     * and completeDownload runs. If isComplete and isHidden are both true, it is a failure and is
     * retried recursively until the job is paused or status reaches 5. If only isComplete is set,
     * the job was stopped and null is returned.
     */
    private HlsStream runDownload(HlsStream item) {
        if (item.getSegmentUrls() == null || item.getSegmentUrls().isEmpty()) {
            long originalByteOffset = item.getByteOffset();
            DownloadTask downloadTask = new DownloadTask(this, item);
            downloadTask.startProgressUpdates(executor);
            downloadTask.downloadFile(1);
            if (!item.isComplete()) {
                item.setSegmentPaths(null);
                item.setSegmentFlags(null);
                completeDownload(item);
                return item;
            } else if (item.isHidden()) {
                if (!item.isPaused() && item.getStatus() < 5) {
                    pauseForRetry(originalByteOffset, item);
                    item = runDownload(item);
                }
                return item;
            } else {
                return null;
            }
        } else {
            return downloadSegments(item);
        }
    }

    /**
     * Queues one DownloadWorker per remaining segment on a fresh five-thread pool and starts a
     * ProgressNotifier on the shared executor. This thread then polls until all segments are done,
     * the job is stopped, or it fails. The outcome and retry rules match runDownload.
     */
    private HlsStream downloadSegments(HlsStream item) {
        long originalByteOffset;
        // A pool left from an earlier run of this job is interrupted and waited out, so its
        // workers are gone before new ones start. A key mapped to null, or an interrupt during the
        // wait, ends the job as stopped.
        if (executors.containsKey(item.getRetries())) {
            ThreadPoolExecutor exec = executors.get(item.getRetries());
            try {
                if (exec == null) {
                    throw new Exception();
                } else {
                    if (!exec.isShutdown()) {
                        exec.shutdownNow();
                    }
                    while (!exec.awaitTermination(1L, TimeUnit.SECONDS)) ;
                }
            } catch (Exception ignored) {
                showFailedNotification(item, true);
                return null;
            }
        }
        // At most five segments run at once; the rest wait in the pool's unbounded queue.
        ThreadPoolExecutor newExecutor = (ThreadPoolExecutor) Executors.newFixedThreadPool(5);
        executors.put(item.getRetries(), newExecutor);
        List<String> segmentUrls = item.getSegmentUrls();
        // The file's current length becomes the byte offset to resume from. If the output cannot
        // be opened, the job is cancelled through the service.
        try (FileOutputStream outputStream = item.getSource().openOutputStream()) {
            item.setByteOffset(outputStream.getChannel().size());
        } catch (Exception ignored) {
            broadcastCancel(item);
            return null;
        }
        // Baseline for the 10240-byte progress test in pauseForRetry.
        originalByteOffset = item.getByteOffset();
        if (rangePattern == null) {
            rangePattern = Pattern.compile("^([0-9]{1,10})[@]?([0-9]{1,10})$");
        }
        // Clears the stop flag (isComplete) and failure flag (isHidden) left by an earlier run
        // before the workers and notifier read them.
        item.setHidden(false);
        item.setComplete(false);
        ProgressNotifier notifier = new ProgressNotifier(this, item);
        executor.execute(notifier);
        try {
            int totalSegments = segmentUrls.size();
            // The loop resumes at getErrorCount(), and the wait below compares the same count with
            // the segment total, so it serves as the number of segments already done.
            int completed = item.getErrorCount();
            for (int i = completed; i < totalSegments; i = completed) {
                // A failure flag set by another thread jumps to the catch. A stop flag only stops
                // queuing, and the wait below is then skipped.
                if (item.isHidden()) {
                    throw new Exception();
                } else if (item.isComplete()) {
                    break;
                }
                String url = segmentUrls.get(i);
                long startByte = 0L;
                String rangeHeader = "";
                String header = item.getSegmentPaths().get(i);
                // header has the form "length@offset"; the range ends at offset + length - 1
                if (header != null) {
                    Matcher matcher = rangePattern.matcher(header);
                    if (matcher.find() && matcher.groupCount() > 1) {
                        // Group 2 is the offset and group 1 the length, whatever the local names
                        // suggest.
                        String endStr = matcher.group(2);
                        String startStr = matcher.group(1);
                        if (endStr != null && startStr != null) {
                            // For example, "1000@5000" gives startByte 5000 and an end of 5999
                            // (1000 + 5000 - 1). Without a matching header the request starts at 0
                            // and rangeHeader stays empty.
                            startByte = Long.parseLong(endStr);
                            rangeHeader = String.valueOf(Long.parseLong(startStr) + startByte - 1L);
                        }
                    }
                }
                if (startByte < 0L) {
                    startByte = 0L;
                }
                DownloadWorker worker = new DownloadWorker(this, item, url, notifier);
                worker.setRange(i, startByte, rangeHeader);
                // Once stopExecutor has shut this pool, execute throws, and the catch marks the
                // job failed.
                newExecutor.execute(worker);
                completed = i + 1;
            }
            // Polls every 200 ms until the done count reaches the total, a stop sets isComplete,
            // or a failure sets isHidden.
            while (!item.isComplete() && totalSegments > item.getErrorCount()) {
                if (item.isHidden()) {
                    throw new Exception();
                }
                synchronized (this) {
                    try {
                        wait(200L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        } catch (Exception e) {
            // Any exception in the pass sets both flags, which the checks below treat as a failure
            // that may be retried.
            item.setComplete(true);
            item.setHidden(true);
        }
        // Stops the notifier and waits for its current pass. It then shuts the pool gracefully, so
        // segments already queued still run.
        notifier.awaitCompletion();
        ThreadPoolExecutor exec = executors.get(item.getRetries());
        if (exec != null && !exec.isShutdown()) {
            exec.shutdown();
        }
        if (!item.isComplete()) {
            completeDownload(item);
            return item;
        } else if (item.isHidden()) {
            // A retry recurses; the next call first waits out this pool at its top.
            if (!item.isPaused() && item.getStatus() < 5 /*max retries*/) {
                pauseForRetry(originalByteOffset, item);
                return downloadSegments(item);
            }
            return item;
        } else {
            return null;
        }
    }

    /**
     * Blocks on Glide's submit().get(), and it is only called from download threads. Memory and
     * disk caches are skipped, so each call decodes the file again at the notification's
     * large-icon size. Any error returns null.
     */
    private Bitmap loadThumbnail(HlsStream task) {
        Uri uri = task.getSource().getUri();
        int width = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        try {
            Bitmap thumbnail = Glide.with(context).asBitmap()
                    .load(uri)
                    .apply(new RequestOptions().skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).override(width, height).centerCrop())
                    .submit()
                    .get();
            return thumbnail;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Graceful shutdown: running and queued segments finish, and new ones are refused.
     */
    public void stopExecutor(int jobId) {
        ThreadPoolExecutor executor = executors.get(jobId);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdown();
        }
    }

    /**
     * Acts only on a job whose isComplete is false. Setting isComplete is what the segment loop
     * and the outcome checks read as a stop, and the notification switches to its stopped form
     * with Retry.
     */
    public void stopDownload(int jobId) {
        if (activeDownloads.containsKey(jobId)) {
            HlsStream item = activeDownloads.get(jobId);
            if (item != null && !item.isComplete()) {
                stopExecutor(jobId);
                item.setComplete(true);
                showFailedNotification(item, true);
            }
        }
    }

    /**
     * Moves the stop off the caller's thread, because showFailedNotification may block while it
     * loads a thumbnail.
     */
    public void stopDownloadAsync(int jobId) {
        executor.execute(() -> stopDownload(jobId));
    }

    /**
     * Unlike stopDownload, this drops the job entirely: the map entry, database row and
     * notification go, and the UI gets message 5 with arg2 1. Setting isComplete first lets a
     * running loop see the stop.
     */
    public void removeDownload(int jobId) {
        HlsStream item = activeDownloads.get(jobId);
        if (item != null) {
            item.setComplete(true);
            activeDownloads.remove(jobId);
            taskDatabase.deleteDownload(item.getRetries());
            notificationManager.cancel(jobId);
            if (uiHandler != null) {
                Bundle bundle = new Bundle();
                bundle.putLong("byteCompleted", item.getByteOffset());
                Message uiMessage = uiHandler.obtainMessage(5);
                uiMessage.arg1 = item.getRetries();
                uiMessage.arg2 = 1;
                uiMessage.obj = bundle;
                uiMessage.sendToTarget();
            }
        }
    }

    /**
     * Does nothing without a UI handler. A job this controller still holds is restarted by
     * showStoppedNotification. An unknown id goes to the UI as message 6.
     */
    public void resumeDownload(int jobId) {
        if (uiHandler != null) {
            if (activeDownloads.containsKey(jobId)) {
                showStoppedNotification(jobId);
            } else {
                Message uiMessage = uiHandler.obtainMessage(6);
                uiMessage.arg1 = jobId;
                uiMessage.sendToTarget();
            }
        }
    }

    /**
     * Entry point for a job. With resolveUri, the job's checksum field is parsed as the URI of an
     * existing file. Otherwise a DownloadFile is built from getLocation, and its resolved name and
     * URI string are written back into the job. The job is then inserted into the database and the
     * UI gets message 3. getLocation is cleared either way.
     */
    public Notification buildNotification(HlsStream item, boolean resolveUri, boolean postNotification) {
        int jobId = item.getRetries();
        if (resolveUri) {
            DownloadFile downloadFile = new DownloadFile(context, item.getChecksum());
            downloadFile.setUri(Uri.parse(item.getChecksum()));
            item.setSource(downloadFile);
        } else {
            DownloadFile downloadFile = new DownloadFile(context, item.getLocation());
            downloadFile.setNameAndType(item.getFileName(), item.getUrl());
            item.setFileName(downloadFile.getName());
            item.setChecksum(downloadFile.getUriString());
            item.setSource(downloadFile);
            taskDatabase.insertFromTask(item);
            if (uiHandler != null) {
                uiHandler.obtainMessage(3).sendToTarget();
            }
        }
        item.setLocation(null);
        Intent cancelIntent = new Intent(context, DownloadReceiver.class);
        cancelIntent.putExtra("cancel", jobId);
        // Request codes per job: id for cancel, id + 1 for stop, id + 2 for content, id + 3 for
        // resume (in showFailedNotification).
        PendingIntent cancelPending = PendingIntent.getBroadcast(context, jobId, cancelIntent, pendingIntentFlags());
        Intent stopIntent = new Intent(context, DownloadReceiver.class);
        stopIntent.putExtra("stop", jobId);
        PendingIntent stopPending = PendingIntent.getBroadcast(context, jobId + 1, stopIntent, pendingIntentFlags());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        item.setNotification(builder);
        NotificationCompat.Action cancelAction = new NotificationCompat.Action.Builder(
                R.drawable.dl_cancel,
                context.getString(android.R.string.cancel),
                cancelPending
        ).build();
        NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                R.drawable.dl_cancel,
                context.getString(R.string.stop),
                stopPending
        ).build();
        // Cancel sits at action index 0 and stop at index 1; showFailedNotification and
        // showStoppedNotification swap only index 1. Swiping the notification away also fires
        // cancel.
        builder.setContentTitle(item.getFileName())
                .setPriority(1)
                .setContentText(context.getString(R.string.loading))
                .setSound(null)
                .setProgress(100, 0, true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .addAction(cancelAction)
                .addAction(stopAction)
                .setDeleteIntent(cancelPending)
                .setGroup(String.valueOf(jobId))
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle());
        if (isAndroid7OrNewer) {
            builder.setSubText(item.getExtension());
        }
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(context.getPackageName(), LockerActivity.class.getName());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        builder.setContentIntent(PendingIntent.getActivity(context, jobId + 2, notificationIntent, pendingIntentFlags()));
        // The Notification is built and returned either way; posting it here is optional.
        if (postNotification) {
            notificationManager.notify(jobId, builder.build());
        }
        // The job becomes reachable by stop, remove and resume before its download starts on the
        // shared executor.
        activeDownloads.put(item.getRetries(), item);
        scheduleDownload(item);
        return builder.build();
    }

    public Handler getUiHandler() {
        return uiHandler;
    }

    public void setUiHandler(Handler handler) {
        uiHandler = handler;
    }

    public Map<Integer, HlsStream> getActiveDownloads() {
        return activeDownloads;
    }

    public NotificationManager getNotificationManager() {
        return notificationManager;
    }

    public AppUtils getSizeFormatter() {
        return sizeFormatter;
    }

    public boolean isAndroid7OrNewer() {
        return isAndroid7OrNewer;
    }

    @SuppressLint("RestrictedApi")
    public void showStoppedNotification(int jobId) {
        HlsStream item = activeDownloads.get(jobId);
        if (item != null && item.isComplete()) {
            Intent stopIntent = new Intent(context, DownloadReceiver.class);
            stopIntent.putExtra("stop", jobId);
            PendingIntent stopPending = PendingIntent.getBroadcast(context, jobId + 1, stopIntent, pendingIntentFlags());
            NotificationCompat.Action stopAction = new NotificationCompat.Action.Builder(
                    R.drawable.dl_cancel,
                    context.getString(R.string.stop),
                    stopPending
            ).build();
            NotificationCompat.Builder builder = item.getNotification();
            if (builder.mActions.size() > 1) {
                builder.mActions.remove(1);
            }
            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .addAction(stopAction)
                    .setProgress(100, 0, true);
            notificationManager.notify(jobId, builder.build());
            item.setStatus(0);
            scheduleDownload(item);
        }
    }
}
