package app.brimelin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.util.ArrayDeque;
import java.util.Random;

/**
 * One relayed flow of the app: its TCP or UDP channel to the remote host, the payload the app sent
 * that still has to go out, and for TCP the sequence numbers of the tun side. Answers to the app
 * are built here as IPv4 packets; the channel's interest ops follow the state (connect, then read
 * while the app's window has room, write while payload waits).
 */
public class Connection {
    public static final int FIN = 0x01, SYN = 0x02, RST = 0x04, PSH = 0x08, ACK = 0x10;
    /** The receive window offered to the app; no window scaling is agreed. */
    public static final int WINDOW = 0xffff;

    private final boolean tcp;
    private final byte[] sourceIp;
    private final int sourcePort;
    private final byte[] destIp;
    private final int destPort;
    private final OutputSink tun;
    private AbstractSelectableChannel channel;
    private SelectionKey key;
    private final ArrayDeque<byte[]> payload = new ArrayDeque<>();
    private byte[] leftover;
    private String hostName;

    // next sequence number sent to the app, next one expected from it, and its last ack and window
    private int seq = new Random().nextInt();
    private int ack;
    private int acked = seq + 1;
    private int window;

    private volatile boolean failed, processing, reading, connectFinished, released, answered;
    private boolean appClosed, remoteClosed;

    /**
     * ack is the app's next sequence number (TCP), window its offered window; tun takes the SYN/ACK
     * once the remote connect is done.
     */
    public Connection(boolean tcp, byte[] sourceIp, int sourcePort, byte[] destIp, int destPort,
                      AbstractSelectableChannel channel, int ack, int window, OutputSink tun) {
        this.tcp = tcp;
        this.sourceIp = sourceIp;
        this.sourcePort = sourcePort;
        this.destIp = destIp;
        this.destPort = destPort;
        this.channel = channel;
        this.ack = ack;
        this.window = window;
        this.tun = tun;
    }

    /**
     * The connection table's key of a flow.
     */
    public static String id(boolean tcp, byte[] sourceIp, int sourcePort, byte[] destIp, int destPort) {
        return (tcp ? "tcp " : "udp ") + host(sourceIp) + ":" + sourcePort + " " + host(destIp) + ":" + destPort;
    }

    String id() {
        return id(tcp, sourceIp, sourcePort, destIp, destPort);
    }

