/*
 * Decides for each WebView request whether to block it, and builds the style and scriptlet
 * JavaScript that pages receive. A lazily created singleton loads a filter list through FilterFile
 * and FilterListParser into host, path-exception, element-hiding, generic-pattern and script rule
 * sets. Static flags read from Settings by reloadSettings control strictness. shouldBlockRequest
 * checks a 64-entry LRU cache keyed by full URL first, then host rules, then generic rules, and
 * path rules act as exceptions for both the request and its referer. isHostExempt stores the page
 * host in currentHost, which getScriptResponse reads later, so the script only matches the page
 * when isHostExempt has run for it first.
 */
package adblock;

import util.DomainUtils;
import util.LocaleHelper;

import android.content.Context;
import android.net.Uri;
import android.util.LruCache;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.Settings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.BrowserController;
import net.belvavio.browser.it.etc.ResponseHeaders;
import net.belvavio.browser.it.etc.UrlUtils;

public class AdBlockManager {
    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    private static volatile AdBlockManager instance;
    /**
     * FilterListParser reads this list to add document-level exception rules, so it must be filled
     * before parsing; init calls initWhitelist before load for that reason.
     */
    public static List<String> whitelist;
    /**
     * A match result of 1 from either set means a hit; pathRules holds the "@@||" exception rules.
     */
    private UrlRuleSet hostRules, pathRules;
    private ElementHideRules elementHideRules;
    private PatternRuleSet genericRules;
    /**
     * Written by isHostExempt and read by getScriptResponse; this is shared instance state with no
     * locking.
     */
    private String currentHost = "";
    private ScriptRules scriptRules;
    private static boolean adBlockEnabled, strictMode, ready;
    /**
     * The default of 15 days is the same value reloadSettings and the settings dialog fall back
     * to.
     */
    private static int blockLevel = 0, ruleCount = 0, adDay = 15;
    /**
     * Each thread reuses one builder pre-seeded with a 65-character header: 12 for "(function(){"
     * plus 53 for the style-element prefix. getScriptResponse truncates back to exactly that
     * length.
     */
    private static final ThreadLocal<StringBuilder> scriptBuilder = ThreadLocal.withInitial(() -> {
        String header = "(function(){" +
                "var e=document.createElement('style');e.textContent='";
        return new StringBuilder(header);
    });
    /**
     * Android's LruCache keeps the 64 most recently used URL decisions and evicts older ones.
     */
    private static final LruCache<String, CachedDecision> responseCache = new LruCache<>(64);

    private AdBlockManager(Context context) {
        // The allow-list singleton is created with a Context here, because later calls fetch it
        // through MainActivity.getInstance().
        SiteAllowList.getInstance(context);
        init(context);
    }

    /**
     * The next getInstance call rebuilds the manager and reparses every rule. ready stays false
     * until that load succeeds.
     */
    public static void reset() {
        synchronized (AdBlockManager.class) {
            ready = false;
            instance = null;
        }
    }


    private void load(Context context, boolean updated) {
        // The global rule counter is zeroed before new sets are filled, so ruleCount only counts
        // this load.
        UrlRuleSet.setCount(0);
        hostRules = new UrlRuleSet();
        pathRules = new UrlRuleSet();
        elementHideRules = new ElementHideRules();
        genericRules = new PatternRuleSet();
        scriptRules = new ScriptRules(context);
        FilterFile reader = new FilterFile(context);
        try {
            if (reader.isAvailable()) {
                if (updated) reader.loadUpdated();
                else reader.loadDefault();
                FilterListParser parser = new FilterListParser();
                parser.parse(reader, hostRules, pathRules, elementHideRules, scriptRules, genericRules);
            }
            elementHideRules.prepare();
            scriptRules.prepare();
            // For example, 40,000 URL rules plus 5,000 generic rules gives ruleCount 45,000.
            ruleCount = UrlRuleSet.getCount() + genericRules.size();
            ready = true;
        } catch (Exception e) {
            ready = false;
            // A failed updated list is restored and the default list is loaded instead. That retry
            // passes false, so there is at most one retry. If it also fails, ready stays false.
            if (updated) {
                reader.restore(context);
                load(context, false);
            }
        }
    }

