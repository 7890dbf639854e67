package app.brimelin;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Dns;

/**
 * Resolves the DoH server's own name to the bootstrap addresses, so that lookup does not need the
 * tunnel's DNS.
 */
public class FileSizeFormatter implements Dns {
    private final List<InetAddress> addresses;

    public FileSizeFormatter(Collection<InetAddress> addresses) {
        this.addresses = new ArrayList<>(addresses);
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (!addresses.isEmpty()) return addresses;
        return Dns.SYSTEM.lookup(hostname);
    }
}
