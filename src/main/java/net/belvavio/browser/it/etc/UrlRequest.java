/*
 * Pairs a URL with a SequenceInputStream, which the constructor stores in the config field.
 */
package net.belvavio.browser.it.etc;

import java.io.SequenceInputStream;

class UrlRequest {
    protected String url;
    protected SequenceInputStream config;
    UrlRequest(String url, SequenceInputStream headers) {
        this.url = url;
        this.config = headers;
    }
}
