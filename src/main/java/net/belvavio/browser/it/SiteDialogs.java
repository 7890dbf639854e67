package net.belvavio.browser.it;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;

import app.ui2.DialogItemView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/** Asks the user before a site may read the clipboard; allowed hosts are remembered for the process. */
class SiteDialogs {
    private static final Set<String> allowedHosts = new HashSet<>();
    private final MainActivity activity;

    SiteDialogs(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Puts the clipboard text into out[0] when the site's host was allowed; otherwise asks (on the
     * main thread) and leaves out[0] null, so the page's next read gets the text.
     */
    void readClipboard(String url, String[] out) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) return;
        boolean allowed;
        synchronized (allowedHosts) {
            allowed = allowedHosts.contains(host);
        }
        if (!allowed) {
            MainActivity.mainHandler.post(() -> {
                DialogItemView dialog = new DialogItemView(activity, activity.getString(R.string.clip_read_msg, host));
                dialog.setClickListeners(v -> {
                    synchronized (allowedHosts) {
                        allowedHosts.add(host);
                    }
                    dialog.dismiss();
                }, v -> dialog.dismiss());
                dialog.setFirstButtonTextRes(R.string.app_permit);
                dialog.setSecondButtonTextRes(R.string.str_cancel);
                dialog.show();
            });
            return;
        }
        CountDownLatch done = new CountDownLatch(1);
        MainActivity.mainHandler.post(() -> {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm.getPrimaryClip();
            if (clip != null && clip.getItemCount() > 0) {
                CharSequence text = clip.getItemAt(0).coerceToText(activity);
                out[0] = text == null ? null : text.toString();
            }
            done.countDown();
        });
        try {
            done.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
    }
}
