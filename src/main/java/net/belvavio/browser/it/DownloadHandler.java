/*
 * Turns a WebView download request into an HlsStream and sends it to the right downloader.
 * onDownloadStart derives a sanitized file name and attaches cached request headers and any
 * per-host site rule. For form posts it first reads the matching form's fields from the page.
 * handleBlankTab then closes or steps back from an empty page that the download left.
 * fetchFilenameAndDownload may replace a garbled name with one from a HEAD request on a background
 * executor, and showDownloadOptions offers download, view or play for .mp4 and .m3u8 names.
 * startDownload sends blob URLs to an in-page XHR script, data URLs to the etc handler, and every
 * other URL to DownloadNotifier. The static promptEnabled flag is shared across calls.
 */
package net.belvavio.browser.it;

import app.ui.Settings;

import app.ui2.DialogItemView;
import app.ui2.RadioItemGroup;
import app.ui2.RenameDialog;

import app.shared.ContentDispositionParser;
import app.shared.GeneralUtils;
import app.shared.HttpHeadClient;

import app.data.cookies.CookieReader;

import app.download.DownloadNotifier;
import app.download.HlsStream;

import app.browser.compat.SecuritySettingsFragment;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.RadioButton;

import java.io.Serializable;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.VideoPlayerActivity;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.UrlUtils;

public class DownloadHandler implements DownloadListener {

    /**
     * Form-encoded content type; a cached Content-Type equal to this marks the download as the
     * result of a form POST.
     */
    public static String formContentType = "application/x-www-form-urlencoded";
    /**
     * Static and shared by every handler. It is cleared when a blob download starts and set again
     * only by the rename dialog's second button, so while it is false the .mp4/.m3u8 choice dialog
     * is skipped.
     */
    protected static boolean promptEnabled = true;

    private WebTabFragment currentTab() {
        return MainActivity.tabManager.getCurrentBrowserPage();
    }

