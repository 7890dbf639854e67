/*
 * Keeps request headers per URL (up to 1000 URLs) and a downloadable result per URL (up to 30) in
 * LRU caches. It also holds the shared thread pool that other classes run background work on.
 * getHeaders returns a copy of the cached headers, or a fresh default set for an unknown URL, with
 * DNT added when WebTabFragment.linkInNewTab is set.
 */
package net.belvavio.browser.it.etc;

import android.util.LruCache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.belvavio.browser.it.WebTabFragment;

public class RequestHeaderCache {
    private static final LruCache<String, Map<String, String>> headerCache = new LruCache<>(1000);
    private static final LruCache<String, Boolean> resultCache = new LruCache<>(30);
    /**
     * Public and volatile, so an executor assigned later from newExecutor is seen by every thread.
     */
    public static volatile ThreadPoolExecutor executor = newExecutor();

    public static ThreadPoolExecutor newExecutor(){
        // With a SynchronousQueue every task that finds no idle thread gets a new one, up to
        // Short.MAX_VALUE threads; idle threads beyond two end after 10 seconds.
        return new ThreadPoolExecutor(2, Short.MAX_VALUE, 10L, TimeUnit.SECONDS, new SynchronousQueue<>());
    }

    public static void clearResultCache(){
        // Clearing locks the cache object; the single get, put and remove calls rely on LruCache's
        // own locking.
        synchronized (resultCache) {
            resultCache.evictAll();
        }
    }

    public static void clearHeaderCache(){
        synchronized (headerCache){
            headerCache.evictAll();
        }
    }

    public static Map<String, String> getHeaders(String url){
        Map<String, String> m = headerCache.get(url);
        if(m != null){
            // The copy keeps the DNT entry and any changes by the caller out of the cached map.
            Map<String, String> c = new HashMap<>(m);
            if(WebTabFragment.linkInNewTab)
                c.put("DNT", "1");
            return c;
        }
        m = new HashMap<>();
        putDefaultHeaders(m);
        return m;
    }

    public static Boolean getCachedResult(final String url){
        return resultCache.get(url);
    }

    public static void putDefaultHeaders(Map<String, String> headers){
        headers.put("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7");
        headers.put("Upgrade-Insecure-Requests", "1");
        if(WebTabFragment.linkInNewTab)
            headers.put("DNT", "1");
    }

    public static void putHeaders(String url, Map<String, String> headers){
        // User-Agent and Cookie are removed from the caller's own map before it is cached, so the
        // cache never hands them back.
        headers.remove("User-Agent");
        headers.remove("Cookie");
        headerCache.put(url, headers);
    }

    public static void putResult(final String url, Boolean isDownloadable){
        resultCache.put(url, isDownloadable);
    }

    public static void removeResult(final String url){
        resultCache.remove(url);
    }
}
