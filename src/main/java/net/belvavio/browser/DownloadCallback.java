/*
 * Queues a batch of selected streams for download on a background executor while the owning
 * fragment shows progress. Each stream gets the wifi-only paused flag, the download folder and the
 * current tab's title before the download service starts it. Progress and the final result go back
 * to the owner as handler messages.
 */
package net.belvavio.browser;

import app.download.DownloadNotifier;
import app.download.HlsStream;
import app.shared.GeneralUtils;
import app.ui.Settings;

import android.view.View;
import android.webkit.ValueCallback;

import java.util.ArrayList;

import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.RequestHeaderCache;

class DownloadCallback implements ValueCallback<String> {
    final DownloadListFragment owner;
    final ArrayList list;
    final boolean wifiOnly;

    DownloadCallback(DownloadListFragment owner, ArrayList list, boolean wifiOnly) {
        this.owner = owner;
        this.list = list;
        this.wifiOnly = wifiOnly;
    }

    @Override
    public void onReceiveValue(String v) {
        if(owner.progressBar == null) owner.progressBar = owner.activity.viewBinding.progressBar;
        owner.progressBar.setProgress(0);
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.binding.downloadIcon.setAlpha(0.3f);
        owner.binding.downloadText.setAlpha(0.3f);
        // Removing the listener blocks a second batch until the owner's handler restores
        // retryListener on message 0.
        owner.binding.downloadButton.setOnClickListener(null);
        RequestHeaderCache.executor.execute(() -> {
            boolean error = true;
            String title = DownloadHandler.getFileName(MainActivity.getCurrentTab());
            String path = Settings.getDownloadPath(owner.activity);
            int length = list.size();
            try {
                for(int i = 0; i < length; i++) {
                    // If the activity is gone, the loop stops early but still reports success.
                    if(MainActivity.getInstance() == null) break;
                    HlsStream stream = (HlsStream) list.get(i);
                    stream.setPaused(wifiOnly);
                    stream.setLocation(path);
                    stream.setTitle(title);
                    DownloadNotifier.startDownloadService(owner.activity, stream);
                    // Message 1 carries the percent done, e.g. percentOf(2, 4) after the second of
                    // four streams.
                    owner.handler.obtainMessage(1, GeneralUtils.percentOf(i + 1, length), 0).sendToTarget();
                    // pause between queued downloads
                    synchronized (this) {
                        try {
                            this.wait(1500);
                        } catch (InterruptedException ignore) {}
                    }
                }
                error = false;
            } catch (Exception ignore) {}
            // arg1 is 1 only when an exception cut the loop short.
            owner.handler.obtainMessage(0, error ? 1 : 0, 0).sendToTarget();
        });
    }
}
