package app.brimelin;

import java.nio.ByteBuffer;

import net.belvavio.browser.DNSVPNService;

/**
 * Reads IPv4 packets from the tunnel. UDP datagrams to port 53 are DNS queries: they go to the
 * service's DoH client, and the answer is written back through the service (DnsResponder).
 */
public class TunnelProcessor {
    private static TunnelProcessor instance;

    private final DNSVPNService service;
    private TunWriter writer;

    private TunnelProcessor(DNSVPNService service) {
        this.service = service;
    }

    public static synchronized TunnelProcessor forService(DNSVPNService service) {
        if (instance == null || instance.service != service) {
            instance = new TunnelProcessor(service);
        }
        return instance;
    }

    public static synchronized void shutdown() {
        instance = null;
    }

    public void setWriter(TunWriter writer) {
        this.writer = writer;
    }

    public TunWriter getWriter() {
        return writer;
    }

    /**
     * Reads the packet between the buffer's position and limit. Packets other than DNS queries are
     * not relayed.
     */
    public void handle(ByteBuffer buffer) throws PacketException {
        int start = buffer.position();
        int length = buffer.limit() - start;
        if (length < 20) throw new PacketException("short packet");
        byte[] b = new byte[length];
        buffer.get(b);
        buffer.position(start);
        if ((b[0] >> 4 & 0xf) != 4) throw new PacketException("not IPv4");
        int headerLength = (b[0] & 0xf) * 4;
        int totalLength = (b[2] & 0xff) << 8 | (b[3] & 0xff);
        if (headerLength < 20 || totalLength > length || totalLength < headerLength) {
            throw new PacketException("bad IPv4 header");
        }
        if (b[9] != 17) return; // not UDP
        if (totalLength < headerLength + 8) throw new PacketException("bad UDP header");
        int srcPort = (b[headerLength] & 0xff) << 8 | (b[headerLength + 1] & 0xff);
        int dstPort = (b[headerLength + 2] & 0xff) << 8 | (b[headerLength + 3] & 0xff);
        int udpLength = (b[headerLength + 4] & 0xff) << 8 | (b[headerLength + 5] & 0xff);
        if (udpLength < 8 || headerLength + udpLength > totalLength) throw new PacketException("bad UDP length");
        if (dstPort != 53) return;
        byte[] src = new byte[4];
        byte[] dst = new byte[4];
        System.arraycopy(b, 12, src, 0, 4);
        System.arraycopy(b, 16, dst, 0, 4);
        byte[] payload = new byte[udpLength - 8];
        System.arraycopy(b, headerLength + 8, payload, 0, payload.length);
        DnsPacket packet = new DnsPacket(src, srcPort, dst, dstPort, payload);
        DnsClient client = service.getDnsClient();
        if (client == null) client = new DnsClient(null);
        client.resolve(packet, service);
    }
}
