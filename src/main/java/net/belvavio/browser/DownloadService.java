/*
 * Starts HLS stream downloads and keeps one of their notifications as the service's foreground
 * notification. addTask parks a stream in a static map under a fresh id, and a start command
 * carrying that id as "data" takes it out and starts it. Start commands run on
 * RequestHeaderCache.executor through handleIntent, which handles one command per intent. When the
 * foreground task is cancelled or completes, another allowed active task is promoted; if none
 * remains, the service leaves the foreground. Bound clients reach the service through LocalBinder
 * and exchange Handlers with DownloadController.
 */
package net.belvavio.browser;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import app.download.DownloadController;
import app.download.HlsStream;
import net.belvavio.browser.it.etc.RequestHeaderCache;

/**
 * 管理下载任务及其前台通知的服务。
 */
public class DownloadService extends Service {
    /**
     * 等待启动的下载任务
     */
    private static Map<Integer, HlsStream> tasks;
    /**
     * 保留已完成任务 ID 的集合，以便后续清理其通知
     */
    private final Set<Integer> completedIds = new HashSet<>();
    private final IBinder binder = new LocalBinder();
    private DownloadController notifier;
    /**
     * The notification id of the task that currently holds the foreground notification; 0 means
     * none.
     */
    private int foregroundId = 0;

    /**
     * Returns the key that a later start command must pass as the "data" extra.
     */
    public static int addTask(HlsStream task) {
        if (tasks == null) tasks = new HashMap<>();
        int id = newId();
        tasks.put(id, task);
        return id;
    }

    /**
     * 取消所有已完成下载的通知。
     */
    private synchronized void cancelNotifications() {
        NotificationManager nm = notifier.getNotificationManager();
        for (Integer id : completedIds) {
            nm.cancel(id);
        }
        completedIds.clear();
    }

