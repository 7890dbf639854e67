/*
 * Builds JavaScript and CSS snippets that a web view runs to change zoom, colors, fonts and back
 * navigation. injectViewportFix evaluates its script directly, while the other methods only return
 * source text for a caller to run. nightModeCss is meant to be spliced into nightModeScript.
 */
package net.belvavio.browser.it;

import android.webkit.WebView;

class ScriptInjector {
    protected static void injectViewportFix(WebView webView) {
        // Sets the viewport meta tag's content to allow user zoom right away, then again every 999
        // milliseconds, so the setting comes back after the page changes the tag.
        webView.evaluateJavascript("(function(){var fn=function(){var v=document.querySelector('meta[name=viewport]');if(v)v.setAttribute('content','user-scalable=1');};setTimeout(fn,0);setInterval(fn,999);})();", null);
    }

    protected static String nightModeScript(boolean on) {
        // Turning on reuses the star_night element if present, removing it first so it is appended
        // again with fresh text. When the document has no head yet, the append waits for the first
        // DOMSubtreeModified event. Turning off removes the element with the same id.
        return on
                ? "(function(){var e=document.getElementById('star_night');if(e){e.parentNode.removeChild(e);}else{e=document.createElement('style');e.setAttribute('id','star_night');e.media='screen';}e.textContent=\"" + nightModeCss() + "if(document.head){document.head.appendChild(e);}else{var s=1;window.addEventListener('DOMSubtreeModified',function(){if(s){s=0;document.head.appendChild(e);}},{once:true});}})();"
                : "(function(){var e=document.getElementById('star_night');e.parentNode.removeChild(e);})();";
    }

    protected static boolean isChromeVersionBelow74(String userAgent) {
        // Example: for a user agent containing " Chrome/120.0.6099.0 Mobile", the index moves 8
        // characters past the start of " Chrome/". The text is cut at the next space to
        // "120.0.6099.0", then at the first dot to "120", and 120 < 74 gives false.
        int i = userAgent.indexOf(" Chrome/");
        if (i > -1) {
            i += 8;
            String ver = userAgent.substring(i);
            int j = ver.indexOf(" ");
            if (j > -1) {
                ver = ver.substring(0, j);
                i = ver.indexOf(".");
                if (i > -1) {
                    ver = ver.substring(0, i);
                }
                try {
                    return Integer.parseInt(ver) < 74;
                } catch (NumberFormatException ignore) {
                }
            }
        }
        // True is also the answer when there is no Chrome token, no space after the version, or
        // the number cannot be parsed.
        return true;
    }

    protected static String nightModeCss() {
        // The text ends with a closing double quote and a semicolon, so it forms valid script only
        // inside nightModeScript's quoted textContent assignment. Images, videos, canvases and
        // elements styled with background images get a hue-rotate and invert filter, while body,
        // text and svg colors are forced.
        return "body,code{" +
                "background-color:rgba(255,255,255,0.2) !important;" +
                "color:#000 !important" +
                "}" +
                "img,video,canvas,embed,iframe:not([src])," +
                "c3-overlay," +
                "#header>#dim," +
                ".anchor>.fig," +
                ".fullscreen-icon," +
                "body *[style*='url(']:not([style*='gif']):not([data-mobileimageurl]):not(.background-style-black)," +
                "div[style*='url(']:not([style*='gif'])>iframe," +
                ".player-controls-middle{" +
                "-webkit-filter:hue-rotate(180deg)invert(100%) !important;" +
                "}" +
                "div[style*='url(']:not([style*='gif'])>video{" +
                "-webkit-filter:none !important" +
                "}" +
                "ytm-app header{" +
                "background-color:rgba(255,255,255,0.2) !important" +
                "}" +
                "svg{" +
                "fill:#000 !important;" +
                "fill-opacity:0.6 !important;" +
                "}" +
                ".menu_box{" +
                "color:#000" +
                "}" +
                ".html5-video-player,.player-size{" +
                "background-color:#fff !important" +
                "}" +
                "#player-control-overlay{" +
                "background-color:rgba(255,255,255,0.2) !important" +
                "}" +
                ".time-first,.time-delimiter,.time-second{" +
                "color:#000 !important" +
                "}" +
                ".player-controls-background{" +
                "background:transparent !important" +
                "}" +
                "img:hover{" +
                "cursor:pointer;" +
                "}\";";
    }

    protected String historyBackScript() {
        // The style and the history.back override are installed only when no star_page element
        // exists, so running the script again does not wrap history.back twice. With more than one
        // history entry it goes back one step; otherwise it calls stargon.back with the web view's
        // token.
        return "(function(){" +
                "var e=document.getElementById('star_page');" +
                "if(!e){" +
                "e=document.createElement('style');" +
                "e.setAttribute('id','star_page');" +
                "e.textContent='html,body,div{touch-action:auto !important}html *:not(img)[style*=\"translateX\"],*:not(img)[style*=\"translateZ\"]{touch-action:pan-y pinch-zoom !important}';" +
                "document.head.appendChild(e);" +
                "history.back=function(){" +
                "if(history.length>1){" +
                "history.go(-1);" +
                "}else{" +
                "stargon.back('"+BrowserWebView.stargonToken+"');" +
                "}};" +
                "}})();";
    }

    protected String boldFontScript(boolean on) {
        // Turning off does not remove the bold style. It appends a later rule with the same
        // selector and importance, which wins by source order.
        return on
                ? "(function(){var e=document.createElement('style');e.textContent='*{font-weight:bold !important;}';if(document.head){document.head.appendChild(e);}else{var s=1;window.addEventListener('DOMSubtreeModified',function(){if(s){s=0;document.head.appendChild(e);}},{once:true});}})();"
                : "(function(){var e=document.createElement('style');e.innerText='*{font-weight:normal !important;}';document.head.appendChild(e);})();";
    }

    protected String customFontScript(String fontFamily, String fontFile) {
        // The font rule skips elements whose class suggests an icon and adds
        // BrowserWebView.boldCss inside the same block.
        return "(function() {" +
                "var e=document.createElement('style');" +
                "e.setAttribute('id','star_font');" +
                "e.textContent=\"@font-face{font-family:'" + fontFamily + "';" +
                "src:url('https://w3.org/" + fontFile + "');" +
                "}*:not([class*='icon']):not([class^='fa']):not([class*='DPvwYc']):not(ion-icon){" +
                "font-family:'" + fontFamily + "' !important;" + BrowserWebView.boldCss + "}\";" +
                "if(document.head){document.head.appendChild(e);}else{var s=1;window.addEventListener('DOMSubtreeModified',function(){if(s){s=0;document.head.appendChild(e);}},{once:true});}})();";
    }
}
