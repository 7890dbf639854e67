/*
 * Reads the page's declared language and, unless that language or the page's host is on a stored
 * never list, attaches a translation bar to the web view. A lazily created singleton loads the
 * never lists and the target language from a JSON file named translate on a background executor,
 * and saveState writes them back the same way. The bar style comes from the bits of the transWay2
 * setting, which isEnabled decodes into static fields. The styles are: injecting Google's
 * translate element into the page, opening Google Translate's page proxy in a new tab, or opening
 * the page in a custom tab.
 */
package translate;

import app.ui.Settings;

import app.ui2.OptionData;
import app.ui2.OptionPicker;

import app.popupmenu.MenuAdapter;

import app.shared.GeneralUtils;
import app.shared.LocaleUtils;

import app.data.cookies.CustomTabOpener;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.R;
import net.belvavio.browser.it.BrowserWebView;
import net.belvavio.browser.it.etc.UrlUtils;
import net.belvavio.browser.it.etc.RequestHeaderCache;

import ui.binding.ProgressItemBinding;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;

public class TranslateManager {
    /**
     * Codes accepted as source and target; showLanguagePicker uses their indexes as menu item ids
     * and maps a chosen id back with supportedLanguages[id].
     */
    private String[] supportedLanguages;
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile TranslateManager instance;
    /**
     * Both stay null until the constructor's background load finishes; saveState caps them at 256
     * and 512 entries.
     */
    private List<String> neverLanguages, neverSites;
    /**
     * Null until the background load completes; translatePage polls until it is set.
     */
    private String targetLanguage;
    /**
     * Raw transWay2 value, null while not yet decoded. The low bits 1, 2 and 4 pick the bar style,
     * 0x10 turns on the auto bar and 0x40 turns on inline translation.
     */
    private static Integer mode;
    private static boolean inlineMode;
    private static boolean barMode;
    /**
     * Null means unknown; loadState sets it true when no state file exists or the file could not
     * be parsed.
     */
    private Boolean firstRun = null;

    private TranslateManager() {
        // The stored state is read off the calling thread, so right after construction the lists
        // and targetLanguage may still be null.
        supportedLanguages = new String[] {"en","ko","gl","gn","gu","ja","el","tk","zh-CN","zh-TW","pt","pl","fr","es","nl","ne","no","da","doi","de","dv","lo","lv","la","ru","lg","ro","lb","lt","ln","mr","mi","mai","mk","mg","ml","ms","mni-Mtei","mt","mn","hmn","my","lus","eu","bm","vi","be","bn","bs","bho","nso","bg","sm","sa","sr","ceb","st","so","sn","su","sw","sv","gd","sk","sl","sd","si","ar","hy","as","ay","is","ht","ga","az","af","sq","am","et","eo","ee","om","or","yo","ur","uz","uk","cy","ug","ig","yi","it","id","ilo","jw","ka","zu","ny","cs","ts","kk","ca","kn","qu","co","xh","gom","ckb","ku","hr","km","rw","ky","ta","tg","tt","th","tr","te","ak","ti","ps","pa","fa","fy","fi","tl","haw","ha","hu","iw","hi"};
        RequestHeaderCache.executor.execute(() -> {
            var pojo = loadState();
            neverLanguages = pojo.getNeverLanguages();
            neverSites = pojo.getNeverSites();
            targetLanguage = pojo.getTargetLanguage();
            // With no stored target, as on first run, the system language is used; for example a
            // zh locale with country CN gives zh-CN.
            if (targetLanguage == null){
                targetLanguage = systemLanguage();
            }
            // On first run the defaults are written at once so the file exists next time; every
            // path through loadState sets firstRun before this line runs.
            if (firstRun) saveState();
        });
        // Decodes the mode so the static flags are ready before any bar is built.
        isEnabled();
    }

    /**
     * Exact, case-sensitive scan: plain zh is not in the list, only zh-CN and zh-TW, which is why
     * translatePage maps Chinese tags to those two.
     */
    private boolean isSupportedLanguage(String code) {
        for (String support : supportedLanguages) {
            if (support.equals(code))
                return true;
        }
        return false;
    }