    private String extractHost(String url) {
        if (UrlUtils.isWebUrl(url)) {
            String[] parts = url.split("/", -1);
            if (parts.length > 2) {
                return parts[2];
            }
        }
        return "";
    }


    public static AdBlockManager getInstance(Context context) {
        if (instance == null) {
            synchronized (AdBlockManager.class) {
                if (instance == null) {
                    instance = new AdBlockManager(context);
                }
            }
        }
        return instance;
    }

    public static int getRuleCount() {
        return ruleCount;
    }

    public static int getAdDay() {
        return adDay;
    }

    public static boolean isAllBlocked() {
        return strictMode;
    }

    public static boolean isReady() {
        return ready;
    }

    public static boolean isAdBlockEnabled() {
        return adBlockEnabled;
    }

    /**
     * Every piece returned by DomainUtils.splitDomains is compared by exact string against the
     * whitelist. A null domain returns false.
     */
    public static boolean isWhitelisted(String host) {
        initWhitelist();
        String domain = UrlUtils.getDomain(host);
        if(domain != null)
            for(String subDomain : DomainUtils.splitDomains(domain)) {
                if (whitelist.contains(subDomain)) return true;
            }
        return false;
    }

    /**
     * Exempt means the host is allowed in SiteAllowList, an "@@||" rule matches the page URL, or
     * no host could be extracted. The method also updates currentHost as a side effect.
     */
    private boolean isHostExempt(String url) {
        currentHost = extractHost(url);
        if (!currentHost.isEmpty()) {
            SiteAllowList adblockDB = SiteAllowList.getInstance(MainActivity.getInstance());
            if (adblockDB.isAllowed(currentHost)) return true;
            Uri pageUri = Uri.parse(url);
            // A null request makes this a page-level check rather than a sub-resource check.
            return pathRules.match(pageUri, null) == 1;
        }
        return true; // Cannot determine host, assume exempt
    }

    public static void refresh(Context context) {
        // The class lock is held across the reset, the settings read and the rebuild, so the new
        // instance is built from the freshly read settings.
        synchronized (AdBlockManager.class) {
            reset();
            reloadSettings();
            getInstance(context);
        }
    }

    public static void reloadSettings() {
        FilterState.version = Settings.getFilterVersion();
        adDay = Settings.getInt("adDay", 15);
        blockLevel = Settings.getAdBlockLevel();
        // Level 100 gives strict mode and enabled; 0 disables blocking. Any other level, such as
        // the 90 written by the settings checkbox, enables blocking without strict mode.
        if (blockLevel == 100) {
            strictMode = true;
            adBlockEnabled = true;
        } else {
            strictMode = false;
            adBlockEnabled = blockLevel != 0;
        }
    }

    private static void initWhitelist() {
        if (whitelist == null) {
            whitelist = new ArrayList<>();
            whitelist.add("coupang.com");
            whitelist.add("gamezop.com");
        }
    }


    /**
     * Stores the value, then rereads all settings so adDay reflects what was persisted.
     */
    public static void setAdDay(int data) {
        Settings.putInt("adDay", data);
        reloadSettings();
    }

    private void init(Context context) {
        initWhitelist();
        // The cache is cleared so decisions made under the old rules are not reused.
        clearCache();
        load(context, true);
    }

    /**
     * Toggles the host in the allow list and clears cached decisions, which depend on that list.
     * The reload is posted to the view's thread. A URI without a host does nothing.
     */
    public void reloadHost(WebView view, Uri uri) {
        String domain = uri.getHost();
        if (domain != null) {
            clearCache();
            SiteAllowList.getInstance(MainActivity.getInstance()).toggle(domain);
            view.post(view::reload);
        }
    }



