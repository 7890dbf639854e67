/*
 * Decides, for a WebView, which requests to block, what style and scriptlet code to inject, and
 * how to rewrite URLs that carry a query string, using filter lists parsed into six rule sets.
 * getInstance builds one shared object whose constructor runs load, and reset or reload discard it
 * so the next getInstance parses every list again. Block level, ad day and whitelist are static
 * and shared by all callers. isAllowed stores the page host in currentHost, and getFilterScript
 * builds its script for that stored host, so it follows the host last seen by injectScript or
 * getRedirect.
 */
package adfilter;

import app.shared.LocaleUtils;
import app.shared.GeneralUtils;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebHeaders;
import net.belvavio.browser.it.etc.ResponseHeaders;
import net.belvavio.browser.it.etc.UrlUtils;

import org.json.JSONObject;

import app.ui.Settings;

public class AdBlocker {
    /**
     * True only at block level 100; only then does getFilterScript attach the cosmetic style
     * sheet.
     */
    private static boolean blockAll;
    private static int blockLevel;
    /**
     * True for any block level except 0.
     */
    private static boolean blockEnabled;
    /**
     * Value read from settings, 15 when nothing is stored.
     */
    private static int adDay = 15;
    /**
     * Rule count of the last load that finished without an exception: matcher total plus generic
     * rules.
     */
    private static int blockCount = 0;
    /**
     * Created lazily by initWhitelist; isWhitelisted compares host pieces against it.
     */
    public static List<String> whitelist;

    // per thread; the first 65 characters open the injected style element
    private static final ThreadLocal<StringBuilder> scriptBuilder = new ThreadLocal<StringBuilder>() {
        @Override
        protected StringBuilder initialValue() {
            return new StringBuilder("(function(){var e=document.createElement('style');e.textContent='");
        }
    };

    /**
     * Maps a request URL to its last decision and the page it was made for; holds at most 64
     * entries and is emptied on initialize and allowHost.
     */
    private static final LruCache<String, PrefixRule> resultCache = new LruCache<>(64);

    /**
     * Rule sets, replaced by fresh objects on every load; shouldBlock treats a match result of 1
     * as a hit and 0 as no decision.
     */
    private RuleMatcher blockRules;
    private RuleMatcher allowRules;
    private CosmeticFilter cosmeticFilter;
    private FilterIndex genericRules;
    private RedirectRules redirectFilter;
    private ScriptletInjector scriptFilter;

    /**
     * Host of the URL last passed to isAllowed; empty when that URL had no scheme.
     */
    private String currentHost = "";

    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built object.
     */
    private static volatile AdBlocker instance;
    /**
     * Set true only by a load that reaches its end without an exception.
     */
    private static boolean initialized;


    /**
     * Creates the allow-list database with this context before filters load; later lookups reach
     * it through MainActivity instead.
     */
    private AdBlocker(Context context) {
        AllowListDb.getInstance(context);
        initialize(context);
    }

    /**
     * Drops the shared instance without building a new one; the next getInstance parses every
     * filter list again.
     */
    public static void reset() {
        synchronized (AdBlocker.class) {
            initialized = false;
            instance = null;
        }
    }

    /**
     * With update the manager prepares the active lists, otherwise it resets its file list; one
     * parser pass then fills all six sets, and cosmetic rules are finished and scriptlets reset
     * only after parsing.
     */
    private void load(Context context, boolean update) {
        // Zeroes the shared matcher total so blockCount counts only this load's rules.
        RuleMatcher.setTotal(0);
        blockRules = new RuleMatcher();
        allowRules = new RuleMatcher();
        cosmeticFilter = new CosmeticFilter();
        genericRules = new FilterIndex();
        redirectFilter = new RedirectRules();
        scriptFilter = new ScriptletInjector(context);
        AdFilterManager easyListManager = new AdFilterManager(context);
        try {
            if (easyListManager.hasFilters()) {
                if (update) {
                    easyListManager.prepareActive();
                } else {
                    easyListManager.resetFileList();
                }
                new FilterListParser().parse(easyListManager, blockRules, allowRules, cosmeticFilter, scriptFilter, genericRules, redirectFilter);
            }
            cosmeticFilter.finish();
            scriptFilter.reset();
            blockCount = RuleMatcher.getTotal() + genericRules.size();
            initialized = true;
        } catch (Exception e) {
            initialized = false;
            // a failed update is retried once without updating
            if (update) {
                // Restores the bundled default list, then reloads with update false, so the
                // recursion stops after one retry; if that also fails, initialized stays false.
                easyListManager.copyDefaultList(context);

                load(context, false);
            }
        }
    }

