package adfilter;

import net.belvavio.browser.it.etc.UrlUtils;

class PrefixRule {
    private final String prefix;
    private final boolean blocked;

    PrefixRule(String url, boolean blocked) {
        this.prefix = UrlUtils.getOrigin(url, true);
        this.blocked = blocked;
    }

    /**
     * null means no opinion: there is no host prefix, or the url does not start with it. Otherwise
     * the blocked flag is returned.
     */
    public Boolean matches(String url) {
        String prefix = this.prefix;
        if (prefix == null || !url.startsWith(prefix)) {
            return null;
        }
        return Boolean.valueOf(this.blocked);
    }
}
