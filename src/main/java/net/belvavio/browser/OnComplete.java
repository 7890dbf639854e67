/*
 * Reacts to a finished download broadcast by showing a five second snackbar with the file name,
 * but only while MainActivity exists and is resumed. The snackbar action runs on a background
 * executor: it builds a view or install intent for the file, starts it, and then asks
 * DownloadService to remove the entry.
 */
package net.belvavio.browser;

import app.ui2.Snackbar;

import androidx.lifecycle.Lifecycle;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;

import net.belvavio.browser.it.etc.RequestHeaderCache;

public class OnComplete extends BroadcastReceiver {
    @SuppressLint({"ClickableViewAccessibility"})
    @Override
    public void onReceive(Context context, final Intent intent) {
        MainActivity activity = MainActivity.getInstance();
        if (activity == null || !activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
        Snackbar snackbar = new Snackbar(activity.viewBinding.leftFrame);
        snackbar.setDuration(5000);
        snackbar.setActionListener(v -> RequestHeaderCache.executor.execute(() -> {
            Intent installIntent;
            String mimeType = intent.getStringExtra(Intent.EXTRA_MIME_TYPES);
            // Only the APK MIME type uses ACTION_INSTALL_PACKAGE; any other or missing type opens
            // a plain view intent.
            boolean isApk = mimeType != null && mimeType.equals("application/vnd.android.package-archive");
            if (!isApk) {
                installIntent = new Intent(Intent.ACTION_VIEW);
            } else installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // Below Android N an APK is opened by a file URI from the "realPath" extra, and if
                // that extra is absent no data is set; every other case parses the "uri" extra.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && isApk) {
                    String fileName = intent.getStringExtra("realPath");
                    if (fileName != null) installIntent.setDataAndType(Uri.fromFile(new File(fileName)), mimeType);
                } else {
                    installIntent.setDataAndType(Uri.parse(intent.getStringExtra("uri")), mimeType);
                }
                // Any exception shows a short toast. The download entry is only removed after
                // startActivity succeeds.
                context.startActivity(installIntent);
                Intent ni = new Intent(context, DownloadService.class);
                // An absent "id" extra sends 0.
                ni.putExtra("remove", intent.getIntExtra("id", 0));
                context.startService(ni);
            } catch (Exception ignore) {
                // Posted to the main looper because this code runs on the executor thread.
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context.getApplicationContext(), "Cannot open file", Toast.LENGTH_SHORT).show());
            }
        }));
        snackbar.show(intent.getStringExtra("fileName"));
    }
}