    private String extractHost(String url) {
        if (UrlUtils.hasScheme(url)) {
            String[] split = url.split("/", -1);
            if (split.length > 2) {
                return split[2];
            }
        }
        return "";
    }

    /**
     * The unlocked check skips the lock once built; the second check stops two threads from both
     * constructing.
     */
    public static AdBlocker getInstance(Context context) {
        if (instance == null) {
            synchronized (AdBlocker.class) {
                if (instance == null) {
                    instance = new AdBlocker(context);
                }
            }
        }
        return instance;
    }

    /**
     * Keeps the value of the last completed load; reset does not clear it.
     */
    public static int getRuleCount() {
        return blockCount;
    }

    public static int getAdDay() {
        return adDay;
    }

    public static boolean isBlockAll() {
        return blockAll;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isBlockEnabled() {
        return blockEnabled;
    }

    /**
     * Each piece that splitDotSegments returns for the URL's host is compared with the whitelist
     * by exact equality; a URL without a host is never whitelisted.
     */
    public static boolean isWhitelisted(String url) {
        initWhitelist();
        String host = UrlUtils.getHost(url);
        if (host != null) {
            for (String domain : GeneralUtils.splitDotSegments(host)) {
                if (whitelist.contains(domain)) {
                    return true;
                }
            }
        }
        return false;
    }

    // also remembers the host for getFilterScript()
    private boolean isAllowed(String url) {
        // Checks run in order: no host, host in the allow-list database, then allow rules on the
        // page URL with no request; any one of them makes the page allowed.
        currentHost = extractHost(url);
        if (currentHost.isEmpty()) {
            return true;
        }
        if (AllowListDb.getInstance(MainActivity.getInstance()).contains(currentHost)) {
            return true;
        }
        return allowRules.match(Uri.parse(url), null) == 1;
    }

    /**
     * reset also locks AdBlocker.class, and the lock is reentrant, so reset, settings load and
     * rebuild run as one step against other reloads and getInstance calls.
     */
    public static void reload(Context context) {
        synchronized (AdBlocker.class) {
            reset();
            loadSettings();
            getInstance(context);
        }
    }

    /**
     * Level 100 sets both flags, level 0 clears both, and any other level, say 50, enables
     * blocking without blockAll.
     */
    public static void loadSettings() {
        adDay = Settings.getIntOr("adDay", 15);
        blockLevel = Settings.getAds();
        if (blockLevel == 100) {
            blockAll = true;
            blockEnabled = true;
        } else {
            blockAll = false;
            blockEnabled = blockLevel != 0;
        }
    }

    /**
     * Builds the list once with two fixed domains; later calls keep the existing list.
     */
    private static void initWhitelist() {
        if (whitelist == null) {
            whitelist = new ArrayList<>();
            whitelist.add("coupang.com");

            whitelist.add("gamezop.com");
        }
    }

    /**
     * Stores the value first so loadSettings reads it back into adDay.
     */
    public static void setAdDay(int days) {
        Settings.putInt("adDay", days);
        loadSettings();
    }

    private void initialize(Context context) {
        initWhitelist();
        // Emptied before loading so no cached decision from earlier rules is reused.
        clearCache();
        load(context, true);
    }

    /**
     * A URI without a host does nothing. Otherwise the cache is cleared so earlier decisions are
     * recomputed, the host goes into the allow-list database, and the reload is posted to the
     * WebView's thread.
     */
    public void allowHost(WebView webView, Uri uri) {
        String host = uri.getHost();
        if (host != null) {
            clearCache();
            AllowListDb.getInstance(MainActivity.getInstance()).insert(host);
            webView.post(webView::reload);
        }
    }

    /**
     * Picks the asset by language: a listed code keeps its code, so Korean opens ad_block_ko.html;
     * Chinese in China or Taiwan becomes zh-CN or zh-TW; any other language gets the page with no
     * code after the prefix. A missing asset returns null.
     */
    public WebResourceResponse getBlockedPage(Context context) {
        String language = LocaleUtils.locale.getLanguage();
        switch (language) {
            case "ko":
            case "ja":
            case "de":
            case "es":
            case "fr":
            case "ru":
            case "it":
            case "vi":
            case "in":
            case "tr":
            case "pt":
            case "hi":
            case "ar":
            case "bn":
            case "ms":
            case "th":
                break;
            case "zh":
                {
                    String country = LocaleUtils.locale.getCountry();
                    if (country.equals("CN")) {
                        language = "zh-CN";
                        break;
                    }
                    if (country.equals("TW")) {
                        language = "zh-TW";
                        break;
                    }
                }
                // other Chinese variants use the default page
            default:
                language = "";
                break;
        }
        try {
            InputStream open = context.getAssets().open("ad_block_" + language + ".html");
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", ResponseHeaders.PAGE, open);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns null when no host is stored. At blockAll the stored style and the built cosmetic
     * style for the host's dot segments are appended and the element is added to the head;
     * otherwise the string and function are only closed, so no style is attached. Scriptlets for
     * the host, if any, follow in their own function.
     */
    public WebResourceResponse getFilterScript() {
        if (currentHost == null || currentHost.isEmpty()) {
            return null;
        }
        String[] keys = GeneralUtils.splitDotSegments(currentHost);
        StringBuilder sb = scriptBuilder.get();
        if (sb == null) {
            return null;
        }
        // drop what the previous call appended after the prefix
        sb.setLength(65);
        if (isBlockAll()) {
            sb.append(cosmeticFilter.getStyle(keys));
            String cosmetic = cosmeticFilter.buildStyle(keys);
            if (cosmetic != null) {
                sb.append(cosmetic);
            }
            sb.append("';document.head.appendChild(e);})();");
        } else {
            sb.append("';})();");
        }
        String script = scriptFilter.buildScripts(keys);
        if (script != null) {
            sb.append("(function(){");
            sb.append(script);
            sb.append("})();");
        }
        // Encoded as UTF-8 to match the charset declared in the response.
        byte[] bytes = sb.toString().getBytes(StandardCharsets.UTF_8);
        return new WebResourceResponse("text/javascript", "utf-8", 200, "OK", WebHeaders.SCRIPT, new ByteArrayInputStream(bytes));
    }

    public void clearCache() {
        // Locks the cache object itself while evicting.
        synchronized (resultCache) {
            resultCache.evictAll();
        }
    }

    /**
     * Only for pages that isAllowed rejects, posts to the WebView's thread a script that adds a
     * script element with a fixed path, passed through a Trusted Types policy where the page has
     * one, and waits for a child-list change when the document has no head yet.
     */
    public void injectScript(WebView webView, String url) {
        if (!isAllowed(url)) {
            webView.post(() -> webView.evaluateJavascript("(function(){let t='/dygKce2437.js';if(typeof trustedTypes!=='undefined'){let tc=trustedTypes.createPolicy('foo',{createScriptURL:(u)=>u});t=tc.createScriptURL(t);}let e=document.createElement('script');e.src=t;e.async=true;if(document.head){document.head.appendChild(e);}else{const obs = new MutationObserver(ml =>ml.filter(m => m.type === 'childList').forEach(m =>{obs.disconnect();document.head.appendChild(e);}));obs.observe(document,{childList:true,subtree:true});}})();", null));
        }
    }

    public boolean shouldBlock(WebResourceRequest webResourceRequest, String pageUrl) {
        Uri uri = webResourceRequest.getUrl();
        String requestUrl = uri.toString();
        // results are cached per request URL and page
        PrefixRule cached = resultCache.get(requestUrl);
        if (cached != null) {
            Boolean cachedResult = cached.matches(pageUrl);
            if (cachedResult != null) {
                return cachedResult;
            }
        }
        boolean blocked = false;
        int match = blockRules.match(uri, webResourceRequest);
        // A block-rule result of 1 blocks; a result of 0 falls back to the generic rules, and any
        // other result does not block. Even then an allow-rule hit on the request or on the page
        // URL keeps the request, and the allow-list database makes the final call.
        if ((match == 0 ? genericRules.matchRequest(uri, webResourceRequest) == 1 : match == 1) && allowRules.match(uri, webResourceRequest) != 1 && allowRules.match(Uri.parse(pageUrl), null) != 1) {
            blocked = AllowListDb.getInstance(MainActivity.getInstance()).isBlockedRequest(webResourceRequest, pageUrl);
        }
        // Stored whether blocked or not, so allowed requests are cached as well.
        resultCache.put(requestUrl, new PrefixRule(pageUrl, blocked));
        return blocked;
    }

    /**
     * Only URLs with a query string are rewritten. Pages that isAllowed accepts, and URLs the
     * redirect rules leave unchanged or return null for, give null; otherwise a small HTML page
     * replaces the location with the cleaned URL.
     */
    public WebResourceResponse getRedirect(String url) {
        RedirectRules rules = redirectFilter;
        if (rules == null || rules.size() == 0 || url.indexOf('?') < 0) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (isAllowed(url)) {
            return null;
        }
        String cleaned = rules.apply(url, uri.getHost());
        if (cleaned == null || cleaned.equals(url)) {
            return null;
        }
        // JSONObject.quote turns the cleaned URL into a quoted, escaped string literal for the
        // script.
        String html = "<!doctype html><meta charset=\"utf-8\"><script>location.replace(" + JSONObject.quote(cleaned) + ");</script>";
        return new WebResourceResponse(
                "text/html",
                "utf-8",
                new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8))
        );
    }
}
