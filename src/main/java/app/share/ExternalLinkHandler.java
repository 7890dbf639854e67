package app.share;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import app.ui2.DialogItemView;

import net.belvavio.browser.R;

/**
 * A link with a non-web scheme (intent:, market:, tel:...): asks whether to open it in another
 * app; otherwise the page's browser_fallback_url, if any, is loaded in the WebView.
 */
public class ExternalLinkHandler {
    private final Activity activity;

    public ExternalLinkHandler(Activity activity) {
        this.activity = activity;
    }

    public void open(String url, WebView view) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
        } catch (Exception e) {
            return;
        }
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.setComponent(null);
        intent.setSelector(null);
        String fallbackUrl = intent.getStringExtra("browser_fallback_url");
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://")))
                view.loadUrl(fallbackUrl);
            return;
        }
        DialogItemView dialog = new DialogItemView(activity, activity.getString(R.string.open_external_app));
        dialog.setMessage(url);
        final Intent target = intent;
        dialog.setClickListeners(v -> {
            dialog.dismiss();
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                activity.startActivity(target);
            } catch (Exception ignored) {
            }
        }, v -> {
            dialog.dismiss();
            if (fallbackUrl != null && (fallbackUrl.startsWith("http://") || fallbackUrl.startsWith("https://")))
                view.loadUrl(fallbackUrl);
        });
        dialog.show();
    }
}
