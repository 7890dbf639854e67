/*
 * Reads a filter list line by line and sorts each rule into a rule set by its syntax. Afterwards
 * it appends fixed built-in rules and AdBlockManager's whitelist as document exceptions. Lines
 * starting with '!' or '[' are skipped. Text after '$' becomes a RuleOptions. URL rules that
 * contain '/' but have no options all share one default RuleOptions. The stream is closed after
 * reading and then cleared on the FilterFile.
 */
package adblock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

class FilterListParser {

    /**
     * For example, "||ads.example.com^$third-party" adds host rule "ads.example.com^" with options
     * "third-party". "example.com##.banner" adds element rule ".banner" for "example.com". Branch
     * order matters, because a line goes to the first pattern it matches.
     */
    void parse(FilterFile reader,
               UrlRuleSet hostRules,
               UrlRuleSet pathRules,
               ElementHideRules elementHideRules,
               ScriptRules scriptRules,
               PatternRuleSet genericRules) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(reader.openStream(), StandardCharsets.UTF_8));
        String line;
        int dIndex;
        char firstChar;
        String option;
        // shared by all path rules that have no options of their own
        RuleOptions defaultOptions = new RuleOptions();
        RuleOptions option_rule;
        try {
        while ((line = br.readLine()) != null) {
            if (line.isEmpty()) continue;
            firstChar = line.charAt(0);
            if (firstChar == '!' || firstChar == '[') {
                continue;
            }
            dIndex = line.indexOf('$');
            // Options after '$' are split off only for non-cosmetic lines, since CSS selectors and
            // scripts in "##", "#@#", "#%#" and "#$#" rules may contain '$'.
            if (dIndex > -1 && !line.contains("##") && !line.contains("#$#")
                    && !line.contains("#@#") && !line.contains("#%#")) {
                option = line.substring(dIndex + 1);
                line = line.substring(0, dIndex);
                option_rule = new RuleOptions(option);
            }else
                option_rule = null;
            if (line.startsWith("||")) {
                if(option_rule == null && line.indexOf('/') != -1) option_rule = defaultOptions;
                hostRules.addRule(line.substring(2), option_rule);
            } else if (line.startsWith("##")) {
                elementHideRules.addGenericRule(line.substring(2));
            } else if ((dIndex=line.indexOf("##")) > -1) {
                elementHideRules.addRule(line.substring(0,dIndex), line.substring(dIndex+2));
            } else if (line.startsWith("@@||")) {
                if(option_rule == null && line.indexOf('/') != -1) option_rule = defaultOptions;
                else if(option_rule != null)
                    option_rule.setException(true);
                pathRules.addRule(line.substring(4), option_rule);
            } else if ((dIndex=line.indexOf("#@#")) > -1) {
                elementHideRules.addException(line.substring(0,dIndex), line.substring(dIndex+3));
            } else if((dIndex=line.indexOf("#%#")) > 3){
                scriptRules.addRule(line.substring(0,dIndex), line.substring(dIndex+3));
            } else if ((dIndex=line.indexOf("#$#")) > -1) {
                elementHideRules.addRule(line.substring(0,dIndex), line.substring(dIndex+3));
            } else if (firstChar != '|'
                    && !line.contains("://") && !line.equals("@@")
                    && !line.equals("javascript:")) {
                genericRules.addRule(line, option_rule, true);
            }
        }
        } finally {
            // Closed in finally so the stream is released even when an IOException propagates to
            // AdBlockManager.load.
            br.close();
        }

        //naver
        option_rule = new RuleOptions("domain=blog.naver.com");
        hostRules.addRule("ssl.pstatic.net/tveta/libs/", option_rule);
        elementHideRules.addRule("cafe.naver.com",".adtype_infinity,.adtype_smart,.adtype_article");
        elementHideRules.addRule("game.naver.com","#HomeTopBanner");
        //youtube script removal
        scriptRules.addRule("youtube.com", getScriptSource());
        // Every whitelist domain becomes an exception path rule with a document option. That makes
        // AdBlockManager's page check treat those sites as exempt. The whitelist must already be
        // non-null here.
        RuleOptions document_off = new RuleOptions("document");
        document_off.setException(true);
        for(int i=0;i<AdBlockManager.whitelist.size();i++)
            pathRules.addRule(AdBlockManager.whitelist.get(i), document_off);

        reader.setStream(null);
    }

    private String getScriptSource() {
        return "var OOB=function(obj,propertyName,oV){var overriden=false;for(var key in obj)if(obj.hasOwnProperty(key)&&key===propertyName){obj[key]=oV;overriden=true}else if(obj.hasOwnProperty(key)&&typeof obj[key]==='object')if(OOB(obj[key],propertyName,oV))overriden=true;return overriden};" +
                "var JSO=function(propertyName,oV,reStack){var realParse=JSON.parse;JSON.parse=function(text,reviver){var obj=realParse(text,reviver);if(!obj)return obj;var sT=(new Error).stack;if(reStack.test(sT))if(OOB(obj,propertyName,oV));return obj}};" +
                "JSO('adPlacements',[],/.*/);" +
                "JSO('playerAds',[],/.*/);" +
                "JSO('adSlots',[],/.*/);";
    }
}
