/*
 * Parses raw IPv4 packets read from the tun device and sends each one by protocol. UDP to port 53
 * goes to the DoH client, other UDP and all TCP go to the shared connection table, and everything
 * else is dropped. One processor is kept per service through forService. setWriter must be called
 * before traffic arrives, because new connections and reset replies use the writer. Before
 * slicing, handle checks the IHL, total length, UDP length and TCP data offset against the bytes
 * actually read, and it throws PacketException when they do not agree.
 */
package app.brimelin;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Arrays;

import net.belvavio.browser.DNSVPNService;
import packet.ErrorResponseBuilder;

/**
 * Reads IPv4 packets from the tunnel. UDP datagrams to port 53 are DNS queries: they go to the
 * service's DoH client, and the answer is written back through the service (DnsResponder). Other
 * TCP and UDP packets go to the connection table, whose flows SelectorLoop relays.
 */
public class TunnelProcessor {
    /**
     * The single shared processor. It is replaced when a different service asks for one and
     * cleared by shutdown.
     */
    private static TunnelProcessor instance;

    private final DNSVPNService service;
    /**
     * Null until setWriter is called. Every new Connection receives it, and the TCP reset replies
     * are written through it.
     */
    private TunWriter writer;

    private TunnelProcessor(DNSVPNService service) {
        this.service = service;
    }

    /**
     * Services are compared by identity. A new service instance therefore gets a fresh processor
     * with no writer set, while repeated calls from the same service reuse the existing processor
     * and its writer.
     */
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
     * Reads the packet between the buffer's position and limit. Packets other than TCP and UDP are
     * dropped.
     */
    public void handle(ByteBuffer buffer) throws PacketException {
        int start = buffer.position();
        int length = buffer.limit() - start;
        // 20 bytes is the minimum IPv4 header; anything shorter cannot hold the address and
        // protocol fields read below.
        if (length < 20) throw new PacketException("short packet");
        byte[] b = new byte[length];
        buffer.get(b);
        // The bytes are copied out and the position is restored, so the caller's buffer is left as
        // it was found.
        buffer.position(start);
        if ((b[0] >> 4 & 0xf) != 4) throw new PacketException("not IPv4");
        // IHL counts 32-bit words: a first byte of 0x45 gives 5 * 4 = 20 bytes, and 0x46 gives 24.
        int headerLength = (b[0] & 0xf) * 4;
        int totalLength = AddressUtil.readUint16(b, 2);
        // totalLength may be smaller than the bytes read, in which case trailing padding is
        // ignored, but never larger. It must also cover at least the header.
        if (headerLength < 20 || totalLength > length || totalLength < headerLength) {
            throw new PacketException("bad IPv4 header");
        }
        byte[] src = Arrays.copyOfRange(b, 12, 16);
        byte[] dst = Arrays.copyOfRange(b, 16, 20);
        // Protocol byte 6 is TCP.
        if (b[9] == 6) {
            relayTcp(b, headerLength, totalLength, src, dst);
            return;
        }
        if (b[9] != 17) return; // not UDP
        // The UDP header is 8 bytes: source port, destination port, length and checksum.
        if (totalLength < headerLength + 8) throw new PacketException("bad UDP header");
        int srcPort = AddressUtil.readUint16(b, headerLength);
        int dstPort = AddressUtil.readUint16(b, headerLength + 2);
        int udpLength = AddressUtil.readUint16(b, headerLength + 4);
        // The UDP length includes its own 8-byte header and must fit inside the IP total length.
        // For example, a udpLength of 40 gives a 32-byte payload.
        if (udpLength < 8 || headerLength + udpLength > totalLength) throw new PacketException("bad UDP length");
        byte[] payload = new byte[udpLength - 8];
        System.arraycopy(b, headerLength + 8, payload, 0, payload.length);
        // Only the destination port is checked, so a query to port 53 on any address is handled as
        // DNS.
        if (dstPort != 53) {
            relayUdp(src, srcPort, dst, dstPort, payload);
            return;
        }
        DnsPacket packet = new DnsPacket(src, srcPort, dst, dstPort, payload);
        DnsClient client = service.getDnsClient();
        // If the service has no client, a new DnsClient built with null answers this one query.
        if (client == null) client = new DnsClient(null);
        client.resolve(packet, service);
    }