    /**
     * For example, locale pt-BR opens "ad_block_pt.html" and zh-TW opens "ad_block_zh-TW.html".
     * Unlisted languages, and zh with other countries, leave code empty. If the asset cannot be
     * opened, the method returns null.
     */
    public WebResourceResponse getAdBlockPageResponse(Context context) {
        String code = "";
        switch (LocaleHelper.locale.getLanguage()) {
            case "zh":
                if (LocaleHelper.locale.getCountry().equals("TW")) {
                    code = "zh-TW";
                    break;
                }
                if (LocaleHelper.locale.getCountry().equals("CN")) {
                    code = "zh-CN";
                    break;
                }
                break;
            case "ja":
            case "tr":
            case "bn":
            case "in":
            case "ko":
            case "ms":
            case "ar":
            case "de":
            case "es":
            case "fr":
            case "hi":
            case "it":
            case "pt":
            case "ru":
            case "th":
            case "vi":
                code = LocaleHelper.locale.getLanguage();
                break;
        }
        try {
            InputStream s = context.getAssets().open("ad_block_" + code + ".html");
            return new WebResourceResponse("text/html", "utf-8", 200, "OK", ResponseHeaders.html, s);
        } catch (IOException e) {
            return null;
        }
    }


    public WebResourceResponse getScriptResponse() {
        // No host was recorded by isHostExempt, so there are no domains to look up rules for.
        if (currentHost == null || currentHost.isEmpty()) return null;
        String[] domains = DomainUtils.splitDomains(currentHost);
        StringBuilder script = scriptBuilder.get();
        if (script == null) return null;
        // Cuts the reused builder back to its header and drops the previous call's selectors.
        script.setLength(65); // header length
        // Only strict mode inserts selectors into the style text and attaches the style element.
        // Otherwise the string literal and function are just closed, so no style is added.
        if (isAllBlocked()) {
            script.append(elementHideRules.getSelectors(domains));
            String cssRule = elementHideRules.getDomainSelectors(domains);
            if (cssRule != null)
                script.append(cssRule);
            script.append("';document.head.appendChild(e);})();");
        } else {
            script.append("';})();");
        }
        // Scriptlets for the page's domains run in their own function wrapper after the style
        // code.
        String infoJS = scriptRules.getScript(domains);
        if (infoJS != null)  {
            script.append("(function(){");
            script.append(infoJS);
            script.append("})();");
        }
        return new WebResourceResponse("text/javascript", "utf-8", 200, "OK", BrowserController.responseHeaders, new ByteArrayInputStream(script.toString().getBytes(StandardCharsets.UTF_8)));
    }

    public void clearCache() {
        synchronized (responseCache) {
            responseCache.evictAll();
        }
    }

    /**
     * Nothing is injected for exempt pages. The injection is posted because WebView methods must
     * run on the UI thread.
     */
    public void injectScript(WebView view, String url) {
        if (!isHostExempt(url))
            view.post(() -> {
                String jsCode = "(function(){" +
                        "let t='/dygKce2437.js';" +
                        "if(typeof trustedTypes!=='undefined'){let tc=trustedTypes.createPolicy('foo',{createScriptURL:(u)=>u});t=tc.createScriptURL(t);}" +
                        "let e=document.createElement('script');e.src=t;e.async=true;" +
                        "if(document.head){document.head.appendChild(e);}else{const obs = new MutationObserver(ml =>ml.filter(m => m.type === 'childList').forEach(m =>{obs.disconnect();document.head.appendChild(e);}));obs.observe(document,{childList:true,subtree:true});}" +
                        "})();";
                view.evaluateJavascript(jsCode, null);
            });
    }


    public boolean shouldBlockRequest(WebResourceRequest request, String referer) {
        Uri uri = request.getUrl();
        String fullUrl = uri.toString();
        // A cached entry is used only when decisionFor returns non-null for this referer.
        // Otherwise the decision is recomputed and the entry is replaced.
        CachedDecision cache = responseCache.get(fullUrl);
        if (cache != null) {
            Boolean block = cache.decisionFor(referer);
            if (block != null) {
                return block;
            }
        }

        int result = hostRules.match(uri, request);
        // Generic pattern rules are consulted only when host rules return 0. Any nonzero host
        // result skips them.
        if (result == 0) result = genericRules.match(uri, request);
        boolean block = false;
        // A hit is blocked only if neither the request URL nor the referer matches an exception
        // path rule, and SiteAllowList.shouldBlock also agrees.
        if (result == 1 && pathRules.match(uri, request) != 1 && pathRules.match(Uri.parse(referer), null) != 1)
            block = SiteAllowList.getInstance(MainActivity.getInstance()).shouldBlock(request, referer);
        responseCache.put(fullUrl, new CachedDecision(referer, block));
        return block;
    }
}