    /**
     * Cleans up an empty page that a download left behind, then always reports 0 to the callback
     * synchronously, even when there is no current tab. The page counts as empty only when its
     * title is an empty string, not null. A selected tab on pager item 2, with more than one tab
     * in the order and no forward history, is removed outright. Otherwise, in the new-tab page
     * mode, the web view is paused and the pager moves back one item.
     */
    private void handleBlankTab(ValueCallback<Integer> callback) {
        WebTabFragment tab = currentTab();
        if (tab != null) {
            BrowserWebView webView = tab.getCurrentWebView();
            String title = webView.getTitle();
            if (title != null && title.isEmpty()) {
                if (tab.isTabSelected() && MainActivity.tabManager.getOrderCount() > 1 && tab.getCurrentItem() == 2) {
                    if (!webView.canGoForward()) {
                        MainActivity.tabManager.removePage(tab);
                        MainActivity.tabManager.removeFromOrder(tab.getTabId());
                        MainActivity.tabManager.setCurrentId(MainActivity.tabManager.getCurrentId());
                        MainActivity.tabManager.runActions();
                    }
                } else if (MainActivity.pageMainEnabled && MainActivity.newTabMode) {
                    tab.getCurrentWebView().onPause();
                    tab.setCurrentItem(tab.getCurrentItem() - 1, false);
                }
            }
        }
        callback.onReceiveValue(0);
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        final MainActivity activity = MainActivity.getInstance();
        final HlsStream stream = new HlsStream();
        stream.setUrl(url);
        stream.setEstimatedSize(contentLength);
        // Blob and data URLs carry their content in the page or in the URL itself, so they skip
        // the header lookup and take the else branch below.
        boolean isBlob = url.startsWith("blob:");
        String fileName;

        if (!isBlob && !url.startsWith("data:")) {
            // The name comes from the URL, the Content-Disposition value and the MIME type, then
            // is sanitized; it may still contain replacement characters, which
            // fetchFilenameAndDownload checks later.
            fileName = GeneralUtils.sanitizeFileName(ContentDispositionParser.getFileName(url, contentDisposition, mimetype));

            Map<String, String> headerMap = RequestHeaderCache.getHeaders(url);
            WebTabFragment tab = currentTab();
            // When the cache holds exactly one header for this URL, the map is cleared and
            // refilled with the default header set instead.
            if (headerMap.size() == 1) {
                headerMap.clear();
                RequestHeaderCache.putDefaultHeaders(headerMap);
            }

            if (GenericRules.siteRules != null) {
                String domain = UrlUtils.getHost(url, false);
                if (domain != null) {
                    // Any port is cut off before the site-rule lookup, so "host:8080" is looked up
                    // as "host"; a host with no rule stores null.
                    int domainIdx = domain.indexOf(":");
                    if (domainIdx > -1) domain = domain.substring(0, domainIdx);
                    stream.setSiteRule(GenericRules.siteRules.get(domain));
                }
            }

            stream.setRequestHeaders(headerMap);
            // The title is derived from the tab by the etc handler; the view path later uses it as
            // the Referer when none is cached.
            stream.setTitle(net.belvavio.browser.it.etc.DownloadHandler.getFileName(tab));

            // Check if content type is a form submission
            if (headerMap.containsKey("Content-Type") && Objects.equals(headerMap.get("Content-Type"), formContentType)) {
                // On the form-post path the form fields must be read from the page first, so the
                // rest of the flow runs inside the evaluateJavascript callback.
                BaseTab blankTab;
                BrowserWebView popupWebView = null;

                // On pager item 2 without back history, the form is looked for in the tab page's
                // own web view; in every other case, or when that page is null, the current web
                // view is used.
                if (tab.isTabSelected() && ((blankTab = tab.getCurrentTabPage()) != null)) {
                    if (tab.getCurrentItem() == 2 && !tab.getCurrentWebView().canGoBack()) {
                        popupWebView = blankTab.getWebView();
                    }
                }
                if (popupWebView == null) popupWebView = tab.getCurrentWebView();

                // The script scans forms from last to first and returns the URL-encoded fields of
                // the first POST form whose action equals the download URL. JSONObject.quote turns
                // the URL into a valid JS string literal. With no match the script returns
                // undefined, which evaluateJavascript reports as the string "null".
                StringBuilder script = new StringBuilder()
                        .append("(()=>{")
                        .append("const u=").append(JSONObject.quote(url)).append(";")
                        .append("for(const f of [...document.forms].reverse()){")
                        .append("if(f.method=='post'&&f.action==u){return new URLSearchParams(new FormData(f)).toString();}}")
                        .append("})();");

                String finalFileName = fileName;
                popupWebView.evaluateJavascript(script.toString(), formData -> {
                    // Only when a form matched is the JSON-quoted result unescaped and stored
                    // through setReferer.
                    if(!formData.equals("null")) stream.setReferer(GeneralUtils.unescapeQuoted(formData));
                    handleBlankTab(removeTab ->
                            fetchFilenameAndDownload(activity, stream, finalFileName, mimetype));
                });
                // Returning here keeps the shared handleBlankTab call below from running a second
                // time for the same download.
                return;
            }
        } else {
            if (isBlob) {
                // Blob downloads skip the view/play prompt, and promptEnabled stays false until
                // the rename dialog's second button resets it.
                promptEnabled = false;
            } else if (url.length() > 254) {
                // Only this local copy is cut to 254 characters, for deriving the name; the stream
                // already holds the full URL. A 1000-character data URL yields a name from its
                // first 254 characters.
                url = url.substring(0, 254);
            }
            // There is no server response here, so the etc handler builds a Content-Disposition
            // value from the URL, and an empty URL is passed for the name lookup.
            fileName = GeneralUtils.sanitizeFileName(
                    ContentDispositionParser.getFileName("",
                            net.belvavio.browser.it.etc.DownloadHandler.contentDisposition(url), mimetype));
        }

        String finalFileName1 = fileName;
        handleBlankTab(removeTab -> fetchFilenameAndDownload(activity, stream, finalFileName1, mimetype));

        if (activity.viewBinding.divider.getVisibility() == View.VISIBLE)
            activity.viewBinding.divider.setVisibility(View.INVISIBLE);
    }

