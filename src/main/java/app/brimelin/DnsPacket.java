package app.brimelin;

/**
 * A DNS query read from the tunnel. "local" is the app's querying socket, "remote" the DNS
 * address it asked.
 */
public class DnsPacket {
    public final byte[] localAddress;
    public final byte[] remoteAddress;
    public final int localPort;
    public final int remotePort;
    public final byte[] payload;

    public DnsPacket(byte[] localAddress, int localPort, byte[] remoteAddress, int remotePort, byte[] payload) {
        this.localAddress = localAddress;
        this.localPort = localPort;
        this.remoteAddress = remoteAddress;
        this.remotePort = remotePort;
        this.payload = payload;
    }
}
