/*
 * Sends DNS wire-format queries as HTTPS POST requests to one fixed URL, using an OkHttp client
 * whose name lookups go through a fixed set of addresses. create checks the URL and gathers those
 * addresses. reset swaps in a fresh client and cancels every call still queued or running on the
 * old one. query enqueues each request asynchronously and reports to the caller's callback.
 */
package app.brimelin;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * DNS over HTTPS (DoH)
 */
public class DohUpstream implements DnsUpstream {
  private final String url;
  /**
   * Holds the given bootstrap addresses plus any resolved for the URL's host at creation, and is
   * handed to the client's dns component.
   */
  private final Collection<InetAddress> bootstrapAddresses;
  private OkHttpClient client;

  private DohUpstream(String url, Collection<InetAddress> bootstrapAddresses) {
    this.url = url;
    this.bootstrapAddresses = bootstrapAddresses;
    reset();
  }

  /**
   * Returns null instead of throwing when the URL is malformed, not https, or leaves no addresses.
   */
  public static DohUpstream create(String url, Collection<InetAddress> bootstrapAddresses) {
    URL parsed;
    try {
      parsed = new URL(url);
    } catch (MalformedURLException e) {
      return null;
    }
    if (!"https".equals(parsed.getProtocol())) {
      return null;
    }

    // The HashSet drops duplicates between the given and resolved addresses.
    Set<InetAddress> addresses = new HashSet<>(bootstrapAddresses);
    try {
      // A failed lookup is ignored, so the bootstrap addresses alone are enough; with none given
      // and an unresolvable host the set stays empty.
      addresses.addAll(Arrays.asList(InetAddress.getAllByName(parsed.getHost())));
    } catch (UnknownHostException e2) {
      // Do nothing
    }

    if (addresses.isEmpty()) {
      return null;
    }
    return new DohUpstream(url, addresses);
  }

  @Override
  public void query(DnsQuestion question, byte[] data, Callback callback) {
    // DoH queries are sent with a query ID of zero.
    data[0] = 0;
    // Mutates the caller's array in place, so data must hold at least two bytes.
    data[1] = 0;
    RequestBody body = RequestBody.create(data, MediaType.get("application/dns-message"));
    Request request = new Request.Builder()
        .url(url)
        .header("User-Agent", String.format("Stargon-DNS/%s", "6.5.5"))
        .post(body)
        .build();
    client.newCall(request).enqueue(callback);
  }

  @Override
  public void reset() {
    OkHttpClient oldClient = client;
    // The five-second call timeout bounds the whole call, connect and response included.
    client = new OkHttpClient.Builder()
        .dns(new FileSizeFormatter(bootstrapAddresses))
        .callTimeout(5L, TimeUnit.SECONDS)
        .socketFactory(new DownloadConfig())
        .build();
    // Old calls are cancelled only after the new client is assigned, so any query made after this
    // point uses the new client.
    if (oldClient != null) {
      for (Call call : oldClient.dispatcher().queuedCalls()) {
        call.cancel();
      }
      for (Call call : oldClient.dispatcher().runningCalls()) {
        call.cancel();
      }
    }
  }
}
