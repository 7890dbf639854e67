/*
 * Collects downloadable media streams for the page shown in a tab and adds them to a
 * DownloadListAdapter. start() pauses the web view and gathers candidate URLs, either from the
 * page's resource timing and media elements or, on Vimeo pages, from the player page's progressive
 * source. Each batch goes through checkUrls, where UrlChecker tasks probe every URL with HEAD/GET
 * requests on RequestHeaderCache's executor and deliver matches through resultHandler. Each
 * finished batch sends one message to ScanHandler, which counts them against expectedCount before
 * retrying error-status URLs from inside the page. The callback receives 1 on the first delivered
 * stream, then 0 or 2 from reportResult.
 */
package app.download;

import app.data.cookies.CookieReader;
import app.shared.ContentDispositionParser;
import app.shared.GeneralUtils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.ConnectionHeaders;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.it.etc.ResourceBlocker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class VideoSniffer {
    private final String facebookMobileUrl = "https://m.facebook.com/";
    private final String facebookUrl = "https://www.facebook.com/";
    private final String vimeoUrl = "https://vimeo.com/";
    final BrowserWebView webView;
    private final WebTabFragment tab;
    private final Handler finishHandler, resultHandler;
    private final DownloadListAdapter manager;
    /**
     * Set by stop() and reportResult(). Once it is true, checkers skip delivery and completion
     * counting, checkUrls stops submitting, and the timer tasks and ScanHandler do nothing.
     */
    boolean stopped = false;
    /**
     * Number of finish messages ScanHandler waits for: one for the page's own response plus one
     * per getProxiesSize(), or 0 on Vimeo pages.
     */
    int expectedCount = 0;
    private ValueCallback<Integer> resultCallback;
    private final ValueCallback<String> jsonCallback = this::parseResponse;
    /**
     * Responses parsed so far; the start() timeout adds the missing ones to tickCount.
     */
    private int responseCount = 0;
    int tickCount = 0;
    Timer timer;
    /**
     * File sizes of MP4 results already accepted, used to drop the same file found under another
     * URL.
     */
    private final Set<Long> seenSizes;
    /**
     * URLs whose probe ended with an error status. The field is static, so each new VideoSniffer
     * replaces it, and stop() sets it to null.
     */
    static Set<String> pendingUrls;

    public VideoSniffer(WebTabFragment tab, DownloadListAdapter manager) {
        resultHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                manager.addItem((HlsStream) m.obj);
                // Each delivered stream is shown as the new last row, and the callback gets 1
                // when the first one arrives.
                manager.notifyItemInserted(manager.getItemCount() - 1);
                if (manager.getItemCount() == 1) resultCallback.onReceiveValue(1);
            }
        };
        finishHandler = new ScanHandler(this, Looper.getMainLooper());
        this.tab = tab;
        webView = tab.getCurrentWebView();
        this.manager = manager;
        seenSizes = Collections.synchronizedSet(new HashSet<>());
        pendingUrls = Collections.synchronizedSet(new HashSet<>());
    }

    /**
     * Puts URLs containing .mp4, .ts or .m3u8 at the front, in reverse of the set's iteration
     * order, with the rest after them. When any .m3u8 is present, URLs that contain .mp4, .ts or
     * .mp3 but not .m3u8 are dropped. For example, iterating a.js, b.mp4, c.m3u8 gives c.m3u8,
     * b.mp4, a.js, which becomes c.m3u8, a.js. Matching is by substring anywhere in the URL.
     */
    private ArrayList<String> orderUrls(Set<String> mergedUrls) {
        ArrayList<String> urlsToFetch = new ArrayList<>();
        boolean foundM3u8 = false;
        for (String url : mergedUrls) {
            if (url.contains(".mp4") || url.contains(".ts") || url.contains(".m3u8")) {
                if (url.contains(".m3u8")) foundM3u8 = true;
                urlsToFetch.add(0, url);
            } else {
                urlsToFetch.add(url);
            }
        }
        if (foundM3u8) {
            Iterator<String> it = urlsToFetch.iterator();
            while (it.hasNext()) {
                String url = it.next();
                if ((url.contains(".mp4") || url.contains(".ts") || url.contains(".mp3")) && !url.contains(".m3u8"))
                    it.remove();
            }
            ((ArrayList<?>)urlsToFetch).trimToSize();
        }
        return urlsToFetch;
    }

    /**
     * Starts with an empty redirect history. The HEAD-to-GET retries in the private overload also
     * call this method, so each retry starts a fresh history.
     */
    public static HttpURLConnection openConnection(String url, Map<String, String> headers, boolean useHead, boolean followRedirects) throws Exception {
        return openConnection(url, headers, useHead, followRedirects, new HashSet<>());
    }

    /**
     * Probes a URL and returns the connection once its status has been read. It follows 301, 303
     * and, when followRedirects is false, 302 by hand, recording each target in visited. A failed
     * HEAD, a 4xx answer to a HEAD, or any HEAD status above 206 is retried as GET. A GET that
     * cannot connect throws with an empty message. A status of 400 or more on GET, or 500 or more
     * on HEAD, throws with the message bad, which resolveUrl tests for.
     */
    private static HttpURLConnection openConnection(String url, Map<String, String> headers, boolean useHead, boolean followRedirects, Set<String> visited) throws Exception {
    URL url2 = new URL(url);
    HttpURLConnection conn = (HttpURLConnection) url2.openConnection();
    conn.setUseCaches(false);
    // Input stays enabled: only the status and headers are read, but the JDK's HttpURLConnection (the
    // one Robolectric runs) refuses getResponseCode() when input is disabled.
    conn.setInstanceFollowRedirects(followRedirects);
    conn.setConnectTimeout(10000);
    conn.setReadTimeout(5000);
    if (useHead)
        conn.setRequestMethod("HEAD");
    if (headers != null) {
        for (String key : headers.keySet()) {
            conn.setRequestProperty(key, headers.get(key));
        }
        String cookie = CookieReader.getCookieWithHeaders(MainActivity.sessionStore.getContext(), url2, headers);
        if (cookie != null) conn.setRequestProperty("Cookie", cookie);
    }
    // Identity encoding asks the server not to compress the body, so Content-Length gives the size
    // of the media itself.
    conn.setRequestProperty("Accept-Encoding", "identity");
    conn.setRequestProperty("User-Agent", WebTabFragment.mobileUserAgent);
    int responseCode;
    try {
        responseCode = conn.getResponseCode();
    } catch (Exception e) {
        // A HEAD that gets no answer is repeated as a GET; a GET failure ends the probe.
        if (!useHead) {
            conn.disconnect();
            throw new Exception("");
        } else return openConnection(url, headers, false, followRedirects);
    }
    conn.disconnect();
    if ((!followRedirects && responseCode == 302) || responseCode == 301 || responseCode == 303) {
        // A redirected HEAD does not use Location; the same URL is requested again by GET, which
        // reads it. For example, HEAD A gives 301 and puts A in visited, then GET A gives 301 to B
        // and adds B, then GET B gives 200 and is returned. If B redirected back to A, A would
        // already be in visited and the probe would throw.
        String redirectUrl = useHead ? url : conn.getHeaderField("Location");
        URL target = new URL(url2, redirectUrl);
        if (!visited.add(target.toString())) throw new Exception("");
        return openConnection(target.toString(), headers, false, followRedirects, visited);
    } else if (responseCode >= 400) {
        if (useHead && responseCode < 500) return openConnection(url, headers, false, followRedirects);
        throw new Exception("bad");
    } else if (responseCode > 206 && useHead) return openConnection(url, headers, false, followRedirects);
    else return conn;
}

    /**
     * Ends the scan: marks it stopped and passes 0 to the callback if the adapter is empty, 2
     * otherwise. ScanHandler calls it on the main looper, and ScanTask posts it there.
     */
    final void reportResult() {
        if (manager.getItemCount() == 0) {
            stopped = true;
            resultCallback.onReceiveValue(0);
        } else {
            stopped = true;
            resultCallback.onReceiveValue(2);
        }
    }

    /**
     * Handles one report of URLs, whether from the page's evaluateJavascript result or from the
     * WebTabFragment callback. A null or malformed response leaves the set empty, and checkUrls
     * still turns it into a finish message.
     */
    private void parseResponse(String response) {
        responseCount++;
        Set<String> urls = new HashSet<>();
        try {
            JSONObject json = new JSONObject(response);
            JSONArray value = json.getJSONArray("rs");
            for (int i = 0, len = value.length(); i < len; i++) {
                urls.add(value.getString(i));
            }
        } catch (Exception ignore) {}
        checkUrls(urls);
    }

    /**
     * An empty batch sends the finish message at once. Otherwise every UrlChecker decrements a
     * shared pending count and the last one sends it, so each batch adds one tick unless the scan
     * stops first.
     */
    private void checkUrls(Set<String> urls) {
        ArrayList<String> ordered = orderUrls(urls);
        int total = ordered.size();
        if (total == 0) {
            finishHandler.sendEmptyMessage(0);
            return;
        }
        // One-element array shared by this batch's checkers; onTaskDone decrements it under the
        // sniffer's lock.
        int[] pending = {total};
        for (int i = 0; i < total && !stopped; i++) {
            RequestHeaderCache.executor.execute(new UrlChecker(pending, ordered.get(i)));
        }
    }

    private final class UrlChecker implements Runnable {
        private final int[] counter;
        private final String url;
        private final Map<String, String> headers;

        UrlChecker(int[] counter, String url) {
            this.counter = counter;
            this.url = url;
            this.headers = RequestHeaderCache.getHeaders(url);
            // A cached map holding a single entry is cleared and refilled with
            // RequestHeaderCache's default headers before probing.
            if (this.headers.size() == 1) {
                this.headers.clear();
                RequestHeaderCache.putDefaultHeaders(this.headers);
            }
        }

        /**
         * Returns {file name, size, final URL} for a playable media URL, or null. A HEAD probe
         * without automatic redirects supplies Content-Length and the type, and googlevideo.com
         * URLs under 10,000,000 bytes are rejected. A name without a media extension is rebuilt
         * from the MIME type: video/mp4 gives bin.mp4, while an unknown type gives bin.null, which
         * is rejected.
         */
        private Object[] resolveUrl(String playableUrl) {
            if (playableUrl == null) return null;
            // An existing Range header is widened to the whole file, so the response describes the
            // full size.
            if (headers.containsKey("Range")) headers.put("Range", "bytes=0-");
            // The fragment after # is never sent to a server, so it is cut off before the request.
            playableUrl = GeneralUtils.substringBefore(playableUrl, "#");
            HttpURLConnection conn = null;
            Object[] result = null;
            try {
                conn = openConnection(playableUrl, headers, true, false);
                long filesize = GeneralUtils.parseLongOrDefault(conn.getHeaderField("Content-Length"));
                if (playableUrl.contains(".googlevideo.com/") && filesize < 10_000_000)
                    throw new Exception("");
                final String contentType = ConnectionHeaders.getContentType(conn);
                String filename = ContentDispositionParser.getFileName(playableUrl, ConnectionHeaders.getContentDisposition(conn), contentType);
                if (!isMediaUrl(filename)) {
                    filename = "bin." + MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
                }
                if (isMediaUrl(filename)) {
                    result = new Object[]{filename, filesize, conn.getURL()};
                }
            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                // Only a probe that failed with an error status queues the original URL for
                // ScanHandler's in-page retry. pendingUrls is read once into a local, because
                // stop() can set it to null in the meantime.
                if (Objects.equals(e.getMessage(), "bad")) {
                    Set<String> pending = pendingUrls;
                    if (pending != null) {
                        pending.add(url);
                    }
                }
            }
            // Skip non-m3u8 streams that are too small
            // and deduplicate MP4 files by file size
            if (result != null && result[1] != null) {
                long filesize = (long) result[1];
                // Examples: a 50,000-byte .mp4 is dropped as smaller than 102,400 bytes, a size of
                // 0 passes both checks, and a second .mp4 of an already-seen positive size is
                // dropped.
                if (filesize > 0 && !((String) result[0]).endsWith(".m3u8") && filesize < 102_400)
                    return null;
                if (((String) result[0]).endsWith(".mp4") && filesize > 0) {
                    if (!seenSizes.add(filesize)) return null;
                }
            }
            return result;
        }

        @Override
        public void run() {
            // filterUrl turns image requests into null, which resolveUrl returns as no result.
            Object[] metadata = resolveUrl(filterUrl(url, headers));
            // After stop(), the task leaves without counting itself done, so its batch sends no
            // finish message.
            if (stopped) return;
            if (metadata != null) {
                HlsStream hlsStream = new HlsStream();
                hlsStream.setFileName((String) metadata[0]);
                hlsStream.setEstimatedSize((long) metadata[1]);
                hlsStream.setUrl(((URL) metadata[2]).toString());
                hlsStream.setRequestHeaders(headers);
                // A playlist is delivered only if its estimated size is nonzero after
                // parseContent(null); other media is delivered as probed.
                if (((String) metadata[0]).endsWith(".m3u8")) { //m3u8 체크
                    hlsStream.parseContent(null);
                    if (hlsStream.getEstimatedSize() != 0) {
                        deliver(hlsStream);
                    }
                } else {
                    deliver(hlsStream);
                }
            }
            // The task counts itself done even when it delivered nothing, so the batch can still
            // finish.
            onTaskDone(counter);
        }
    }

    /**
     * Returns null for URLs requested with an Accept header starting with image/ or judged to be
     * images by ResourceBlocker; otherwise returns the URL unchanged.
     */
    private String filterUrl(String url, Map<String, String> headers) {
        String accept = headers.get("Accept");
        if (accept != null && accept.startsWith("image/")) return null;
        if (ResourceBlocker.isImageUrl(url)) return null;
        return url;
    }

    private Set<String> fetchVimeoSources(String vimeoUrl) {
        Set<String> urls = new HashSet<>();
        if (vimeoUrl.startsWith(this.vimeoUrl))
            vimeoUrl = vimeoUrl.replace(this.vimeoUrl, "https://player.vimeo.com/video/");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(vimeoUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Accept-Encoding", "gzip, deflate, br");
            Map<String, String> headers = RequestHeaderCache.getHeaders(vimeoUrl);
            for (String key : headers.keySet()) {
                conn.setRequestProperty(key, headers.get(key));
            }
            conn.setRequestProperty("User-Agent", WebTabFragment.mobileUserAgent);
            // These Sec-Fetch values describe a same-origin top-level navigation, the kind a
            // browser sends when it loads a page.
            conn.setRequestProperty("Sec-Fetch-Dest", "document");
            conn.setRequestProperty("Sec-Fetch-Mode", "navigate");
            conn.setRequestProperty("Sec-Fetch-Site", "same-origin");
            conn.setRequestProperty("Sec-Fetch-User", "?1");
            String cookie = CookieReader.getCookieWithHeaders(MainActivity.sessionStore.getContext(), url, headers);
            if (cookie != null) conn.setRequestProperty("Cookie", cookie);
            // Reading the header fields performs the request; they are stored for the player URL
            // before the body is read.
            ConnectionHeaders.storeResponseHeaders(vimeoUrl, conn.getHeaderFields());
            // The body is decoded according to Content-Encoding, because gzip, deflate and br were
            // offered above.
            try (InputStream is = ConnectionHeaders.decodeStream(conn.getContentEncoding(), conn.getInputStream());
                 BufferedReader in = new BufferedReader(new InputStreamReader(is))) {
                String s;
                while ((s = in.readLine()) != null) {
                    if (s.contains("progressive")) {
                        s = s.substring(s.indexOf("progressive"));
                        if (s.contains("url")) {
                            s = s.substring(s.indexOf("url"));
                            String href = s.substring(indexOfQuote(s, 1) + 1, indexOfQuote(s, 2));
                            headers.put("Referer", vimeoUrl);
                            RequestHeaderCache.putHeaders(href, headers);
                            urls.add(href);
                            break;
                        }
                    }
                }
            }
        } catch (Exception ignore) {} finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return urls;
    }

    /**
     * A case-sensitive suffix check, so a name ending in .MP4 is not treated as media.
     */
    final boolean isMediaUrl(String filename) {
        return filename.endsWith(".mp4") || filename.endsWith(".m3u8")
                || filename.endsWith(".ts") || filename.endsWith(".mp3")
                || filename.endsWith(".m4a") || filename.endsWith(".webm")
                || filename.endsWith(".ogg") || filename.endsWith(".3gp")
                || filename.endsWith(".mov") || filename.endsWith(".avi")
                || filename.endsWith(".wav");
    }

    /**
     * Synchronized so that the checkers of one batch decrement their shared count one at a time.
     * The checker that brings it to 0 sends the finish message; a batch of 3 URLs sends it after
     * the third checker completes.
     */
    private synchronized void onTaskDone(int[] counter) {
        if (!stopped && --counter[0] <= 0) {
            finishHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Hands the stream to resultHandler, which adds it to the adapter on the main looper; both
     * scan phases call this from executor threads.
     */
    final synchronized void deliver(HlsStream hlsStream) {
        resultHandler.obtainMessage(0, hlsStream).sendToTarget();
    }

    // Index of the quote after the first nth ones (nth = 0 gives the first quote)
    private int indexOfQuote(String s, int nth) {
        int index = -1;
        while (true) {
            index = s.indexOf("\"", index + 1);
            // nth counts down once per quote found, and -1 is returned when there are too few
            // quotes.
            if (nth-- <= 0 || index == -1) return index;
        }
    }

    public void stop() {
        // Marking the scan stopped first makes pending checkers and timer tasks do nothing. The
        // rest cancels the timer, drops the pending set and the page callback, resumes the web
        // view that start() paused, and calls HlsStream.releasePattern().
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        pendingUrls = null;
        WebTabFragment.setJavascriptCallback(null);
        webView.onResume();
        HlsStream.releasePattern();
    }

    public void start(ValueCallback<Integer> callback) {
        resultCallback = callback;
        // When ResourceBlocker is enabled and isBlocking(4) is true, the callback gets 0 at once
        // and the web view is never paused.
        if (ResourceBlocker.enabled) {
            if (ResourceBlocker.isBlocking(4)) {
                callback.onReceiveValue(0);
                return;
            }
        }
        // The web view stays paused until stop() resumes it.
        webView.onPause();
        String pageUrl = webView.getUrl();
        if (pageUrl == null) pageUrl = tab.getUrl();
        // Vimeo pages skip the page script and the timeout; their single batch reaches ScanHandler
        // with expectedCount still 0.
        if (pageUrl.startsWith(vimeoUrl)) {
            final String root = pageUrl;
            RequestHeaderCache.executor.execute(() -> checkUrls(fetchVimeoSources(root)));
            return;
        }
        expectedCount = webView.getProxiesSize() + 1;
        WebTabFragment.setJavascriptCallback(jsonCallback);
        // The page's own response: the URLs of the resources it loaded and of its media elements,
        // as {"rs":[...]}.
        webView.evaluateJavascript("(function(){var u=performance.getEntriesByType('resource').map(function(e){return e.name;});"
                + "document.querySelectorAll('video,audio,source').forEach(function(m){if(m.currentSrc||m.src)u.push(m.currentSrc||m.src);});"
                + "return JSON.stringify({rs:u});})();", value -> {
            try {
                // evaluateJavascript hands back the result as a JSON string literal, so it is
                // decoded once to get the JSON text. On failure null is passed, which
                // parseResponse treats as an empty batch.
                jsonCallback.onReceiveValue((String) new JSONTokener(value).nextValue());
            } catch (Exception e) {
                jsonCallback.onReceiveValue(null);
            }
        });
        timer = new Timer();
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                if (!stopped) {
                    // Responses that never arrived are counted as ticks. For example, with
                    // expectedCount 2 and one response whose batch has already finished, tickCount
                    // becomes 1 + (2 − 1) = 2. An empty batch is then sent, and its finish message
                    // brings tickCount to 3 and starts ScanHandler's phase.
                    tickCount += (expectedCount - responseCount);
                    if (tickCount >= expectedCount) {
                        checkUrls(new HashSet<>());
                    }
                }
            }
        };
        // Fires once, 5 s after start; ScanHandler cancels this timer when it schedules its own.
        timer.schedule(timeoutTask, 5000);
    }
}
