/*
 * Builds a launcher shortcut for the page in a WebView, taking its URL, title and favicon at
 * construction. showRenameDialog lets the user edit the title and then runs this object on the
 * shared executor. run loads a favicon over the network if the WebView had none, then hands off to
 * one of two main-looper handlers: one pins or installs the shortcut, the other shows a failure
 * snackbar.
 */
package net.belvavio.browser.it.etc;

import app.ui2.InputItemView;
import app.ui2.Snackbar;
import app.shared.LocaleUtils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebView;
import android.widget.EditText;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;

/**
 * Handles creating Android launcher shortcuts for the current page.
 * Encapsulates title truncation, icon fallback download, and the
 * platform-specific shortcut API calls (API 26+ vs pre-26).
 */
public class ShortcutCreator implements Runnable {

    private final Context context;
    private final String pageUrl;

    /**
     * May be null when the WebView has no favicon; run then loads one before the shortcut is
     * built.
     */
    private Bitmap favicon;

    private String title;

    public ShortcutCreator(Context context, WebView webView) {
        this.context = context;
        pageUrl = webView.getUrl();

        String webTitle = webView.getTitle();
        title = truncateTitle(webTitle);

        favicon = webView.getFavicon();
    }

    /** Truncates the page title to 20 characters and provides a default if empty. */
    private String truncateTitle(String title) {
        if (title == null || title.isEmpty()) {
            return "Untitled";
        }
        // A 35-character title keeps its first 20 characters; a null or empty title, including
        // trimmed dialog input, becomes "Untitled".
        return title.length() > 20 ? title.substring(0, 20) : title;
    }

    /** Loads the favicon for the page URL. */
    private void ensureFavicon() {
        if (pageUrl == null) return;
        FaviconLoader favicons = new FaviconLoader();
        favicon = favicons.loadFavicon(pageUrl);
    }

    /** Shows a rename dialog and creates the shortcut with the user's input. */
    public void showRenameDialog() {
        InputItemView snackbar = new InputItemView(context);
        snackbar.setMessageRes(R.string.shortcut_rename);
        snackbar.setFirstButtonTextRes(R.string.shortcut_add);

        EditText item = snackbar.createInputField(0, 20);
        item.setText(title);
        snackbar.setupEnterAction(item);
        snackbar.setCustomView(item);
        snackbar.setSecondClickListener(v -> {
            snackbar.dismiss();
            title = truncateTitle(item.getText().toString().trim());
            // run may fetch a favicon over the network, so it goes to the executor rather than the
            // main thread.
            RequestHeaderCache.executor.execute(this);
        });
        snackbar.setFirstButtonTextRes(R.string.shortcut_add);
        snackbar.show();
    }

    @Override
    public void run() {
        if (favicon == null) ensureFavicon();
        // Covers ensureFavicon returning early for a null page URL, or the loader yielding no
        // bitmap.
        if (favicon == null){
            failureHandler.sendEmptyMessage(0);
            return;
        }
        shortcutHandler.sendEmptyMessage(0);
    }

    /**
     * Bound to the main looper because run executes on the executor thread.
     */
    private final Handler shortcutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Intent shortcut = new Intent(context, MainActivity.class);
            shortcut.setAction(Intent.ACTION_MAIN);
            shortcut.setData(Uri.parse(pageUrl));
            if (Build.VERSION.SDK_INT >= 26) {
                ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
                boolean isPin = false;
                if (shortcutManager.isRequestPinShortcutSupported()) {
                    // The id is the time to the second in MMddHHmmss form, so shortcuts made
                    // within the same second share an id.
                    String id = new SimpleDateFormat("MMddHHmmss", LocaleUtils.locale).format(new Date());
                    ReservedHolderO.prepare();
                    ShortcutInfo info = ShortcutFactory
                            .newShortcutBuilder(context, id)
                            .setShortLabel(title)
                            .setIcon(Icon.createWithBitmap(favicon))
                            .setIntent(shortcut)
                            .build();
                    Intent pinned = shortcutManager.createShortcutResultIntent(info);
                    // The launcher fires this broadcast with the result intent once the user
                    // accepts the pin; newer platform versions require a mutability flag.
                    PendingIntent successCallback = PendingIntent.getBroadcast(context, 0, pinned, PendingIntent.FLAG_IMMUTABLE);
                    isPin = shortcutManager.requestPinShortcut(info, successCallback.getIntentSender());
                }
                // Failure is reported both when pinning is unsupported and when requestPinShortcut
                // returns false.
                if (!isPin) failureHandler.sendEmptyMessage(0);
            } else {
                // Before API 26 the legacy install broadcast returns no result, so the checkmark
                // is shown as soon as it is sent.
                shortcut.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                Intent installer = new Intent();
                installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcut);
                installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
                installer.putExtra(Intent.EXTRA_SHORTCUT_ICON, favicon);
                context.sendBroadcast(installer);
                MainActivity.sessionStore.showCheckmark();
            }
        }
    };

    /**
     * run also sends to this handler from the executor thread, so the snackbar is shown on the
     * main looper.
     */
    private final Handler failureHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            new Snackbar(context).show(context.getString(R.string.failure));
        }
    };
}