    /**
     * Names without a replacement character go straight to the options dialog. Otherwise a HEAD
     * request on the shared executor asks the server for Content-Disposition, and the first such
     * header is parsed, sanitized and decoded. A missing header keeps the original name, and so
     * does any exception. Both outcomes are posted to the main handler because the dialogs must be
     * built on the UI thread.
     */
    private void fetchFilenameAndDownload(MainActivity activity, HlsStream stream, String filename, String mimeType) {
        if (!ContentDispositionParser.hasReplacementChar(filename)) {
            showDownloadOptions(activity, stream, filename);
            return;
        }
        // Resolve the file name from the server's Content-Disposition header
        RequestHeaderCache.executor.execute(() -> {
            var headers = stream.getRequestHeaders();
            headers.put("User-Agent", WebTabFragment.mobileUserAgent);
            try {
                // A cookie is added only when CookieReader finds one; new URL throws on a
                // malformed URL, which lands in the fallback catch.
                String requestCookie = CookieReader.getCookieWithHeaders(activity, new URL(stream.getUrl()), headers);
                if(requestCookie != null) headers.put("Cookie", requestCookie);
                var response = HttpHeadClient.headRequest(stream.getUrl(), headers);

                List<String> cdList = response.headers.get("Content-Disposition");
                String resolvedFilename;
                if (cdList != null && !cdList.isEmpty()) {
                    String cd = cdList.get(0);
                    resolvedFilename = ContentDispositionParser.detectAndDecode(
                            GeneralUtils.sanitizeFileName(ContentDispositionParser.getFileName(
                                    stream.getUrl(), cd, mimeType)));
                } else {
                    resolvedFilename = filename;
                }
                MainActivity.mainHandler.post(() ->
                        showDownloadOptions(activity, stream, resolvedFilename));
            } catch (Exception e) {
                MainActivity.mainHandler.post(() ->
                        showDownloadOptions(activity, stream, filename));
            }
        });
    }

    /**
     * Shows a rename dialog prefilled with the name and estimated size; its second button
     * dismisses it and restores promptEnabled. The extension is the text after the last dot, so
     * "clip.tar.gz" gives "gz", and a name with no dot sets none. The stream is attached only when
     * it has request headers.
     */
    private static RenameDialog buildDownloadDialog(MainActivity activity, HlsStream stream, String filename) {
        RenameDialog dialog = new RenameDialog(activity, activity.viewBinding.contentFrame);
        dialog.setFileInfo(filename, stream.getEstimatedSize(), true);
        dialog.setSecondClickListener(v -> {
            dialog.dismiss();
            promptEnabled = true;
        });
        if (filename.contains(".")) {
            int extPos = filename.lastIndexOf(".");
            dialog.setExtension(filename.substring(extPos + 1));
        }

        if (stream.getRequestHeaders() != null) {
            dialog.setStream(stream);
        }

        dialog.show();
        return dialog;
    }

    /**
     * The callback is the final step. When SecuritySettingsFragment reports downloads as blocked,
     * the user confirms through the rename dialog and the typed name is sanitized before the
     * download starts; otherwise the name is applied and the download starts at once.
     */
    private void showDownloadOptions(MainActivity activity, HlsStream stream, String filename) {
        ValueCallback<Integer> callback = value -> {
            if (SecuritySettingsFragment.isDownloadBlocked(activity)) {
                RenameDialog dialog = buildDownloadDialog(activity, stream, filename);
                dialog.setOnRenameListener(filename, (input) -> {
                    String sanitized = GeneralUtils.sanitizeFileName(input);
                    stream.setFileName(sanitized);
                    startDownload(activity, stream);
                });
            } else {
                stream.setFileName(filename);
                startDownload(activity, stream);
            }
        };

        // The choice dialog appears only while promptEnabled is true and the name ends in ".mp4"
        // or ".m3u8", compared case-sensitively, so "A.MP4" goes straight to the callback.
        if (promptEnabled && (filename.endsWith(".mp4") || filename.endsWith(".m3u8"))) {
            // The stored choice preselects view (1) or play (2); any other value leaves the radio
            // group's own default in place.
            int downOption = Settings.getInt("down_option");
            RadioItemGroup radios = new RadioItemGroup(activity, R.string.down_option, 100);

            RadioButton downButton = radios.getOption(0);
            RadioButton viewButton = radios.addOption(activity.getString(R.string.view_option));
            RadioButton playButton = radios.addOption(activity.getString(R.string.play_option));

            if (downOption == 1) {
                viewButton.setChecked(true);
            } else if (downOption == 2) {
                playButton.setChecked(true);
            }

            DialogItemView promotion = new DialogItemView(activity);
            promotion.setClickListeners(v -> {
                        promotion.dismiss();
                        if (downButton.isChecked()) {
                            Settings.putInt("down_option", 0);
                            callback.onReceiveValue(0);
                        } else if (viewButton.isChecked()) {
                            Settings.putInt("down_option", 1);
                            Intent intent = new Intent(activity, VideoPlayerActivity.class);
                            intent.setData(Uri.parse(stream.getUrl()));
                            intent.putExtra("name", filename);
                            Map<String, String> headers = stream.getRequestHeaders();
                            if (headers != null) {
                                if (!headers.containsKey("Referer")) {
                                    headers.put("Referer", stream.getTitle());
                                }
                                intent.putExtra("headers", (Serializable) headers);
                            }
                            activity.startActivity(intent);
                        } else {
                            Settings.putInt("down_option", 2);
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(Uri.parse(stream.getUrl()), "video/*");
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        }
                    },
                    v -> promotion.dismiss());

            promotion.setCustomView(radios);
            promotion.setMessage(filename);
            // Ellipsizing at the start keeps the file extension visible for long names.
            promotion.setEllipsize(TextUtils.TruncateAt.START);
            promotion.show();
        } else {
            callback.onReceiveValue(0);
        }
    }