    private static String host(byte[] ip) {
        try {
            return InetAddress.getByAddress(ip).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public boolean isTcp() {
        return tcp;
    }

    public String getHost() {
        return host(destIp);
    }

    public int getPort() {
        return destPort;
    }

    public byte[] getSourceIp() {
        return sourceIp;
    }

    public int getSourcePort() {
        return sourcePort;
    }

    /**
     * The server name of a Client Hello sent split; PacketWriter.recordHost takes it.
     */
    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * A name is locked once the remote end answered: its split Client Hello worked.
     */
    public boolean isHostLocked() {
        return answered;
    }

    void setAnswered() {
        answered = true;
    }

    public AbstractSelectableChannel getChannel() {
        return channel;
    }

    public void setChannel(AbstractSelectableChannel channel) {
        this.channel = channel;
    }

    void setKey(SelectionKey key) {
        this.key = key;
    }

    /**
     * Queues what the app sent and, for TCP, acknowledges it as received.
     */
    public synchronized void addPayload(byte[] data) {
        payload.add(data);
        if (tcp) ack += data.length;
        updateInterest();
    }

    public synchronized boolean hasPendingWrite() {
        return !payload.isEmpty();
    }

    /**
     * Takes the payload to write: all queued bytes of a stream, one datagram of UDP.
     */
    public synchronized byte[] getPayload() {
        byte[] out;
        if (!tcp) {
            out = payload.isEmpty() ? new byte[0] : payload.poll();
        } else {
            int len = 0;
            for (byte[] part : payload) len += part.length;
            out = new byte[len];
            int off = 0;
            for (byte[] part; (part = payload.poll()) != null; off += part.length) {
                System.arraycopy(part, 0, out, off, part.length);
            }
        }
        updateInterest();
        return out;
    }

    public byte[] getLeftover() {
        return leftover;
    }

    public void setLeftover(byte[] leftover) {
        this.leftover = leftover;
    }

    public boolean isAlive() {
        return !failed && !released && channel.isOpen() && (key == null || key.isValid());
    }

    /**
     * Done once it failed, or both ends closed and all the app's payload went out.
     */
    public synchronized boolean isFinished() {
        return failed || appClosed && remoteClosed && payload.isEmpty();
    }

    public void release() {
        released = true;
    }

    /**
     * A failed flow's channel is closed, so the selector drops it.
     */
    public void setFailed(boolean failed) {
        this.failed = failed;
        if (failed) {
            try {
                channel.close();
            } catch (IOException ignored) {
            }
        }
    }

    public void setProcessing(boolean processing) {
        this.processing = processing;
    }

    /**
     * True while a PacketWriter has the flow (the processing flag).
     */
    public boolean isWriting() {
        return processing;
    }

    public boolean isReading() {
        return reading;
    }

    public void setReading(boolean reading) {
        this.reading = reading;
    }

    public boolean isConnectFinished() {
        return connectFinished;
    }

    /**
     * Once the remote connect is done, a TCP flow answers the app's SYN.
     */
    public void setConnectFinished(boolean connectFinished) {
        this.connectFinished = connectFinished;
        if (connectFinished && tcp) tun.write(packet(SYN | ACK, WINDOW, new byte[0]));
        updateInterest();
    }

    /**
     * The app acknowledged up to ack and offers window: reading resumes when there is room.
     */
    public synchronized void setAcked(int ack, int window) {
        this.acked = ack;
        this.window = window;
        updateInterest();
    }

    /**
     * How many more bytes the app takes now.
     */
    public synchronized int getSendWindow() {
        return window - (seq - acked);
    }

    /**
     * The app sent its FIN (seq is its sequence number): it is acknowledged. It ends only the app's
     * sending side: the remote end is read until it closes, and closeFromRemote sends our FIN.
     * Returns whether the flow is done on both sides.
     */
    public synchronized boolean closeFromApp(int seq) {
        if (seq != ack) {
            tun.write(packet(ACK, WINDOW, new byte[0]));
            return false;
        }
        ack++;
        appClosed = true;
        tun.write(packet(ACK, WINDOW, new byte[0]));
        return remoteClosed && payload.isEmpty() && !processing;
    }

    /**
     * The remote end closed: the app gets our FIN, and reading stops. Returns whether the app had
     * closed too.
     */
    public synchronized boolean closeFromRemote() {
        if (!remoteClosed) tun.write(packet(FIN | ACK, WINDOW, new byte[0]));
        remoteClosed = true;
        updateInterest();
        return appClosed;
    }

    public synchronized int getAck() {
        return ack;
    }

    private synchronized void updateInterest() {
        if (key == null || !key.isValid()) return;
        int ops;
        if (!connectFinished) {
            ops = tcp ? SelectionKey.OP_CONNECT : SelectionKey.OP_WRITE;
        } else {
            ops = payload.isEmpty() ? 0 : SelectionKey.OP_WRITE;
            if (!remoteClosed && (!tcp || getSendWindow() > 0)) ops |= SelectionKey.OP_READ;
        }
        try {
            key.interestOps(ops);
            key.selector().wakeup();
        } catch (CancelledKeyException ignored) {
        }
    }

    /**
     * A TCP segment from the remote end to the app with the current numbers; SYN, FIN and data
     * advance our sequence number.
     */
    public synchronized byte[] packet(int flags, int window, byte[] data) {
        byte[] tcp = new byte[20 + data.length];
        tcp[0] = (byte) (destPort >> 8);
        tcp[1] = (byte) destPort;
        tcp[2] = (byte) (sourcePort >> 8);
        tcp[3] = (byte) sourcePort;
        putInt(tcp, 4, seq);
        putInt(tcp, 8, (flags & ACK) != 0 ? ack : 0);
        tcp[12] = 0x50;
        tcp[13] = (byte) flags;
        tcp[14] = (byte) (window >> 8);
        tcp[15] = (byte) window;
        System.arraycopy(data, 0, tcp, 20, data.length);
        int sum = IpPacket.checksum(6 + tcp.length + IpPacket.sum(destIp, 4) + IpPacket.sum(sourceIp, 4)
                + IpPacket.sum(tcp, tcp.length));
        tcp[16] = (byte) (sum >> 8);
        tcp[17] = (byte) sum;
        seq += data.length + ((flags & (SYN | FIN)) != 0 ? 1 : 0);
        return new IpPacket((byte) 6, destIp, sourceIp, tcp).toBytes();
    }

    /**
     * A UDP datagram from the remote end to the app.
     */
    public byte[] datagram(byte[] data) {
        return new IpPacket((byte) 17, destIp, sourceIp, new UdpPayload(destPort, sourcePort, data).build()).toBytes();
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >> 24);
        b[off + 1] = (byte) (v >> 16);
        b[off + 2] = (byte) (v >> 8);
        b[off + 3] = (byte) v;
    }
}
