/*
 * Reads the combined filter-list stream line by line and sends each rule to the matcher or rule
 * set given for its kind: network block and allow patterns, generic and per-site cosmetic
 * selectors, exceptions, scriptlets, query-parameter removals and plain address filters. Options
 * after the first '$' become a RequestFilter that is stored with the pattern. When the stream
 * ends, a few fixed site rules, an injected script and the AdBlocker whitelist are added, and then
 * the source's updateAll is called with null.
 */
package adfilter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class FilterListParser {

    /**
     * Builds a page script that wraps JSON.parse. In every parsed object it recursively replaces
     * any property named adPlacements, playerAds or adSlots with an empty array, and its stack
     * regex matches anything, so every parse is affected.
     */
    private String getYoutubeScript() {
        return "var OOB=function(obj,propertyName,oV){var overriden=false;for(var key in obj)"
                + "if(obj.hasOwnProperty(key)&&key===propertyName){obj[key]=oV;overriden=true}"
                + "else if(obj.hasOwnProperty(key)&&typeof obj[key]==='object')"
                + "if(OOB(obj[key],propertyName,oV))overriden=true;return overriden};"
                + "var JSO=function(propertyName,oV,reStack){var realParse=JSON.parse;JSON.parse=function(text,reviver)"
                + "{var obj=realParse(text,reviver);if(!obj)return obj;var sT=(new Error).stack;"
                + "if(reStack.test(sT))if(OOB(obj,propertyName,oV));return obj}};"
                + "JSO('adPlacements',[],/.*/);JSO('playerAds',[],/.*/);JSO('adSlots',[],/.*/);";
    }

    void parse(AdFilterManager source, RuleMatcher blockOrUrlFilters, RuleMatcher allowOrUrlFilters,
               CosmeticFilter globalBlockRules, ScriptletInjector injectRules, FilterIndex urlBlockFilters, RedirectRules redirectRules) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(source.openCombinedStream(), StandardCharsets.UTF_8));
        try {

        String nextLine;
        // One shared instance goes to every path rule that has no options of its own.
        RequestFilter defaultOption = new RequestFilter();

        while ((nextLine = reader.readLine()) != null) {

            if (nextLine.isEmpty()) {
                continue;
            }
            char first = nextLine.charAt(0);

            if (first == '!') { // Comment
                continue;
            }
            if (first == '[') {  // [Adblock Plus 2.0]
                continue;
            }

            // Taken only when the line has none of the cosmetic or scriptlet separators. For
            // "||x.com^$removeparam=utm" the pattern is "||x.com^" and the spec is
            // "removeparam=utm". Lines that start with "@@" are dropped here, not stored.
            int removeParamIndex = nextLine.indexOf("$removeparam");
            if (removeParamIndex > -1 && !nextLine.contains("##") && !nextLine.contains("#@#")
                    && !nextLine.contains("#%#") && !nextLine.contains("#$#") && !nextLine.contains("#?#")
                    && !nextLine.contains("#$?#")) {
                if (!nextLine.startsWith("@@")) {
                    redirectRules.add(nextLine.substring(0, removeParamIndex), nextLine.substring(removeParamIndex + 1));
                }
                continue;
            }
            // A line made only of options, with no pattern, is dropped.
            if (first == '$') {
                continue;
            }

            RequestFilter option = null;
            int optionIndex = nextLine.indexOf('$');
            // The split is at the first '$'. "##", "#@#", "#%#" and "#$#" rules keep it because '$'
            // belongs to their body there. For "||ads.example^$third-party", the pattern becomes
            // "||ads.example^" and the option "third-party".
            if (optionIndex > -1 && !(nextLine.contains("##") || nextLine.contains("#$#")
                    || nextLine.contains("#@#") || nextLine.contains("#%#"))) {
                option = new RequestFilter(nextLine.substring(optionIndex + 1));
                nextLine = nextLine.substring(0, optionIndex);
            }

            if (nextLine.startsWith("||")) { // network filter
                // "||ads.example/banner" with no options gets the shared default, while
                // "||ads.example^" keeps a null option.
                if (option == null && nextLine.indexOf('/') != -1) {
                    option = defaultOption;
                }
                // The "||" is stripped, so the matcher gets the pattern starting at the host.
                blockOrUrlFilters.add(nextLine.substring(2), option);

            } else if (nextLine.startsWith("##")) { // generic cosmetic filter
                // A selector with no domain prefix applies on every site.
                globalBlockRules.appendSelector(nextLine.substring(2));

            } else {
                // For "domain##selector", the domain is the text before the separator and the
                // selector the text after it.
                int stubAndInjectIndex = nextLine.indexOf("##");
                if (stubAndInjectIndex > -1) {
                    globalBlockRules.addRule(nextLine.substring(0, stubAndInjectIndex), nextLine.substring(stubAndInjectIndex + 2));
                } else if (nextLine.startsWith("@@||")) { // allowed domain
                    // Allow rules that have options are made strict; path rules without options
                    // get the shared default, which is not set strict here.
                    if (option == null && nextLine.indexOf('/') != -1) {
                        option = defaultOption;
                    } else if (option != null) {
                        option.setStrict(true);
                    }
                    allowOrUrlFilters.add(nextLine.substring(4), option);
                } else {
                    int exceptionIndex = nextLine.indexOf("#@#");
                    if (exceptionIndex > -1) {
                        globalBlockRules.addException(nextLine.substring(0, exceptionIndex), nextLine.substring(exceptionIndex + 3));
                    } else {
                        int scriptletSep = nextLine.indexOf("#%#");
                        // Above 3 needs at least four characters before "#%#"; a shorter or empty
                        // prefix falls through to the checks below.
                        if (scriptletSep > 3) { //#%# Scriptlet Injector
                            injectRules.addScript(nextLine.substring(0, scriptletSep), nextLine.substring(scriptletSep + 3));
                        } else {
                            int preciseWhitelist = nextLine.indexOf("#$#");
                            if (preciseWhitelist > -1) {
                                // "#$#" rules go to the same addRule as "domain##" rules, with the
                                // text after the separator as the body.
                                globalBlockRules.addRule(nextLine.substring(0, preciseWhitelist), nextLine.substring(preciseWhitelist + 3));
                            } else if (first == '|' || nextLine.contains("://") || nextLine.equals("@@") || nextLine.equals("javascript:")) {
                                // ignored
                            } else {      // address filter
                                // Lines starting with a single '|', lines containing "://", a bare
                                // "@@" and "javascript:" never reach this point.
                                urlBlockFilters.addFilter(nextLine, option, true);
                            }
                        }
                    }
                }
            }
        }
        } finally {
            // Closing in finally releases the reader even if a read or add throws; in that case
            // nothing below runs.
            reader.close();
        }

        // These rules are added after every parse whatever the list holds: one path blocked only
        // on one domain, two per-site selector sets and the script for one video site.
        blockOrUrlFilters.add("ssl.pstatic.net/tveta/libs/", new RequestFilter("domain=blog.naver.com"));
        globalBlockRules.addRule("cafe.naver.com", ".adtype_infinity,.adtype_smart,.adtype_article");
        globalBlockRules.addRule("game.naver.com", "#HomeTopBanner");
        injectRules.addScript("youtube.com", getYoutubeScript());

        // One strict "document" option object is shared by every whitelist host.
        RequestFilter whitelistOpt = new RequestFilter("document");
        whitelistOpt.setStrict(true);
        for (int k = 0, size = AdBlocker.whitelist.size(); k < size; k++) {
            allowOrUrlFilters.add(AdBlocker.whitelist.get(k), whitelistOpt);
        }

        // Reached only after every rule is added, so a parse failure skips this call.
        source.updateAll(null);
    }
}
