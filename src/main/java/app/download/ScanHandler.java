/*
 * Runs the second scan phase on the main looper once the expected number of first-phase batches
 * have finished. URLs whose direct probe ended with an error status are fetched again from inside
 * the page by injected JavaScript, and each HLS playlist that comes back becomes an HlsStream
 * delivered to the sniffer. The handler counts finish messages in the sniffer's tickCount, reads
 * its static pendingUrls and replaces its timer. Replies arrive through the WebTabFragment
 * callback and are parsed on RequestHeaderCache's executor, while a ScanTask sharing a one-element
 * counter with that callback decides when reportResult runs.
 */
package app.download;

import app.shared.ContentDispositionParser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import org.json.JSONArray;
import org.json.JSONObject;

class ScanHandler extends Handler {
    final VideoSniffer sniffer;

    ScanHandler(VideoSniffer sniffer, Looper looper) {
        super(looper);
        this.sniffer = sniffer;
    }

    @Override
    public void handleMessage(Message message) {
        // Every finish message counts one tick, and the scan runs only once tickCount reaches
        // expectedCount. For example, with expectedCount 2 the first message leaves tickCount at 1
        // and returns, and the second brings it to 2 and continues. On the Vimeo path
        // expectedCount stays 0, so the first message passes.
        if (++sniffer.tickCount < sniffer.expectedCount) return;
        if (sniffer.stopped) return;
        // A one-element array, so the reply lambda can increment it and ScanTask can decrement the
        // same value.
        final int[] counter = {0};
        JSONArray array = new JSONArray();
        // A snapshot of the URLs that answered with an error status; when there are none, the
        // result is reported at once.
        Set<String> copyUrls = new HashSet<>(VideoSniffer.pendingUrls);
        if (copyUrls.isEmpty()) {
            sniffer.reportResult();
            return;
        }
        // Headers are captured now, so each reply can restore them into RequestHeaderCache and
        // attach them to its stream.
        final Map<String, Map<String, String>> urlHeaders = new HashMap<>();
        for (String pendingUrl : copyUrls) {
            Map<String, String> headers = RequestHeaderCache.getHeaders(pendingUrl);
            urlHeaders.put(pendingUrl, headers);
            array.put(pendingUrl);
        }
        // The script fetches each URL from within the page and reports only OK responses whose
        // Content-Type contains mpegurl. Each report is JSON with the URL, Content-Disposition,
        // type and body text, passed with BrowserWebView.stargonToken to stargon.res. Errors are
        // caught per URL, so one failed fetch does not stop the rest.
        String js = "(async function(){const urls=" + array.toString() + ";const tk='" + BrowserWebView.stargonToken + "';for(const url of urls){try{const res=await fetch(url);if(res.ok){const mime=res.headers.get('Content-Type');if(mime&&mime.indexOf('mpegurl')!== -1){const text=await res.text();stargon.res(JSON.stringify({url:url,dis:res.headers.get('Content-Disposition'),type:mime,data:text}),tk);}}}catch(e){}}})();";
        WebTabFragment.setJavascriptCallback(s -> {
            // Replies are handled off the main thread. Every reply counts toward counter, even one
            // that is then dropped for empty data, a non-media file name or a parse error.
            RequestHeaderCache.executor.execute(() -> {
                counter[0]++;
                try {
                    JSONObject json = new JSONObject(s);
                    String requestUrl = json.optString("url");
                    String contentDisposition = json.optString("dis");
                    String contentType = json.optString("type");
                    String responseData = json.optString("data");
                    if (responseData.isEmpty()) return;
                    final Map<String, String> storedHeaders = urlHeaders.get(requestUrl);
                    if (storedHeaders != null) {
                        RequestHeaderCache.putHeaders(requestUrl, storedHeaders);
                    }
                    String filename = ContentDispositionParser.getFileName(requestUrl, contentDisposition, contentType);
                    if (!sniffer.isMediaUrl(filename)) return;
                    HlsStream hlsStream = new HlsStream();
                    hlsStream.setFileName(filename);
                    // The playlist's character count becomes the estimated size before
                    // parseContent runs on the text.
                    hlsStream.setEstimatedSize(responseData.length());
                    hlsStream.setUrl(requestUrl);
                    hlsStream.setRequestHeaders(storedHeaders);
                    hlsStream.parseContent(responseData);
                    sniffer.deliver(hlsStream);
                } catch (Exception ignore) {}
            });
        });
        sniffer.webView.runScript(js);
        // Cancelling the earlier timer keeps the start() timeout, or an earlier scan's ScanTask,
        // from firing after this point.
        if (sniffer.timer != null) sniffer.timer.cancel();
        sniffer.timer = new Timer();
        ScanTask doneTask = new ScanTask(this, counter);
        // Ticks every 5 s, the first after 5 s. Each tick uses up one received result, and the first
        // tick finding none reports.
        sniffer.timer.schedule(doneTask, 5000, 5000);
    }
}