    /**
     * First tries to click the close control inside the frame of Google's bar and returns on
     * success. If that throws, it sets the language select to an empty value and fires change so
     * the page reverts. Errors in both steps are swallowed inside the page.
     */
    private void dismissBar(BrowserWebView webView){
        // translate.google.com
        webView.evaluateJavascript("(function(){try{let i=document.getElementsByClassName('skiptranslate')[0].firstChild;let d=i.contentDocument||i.contentWindow.document;d.getElementById(':1.close').click();return;}catch(err){}try{let s=document.querySelector('select.goog-te-combo');if(s){s.value='';s.dispatchEvent(new Event('change'));}}catch(err){}})();", null);
    }

    /**
     * Builds a bar whose title opens the current page in a custom tab themed with the session
     * colors; a null URL becomes an empty string. When no custom tab can be opened, the fallback
     * only shows a no-support message. When forced, the title is clicked programmatically so the
     * tab opens at once.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showTranslateBar(BrowserWebView webView, String sourceLanguage, boolean isForced) {
        var ac = MainActivity.getInstance();
        var view = addBarView(ac, webView, false);
        view.progress.setVisibility(View.GONE);
        view.subtitleText.setVisibility(View.GONE);
        var tv = view.titleText;
        tv.setText(R.string.google_translate);
        tv.setOnClickListener( view12 -> {
            var intentBuilder = new CustomTabsIntent.Builder();
            var colorScheme = new CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(MainActivity.sessionStore.getThemeData(R.attr.colorPrimary))
                    .build();
            var customTabsIntent = intentBuilder
                    .setToolbarColor(ContextCompat.getColor(ac, R.color.tab_toolbar))
                    .setColorScheme(CustomTabsIntent.COLOR_SCHEME_SYSTEM)
                    .setColorSchemeParams(CustomTabsIntent.COLOR_SCHEME_DARK, colorScheme)
                    .build();
            var build = new CustomTabOpener();
            String url = webView.getUrl();
            if (url == null) url = "";
            build.openCustomTab(ac, customTabsIntent, Uri.parse(url), (ac2, uri) -> MainActivity.sessionStore.showMessage(ac.getString(R.string.no_support, "(" + ac.getString(R.string.takeout_vision) + ") ")));
        });
        // Display name in the JVM default locale, passed to the options menu for its text.
        String title = Locale.forLanguageTag(sourceLanguage).getDisplayName();
        view.actionTwo.setOnClickListener( view1 -> showOptionsMenu(ac, view1, webView, title, sourceLanguage));
        if (isForced) tv.performClick();
    }

    /**
     * Removing the file makes the next loadState treat the state as a first run.
     */
    public static void deleteState(Context context){
        var file = new File(context.getFilesDir(), "translate");
        if(file.exists()) file.delete();
    }

    /**
     * Inflates the bar with rightFrame's layout params but without attaching it. It swallows every
     * touch so nothing reaches the page below, and it is attached only when the web view is
     * resumed. The divider opens Google Translate in a new tab and is hidden unless needGoogleBtn
     * is true.
     */
    @SuppressLint("ClickableViewAccessibility")
    private ProgressItemBinding addBarView(MainActivity ac, BrowserWebView webView, boolean needGoogleBtn) {
        var view = ProgressItemBinding.inflate(ac.getLayoutInflater(), ac.viewBinding.rightFrame, false);
        var topView = view.getRoot();
        topView.setOnTouchListener( (v, event) -> true);
        GeneralUtils.applyTypefaceToTextViews(topView);
        view.divider.setOnClickListener(view11 -> ac.newTab("https://translate.google.com/", false, false));
        if (!needGoogleBtn) view.divider.setVisibility(View.GONE);
        // With the subtitle tagged (target side selected), the icon strips the bar down to its
        // first child; otherwise it removes all foreground views from the web view.
        view.icon.setOnClickListener( view1 -> {
            if (view.subtitleText.getTag() != null) {
                // Counts down to index 1 so each removal leaves the indexes still to visit
                // unchanged, and child 0 is kept.
                for (int i = topView.getChildCount() - 1; i > 0; i--) {
                    topView.removeViewAt(i);
                }
            } else {
                webView.clearForegroundViews();
            }
        });
        if (webView.isResumed()) {
            ac.viewBinding.rightFrame.addView(topView, 0);
            webView.addForegroundView(topView);
        }
        return view;
    }

    /**
     * Drops the singleton and clears the decoded mode so the next isEnabled rereads the setting;
     * barMode is overwritten by that reread.
     */
    public static void reset(){
        synchronized (TranslateManager.class) {
            instance = null;
            mode = null;
            inlineMode = false;
        }
    }

