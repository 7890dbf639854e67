/*
 * Keeps a media-style notification for the page held in the static current, running as a
 * foreground service. onStartCommand reads the action, the int extra "Play" and the boolean
 * "root", then runs updateNotification on a new thread. A null action snapshots the page's url,
 * title and favicon, builds the full notification and enters the foreground. The "Play" and
 * "Pause" actions only rebuild the buttons, reusing the rewind, forward and delete intents that
 * the last null-action call created, so a null-action start has to come first. Every button
 * broadcasts to NotificationReceiver, and onDestroy clears current.
 */
package net.belvavio.browser;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.media.app.NotificationCompat.MediaStyle;

import net.belvavio.browser.it.BrowserWebView;


/**
 * 在后台运行以显示带播放控制的通知。
 */
public class BackgroundService extends Service {
    /**
     * 当前显示在通知中的页面
     */
    private static BrowserWebView current;

    public static BrowserWebView getCurrent() {
        return current;
    }

    public static boolean hasCurrent() {
        return current != null;
    }
    /**
     * current is static and shared by every caller; onDestroy resets it to null, so hasCurrent
     * returns false once the service has ended.
     */
    public static void setCurrent(BrowserWebView view) {
        current = view;
    }
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private String url;
    private boolean running = true;
    /**
     * loopThread is never started directly: each full update wraps it in a new Thread, and that
     * thread runs the waiting loop.
     */
    private final Thread loopThread;
    private PendingIntent deleteIntent;
    private PendingIntent remindIntent;
    private PendingIntent forwardIntent;
    private Bitmap favicon;
    private String title;
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("Background", getApplicationContext().getString(R.string.background_service), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Play");
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Returns FLAG_IMMUTABLE on API 23 and above, and 0 on older versions where the flag does not
     * exist.
     */
    private static int immutableFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
    /**
     * Used for the delete and play/pause intents: on API 31 and above they are one-shot and
     * mutable, and below that they are marked FLAG_UPDATE_CURRENT.
     */
    private int getPendingFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
    }
    @SuppressLint("RestrictedApi")
    private synchronized void updateNotification(String play, int pause, boolean root) {
        // The builder is reused across calls, so the old actions are removed here; otherwise each
        // update would add a second set of buttons.
        builder.mActions.clear();
        if (play == null) {
            if (favicon != null) {
                // The notification gets its own copy of the page bitmap. favicon is then nulled,
                // so a later rebuild keeps this icon unless a new snapshot arrives.
                builder.setLargeIcon(favicon.copy(favicon.getConfig(), favicon.isMutable()));
                favicon = null;
            }
            if (title != null) builder.setContentTitle(title);
            Intent intent = new Intent(this, MainActivity.class);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, immutableFlags());
            builder.setContentIntent(contentIntent);

            Intent deleteData = new Intent(this, NotificationReceiver.class);
            deleteData.setAction("Delete");
            deleteData.putExtra("root", root);
            // Each PendingIntent has its own request code (1 play/pause, 2 rewind, 3 forward, 4
            // delete), so the system does not merge them into one.
            deleteIntent = PendingIntent.getBroadcast(this, 4, deleteData, getPendingFlags());
            builder.setDeleteIntent(deleteIntent);
            if (pause > 0) {
                Intent remindData = new Intent(this, NotificationReceiver.class);
                remindData.setAction("Remind");
                remindIntent = PendingIntent.getBroadcast(this, 2, remindData, immutableFlags());
                Intent forwardData = new Intent(this, NotificationReceiver.class);
                forwardData.setAction("Forward");
                forwardIntent = PendingIntent.getBroadcast(this, 3, forwardData, immutableFlags());
                builder.addAction(new NotificationCompat.Action(R.drawable.thumbsup, "Rewind", remindIntent));

                Intent playData = new Intent(this, NotificationReceiver.class);
                // pause == 2 means media is playing, so the button offers Pause and broadcasts
                // "Pause".
                if (pause == 2) { // 应播放以暂停
                    playData.setAction("Pause");
                    PendingIntent playIntent = PendingIntent.getBroadcast(this, 1, playData, getPendingFlags());
                    builder.addAction(new NotificationCompat.Action(R.drawable.pause, "Pause", playIntent));
                } else { // 应暂停以播放
                    playData.setAction("Play");
                    PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 1, playData, getPendingFlags());
                    builder.addAction(new NotificationCompat.Action(R.drawable.play, "Play", pauseIntent));
                }
                // In the compact view, indices 0, 1 and 2 are Rewind, Play/Pause and Forward;
                // Delete appears only in the expanded view.
                builder.addAction(new NotificationCompat.Action(R.drawable.forward, "Forward", forwardIntent))

                        .addAction(new NotificationCompat.Action(R.drawable.delete, "Delete", deleteIntent))
                        .setStyle(new MediaStyle()
                                .setShowActionsInCompactView(0, 1, 2));
            } else {
                builder.addAction(new NotificationCompat.Action(R.drawable.delete, "Delete", deleteIntent));
                // With no media controls, only Delete is added, and the compact view shows no
                // buttons.
                builder.setStyle(new MediaStyle().setShowActionsInCompactView());
            }

