/*
 * Starts downloads through DownloadService and sends per-download broadcasts with action
 * "stargon_download" to an OnComplete receiver that is registered on first use. The receiver and
 * an enabled flag are static and shared by all callers. The flag starts true, is reread from
 * Settings.isDownNotify() just before a registration, and once false it blocks both registration
 * and broadcasts until setEnabled is called. requestNotificationPermission may show a permission
 * dialog first and always ends in startDownloadService.
 */
package app.download;

import app.download.list.DownloadItem;
import app.ui.Settings;

import app.ui2.DialogItemView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.belvavio.browser.DownloadService;
import net.belvavio.browser.MainActivity;
import net.belvavio.browser.OnComplete;
import net.belvavio.browser.R;

public class DownloadNotifier {
    private static boolean enabled = true;
    /**
     * Non-null only while registered here; clearing it lets the next start or broadcast register
     * again.
     */
    private static OnComplete receiver;

    public static void unregisterReceiver(Context context) {
        if (receiver != null) {
            try {
                // Android throws IllegalArgumentException for a receiver that is not registered;
                // it is ignored so the reference is still cleared.
                context.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
            }
            receiver = null;
        }
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static void startDownloadService(final Context context, final HlsStream task) {
        // The setting is read only when no receiver exists and the flag is still true, so
        // registration happens once. On API 33 and later the call passes a flags argument.
        if (receiver == null && isEnabled()) {
            setEnabled(Settings.isDownNotify());
            if (isEnabled()) {
                receiver = new OnComplete();
                if (Build.VERSION.SDK_INT >= 33) {
                    context.registerReceiver(receiver, new IntentFilter("stargon_download"), 4);
                } else {
                    context.registerReceiver(receiver, new IntentFilter("stargon_download"));
                }
            }
        }
        final Intent intent = new Intent(context, DownloadService.class);
        // The task itself goes to DownloadService.addTask, and the value returned is what the
        // service receives as the "data" extra.
        intent.putExtra("data", DownloadService.addTask(task));
        context.startService(intent);
        // The start notice is a view, so it is only shown on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            MainActivity.sessionStore.showMessage(R.string.download_started);
        }
    }
    private static Intent createBroadcastIntent(Context context, DownloadItem downloadItem) {
        Intent intent = new Intent("stargon_download");
        // Limiting the intent to this package keeps it inside the app. "realPath" carries the file
        // location (the item's url) and the MIME extra carries getLocalPath.
        intent.setPackage(context.getPackageName());
        intent.putExtra("id", downloadItem.getDownloadId());
        intent.putExtra("uri", downloadItem.getUrl());
        intent.putExtra("realPath", downloadItem.getUrl());
        intent.putExtra("android.intent.extra.MIME_TYPES", downloadItem.getLocalPath());
        intent.putExtra("fileName", downloadItem.getFileName());
        return intent;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    @SuppressLint("UnspecifiedRegisterReceiverFlag")
    public static boolean sendDownloadBroadcast(Context context, DownloadItem item) {
        if (!isEnabled()) {
            return false;
        } else {
            if (receiver == null) {
                setEnabled(Settings.isDownNotify());
                if (!isEnabled()) {
                    return false;
                } else {
                    receiver = new OnComplete();
                    if (Build.VERSION.SDK_INT >= 33) {
                        context.registerReceiver(receiver, new IntentFilter("stargon_download"), 4);
                    } else {
                        context.registerReceiver(receiver, new IntentFilter("stargon_download"));
                    }
                }
            }
            context.sendBroadcast(createBroadcastIntent(context, item));
            return true;
        }
    }

    /**
     * cb ignores its integer, so the download starts whether the permission is granted, refused or
     * never requested.
     */
    public static void requestNotificationPermission(final MainActivity context, final HlsStream task) {
        final ValueCallback<Integer> cb = integer -> startDownloadService(context, task);
        // The dialog appears only on API 33 and later, when the check returns -1 (denied) and no
        // rationale is to be shown.
        if (Build.VERSION.SDK_INT >= 33 && -1 == ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS") && !ActivityCompat.shouldShowRequestPermissionRationale(context, "android.permission.POST_NOTIFICATIONS")) {
            DialogItemView notify = new DialogItemView(context, context.getString(R.string.permission));
            notify.setSecondClickListener(v -> {
                notify.dismiss();
                // The callback is set before launching so the permission result reaches cb.
                context.activityResultLauncher.setPermissionCallback(cb);
                context.activityResultLauncher.launchPermission("android.permission.POST_NOTIFICATIONS");
            });
            // Dismissing the dialog from outside skips the request and starts the download
            // directly.
            notify.setOutsideDismissListener(() -> {
                notify.dismiss();
                cb.onReceiveValue(0);
            });
            notify.setMessage(context.getString(R.string.permission_p));
            notify.setFirstButtonTextRes(R.string.OK);
            notify.show();
        } else {
            cb.onReceiveValue(0);
        }
    }
}
