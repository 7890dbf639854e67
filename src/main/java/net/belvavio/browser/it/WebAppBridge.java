package net.belvavio.browser.it;

import translate.TranslateManager;

import app.video.VideoFullscreen;

import app.ui2.PopupOverlay;

import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.LruCache;
import android.webkit.JavascriptInterface;

import adfilter.AdBlocker;
import adfilter.AdSettingsDialog;

import app.share.ShareMenu;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.etc.DownloadHandler;
import net.belvavio.browser.it.etc.RequestHeaderCache;
import net.belvavio.browser.widget.TouchTracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JavaScript-to-Android bridge exposed via {@code @JavascriptInterface}.
 * <p>
 * Methods that touch tab storage or page state check the caller's token against
 * {@link BrowserWebView#bridgeToken}.
 * <p>
 * Uses a static {@link WeakReference} to the WebView that last requested speech output,
 * so the utterance callbacks can reach it without keeping it alive.
 */
public class WebAppBridge {
    private static LruCache<String, String> filenameCache;
    private DownloadHandler dataWriter;
    private static boolean trusted;
    private final WebTabFragment tabs;
    private final BrowserWebView webView;
    private static Long lastBackTime;

    private static TextToSpeech tts;
    private static boolean ttsReady = false;
    private static final List<Runnable> pendingTtsTasks = new ArrayList<>();
    private static WeakReference<BrowserWebView> webViewRef;

    WebAppBridge(WebTabFragment tabs, BrowserWebView webView) {
        this.tabs = tabs;
        this.webView = webView;
    }

    private static void dispatchTtsEnd(String utteranceId) {
        BrowserWebView wv = webViewRef != null ? webViewRef.get() : null;
        if (wv != null)
            wv.post(() -> wv.evaluateJavascript("window._sgTts&&window._sgTts.onEnd(" + utteranceId + ");", null));
    }

    private static final UtteranceProgressListener utteranceListener = new UtteranceProgressListener() {
        @Override public void onStart(String id) {}
        @Override public void onDone(String id) { dispatchTtsEnd(id); }
        @Override public void onError(String id) { dispatchTtsEnd(id); }
    };

    /**
     * @param url the URL whose filename was cached; keys are cut to 254 characters
     * @return the cached filename, or {@code null}
     */
    public static String getCachedFilename(String url) {
        if (filenameCache == null) return null;
        String key = url.length() > 254 ? url.substring(0, 254) : url;
        return filenameCache.get(key);
    }

    private void initTts() {
        if (tts != null) return;
        tts = new TextToSpeech(MainActivity.getInstance().getApplicationContext(), status -> {
            if (status == TextToSpeech.SUCCESS) {
                ttsReady = true;
                tts.setOnUtteranceProgressListener(utteranceListener);
                List<Runnable> pending = new ArrayList<>(pendingTtsTasks);
                pendingTtsTasks.clear();
                for (Runnable t : pending)
                    t.run();
            } else {
                tts = null;
                pendingTtsTasks.clear();
            }
        });
    }

    /**
     * Sets the flag that makes {@link #isTrusted()} return {@code true}.
     *
     * @param t new flag value
     */
    public static void setTrusted(boolean t){
        trusted = t;
    }

    /**
     * @param token token passed from JavaScript
     * @return {@code true} if the token equals {@link BrowserWebView#bridgeToken}
     */
    private boolean isValidToken(String token) {
        return BrowserWebView.stargonToken.equals(token);
    }

    /**
     * Hands the current page URL to the ad blocker on the background executor,
     * if the ad blocker is initialised.
     */
    @JavascriptInterface
    public void adPass() {
        webView.post(() -> {
            final String url = webView.getUrl();
            if (url == null || !AdBlocker.isInitialized()) return;
            RequestHeaderCache.executor.execute(() ->
                    AdBlocker.getInstance(MainActivity.getInstance())
                            .allowHost(webView, Uri.parse(url)));
        });
    }

    /**
     * Opens the ad-block settings dialog.
     */
    @JavascriptInterface
    public void adSet() {
        MainActivity.mainHandler.post(() -> AdSettingsDialog.show(tabs,true));
    }

    /**
     * Moves the tab container one item back. Calls within 300 ms of the previous one are ignored.
     */
    @JavascriptInterface
    public void back() {
        if(webView.isResumed()) {
            //prevent to double-back
            long t = System.currentTimeMillis();
            if(lastBackTime == null || lastBackTime < (t -300L)) {
                lastBackTime = t;
                TouchTracker tp = (TouchTracker) tabs.getContainer2();
                if(!tp.isPagingEnabled() || tp.getCurrentItem() <= 1) return;
                MainActivity.mainHandler.post(()->tp.moveTo(tp.getCurrentItem()-1, true));
            }
        }
    }

    /**
     * Clears a namespace of the tab's key-value store.
     *
     * @param key namespace to clear
     * @param token validation token
     */
    @JavascriptInterface
    public void clearItem(String key,String token){
        if(!isValidToken(token)) return;
        this.tabs.storage.clear(key);
    }

    /**
     * Reads clipboard text through {@link SiteDialogs} for the current tab URL.
     * <p>
     * Only works while the WebView is resumed and {@code site} starts with {@code https://}.
     *
     * @param site site requesting the clip read
     * @return clipboard text, or {@code null} if not permitted
     */
    @JavascriptInterface
    public String clipRead(String site){
        if(!webView.isResumed()||!site.startsWith("https://")) return null;
        final String[] clipText = new String[1];
        (new SiteDialogs(MainActivity.getInstance())).readClipboard(this.tabs.getUrl(), clipText);
        return clipText[0];
    }

    /**
     * Writes text to the system clipboard.
     * <p>
     * Only works while the WebView is resumed and {@code site} starts with {@code https://}.
     *
     * @param str text to write
     * @param site site requesting the clip write
     * @return {@code true} if the write was posted
     */
    @JavascriptInterface
    public boolean clipWrite(String str,String site){
        if(webView.isResumed()&&site.startsWith("https://")) {
            // The page's own address is read on the main thread, where WebView calls belong.
            MainActivity.mainHandler.post(() -> { if (String.valueOf(webView.getUrl()).startsWith("https://")) WebTabFragment.copyText(str); });
            return true;
        }
        return false;
    }

    /**
     * Caches a filename for a URL in a small LRU cache (8 entries).
     *
     * @param url the URL; the key is cut to 254 characters
     * @param name filename to store
     * @param token validation token
     */
    @JavascriptInterface
    public void filename(String url,String name,String token){
        if(!isValidToken(token)) return;
        if(filenameCache == null) {
            filenameCache = new LruCache<>(8);
        }
        String key = url.length() > 254 ? url.substring(0, 254) : url;
        filenameCache.put(key, name);
    }

    /**
     * Starts a find-in-page search for the given text.
     *
     * @param text text to search for
     * @param token validation token
     */
    @JavascriptInterface
    public void find(String text,String token){
        if(!isValidToken(token)) return;
        if(text != null && !text.isEmpty()) {
            MainActivity.mainHandler.post(() -> MainActivity.getInstance().openFindInPage(text));
        }
    }

    /**
     * Retrieves a value from the tab's key-value store.
     *
     * @param key namespace
     * @param node key within the namespace
     * @param token validation token
     * @return stored value, or {@code null}
     */
    @JavascriptInterface
    public String getItem(String key,String node,String token){
        if(!isValidToken(token)) return null;
        return this.tabs.storage.getItem(key,node);
    }

    /**
     * @return {@code true} if the trusted flag is set, if {@link BrowserWebView#hasClickEvent()}
     *         is {@code false}, or if fullscreen video is active
     */
    @JavascriptInterface
    public boolean isTrusted(){
        return trusted || !BrowserWebView.hasClickEvent() || VideoFullscreen.active;
    }

    /**
     * Returns the key at the given index in a namespace of the tab's key-value store.
     *
     * @param key namespace
     * @param i index
     * @param token validation token
     * @return key at the given index, or {@code null}
     */
    @JavascriptInterface
    public String key(String key,int i,String token){
        if(!isValidToken(token)) return null;
        return this.tabs.storage.key(key,i);
    }

    /**
     * Returns the number of keys in the given namespace.
     *
     * @param key namespace
     * @param token validation token
     * @return number of keys, or 0 for an invalid token
     */
    @JavascriptInterface
    public int len(String key,String token){
        if(!isValidToken(token)) return 0;
        return this.tabs.storage.length(key);
    }

    /**
     * Sets the orientation of the fullscreen video controller while fullscreen is active.
     *
     * @param orientation orientation value passed to the controller
     * @param lock 1 calls {@code resetLock}, any other value calls {@code lockControls}
     */
    @JavascriptInterface
    public void ori(int orientation, int lock) {
        if (!VideoFullscreen.active) return;
        MainActivity.mainHandler.post(() -> {
            if (!VideoFullscreen.active) return;
            tabs.videoController.setOrientationMode(orientation, true);
            if (lock == 1) tabs.videoController.resetLock();
            else tabs.videoController.lockControls();
        });
    }

    /**
     * Passes picture-in-picture values to the tab, unless the source is empty or a blob URL.
     *
     * @param str video source
     * @param page integer value passed to the tab
     * @param ratio float value passed to the tab
     * @param token validation token
     */
    @JavascriptInterface
    public void pip(String str,int page,float ratio,String token){
        if(!str.isEmpty()&&!str.startsWith("blob:")&&isValidToken(token))
            MainActivity.mainHandler.post(()->this.tabs.updateTabLayout(page, ratio));
    }

    /**
     * Passes a chunk of page data to the current {@link DownloadHandler}.
     * <p>
     * A new handler is created when none exists or {@code reset} is set. The handler is
     * dropped after the last chunk or after a failed write.
     *
     * @param url filename/URL for the download
     * @param b64 data chunk
     * @param length length value passed to the handler
     * @param reset {@code true} to start a new handler
     * @param last {@code true} for the final chunk
     * @param token validation token
     * @return the handler's result
     */
    @JavascriptInterface
    public boolean putData(String url,String b64,int length,boolean reset,boolean last,String token){
        if(!isValidToken(token)) return false;
        if(this.dataWriter == null || reset){
            this.dataWriter = new DownloadHandler(tabs.getHostActivity());
            revoke(true);
        }
        boolean re = this.dataWriter.download(url, b64, length, last);
        if (last || !re) this.dataWriter = null;
        return re;
    }

    /**
     * Returns the referrer of the current WebView page.
     *
     * @param token validation token
     * @return referrer URL, or empty string
     */
    @JavascriptInterface
    public String ref(String token){
        if(!isValidToken(token)) return "";
        String ref = webView.getReferrer();
        return ref != null ? ref : "";
    }

    /**
     * Removes a key from the tab's key-value store.
     *
     * @param key namespace
     * @param node key to remove
     * @param token validation token
     */
    @JavascriptInterface
    public void removeItem(String key,String node,String token){
        if(!isValidToken(token)) return;
        this.tabs.storage.removeItem(key,node);
    }

    /**
     * Forwards a resource string to {@link WebTabFragment#handleResource(String)}.
     *
     * @param str resource information string
     * @param token validation token
     */
    @JavascriptInterface
    public void res(String str,String token){
        if(!isValidToken(token)) return;
        WebTabFragment.handleResource(str);
    }

    /**
     * Sets the shared revoke flag; once set, it stays set.
     *
     * @param emptyTrue value to combine into the flag
     * @return the flag after the update
     */
    @JavascriptInterface
    public boolean revoke(boolean emptyTrue) {
        RevokeState.revoked |= emptyTrue;
        return RevokeState.revoked;
    }

    /**
     * Calls {@link BrowserWebView#captureAutoPassword()}.
     *
     * @param token validation token
     */
    @JavascriptInterface
    public void s(String token){
        if(!isValidToken(token)) return;
        this.webView.captureAutoPassword();
    }

    /**
     * Starts a search with the given query.
     *
     * @param str search query
     * @param token validation token
     */
    @JavascriptInterface
    public void search(String str,String token){
        if(!isValidToken(token)) return;
        if(str != null && !str.isEmpty())
            MainActivity.mainHandler.post(()->MainActivity.getInstance().newTab(str, false, false));
    }

    /**
     * Stores a key-value pair in the tab's key-value store.
     *
     * @param key namespace
     * @param node key
     * @param value value to store
     * @param token validation token
     */
    @JavascriptInterface
    public void setItem(String key,String node,String value,String token){
        if(!isValidToken(token)) return;
        this.tabs.storage.setItem(key,node,value);
    }

    /**
     * Opens the {@link ShareMenu} for an https URL.
     * <p>
     * Refused while a {@link PopupOverlay} is showing, for {@code http://} pages and for
     * data that contains {@code files}.
     *
     * @param str JSON object string with {@code title} and {@code url} fields
     * @param t the menu is opened only when this is 1
     * @return {@code true} if the URL is an https URL
     */
    @JavascriptInterface
    public boolean share(String str, int t){
        if(PopupOverlay.isShowing()||this.tabs.getUrl().startsWith("http://")) return false;
        try {
            JSONObject object = new JSONObject(str);
            if(object.isNull("files")){
                String url = null, title = null;
                if(!object.isNull("url"))
                    url = object.getString("url");
                if(!object.isNull("title"))
                    title = object.getString("title");
                boolean secure = url != null && url.startsWith("https://");
                if(secure && t == 1) {
                    final String finalUrl = url;
                    final String finalTitle = title;
                    MainActivity.mainHandler.post(() -> new ShareMenu(MainActivity.getInstance()).shareText(finalUrl, finalTitle));
                }
                return secure;
            }
        } catch (JSONException ignored) {}
        return false;
    }

    /**
     * Passes the WebView and a positive count to the {@link TranslateManager}.
     *
     * @param page count passed to the translator
     */
    @JavascriptInterface
    public void tl(int page){
        if(webView.isResumed()&&page>0)
            MainActivity.mainHandler.post(()-> TranslateManager.getInstance().onBarAction(webView, page));
    }

    @JavascriptInterface
    public void ttsCancel() {
        MainActivity.mainHandler.post(() -> {
            pendingTtsTasks.clear();
            TextToSpeech e = tts;
            if (e != null) e.stop();
        });
    }

    @JavascriptInterface
    public void ttsSpeek(String text, float rate, float pitch, String lang, int id) {
        final WeakReference<BrowserWebView> ref = new WeakReference<>(webView);
        webViewRef = ref;
        MainActivity.mainHandler.post(() -> {
            Runnable speak = () -> {
                if (!ttsReady || tts == null) return;
                tts.setSpeechRate(Math.max(0.1f, Math.min(rate, 10.0f)));
                tts.setPitch(Math.max(0.1f, Math.min(pitch, 2.0f)));
                if (!lang.isEmpty()) try {
                    tts.setLanguage(Locale.forLanguageTag(lang));
                } catch (Exception ignored) {}
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, String.valueOf(id));
            };
            // queue the request until the engine has finished initialising
            if (!ttsReady) {
                pendingTtsTasks.add(speak);
                initTts();
            } else speak.run();
        });
    }

    @JavascriptInterface
    public void videoTime(int duration) {
        if(VideoFullscreen.active)
            tabs.videoController.setDuration(duration);
    }
}
