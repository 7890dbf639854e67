package app.brimelin;

import android.content.Context;

import java.util.Collections;

import app.ui.Settings;

/**
 * Builds the DoH client for a server URL; without one, the URL saved in the "dnsUrl" setting is
 * used.
 */
public class DnsClientFactory {
    private final Context context;

    public DnsClientFactory(Context context) {
        this.context = context;
    }

    public DnsClient create(String dnsUrl) {
        String url = dnsUrl != null ? dnsUrl : Settings.getDnsUrl();
        DnsUpstream upstream = url == null ? null : DohUpstream.create(url, Collections.emptyList());
        return new DnsClient(upstream);
    }
}
