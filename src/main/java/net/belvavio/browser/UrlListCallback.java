/*
 * Receives the page's JSON list of resource URLs and turns each likely image into a DownloadRow
 * for ImageDownloadFragment. Duplicate URLs are collapsed by a set. Each remaining URL gets its
 * own executor task, which reads cached request headers, strips an avif Accept, and passes through
 * filterUrl and probeResource; surviving rows reach the fragment's handler as message 1. A shared
 * counter lets the last task to finish send message 2, which removes the overlay.
 */
package net.belvavio.browser;

import app.download.list.DownloadRow;

import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import org.json.JSONArray;
import org.json.JSONObject;

class UrlListCallback implements ValueCallback<String> {
    final ImageDownloadFragment fragment;

    UrlListCallback(ImageDownloadFragment fragment) { this.fragment = fragment; }

    @Override
    public void onReceiveValue(String value) {
        // Null or malformed JSON leaves the set empty, so the overlay is removed at once and no
        // rows appear.
        Set<String> urls = new HashSet<>();
        try {
            JSONArray ja = new JSONObject(value).getJSONArray("rs");
            for (int i = 0; i < ja.length(); i++) urls.add(ja.getString(i));
        } catch (Exception ignored) {}

        if (urls.isEmpty()) {
            fragment.resultHandler.sendEmptyMessage(2);
        } else {
            fragment.pendingCount = urls.size();
            // remaining counts unfinished tasks across threads; the fragment's pendingCount is
            // decremented separately.
            final AtomicInteger remaining = new AtomicInteger(urls.size());
            Iterator<String> it = urls.iterator();
            // Stops submitting tasks once the page has closed.
            while (it.hasNext() && !fragment.destroyed) {
                final String s = it.next();
                RequestHeaderCache.executor.execute(() -> {
                    Map<String, String> headers = RequestHeaderCache.getHeaders(s);
                    DownloadHandler.stripAvifAccept(s, headers);
                    String url = fragment.filterUrl(s, headers);
                    if (url == null) {
                        fragment.pendingCount--;
                        if (remaining.decrementAndGet() == 0 && !fragment.destroyed) fragment.resultHandler.sendEmptyMessage(2);
                        return;
                    }
                    final String[] results = fragment.probeResource(url, headers);
                    if (fragment.destroyed) return;
                    if (results != null) {
                        DownloadRow downloadRow = new DownloadRow();
                        downloadRow.setFileName(results[0]);
                        downloadRow.setUrl(results[3]);
                        downloadRow.setExtension(results[1]);
                        downloadRow.setMimeType(MimeTypeMap.getSingleton().getMimeTypeFromExtension(results[1]));
                        // The length may be -1 when the server gave none, and that value becomes
                        // the row's size.
                        downloadRow.setSize(Long.parseLong(results[2]));
                        downloadRow.setHeaders(headers);
                        fragment.resultHandler.obtainMessage(1, downloadRow).sendToTarget();
                    } else {
                        fragment.pendingCount--;
                    }
                    // Removes the overlay once the last task has finished; nothing is sent
                    // after close.
                    if (remaining.decrementAndGet() == 0 && !fragment.destroyed) fragment.resultHandler.sendEmptyMessage(2);
                });
            }
        }
    }
}