            new Thread(loopThread).start();
            Notification notification = builder.build();
            // notify and startForeground use the same id, so later "Play"/"Pause" updates replace
            // this foreground notification in place.
            notificationManager.notify(0x86D, notification);
            // On API 29 and above, the service declares the media-playback foreground type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(0x86D, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(0x86D, notification);
        } else if (play.equals("Play")) {
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.setAction("Pause");
            PendingIntent playIntent = PendingIntent.getBroadcast(this, 1, intent, getPendingFlags());
            builder.addAction(new NotificationCompat.Action(R.drawable.thumbsup, "Rewind", remindIntent))
                .addAction(new NotificationCompat.Action(R.drawable.pause, "Pause", playIntent))
                .addAction(new NotificationCompat.Action(R.drawable.forward, "Forward", forwardIntent))
                .addAction(new NotificationCompat.Action(R.drawable.delete, "Delete", deleteIntent));
            notificationManager.notify(0x86D, builder.build());
        } else if (play.equals("Pause")) {
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.setAction("Play");
            PendingIntent pauseIntent = PendingIntent.getBroadcast(this, 1, intent, getPendingFlags());
            builder.addAction(new NotificationCompat.Action(R.drawable.thumbsup, "Rewind", remindIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.play, "Play", pauseIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.forward, "Forward", forwardIntent))
                    .addAction(new NotificationCompat.Action(R.drawable.delete, "Delete", deleteIntent));
            notificationManager.notify(0x86D, builder.build());
        }
    }
    public BackgroundService() {
        // Inside the lambda, this is the service, so wait(1000) uses the same monitor as
        // updateNotification and releases it while waiting. The loop wakes once a second until
        // running is cleared.
        loopThread = new Thread(() -> {
            while (running) {
                synchronized (this) {
                    try{
                        wait(1000);
                    } catch (InterruptedException ignored) {}
                }
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        createChannel();
        builder = new NotificationCompat.Builder(this, "Background");
        // PRIORITY_HIGH applies only before API 26; from then on, the channel's low importance
        // decides. setOnlyAlertOnce stops each update from alerting again.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
               .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
               .setSmallIcon(R.drawable.stargon)
               .setOnlyAlertOnce(true);
    }

    @Override
    public void onDestroy() {
        running = false;
        if (loopThread.isAlive()) loopThread.interrupt();
        setCurrent(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String play = intent.getAction();
            // The "Play" extra carries the pause code that updateNotification expects; if it is
            // missing, the result is 0 and no media buttons are shown.
            int pause = intent.getIntExtra("Play", 0);
            boolean root = intent.getBooleanExtra("root", false);
            // Only a null action refreshes the snapshot, so toggles keep the title and favicon
            // from the previous full build.
            if (play == null) {
                if (current != null) {
                    url = current.getUrl();
                    title = current.getTitle();
                    favicon = current.getFavicon();
                } else url = null;
            }
            // The update threads may run in any order, but the synchronized updateNotification
            // makes them run one at a time.
            new Thread(()-> updateNotification(play, pause, root)).start();
        }
        return START_NOT_STICKY;
    }
}
