/*
 * Resolves a link to its redirect target off the main thread and then opens the result in the
 * browser. Each constructor starts resolveUrlAsync immediately, which runs on
 * RequestHeaderCache.executor. Only URLs on one fixed link host are actually requested, with a
 * desktop-style User-Agent, default headers and stored cookies, and the Location of a 301, 302 or
 * 303 reply is taken. The outcome is posted to resultHandler on the main looper, which swaps the
 * site's www host for its m host and hands the URL to the MainActivity when one was given,
 * otherwise to the WebTabFragment.
 */
package app.shared;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.data.cookies.CookieReader;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;

public class RedirectResolver {

    private final String url;
    /**
     * Runs on the main looper, so loadInput and loadUrl are called on the UI thread even though
     * resolution happens on the executor.
     */
    private final Handler resultHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            String finalUrl = (String) msg.obj;
            if (finalUrl != null) {
                if (finalUrl.startsWith("https://www.coupang.com")) {
                    finalUrl = finalUrl.replaceFirst("https://www\\.coupang\\.com", "https://m.coupang.com");
                }

                // The activity is set only by the MainActivity constructor, and the callback only
                // by the fragment constructor, so exactly one target is non-null.
                if (activity != null) {
                    activity.loadInput(finalUrl);
                } else if (callback != null) {
                    callback.loadUrl(finalUrl);
                }
            }
        }
    };
    private final Context context;
    private int redirectCount = 0;
    /**
     * This field is not final because the fragment constructor never assigns it and leaves it
     * null.
     */
    private MainActivity activity;
    private final WebTabFragment callback;

    public RedirectResolver(WebTabFragment callback, String url) {
        this.callback = callback;
        this.url = url;
        // The context comes from the fragment at construction time and is later used to look up
        // cookies for the request.
        this.context = callback.getContext();
        this.resolveUrlAsync();
    }

    public RedirectResolver(MainActivity activity, String url) {
        this.callback = null;
        this.activity = activity;
        this.url = url;
        this.context = activity;
        this.resolveUrlAsync();
    }

    /**
     * Sends one request without following redirects. The Location header is returned as given for
     * a 301, 302 or 303 reply, and null is returned for any other code or any exception. Once the
     * counter passes four calls on this instance, the constructor URL is returned without a
     * request.
     */
    private String requestRedirectTarget(String url, Map<String, String> headers) {
        if (++redirectCount > 4) return this.url;
        HttpURLConnection connection = null;
        try {
            URL mURL = new URL(url);
            connection = (HttpURLConnection) mURL.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);

            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }

            // Cookies are looked up for the target URL using the same header map, and a Cookie
            // header is added only when one exists.
            String cookie = CookieReader.getCookieWithHeaders(context, mURL, headers);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }

            connection.connect();
            // The response headers are recorded under the requested URL before the status code is
            // inspected.
            ConnectionHeaders.storeResponseHeaders(url, connection.getHeaderFields());

            String redirectTarget = null;
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) {

                redirectTarget = connection.getHeaderField("Location");
            }

            if (redirectTarget != null) {
                return redirectTarget;
            }
        } catch (Exception ignored) {
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    private void resolveUrlAsync() {
        RequestHeaderCache.executor.execute(() -> {
            String result = this.url;

            // URLs on other hosts skip the network entirely and are posted back unchanged.
            if (this.url.startsWith("https://link.coupang.com/")) {
                String customAgent = WebTabFragment.mobileUserAgent;
                if (this.url.startsWith("https://link.coupang.com/") && !WebTabFragment.mobileUserAgent.contains("X11; Linux x86_64")) {
                    // Removes "Mobile " and replaces the first parenthesised platform token with
                    // "(X11; Linux x86_64)". For example, "Mozilla/5.0 (Linux; Android 14) …
                    // Mobile Safari" becomes "Mozilla/5.0 (X11; Linux x86_64) … Safari".
                    customAgent = WebTabFragment.mobileUserAgent.replace("Mobile ", "").replaceFirst("\\((.*?)\\)", "(X11; Linux x86_64)");
                }

                Map<String, String> headers = new HashMap<>();
                headers.put("User-Agent", customAgent);
                // The User-Agent is put into the map first, and
                // RequestHeaderCache.putDefaultHeaders then fills in the remaining defaults.
                RequestHeaderCache.putDefaultHeaders(headers);
                result = requestRedirectTarget(this.url, headers);
                if (result == null) {
                    result = this.url;
                }
            }
            // When no redirect was found, the original URL is opened.
            resultHandler.obtainMessage(0, result).sendToTarget();
        });
    }
}
