package net.belvavio.browser.it.etc;

import app.shared.ConcatInputStream;

/**
 * Pairs a request URL with the header stream passed in as headers.
 */
class UrlRequest {
    protected String url;
    protected ConcatInputStream config;
    UrlRequest(String url, ConcatInputStream headers) {
        this.url = url;
        this.config = headers;
    }
}