    private void startDownload(MainActivity activity, HlsStream stream) {
        // With the Wi-Fi-only setting on and no Wi-Fi connection, a message is shown and nothing
        // is queued.
        boolean wifiOnly = Settings.isWifeSwitch();
        if (wifiOnly && !MainActivity.sessionStore.isWifiConnected()) {
            MainActivity.sessionStore.showMessage(R.string.down_wait_wife);
            return;
        }

        try {
            WebTabFragment tab = currentTab();
            String url = stream.getUrl();

            if (url.startsWith("blob:")) {
                MainActivity.sessionStore.showMessage(R.string.dialog_downloading_blob);
                injectBlobDownload(tab.getCurrentWebView(), stream);
            } else if (url.startsWith("data:")) {
                new net.belvavio.browser.it.etc.DownloadHandler(activity).startDownload(stream);
            } else {
                // An estimated size of 0 is stored as -1. setPaused receives the Wi-Fi-only flag
                // itself, and the destination folder is read from settings just before
                // DownloadNotifier asks for notification permission with the stream.
                if (stream.getEstimatedSize() == 0L)
                    stream.setEstimatedSize(-1L);

                stream.setPaused(wifiOnly);
                stream.setLocation(Settings.getDownloadPath(activity));
                DownloadNotifier.requestNotificationPermission(activity, stream);
            }
        } catch (Exception e) {
            MainActivity.sessionStore.showMessage(R.string.dialog_down_cannot);
        }
    }

    /**
     * Downloads a blob URL from inside the page, since a blob URL can only be read by the page
     * that created it. The script runs through evaluateJavascript when the page URL or its host is
     * unknown or the blob URL contains the page's host, and through runScript otherwise.
     */
    private void injectBlobDownload(BrowserWebView webView, HlsStream stream) {
        String streamUrl = stream.getUrl();
        String pageUrl = webView.getUrl();
        boolean useEvaluate = true;
        if (pageUrl != null) {
            String domain = UrlUtils.getHost(pageUrl, true);
            if (domain != null) {
                useEvaluate = streamUrl.contains(domain);
            }
        }

        // The blob is sent to the bridge in slices of 8388608 bytes. For a 20971520-byte blob the
        // script sends 8388608, 8388608 and 4194304 bytes; it is true only for the first call and
        // fn only for the last.
        int chunkSize = 8388608;
        // Decoding as ISO-8859-1 maps each byte to one character, so binary data passes through
        // the string bridge unchanged. A false return from stargon.putData stops the loop, and a
        // non-200 status or a network error calls stargon.revoke(true). The token t and the
        // stream's file name go with every chunk, so the file name must be set before this runs.
        StringBuilder js = new StringBuilder()
                .append("(function(){")
                .append("var t='").append(BrowserWebView.stargonToken).append("';")
                .append("var xhr=new XMLHttpRequest();")
                .append("xhr.open('GET','").append(streamUrl).append("',true);")
                .append("xhr.responseType='arraybuffer';")
                .append("xhr.onload=function(){")
                .append("if (this.status==200){var read=0;var it=true;var max=this.response.byteLength;var e=new TextDecoder('iso-8859-1');")
                .append("while(read<max){var bf=read+").append(chunkSize).append(";var fn=bf>=max;var buffer=this.response.slice(read,fn?max:bf);")
                .append("read+=buffer.byteLength;var dec=e.decode(buffer);if(!stargon.putData('").append(stream.getFileName())
                .append("',dec,").append("max").append(",it,fn,t))break;it=false;}")
                .append("}else{stargon.revoke(true);}};")
                .append("xhr.onerror=function(){stargon.revoke(true);};")
                .append("xhr.send();")
                .append("})();");

        if (useEvaluate) {
            webView.evaluateJavascript(js.toString(), null);
        } else {
            webView.runScript(js.toString());
        }
    }
}
