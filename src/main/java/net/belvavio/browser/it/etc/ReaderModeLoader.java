/*
 * Builds a reader-mode page for the tab's current web view. extractArticle runs a script that
 * finds the main block of text and returns JSON with the page's og:title, the sources of small
 * images and that block's HTML. readerCallback removes those image sources and the title from the
 * HTML and fills the reader_mode.html asset template. It then loads the result into a new tab or
 * into the same web view, with the page URL as base, and updates the address bar.
 */
package net.belvavio.browser.it.etc;

import app.shared.GeneralUtils;

import android.webkit.ValueCallback;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.belvavio.browser.MainActivity;
import net.belvavio.browser.it.WebTabFragment;
import net.belvavio.browser.it.BrowserWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderModeLoader {
    private BrowserWebView webView;
    private WebTabFragment tab;

    public ReaderModeLoader(WebTabFragment tab){
        this.tab = tab;
        // The web view is read once, at construction; a later change of the tab's web view is not
        // picked up.
        webView = tab.getCurrentWebView();
    }

    private final ValueCallback<String> readerCallback = value -> {
        String title = null;
        String html = "";
        try{
            // evaluateJavascript hands back the script result as a quoted JSON literal, so it is
            // unquoted before parsing. A script that returns nothing gives "null", which fails
            // here and goes to the catch.
            JSONObject json = new JSONObject(GeneralUtils.unescapeQuoted(value));
            html = json.getString("ht");
            // og is absent when the page has no og:title meta tag; the tab title is used instead.
            title = json.optString("og", null);
            // JSON.stringify leaves out an undefined og value, and optString then returns null; a
            // title containing "null" is handled the same way. A tab title that is a URL is shown
            // in display form.
            if(title == null || title.contains("null")) {
                title = this.tab.getTitle();
                if(title != null && UrlUtils.isUrl(title)) title = UrlUtils.toDisplayUrl(title, false);
            }
            JSONArray items = json.getJSONArray("rm");
            for(int i = 0; i < items.length(); i++){
                // Each rm entry is an image src string; cutting it from the HTML leaves those
                // small images with no source.
                html = html.replace(items.getString(i), "");
            }
        }catch(JSONException e){
            // Parsing failed, so html is still empty; after the title fallback the method stops at
            // the next check.
            if(title == null || title.contains("null")){
                title = this.tab.getTitle();
                if(title != null && UrlUtils.isUrl(title)) title = UrlUtils.toDisplayUrl(title, false);
            }
        }
        // Shows a message and loads nothing when no article HTML was found.
        if(html.isEmpty()){
            MainActivity.sessionStore.showMessage(2131886355);
            return;
        }
        if(title == null) title = "";
        // Every occurrence of the title text is cut from the body so that only the template shows
        // it.
        String body = html.replace(title, "");
        StringBuilder b = new StringBuilder();
        try (InputStream ins = this.tab.getHostContext().getAssets().open("reader_mode.html");
             BufferedReader reader = new BufferedReader(new InputStreamReader(ins, StandardCharsets.UTF_8))) {
            String line;
            while((line = reader.readLine()) != null)
                b.append(line);
        } catch (IOException ignored) { return; }
        // The template is read with its line breaks dropped; $1 and $2 both receive the title and
        // $3 the body.
        final String page = b.toString().replace("$1", title).replace("$2", title).replace("$3", body);
        String url = this.webView.getUrl();
        if(WebTabFragment.readerInNewPage){
            this.tab.loadDataInNewTab(url, page);
        }else
            this.webView.loadDataWithBaseURL(url, page, "text/html", "utf-8", url);
        MainActivity.getInstance().updateAddressBar(url);
    };

    public void extractArticle(){
        // The script walks text nodes outside SCRIPT, STYLE, NOFRAME, PRE and CODE, keeping the
        // longest one with no display:none ancestor. It stops at the first such node whose parent
        // lies more than 1000 px down the page, without keeping it. It then climbs to the first
        // ancestor with over 300 characters of text and more than a seventh of the body's text. It
        // hides descendants whose computed display is none and collects the src of images under
        // 22500 square pixels, for example 150 by 150.
        final String js = "(function(){function fp(o){var t=0;if(o.offsetParent){do{t+=o.offsetTop;}while (o=o.offsetParent);}return t;}function dh(o){while(o=o.parentNode){if(o.nodeName=='BODY') break;if(window.getComputedStyle(o,null).display=='none'){return 0;}}return 1;}var img=[];function ir(o){var m = o.querySelectorAll('*');for(var i=0;i<m.length;i++){if(m[i].nodeName=='IMG'&&m[i].naturalWidth*m[i].naturalHeight<22500){img.push(m[i].getAttribute('src'));}else if(window.getComputedStyle(m[i],null).display.match(/none/)){m[i].style.display='none';}}return img;}var Iterator=document.createNodeIterator(document.body,NodeFilter.SHOW_TEXT),n;var maxText=0; var key; const h=1000;while (n=Iterator.nextNode()) {if(!n.parentNode.nodeName.match(/SCRIPT|STYLE|NOFRAME|PRE|CODE/)){var tl=n.textContent.length;var tm=Math.max(tl,maxText);if(tm==tl && dh(n)){maxText=tm;if(fp(n.parentNode)>h)break;key=n.parentNode;}}}if(key){const mt=document.body.innerText.length/7;while(key=key.parentNode){var l=key.innerText.length;if(l>300&&mt<l){var c;var og=document.querySelector(\"meta[property='og:title']\");if(og) c=og.getAttribute('content');return JSON.stringify({og:c,rm:ir(key),ht:key.innerHTML});}}}})();";
        // The script runs only when the web view's canScrollUp is set.
        if(webView != null && webView.canScrollUp)
            webView.evaluateJavascript(js, readerCallback);
    }
}