    /**
     * From API 24, REMOVE drops the notification and DETACH leaves it showing after the service
     * leaves the foreground. The service stops itself only when the notification is removed.
     */
    private void stopForegroundService(boolean removeNotification) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        } else {
            stopForeground(removeNotification);
        }
        if (removeNotification)
            stopSelf();
    }

    private static int lastId;

    public static synchronized int newId() {
        // The result is non-negative and below Integer.MAX_VALUE. Ids handed out in the same
        // millisecond are made distinct by stepping past the previous one.
        int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
        // Example: if two calls in the same millisecond both compute 1000, the first returns 1000
        // and the second 1001. Once lastId reaches Integer.MAX_VALUE - 1, the next id wraps to 1.
        if (id <= lastId) id = lastId + 1 < Integer.MAX_VALUE ? lastId + 1 : 1;
        lastId = id;
        return id;
    }

    /**
     * Each parked task can be taken only once. An unknown id returns null, and startTask ignores
     * it.
     */
    private HlsStream takeTask(int id) {
        if (tasks == null) return null;
        HlsStream task = tasks.get(id);
        tasks.remove(id);
        return task;
    }

    private void cancelNotification(int notificationId) {
        NotificationManager nm = notifier.getNotificationManager();
        nm.cancel(notificationId);
        completedIds.remove(notificationId);
    }

    private void startTask(HlsStream task) {
        if (task == null) return;
        boolean old;
        // getRetries holds the task's notification id, and 0 marks a task that has never started,
        // which then gets a fresh id. A non-zero id that is already active only triggers
        // showStoppedNotification.
        if (task.getRetries() == 0) {
            task.setRetries(newId());
            old = false;
        } else {
            if (notifier.getActiveDownloads().containsKey(task.getRetries())) {
                notifier.showStoppedNotification(task.getRetries());
                return;
            }
            old = true; //已存在的任务
        }
        // The first active task becomes the foreground notification. Later tasks get their
        // notification built with the last argument set to true instead.
        if (notifier.getActiveDownloads().isEmpty()) {
            foregroundId = task.getRetries();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(task.getRetries(), notifier.buildNotification(task, old, false),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else
                startForeground(task.getRetries(), notifier.buildNotification(task, old, false));
        } else
            notifier.buildNotification(task, old, true);
    }

    /**
     * Runs on the main looper, so bound clients can send the codes from any thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Codes: 1 clears notifications of completed tasks and 2 detaches the client handler.
            // 4 resumes task arg1, 6 stops it, and 5 cancels it through handleIntent on the
            // main thread.
            switch (msg.what) {
                case 1: cancelNotifications();
                        return;
                case 2:
                        notifier.setUiHandler(null);
                        return;
                case 4: notifier.resumeDownload(msg.arg1);
                        return;
                case 6:
                    notifier.stopDownloadAsync(msg.arg1);
                    return;
                // After handleIntent, case 5 falls through into default, which only breaks.
                case 5:
                    Intent i = new Intent();
                    i.putExtra("cancel", msg.arg1);
                    handleIntent(i);
                default: break;
            }
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Only the first non-zero id in the order cancel, stop, resume, complete, remove is handled;
     * for example, cancel=7 with stop=9 only cancels task 7. If all are 0, the intent starts the
     * parked task named by "data". The block locks the same monitor as cancelNotifications.
     */
    public void handleIntent(Intent intent) {
        // 读取各命令对应的任务 ID，缺省为 0
        int complete = intent.getIntExtra("complete", 0),
                cancel = intent.getIntExtra("cancel", 0),
                stop = intent.getIntExtra("stop", 0),
                resume = intent.getIntExtra("resume", 0),
                remove = intent.getIntExtra("remove", 0);

        synchronized (this) {
            if (cancel != 0) {
                // A cancel marks the task complete, removes the download, promotes another task if
                // the cancelled one was in the foreground, and finally stops its executor.
                Map<Integer, HlsStream> nTasks = notifier.getActiveDownloads();
                // 尝试取消当前任务
                HlsStream task = nTasks.get(cancel);
                if (task != null)
                    task.setComplete(true);
                notifier.removeDownload(cancel);
                // 如果取消的是前台任务，检查是否还有其他任务正在运行
                if (cancel == foregroundId) {
                    int foreId = 0;
                    HlsStream fTask = null;
                    for (Map.Entry<Integer, HlsStream> entry : nTasks.entrySet()) {
                        // Skips the cancelled id in case it is still in the map.
                        if (cancel == entry.getKey()) continue;
                        HlsStream t = entry.getValue();
                        if (t != null && t.isAllowed()) {
                            foreId = entry.getKey();
                            fTask = t;
                            break;
                        }
                    }
                    if (foreId != 0) { //有一个或多个活动任务
                        // 找到一个活动任务：将其设置为前台任务
                        foregroundId = foreId;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            startForeground(foreId, fTask.getNotification().build(),
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        else
                            startForeground(foreId, fTask.getNotification().build());
                    } else {
                        foregroundId = 0;
                        // With no task left, the notification is removed and the service stops
                        // itself.
                        stopForegroundService(true);
                    }
                }
                notifier.stopExecutor(cancel);
            } else if (stop != 0) {
                notifier.stopDownloadAsync(stop);
            } else if (resume != 0) {
                notifier.showStoppedNotification(resume);
            } else if (complete != 0) {
                HlsStream task;
                Map<Integer, HlsStream> nTasks = notifier.getActiveDownloads();
                // The completed task is removed from the map first, so the search below cannot
                // pick it.
                nTasks.remove(complete);
                notifier.removeDownload(complete);
                // 如果完成的是前台任务，让另一个任务成为下一个前台任务
                if (complete == foregroundId) {
                    int foreId = 0;
                    task = null;
                    for (Map.Entry<Integer, HlsStream> entry : nTasks.entrySet()) {
                        task = entry.getValue();
                        if (task != null && task.isAllowed()) {
                            foreId = entry.getKey();
                            break;
                        }
                    }
                    if (foreId != 0) {
                        foregroundId = foreId;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            startForeground(foreId, task.getNotification().build(),
                                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                        else
                            startForeground(foreId, task.getNotification().build());
                    } else {
                        foregroundId = 0;
                        // Detaching leaves the finished task's notification visible and keeps the
                        // service alive.
                        stopForegroundService(false);
                    }
                } else if (nTasks.isEmpty()) {
                    stopForegroundService(false);
                }
                // Recorded so that a later handler message 1 clears its notification.
                completedIds.add(complete);
            } else if (remove != 0) {
                cancelNotification(remove);
            } else {
                int id = intent.getIntExtra("data", 0);
                startTask(takeTask(id));
            }
        }
    }

    /**
     * The client's handler goes to DownloadController; the client gets back this service's handler
     * for sending command codes.
     */
    public Handler attachHandler(Handler handler) {
        notifier.setUiHandler(handler);
        return this.handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (notifier == null) notifier = new DownloadController(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor of every active download, looked up by each task's notification id.
        for (Map.Entry<Integer, HlsStream> entry : notifier.getActiveDownloads().entrySet()) {
            notifier.stopExecutor(entry.getValue().getRetries());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
            RequestHeaderCache.executor.execute(()-> handleIntent(intent));
        // After being killed, the service is not recreated to replay commands.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        notifier.setUiHandler(null);
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }
}
