/*
 * Relates search engines in three forms: URL prefixes in a fixed nine-slot array, drawable ids for
 * their icons, and integer ids that getEngineUrl maps back to a prefix. extractSearchQuery stands
 * apart and pulls the search term out of a results URL.
 */
package app.search;

import app.ui.Settings;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.belvavio.browser.R;

public class SearchEngines {
    /**
     * The slot order is shared by getEngineIconId and getEngineUrl; slot 0 is also the fallback
     * engine.
     */
    private final String[] engineUrls = new String[9];
    public SearchEngines() {
        engineUrls[0] = "https://www.google.com/search?q=";
        engineUrls[1] = "https://m.search.naver.com/search.naver?query=";
        engineUrls[2] = "https://m.search.daum.net/search?q=";
        engineUrls[3] = "https://yandex.ru/search/?text=";
        engineUrls[4] = "https://www.baidu.com/s?ie=utf-8&wd=";
        engineUrls[5] = "https://search.yahoo.com/search?p=";
        engineUrls[6] = "https://search.yahoo.co.jp/search?p=";
        engineUrls[7] = "https://www.bing.com/search?q=";
        engineUrls[8] = "https://duckduckgo.com/?q=";
    }

    public static String extractSearchQuery(String content) {
        try {
            final Pattern pattern = Pattern.compile("(q|query|text|search\\?p|wd|search|pageKey)=([^&#]*)");
            final Matcher matcher = pattern.matcher(content);
            if (matcher.find() && matcher.groupCount() > 1)
                return matcher.group(2);
        } catch (Exception ignored) { }
        return content;
    }
    /**
     * Compares the whole prefix exactly, so a URL with any extra text gets no match. An unmatched
     * value also passes the first prefix to Settings.setOffer before the first engine's icon is
     * returned.
     */
    public Integer getEngineIconId(String comp) {
        for(int i = 0, size = engineUrls.length; i < size; i++) {
            if(engineUrls[i].equals(comp)) {
                if(i==0) return R.drawable.ic_search_google;
                else if(i==1) return R.drawable.ic_search_naver;
                else if(i==2) return 2131230902;
                else if(i==3) return 2131230908;
                else if(i==4) return 2131230900;
                else if(i==5) return R.drawable.ic_search_yahoo;
                else if(i==6) return R.drawable.ic_search_yahoo_jp;
                else if(i==7) return 2131230901;
                else if(i==8) return 2131230903;
            }
        }
        // Unknown engine: fall back to the first one
        Settings.setOffer(engineUrls[0]);
        return R.drawable.ic_search_google;
    }
    /**
     * Maps each of nine fixed integer ids to the prefix in the matching slot; any other id gives
     * null.
     */
    public String getEngineUrl(Integer comp) {
        if(comp==2131362193) return engineUrls[0];
        else if(comp==2131362309) return engineUrls[1];
        else if(comp==2131362007) return engineUrls[2];
        else if(comp==2131362676) return engineUrls[3];
        else if(comp==2131361904) return engineUrls[4];
        else if(comp==2131362674) return engineUrls[5];
        else if(comp==2131362675) return engineUrls[6];
        else if(comp==2131361912) return engineUrls[7];
        else if(comp==2131362058) return engineUrls[8];
        return null;
    }
}