    /**
     * A SYN opens a flow whose protected channel SelectorLoop connects; data in order is queued and
     * acknowledged, FIN and RST close. A flow that failed answers with RST.
     */
    private void relayTcp(byte[] b, int off, int totalLength, byte[] src, byte[] dst) throws PacketException {
        // 20 bytes is the minimum TCP header.
        if (totalLength < off + 20) throw new PacketException("bad TCP header");
        int srcPort = AddressUtil.readUint16(b, off);
        int dstPort = AddressUtil.readUint16(b, off + 2);
        int seq = readInt(b, off + 4);
        int ack = readInt(b, off + 8);
        // The data offset counts 32-bit words, like IHL, so options are skipped. A value of 0x50
        // in this byte means 20 bytes, and 0x80 means 32.
        int dataOffset = (b[off + 12] >> 4 & 0xf) * 4;
        // Only the low six flag bits (URG, ACK, PSH, RST, SYN, FIN) are kept.
        int flags = b[off + 13] & 0x3f;
        int window = AddressUtil.readUint16(b, off + 14);
        if (dataOffset < 20 || off + dataOffset > totalLength) throw new PacketException("bad TCP header");
        // The payload ends at totalLength rather than at the end of the array, so IP padding is
        // never taken as data.
        byte[] data = Arrays.copyOfRange(b, off + dataOffset, totalLength);
        ConnectionManager manager = ConnectionManager.get();
        // Flows are keyed by protocol (true for TCP) plus both endpoints.
        Connection c = manager.findConnection(Connection.id(true, src, srcPort, dst, dstPort));
        if (c == null) {
            // Only a segment whose sole flag is SYN opens a flow; other segments for unknown flows
            // are dropped without a reply.
            if (flags != Connection.SYN) return;
            SocketChannel channel = null;
            try {
                channel = SocketChannel.open();
                channel.configureBlocking(false);
                service.protectTcp(channel.socket());
                // The next expected sequence number from the app is seq + 1, because the SYN uses
                // one. The app's window is stored, and the flow is registered for OP_CONNECT.
                manager.add(new Connection(true, src, srcPort, dst, dstPort, channel, seq + 1, window, writer),
                        SelectionKey.OP_CONNECT);
            } catch (IOException e) {
                closeQuietly(channel);
                // If the channel cannot be opened, set up or protected, the app gets a reset for
                // its source address and port.
                writer.write(ErrorResponseBuilder.build(src, srcPort, 0));
            }
            return;
        }
        // An RST from the app drops the flow at once, without any reply.
        if ((flags & Connection.RST) != 0) {
            manager.remove(c);
            return;
        }
        // A flow that is no longer alive answers the next segment with a reset and is removed.
        if (!c.isAlive()) {
            writer.write(ErrorResponseBuilder.build(src, srcPort, 0));
            manager.remove(c);
            return;
        }
        if ((flags & Connection.ACK) != 0) c.setAcked(ack, window);
        if (data.length > 0) {
            // Only in-order data is queued. A segment whose seq differs from the expected position
            // is dropped, but an ACK is still written for it.
            if (seq == c.getAck()) c.addPayload(data);
            writer.write(c.packet(Connection.ACK, Connection.WINDOW, new byte[0]));
        }
        // A FIN closes the app's side at seq + data.length. The flow is removed only when
        // closeFromApp returns true.
        if ((flags & Connection.FIN) != 0 && c.closeFromApp(seq + data.length)) manager.remove(c);
    }

    /**
     * Each datagram is queued on the flow of its source and destination, opened on first use.
     */
    private void relayUdp(byte[] src, int srcPort, byte[] dst, int dstPort, byte[] payload) {
        ConnectionManager manager = ConnectionManager.get();
        Connection c = manager.findConnection(Connection.id(false, src, srcPort, dst, dstPort));
        // A dead UDP flow is removed; the block below then opens a new channel for the same
        // endpoints.
        if (c != null && !c.isAlive()) manager.remove(c);
        if (c == null || !c.isAlive()) {
            DatagramChannel channel = null;
            try {
                channel = DatagramChannel.open();
                channel.configureBlocking(false);
                service.protectUdp(channel.socket());
                c = new Connection(false, src, srcPort, dst, dstPort, channel, 0, 0, writer);
                // Registered for OP_WRITE, so the selector is told when the payload queued below
                // can be sent.
                manager.add(c, SelectionKey.OP_WRITE);
            } catch (IOException e) {
                closeQuietly(channel);
                // On failure the datagram is dropped and the app gets no reply.
                return;
            }
        }
        c.addPayload(payload);
    }

    /**
     * Discards a half-built channel after a failed setup; an error from close is ignored.
     */
    private static void closeQuietly(java.io.Closeable channel) {
        if (channel == null) return;
        try {
            channel.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Reads a big-endian 32-bit value from two 16-bit halves. Values above 2^31 come out negative,
     * and TCP sequence numbers wrap the same way.
     */
    private static int readInt(byte[] b, int off) {
        return AddressUtil.readUint16(b, off) << 16 | AddressUtil.readUint16(b, off + 2);
    }
}
