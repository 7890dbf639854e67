/*
 * Forwards the cancel, stop and resume task ids from a download broadcast to DownloadService as a
 * start command, copying them unchanged. A resume is refused with a toast when
 * Settings.isWifeSwitch() is on and storage permission is missing.
 */
package net.belvavio.browser;

import app.ui.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 接收下载命令的 BroadcastReceiver。
 *
 * <p>
 * 将各个下载任务的取消、停止或恢复命令
 * 转发到 {@link DownloadService}。
 */
public class DownloadReceiver extends BroadcastReceiver {
    /**
     * 处理传入的广播消息，
     * 并为指定的下载任务触发适当的状态更改。
     *
     * @param context 接收 Intent 的 Context
     * @param intent  要处理的 Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null) return;
        // Missing extras become 0, which the service treats as absent. If all three are 0, the
        // service falls through to starting task "data" 0 and finds no task.
        int cancel = intent.getIntExtra("cancel", 0),
                stop = intent.getIntExtra("stop", 0),
                resume = intent.getIntExtra("resume", 0);
        // Only resume commands are checked for storage permission; cancel and stop always go
        // through.
        if (resume != 0 && Settings.isWifeSwitch()) {
            if (!ResultLauncher.hasStoragePermission(context)) {
                Toast.makeText(context, R.string.require_grant, Toast.LENGTH_LONG).show();
                return;
            }
        }
        Intent serviceIntent = new Intent(context, DownloadService.class);
        serviceIntent.putExtra("cancel", cancel);
        serviceIntent.putExtra("stop", stop);
        serviceIntent.putExtra("resume", resume);
        context.startService(serviceIntent);
    }

}
