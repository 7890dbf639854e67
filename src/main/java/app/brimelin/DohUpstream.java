package app.brimelin;

import O3.B_2;
import O3.D_2;
import O3.E_2;
import O3.e_2;
import O3.f_2;
import O3.y_2;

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
  private final Collection<InetAddress> bootstrapAddresses;
  private B_2 client;

  private DohUpstream(String url, Collection<InetAddress> bootstrapAddresses) {
    this.url = url;
    this.bootstrapAddresses = bootstrapAddresses;
    reset();
  }

  /**
   * Returns null for a malformed URL, a scheme other than https, or when neither the bootstrap
   * list nor a lookup of the URL host yields an address. A failed lookup is ignored, so bootstrap
   * addresses alone suffice.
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

    Set<InetAddress> addresses = new HashSet<>(bootstrapAddresses);
    try {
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
  public void query(DnsQuestion question, byte[] data, f_2 callback) {
    // DoH queries are sent with a query ID of zero.
    data[0] = 0;
    data[1] = 0;
    // The caller's array is changed in place.
    E_2 body = E_2.e(data, y_2.e("application/dns-message"));
    D_2 request = new D_2.a_2()
        .o(url)
        .e("User-Agent", String.format("Stargon-DNS/%s", "6.5.5"))
        .h(body)
        .b();
    client.a(request).w(callback);
  }

  @Override
  public void reset() {
    // The constructor calls this, so client is never null. The new client is assigned before the
    // old one's entries are cancelled.
    B_2 oldClient = client;
    client = new B_2.a_2()
        .d(new FileSizeFormatter(bootstrapAddresses))
        .c(5L, TimeUnit.SECONDS)
        .a(new DownloadConfig())
        .b();
    if (oldClient != null) {
      for (e_2 call : oldClient.p().l()) {
        call.cancel();
      }
      for (e_2 call : oldClient.p().m()) {
        call.cancel();
      }
    }
  }
}
