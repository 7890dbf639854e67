package app.brimelin;

import okhttp3.Callback;

/**
 * A server DNS queries are sent to.
 */
public interface DnsUpstream {
    void query(DnsQuestion question, byte[] data, Callback callback);

    void reset();
}