    /**
     * Returns the bare language of LocaleUtils.locale, for example en for en-US. Chinese is the
     * exception, because the list only has zh-CN and zh-TW.
     */
    private String systemLanguage() {
        var systemLocale = LocaleUtils.locale;
        String language = systemLocale.getLanguage();
        // Any Chinese country other than CN, for example HK, maps to zh-TW.
        if (language.equals("zh")) {
            var country = systemLocale.getCountry();
            if (country.equals("CN"))
                language = language + "-" + country;
            else // 대만, 미국, ... -> 대만어 지원
                language = language + "-TW";
        }
        return language;
    }

    /**
     * Double-checked locking: the unsynchronized test avoids the lock once the instance exists,
     * and the second test stops two threads from both constructing it.
     */
    public static TranslateManager getInstance() {
        if (instance == null) {
            synchronized (TranslateManager.class) {
                if (instance == null) {
                    instance = new TranslateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the first foreground view tagged with the string translate, or null when there is
     * none or the list itself is null.
     */
    public static View findBarView(BrowserWebView webView){
        var list = webView.getForeGroundViews();
        if (list != null) {
            for (var view : list) {
                String tag = (String) view.getTag();
                if (tag != null && tag.equals("translate"))
                    return view;
            }
        }
        return null;
    }

    /**
     * The default bar: the title shows the source language and the subtitle the target. The Google
     * button appears when the auto bar is off or the call is forced. Translation starts
     * immediately in inline mode or when forced; in auto bar mode without force it waits for a
     * subtitle tap.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showSourceBar(BrowserWebView webView, String sourceLanguage, boolean isForced) {
        var ac = MainActivity.getInstance();
        var view = addBarView(ac, webView, barMode == false || isForced);
        if (inlineMode || isForced) runTranslateScript(webView, sourceLanguage, targetLanguage);
        var tv = view.titleText;
        var subtitle = view.subtitleText;
        if (barMode && !isForced) {
            subtitle.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.subColor));
            tv.setTextColor(ac.getResources().getColor(R.color.white));
            // INVISIBLE rather than GONE marks the not-yet-translated state that the subtitle
            // listener checks.
            view.progress.setVisibility(View.INVISIBLE);
            subtitle.setVisibility(View.VISIBLE);
        } else {
            // A non-null subtitle tag marks the target side as selected; applyTheme and the close
            // icon read it.
            subtitle.setTag(1);
        }
        String title;
        // auto comes from a forced translation with an empty or matching page language and is
        // shown with the localized Auto label.
        if (sourceLanguage.equals("auto")) title = ac.getString(R.string.auto);
        else title = Locale.forLanguageTag(sourceLanguage).getDisplayName(LocaleUtils.locale);
        // Keeps the code on the title so onBarAction can rebuild a bar for the same source
        // language.
        tv.setTag(sourceLanguage);
        tv.setText(title);
        subtitle.setText(Locale.forLanguageTag(targetLanguage).getDisplayLanguage(LocaleUtils.locale));
        // Effectively final copy so the menu lambda can capture the title.
        var title0 = title;
        // Selects the source side. A visible spinner (translation running) is swapped for the
        // subtitle; otherwise the page is reverted to its original text.
        tv.setOnClickListener( view1 -> {
            subtitle.setTag(null);
            subtitle.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.subColor));
            tv.setTextColor(ac.getResources().getColor(R.color.white));
            if (view.progress.getVisibility() == View.VISIBLE) {
                view.progress.setVisibility(View.GONE);
                subtitle.setVisibility(View.VISIBLE);
            } else {
                dismissBar(webView);
            }
        });
        // Selects the target side. The first tap, while the spinner is still INVISIBLE, shows the
        // spinner and the Google button and starts translation; later taps only switch the
        // widget's select back to targetLanguage.
        subtitle.setOnClickListener( view1 -> {
            subtitle.setTag(1);
            tv.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.subColor));
            subtitle.setTextColor(ac.getResources().getColor(R.color.white));
            int visibility = view.progress.getVisibility();
            if (visibility == View.INVISIBLE){
                view.progress.setVisibility(View.VISIBLE);
                subtitle.setVisibility(View.GONE);
                view.divider.setVisibility(View.VISIBLE);
                runTranslateScript(webView, sourceLanguage, targetLanguage);
                return;
            }
            setGoogleLanguage(webView, targetLanguage);
        });
        view.actionTwo.setOnClickListener( view1 -> showOptionsMenu(ac, view1, webView, title0, sourceLanguage));
    }

    /**
     * Reads only the first line of the file as JSON, which matches saveState writing a single
     * line. A missing file, any read or parse exception, or a null result such as from an empty
     * file gives a fresh container with empty lists and a null target, with firstRun set to true.
     */
    private VideoContainer loadState() {
        var file = new File(MainActivity.getInstance().getFilesDir(), "translate");
        if (!file.exists()) {
            firstRun = true;
            var pojo = new VideoContainer();
            pojo.setNeverLanguages(new ArrayList<>());
            pojo.setNeverSites(new ArrayList<>());
            return pojo;
        }
        try (var fr = new FileReader(file);
             var br = new BufferedReader(fr)) {
            // TypeToken supplies the full type to Gson.
            VideoContainer pojo = new Gson().fromJson(br.readLine(),
                    new TypeToken<VideoContainer>(){}.getType());
            if (pojo != null) {
                firstRun = false;
                return pojo;
            }
        } catch (Exception ignored) {}
        firstRun = true;
        var pojo = new VideoContainer();
        pojo.setNeverLanguages(new ArrayList<>());
        pojo.setNeverSites(new ArrayList<>());
        return pojo;
    }

    /**
     * Decodes once while mode is null. For example, a stored value of 0x41 (65) gives inlineMode
     * true, barMode false and style bit 1. The default 1 sets neither flag, so this returns false.
     */
    public static boolean isEnabled() {
        if (mode == null) {
            mode = Settings.getIntOr("transWay2", 1);
            inlineMode = (mode & 0x40) == 64;
            barMode = (mode & 0x10) == 16;
        }
        return inlineMode || barMode;
    }

    /**
     * Compares the host from UrlUtils.extractHost; a null URL or host counts as not ignored.
     */
    private boolean isSiteIgnored(String url){
        String host;
        return url != null &&
                (host = UrlUtils.extractHost(url, true)) != null &&
                neverSites.contains(host);
    }

    /**
     * The title opens Google Translate's page proxy for the current URL in a new tab, with hl set
     * to targetLanguage and the URL percent-encoded by Uri.encode. When forced, it opens
     * immediately.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void showSimpleBar(BrowserWebView webView, String sourceLanguage, boolean isForced) {
        var ac = MainActivity.getInstance();
        var view = addBarView(ac, webView, false);
        view.progress.setVisibility(View.GONE);
        view.subtitleText.setVisibility(View.GONE);
        var tv = view.titleText;
        tv.setText(R.string.simple);
        String title;
        title = Locale.forLanguageTag(sourceLanguage).getDisplayName();
        tv.setOnClickListener(v -> {
            String url = webView.getUrl();
            ac.newTab("https://translate.google.com/translate?hl="+targetLanguage+"&u="+Uri.encode(url)+"&prev=search&pto=aue", false, false);
        });
        view.actionTwo.setOnClickListener( view1 -> showOptionsMenu(ac, view1, webView, title, sourceLanguage));
        if (isForced) tv.performClick();
    }

    /**
     * Counterpart of ignoreSite; it persists only when a host was actually removed.
     */
    private void unignoreSite(String url){
        String host;
        if (url != null &&
                (host = UrlUtils.extractHost(url, true)) != null &&
                neverSites.contains(host)) {
            neverSites.remove(host);
            saveState();
        }
    }

    /**
     * The select exists only after runTranslateScript has loaded the widget; without it the script
     * throws inside the page and nothing changes.
     */
    private void setGoogleLanguage(BrowserWebView webView, String code){
        webView.evaluateJavascript("(function(){let s=document.querySelector('select.goog-te-combo');" +
                "s.value='"+code+"';s.dispatchEvent(new Event('change'));})();", null);

    }

    /**
     * Drops at most one oldest entry per list on each call, so 257 entries become 256. The lists
     * are copied on the calling thread so the background write sees a snapshot. The write replaces
     * the file with Gson's single-line JSON, which loadState's readLine expects.
     */
    private void saveState(){
        if (neverLanguages.size() > 256) neverLanguages.remove(0);
        if (neverSites.size() > 512) neverSites.remove(0);
        var pojo = new VideoContainer();
        pojo.setNeverLanguages(new ArrayList<>(neverLanguages));
        pojo.setNeverSites(new ArrayList<>(neverSites));
        pojo.setTargetLanguage(targetLanguage);
        RequestHeaderCache.executor.execute(() -> {
            String json = new Gson().toJson(pojo);
            File file = new File(MainActivity.getInstance().getFilesDir(), "translate");
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(json.getBytes());
            } catch (Exception ignored) {}
        });
    }

    /**
     * Adds the host only when it is not already listed, so the list holds no duplicate hosts.
     */
    private void ignoreSite(String url){
        String host;
        if (url != null && (host = UrlUtils.extractHost(url, true)) != null && !neverSites.contains(host)) {
            neverSites.add(host);
            saveState();
        }
    }

    /**
     * Item ids select the actions below. The two language items appear only when a mode flag is on
     * and the source is a real language code rather than auto.
     */
    private void showOptionsMenu(MainActivity activity, View anchorView, BrowserWebView webView, String language, String code) {
        var adapter = new MenuAdapter(activity);
        adapter.addItem(1, 6, R.string.permanently_ignore_site);
        adapter.addItem(4, 4, R.string.translate_settings);
        if (isEnabled() && !code.equals("auto")) {
            adapter.addItem(3, 3, R.string.translate_never);
            adapter.addMenuItem(2, 2, null,
                activity.getString(R.string.always_translate, language), null);
        }
        adapter.addItem(5, 0, R.string.translation_languages);

        adapter.setOnItemClickListener( (a, item) -> {
            a.dismiss();
            int id = item.getItemId();
            switch (id) {
                case 1: // 현재 사이트를 영구적으로 무시
                    ignoreSite(webView.getUrl());
                    closeBar(webView);
                    break;
                // Appends the source code to neverLanguages, saves, then falls through into case 3
                // to close the bar.
                case 2: // 현재 언어 무시
                    neverLanguages.add(code);
                    saveState();
                case 3: // 번역 막대 닫기
                    closeBar(webView);
                    break;
                case 4: // 번역 설정
                    showSettingsDialog(webView, false);
                    break;
                case 5: // 목표 번역 언어
                    showLanguagePicker(anchorView, webView);
                    break;
            }
        });

        adapter.show(anchorView);
    }

    /**
     * Rebinds an attached bar to the current theme. The dimmed text follows the subtitle tag:
     * untagged means the source side is selected, so the subtitle is dimmed; tagged dims the
     * title.
     */
    public static void applyTheme(View view){
        var optBind = ProgressItemBinding.bind(view);
        optBind.header.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.themeColor));
        optBind.divider.setBackgroundResource(MainActivity.sessionStore.getThemeResourceId(R.attr.toggleColor));
        optBind.actionTwo.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.menuIcon));
        optBind.icon.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.rightIcon));
        optBind.actionOne.setImageResource(MainActivity.sessionStore.getThemeResourceId(R.attr.searchIcon));
        if (optBind.subtitleText.getTag() == null){
            optBind.subtitleText.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.subColor));
        } else {
            optBind.titleText.setTextColor(MainActivity.sessionStore.getThemeData(R.attr.subColor));
        }
    }

    /**
     * Injects Google's translate element, or reuses it if the page already has it loaded. Results
     * come back through stargon.tl: 1 when the select was switched to the target, 2 when a content
     * security policy blocked the script or setup threw.
     */
    private void runTranslateScript(BrowserWebView webView, String sourceLanguage, String targetLanguage) {
        // ps switches an existing widget's select to the target and returns 1, so the library is
        // not loaded twice. Otherwise the script adds a CSP violation listener and Trusted Types
        // policies that let script URLs on Google hosts through. It then adds a hidden container,
        // defines the stargonTrans callback and loads element.js, after which the callback polls
        // ps every 500 ms, up to 20 tries. A style also hides Google's top bar and keeps the body
        // from shifting.
        var translateJS = "(function(){"+
                // 이미 로드된 뒤면 다시 로드하지 않고 select만 전환한다.
                "function ps(){if(typeof stargonTrans==='undefined')return 0;let s=document.querySelector('select.goog-te-combo');if(!s)return 0;" +
                "if(window.stargonCsp){document.removeEventListener('securitypolicyviolation',window.stargonCsp);window.stargonCsp=null;}" +
                "s.value='"+targetLanguage+"';s.dispatchEvent(new Event('change'));stargon.tl(1);return 1;} if(ps()) return;"+
                // 구글 도메인 판별
                "function gh(u){try{return /(^|\\.)(google\\.com|googleapis\\.com|gstatic\\.com)$/.test(new URL(String(u),document.baseURI).hostname);}catch(err){return false;}}"+
                // 번역 스크립트가 CSP에 막히면 securitypolicyviolation 으로 감지해 stargon.tl(2)로 알린다
                "if(!window.stargonCsp){window.stargonCsp=function(e){if(!/translate\\.goo|stargonTrans/.test((e.sample||'')+' '+(e.blockedURI||'')))return;"+
                    "document.removeEventListener('securitypolicyviolation',window.stargonCsp);window.stargonCsp=null;stargon.tl(2);};"+
                    "document.addEventListener('securitypolicyviolation',window.stargonCsp);}"+
                // Trusted Types를 쓰는 사이트에 대비해 정책을 만들고,
                // 외부 스크립트의 src 할당을 가로채 구글 도메인이면 정책으로 감싼다.
                "let t=null;try{if(window.trustedTypes&&trustedTypes.createPolicy){t=trustedTypes.createPolicy('foo',{createScriptURL:(u)=>u,createScript:(s)=>s,createHTML:(h)=>h});}}catch(err){}"+
                "function tu(u){try{return t?t.createScriptURL(u):u;}catch(err){return u;}}"+
                "function tj(s){try{return t?t.createScript(s):s;}catch(err){return s;}}"+
                "try{let p=Object.getOwnPropertyDescriptor(HTMLScriptElement.prototype,'src');if(t&&p&&p.set&&!p.set.stargon){"+
                    "let os=p.set;let ns=function(v){os.call(this,(typeof v==='string'&&gh(v))?tu(v):v);};ns.stargon=1;"+
                    "Object.defineProperty(HTMLScriptElement.prototype,'src',{get:p.get,set:ns,configurable:true,enumerable:p.enumerable});}}catch(err){}"+
                // 기본 정책이 없으면 구글 도메인 스크립트만 허용하는 기본 정책을 등록한다
                "try{if(t&&!trustedTypes.defaultPolicy){trustedTypes.createPolicy('default',{createScriptURL:(u)=>{if(gh(u))return u;throw new TypeError('stargon');},createScript:(s)=>s,createHTML:(h)=>h});}}catch(err){}"+
                "try{let bd=document.body;"+
                // 번역 위젯이 들어갈 숨은 컨테이너가 필요하다
                "if(!document.getElementById('_translate_element')){let d=document.createElement('div');d.id='_translate_element';d.style.display='none';bd.appendChild(d);}"+
                "if(typeof stargonTrans==='undefined'){let e1=document.createElement('script');e1.type='text/javascript';"+
                "e1.text=tj(\"function stargonTrans(){new google.translate.TranslateElement({pageLanguage:'"+sourceLanguage+"',autoDisplay:false,layout:google.translate.TranslateElement.InlineLayout.HORIZONTAL},'_translate_element');"+
                    "var f=("+"\"+ps.toString()+\""+");var n=0;var w=function(){if(!f()&&++n<20)setTimeout(w,500);};setTimeout(w,999);}\");"+
                "bd.appendChild(e1);}"+
                // 번역 라이브러리를 불러온다
                "let e=document.createElement('script');e.type='text/javascript';e.async=true;e.src=tu('//translate.google.com/translate_a/element.js?cb=stargonTrans');bd.appendChild(e);"+
                // 번역 막대를 숨겨 본문 가림과 레이아웃 밀림을 막는다
                "if(!document.getElementById('_translate_style')){let sy=document.createElement('style');sy.id='_translate_style';sy.textContent='body{top:0 !important;}body>.skiptranslate{display:none !important}';bd.appendChild(sy);}"+
                "}catch(err){if(window.stargonCsp){document.removeEventListener('securitypolicyviolation',window.stargonCsp);window.stargonCsp=null;stargon.tl(2);}}"+
                "})();";
        // sourceLanguage and targetLanguage are placed inside single-quoted JavaScript strings as
        // they are.
        webView.evaluateJavascript(translateJS, null);
    }

    /**
     * Reverts the translated page first, then removes every foreground view, the bar included.
     */
    public void closeBar(BrowserWebView webView){
        dismissBar(webView);
        webView.clearForegroundViews();
    }

    /**
     * Retries every 500 ms until the background load has set targetLanguage. If a bar already
     * exists, it is reattached instead of adding a second one.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void translatePage(BrowserWebView webView, boolean isForced) {
        if (targetLanguage == null) {
            webView.postDelayed(() -> translatePage(webView, isForced), 500);
            return;
        }
        if (findBarView(webView) != null) {
            webView.addForegroundViews();
            return;
        }
        // The result is a JSON-quoted string, so unescapeQuoted strips the quotes; a page without
        // a lang attribute yields an empty string.
        webView.evaluateJavascript("(function(){return document.documentElement.lang;})();", result->{
            if (result == null) return;
            String language = GeneralUtils.unescapeQuoted(result);
            // Without force, pages with no usable lang are left alone.
            if (!isForced &&
                    (language.isEmpty() || language.equals("unknown")))
                return;
            // zh-Hans-CN becomes zh-CN and zh-Hant becomes zh-TW, while zh-HK stays as is and
            // fails the support check. Other tags keep only the part before the first hyphen, so
            // pt-BR becomes pt.
            if (language.startsWith("zh-")) {
                if (language.contains("Hans"))
                    language = "zh-CN";
                else if (language.contains("Hant"))
                    language = "zh-TW";
            } else {
                int split = language.indexOf("-");
                if (split > -1) language = language.substring(0, split);
            }
            boolean equal = targetLanguage.equals(language);
            // A page already in the target language gets no bar unless forced.
            if (!isForced && equal) return;

            String server = webView.getUrl();
            boolean ignore = neverLanguages.contains(language);
            boolean ignoreSite = isSiteIgnored(server);
            // Forcing bypasses both never lists and the supported-language check.
            if (isForced || !ignore && !ignoreSite && isSupportedLanguage(language)) {
                if (isForced) {
                    // With an empty or matching language, auto is passed on so Google detects the
                    // source. Forcing also lifts a language or site ignore and persists that
                    // change.
                    if (equal||language.isEmpty()) language = "auto";
                    if (ignore) {
                        neverLanguages.remove(language);
                        saveState();
                    }
                    if (ignoreSite) unignoreSite(server);
                }
                // Bit 1 picks the source bar, otherwise bit 2 the simple bar, otherwise the
                // custom-tab bar. For example, mode 0x12 (18) has bit 2 set, so it shows the
                // simple bar with barMode on.
                if ((mode & 1) == 1) {
                    showSourceBar(webView, language, isForced);
                } else if ((mode & 2) == 2) {
                    showSimpleBar(webView, language, isForced);
                } else showTranslateBar(webView, language, isForced);
            }
        });
    }

    /**
     * Derived from file existence only while the background load has not yet set the flag.
     */
    public boolean isFirstRun() {
        if (firstRun == null) firstRun = !(new File(MainActivity.getInstance().getFilesDir(), "translate").exists());
        return firstRun;
    }

    /**
     * where 1 hides a running spinner and shows the subtitle, or otherwise reverts the page; where
     * 2 replaces the bar with the custom-tab bar for the code stored on the title. Other values, a
     * missing bar, or a bar without a progress view do nothing.
     */
    public void onBarAction(BrowserWebView webView, int where){
        var view = findBarView(webView);
        if (view == null) return;
        var pb = view.findViewById(R.id.progress);
        if (pb==null) return;
        var view2 = ProgressItemBinding.bind(view);
        if (where == 1) {
            if (view2.progress.getVisibility() == View.VISIBLE) {
                view2.progress.setVisibility(View.GONE);
                view2.subtitleText.setVisibility(View.VISIBLE);
            } else {
                // Posted so evaluateJavascript runs on the view's thread.
                webView.post(() -> dismissBar(webView));
            }
        } else if (where == 2) {
            String code = (String) view2.titleText.getTag();
            webView.clearForegroundViews();
            showTranslateBar(webView, code, false);
        }
    }

    /**
     * Preselects the style bits with 0x40 and 0x10 cleared, so mode 0x41 shows option 1.
     * Confirming rebuilds the value, stores it, re-decodes the flags, closes the bar and
     * translates again.
     */
    public void showSettingsDialog(BrowserWebView webView, boolean isForced) {
        firstRun = false;
        var context = webView.getContext();
        OptionPicker dialog = new OptionPicker(context, mode & ~0x50);
        dialog.setMessageRes(R.string.stargon_translate_hint);
        dialog.setClickListeners(view -> {
            dialog.dismiss();
            boolean isBar = dialog.getFirstCheckBox().isChecked();
            boolean isFloat = dialog.getSecondCheckBox().isChecked();
            int value = Integer.parseInt(dialog.getValue());
            // Inline takes precedence over the auto bar; the checkbox listeners below already keep
            // the two exclusive.
            if (isFloat) value = value | 0x40; // isInline
            else if (isBar) {
                value = value | 0x10;
            }
            // Choosing the current setting without force does nothing; for example, simple with
            // Auto checked gives 2 | 0x10 = 18, equal to a stored 18.
            if (mode == value && !isForced) return;
            Settings.putInt("transWay2", value);
            // Clearing mode makes isEnabled reread transWay2 and recompute both flags.
            mode = null;
            isEnabled();
            closeBar(webView);
            translatePage(webView, isForced);
        }, view -> {dialog.dismiss();});
        // Reinitialize clears both lists and the in-memory mode flags, removes the stored setting
        // so the default 1 is read next time, and deletes the state file. targetLanguage is kept
        // in memory.
        dialog.setExtraClickListener(view -> {
            var adapter = new MenuAdapter(view.getContext());
            adapter.addItem(0, 0, R.string.reinitialize);
            adapter.setOnItemClickListener( (a, item) -> {
                a.dismiss();
                if (item.getItemId() == 0){
                    dialog.dismiss();
                    neverLanguages.clear();
                    neverSites.clear();
                    mode = 1;
                    inlineMode = false;
                    barMode = false;
                    firstRun = true;
                    Settings.removePref("transWay2");
                    deleteState(context);
                    closeBar(webView);
                }
            });
            adapter.show(view);
        });
        var options = new OptionData();
        var texts = new String[3];
        texts[0] = context.getString(R.string.default_popup);
        texts[1] = context.getString(R.string.simple);
        texts[2] = context.getString(R.string.google_translate);
        // These values are the style bits tested in translatePage.
        var values = new String[]{String.valueOf(1), String.valueOf(2), String.valueOf(4)};
        options.setOptions(texts);
        options.setValues(values);
        dialog.applyOptions(options);
        dialog.setTitle("");
        dialog.setFirstCheckBoxTextRes(R.string.auto);
        dialog.setSecondCheckBoxTextRes(R.string.inline);
        dialog.setHideTitle(true);
        dialog.cancelTouch();
        CheckBox firstCB = dialog.getFirstCheckBox(), secondCB = dialog.getSecondCheckBox();
        // Reflects the stored flags in the checkboxes.
        if ((mode & 0x40) == 64) {
            secondCB.setChecked(true);
        } else if ((mode & 0x10) == 16) {
            firstCB.setChecked(true);
        }
        // Checking one box unchecks the other, so at most one of inline and auto bar is set.
        secondCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) firstCB.setChecked(false);
        });
        firstCB.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) secondCB.setChecked(false);
        });
        dialog.show();
    }

    /**
     * Item ids are indexes into supportedLanguages, and -1 stands for the system language; a check
     * icon marks the current target. A choice is saved, the bar closes, and after about a second
     * the page is translated again with force, so even a page already in that language gets a bar.
     */
    public void showLanguagePicker(View anchorView, BrowserWebView webView) {
        var adapter = new MenuAdapter(anchorView.getContext());
        adapter.addItem(-1, -1, R.string.system);
        for (int i = 0; i < supportedLanguages.length; i++) {
            String code = supportedLanguages[i];
            String language = Locale.forLanguageTag(code).getDisplayName(LocaleUtils.locale);
            if (code.equals(targetLanguage))
                adapter.addMenuItem(i, 0, null, language, adapter.getCheckIcon());
            else adapter.addMenuItem(i, 0, null, language, null);
        }
        // Sorting by title reorders the items but not their ids, so the id mapping still holds.
        // String.compareTo is case-sensitive rather than locale-aware, and the system item is
        // sorted along with the rest.
        Collections.sort(adapter.getItems(), (l, r) -> l.getTitle().compareTo(r.getTitle()));
        adapter.setOnItemClickListener( (a, item) -> {
            a.dismiss();
            int id = item.getItemId();
            if (id >= 0) {
                targetLanguage = supportedLanguages[id];
            } else {
                targetLanguage = systemLanguage();
            }
            saveState();
            closeBar(webView);
            webView.postDelayed(() -> translatePage(webView, true), 999);
        });

        adapter.show(anchorView);
    }
}
