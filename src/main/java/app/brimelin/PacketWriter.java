package app.brimelin;

import packet.ErrorResponseBuilder;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.AbstractSelectableChannel;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Writes a connection's pending payload to its channel.
 * <p/>
 * TCP payloads are sent in pieces, split inside an HTTP header value or the
 * TLS server name; UDP payloads are written as a single datagram.
 */
class PacketWriter implements Runnable {
    private final OutputSink output;
    private final Connection session;

    // Server names whose Client Hello is no longer split into two TLS records.
    private static final Set<String> hosts = Collections.synchronizedSet(new HashSet<String>());

    PacketWriter(OutputSink output, Connection session) {
        this.output = output;
        this.session = session;
    }

    /**
     * Returns an index inside the first header value, or null when the payload is 25 bytes or
     * shorter, starts with a byte outside the accepted set, or has no completed header line from
     * offset 14 on.
     */
    private Integer findHttpSplit(byte[] payload, int len) {
        if (len <= 25)
            return null;
        byte head = payload[0];
        if (head == 0x47 || head == 0x50 || head == 0x48 || head == 0x44 || head == 0x54) {
            boolean separated = false;
            boolean found = false;
            int headerLen = 0;
            int split = 0;
            for (int i = 14; i < len; i++) {
                byte b = payload[i];
                if (b == 0x0D) {
                    if (separated && headerLen > 0) {
                        // This is the distance from the value start to this 0x0D byte. For
                        // example, a value start of 30 and a 0x0D at 50 give 20, so the split
                        // lands at 40.
                        split = i - headerLen;
                        found = true;
                        break;
                    }
                    separated = true;
                } else if (headerLen == 0 && b == 0x3A) {
                    // This points two bytes past the first 0x3A byte, at the value start. Only the
                    // first 0x3A is used.
                    headerLen = i + 2;
                }
            }
            if (found) {
                // middle of the first header value
                split = headerLen + split / 2;
                if (split < len)
                    return Integer.valueOf(split);
            }
        }
        return null;
    }

    private int sniOffset = -1;
    private int sniLength = 0;

    /**
     * Finds the middle of the server name in a TLS Client Hello record and stores its offset and
     * length in sniOffset and sniLength. Both are reset first, so a failed search leaves -1 and 0.
     * Returns null when any length field points past len.
     */
    private Integer findSniSplit(byte[] payload, int len) {
        sniOffset = -1;
        sniLength = 0;
        if (len > 43 && payload[0] == 0x16) {
            // 43 -> SessionIDLength (1b)
            // 43+1+n -> CipherSuitesLength (2b)
            // 43+1+n+2+n' -> CompressionLength (1b)
            // 43+1+n+2+n'+1+n'' -> ExtensionsLength (2b)
            if (len < 44)
                return null;
            // 43 covers the 5-byte record header, the 4-byte handshake header, the 2-byte version
            // and the 32-byte random, so the session ID length byte sits at index 43.
            int offset1 = 43 + 1 + (payload[43] & 0xff);
            if (offset1 + 2 > len)
                return null;
            int offset2 = offset1 + 2 + (AddressUtil.readUint16(payload, offset1) & 0xffff);
            if (offset2 + 1 > len)
                return null;
            int offset3 = offset2 + 1 + (payload[offset2] & 0xff);
            if (offset3 == len)
                return null;
            if (offset3 + 2 > len)
                return null;
            int offset4 = offset3 + 2 + (AddressUtil.readUint16(payload, offset3) & 0xffff);
            if (offset4 > len)
                return null;

            int offset = offset3 + 2;
            // Each step skips a 4-byte extension header plus extLen bytes.
            while (offset + 4 <= len) {
                int extType = (payload[offset] & 0xff);
                extType = (extType << 8) | (payload[offset + 1] & 0xff);
                int extLen = AddressUtil.readUint16(payload, offset + 2) & 0xffff;

                // server_name extension: type and length (4b), list length (2b),
                // name type (1b) and name length (2b) precede the host name
                if (extType == 0x0000 && extLen > 5) {
                    int extsniOffset = offset + 9;
                    // extLen - 5 is taken as the length of a single name. For example, extLen 16
                    // gives an 11-byte name starting at offset + 9, with the split at sniOffset +
                    // 5.
                    int hostnamelen = extLen - 5;
                    if (extsniOffset + hostnamelen > len)
                        return null;
                    sniOffset = extsniOffset;
                    sniLength = hostnamelen;
                    int target = extsniOffset + hostnamelen / 2;
                    return Integer.valueOf(target);
                }
                offset = offset + 4 + extLen;
            }
        }
        return null;
    }

    /**
     * Checks whether a TLS Client Hello record is still incomplete.
     */
    private boolean isIncompleteTlsRecord(byte[] payload) {
        if (payload.length < 6)
            return false;
        if (payload[0] != 0x16 || payload[1] != 0x03 || payload[5] != 0x01)
            return false;
        int recordLen = ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
        // Records over 0x4000 bytes, the TLS plaintext limit, are never held back and go out as
        // they are.
        if (recordLen > 0x4000)
            return false;
        // True only while fewer than 5 + recordLen bytes are present, so processStream keeps the
        // bytes as leftover until the whole record has arrived.
        return payload.length < (recordLen + 5);
    }

    /**
     * Once a name is in hosts, later Client Hellos carrying it are written without the record
     * split. A locked name is never added, and the name is cleared after adding.
     */
    static void recordHost(Connection session) {
        String domain = session.getHostName();
        if (domain != null && !session.isHostLocked()) {
            hosts.add(domain);
            session.setHostName(null);
        }
    }

    /**
     * Returns {split index, name offset, name length}, or null. It reads the fields that
     * findSniSplit sets during the same call.
     */
    private int[] findSniInfo(byte[] payload, int len) {
        Integer index = findSniSplit(payload, len);
        if (index != null && sniOffset >= 0)
            return new int[]{index.intValue(), sniOffset, sniLength};
        return null;
    }

    private byte[] copyRange(byte[] payload, int start, int len) {
        byte[] part = new byte[len];
        System.arraycopy(payload, start, part, 0, len);
        return part;
    }

    /**
     * A zero-byte write is retried after 2 ms, up to 100 times in a row (about 200 ms without
     * progress), after which the rest is dropped. Any progress resets the count.
     */
    private void writeFully(Connection session, byte[] payload) {
        SocketChannel channel = (SocketChannel) session.getChannel();
        ByteBuffer buffer = ByteBuffer.wrap(payload);
        int retries = 0;
        while (buffer.hasRemaining()) {
            try {
                if (channel.write(buffer) > 0) {
                    retries = 0;
                    continue;
                }
                if (++retries > 100)
                    return;
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag for the pool thread.
                    Thread.currentThread().interrupt();
                    return;
                }
            } catch (NotYetConnectedException e) {
                return;
            } catch (IOException e) {
                // An error reply for the session's source ip and port goes to the output sink, and
                // the session is marked failed.
                byte[] reply = ErrorResponseBuilder.build(session.getSourceIp(), session.getSourcePort(), 0);
                output.write(reply);
                session.setFailed(true);
                return;
            }
        }
    }

    /**
     * Splits one TLS record into two at pos, which must lie after the 5-byte header and before the
     * record end; otherwise returns null. Bytes before pos keep their indices, and a second header
     * is inserted at pos. For example, recordLen 200 (end 205) and pos 100 give bodies of 95 and
     * 105 bytes and a result 5 bytes longer.
     */
    private byte[] splitTlsRecord(byte[] payload, int pos) {
        if (payload.length < 6 || payload[0] != 0x16)
            return null;
        int recordLen = ((payload[3] & 0xff) << 8) | (payload[4] & 0xff);
        int end = recordLen + 5;
        if (recordLen > 0x4000 || end > payload.length)
            return null;
        if (pos <= 5 || pos >= end)
            return null;

        int firstLen = pos - 5;
        int secondLen = end - pos;
        int remain = payload.length - end;
        byte[] result = new byte[5 + firstLen + 5 + secondLen + remain];

        result[0] = 0x16;
        result[1] = payload[1];
        result[2] = payload[2];
        result[3] = (byte) (firstLen >> 8);
        result[4] = (byte) firstLen;
        System.arraycopy(payload, 5, result, 5, firstLen);

        result[pos] = 0x16;
        result[pos + 1] = payload[1];
        result[pos + 2] = payload[2];
        result[pos + 3] = (byte) (secondLen >> 8);
        result[pos + 4] = (byte) secondLen;
        System.arraycopy(payload, pos, result, pos + 5, secondLen);

        // Bytes after the first record follow the second record unchanged.
        if (remain > 0)
            System.arraycopy(payload, end, result, pos + 5 + secondLen, remain);
        return result;
    }

    private void processStream(Connection session) {
        byte[] payload = session.getPayload();
        byte[] queued = session.getLeftover();
        // Bytes held back earlier go in front of this payload. The leftover is cleared first so
        // they are not sent twice.
        if (queued != null) {
            session.setLeftover(null);
            byte[] merged = new byte[queued.length + payload.length];
            System.arraycopy(queued, 0, merged, 0, queued.length);
            System.arraycopy(payload, 0, merged, queued.length, payload.length);
            payload = merged;
        }
        if (payload.length == 0)
            return;
        if (isIncompleteTlsRecord(payload)) {
            session.setLeftover(payload);
            return;
        }

        // A server name split is preferred. The HTTP search runs only when no name is found.
        int[] sniInfo = findSniInfo(payload, payload.length);
        Integer splitPos = sniInfo != null ? Integer.valueOf(sniInfo[0]) : findHttpSplit(payload, payload.length);
        if (splitPos != null) {
            if (sniInfo != null) {
                String sni = new String(payload, sniInfo[1], sniInfo[2], StandardCharsets.US_ASCII);
                // splitPos stays valid after splitTlsRecord, since bytes before it are unchanged
                // and the second header starts there. The name is set so recordHost can add it
                // later.
                if (!hosts.contains(sni)) {
                    byte[] tlsSplit = splitTlsRecord(payload, splitPos.intValue());
                    if (tlsSplit != null) {
                        session.setHostName(sni);
                        payload = tlsSplit;
                    }
                }
            }
            int pos = splitPos.intValue();
            // Sent as three writes: the first byte, the bytes up to the split, and the rest. After
            // a record split, the rest begins with the second record header.
            byte[] head = copyRange(payload, 0, 1);
            byte[] spare = copyRange(payload, 1, pos - 1);
            byte[] body = copyRange(payload, pos, payload.length - pos);
            writeFully(session, head);
            writeFully(session, spare);
            writeFully(session, body);
            return;
        }
        writeFully(session, payload);
    }

    private void sendDatagram(Connection session) {
        if (!session.isAlive())
            return;
        DatagramChannel channel = (DatagramChannel) session.getChannel();
        byte[] payload = session.getPayload();
        ByteBuffer buffer = ByteBuffer.allocate(payload.length);
        buffer.put(payload);
        ((Buffer) buffer).flip();
        try {
            // The whole payload goes out as one datagram. A failure only marks the session failed.
            channel.write(buffer);
        } catch (NotYetConnectedException e) {
            session.setFailed(true);
        } catch (IOException e) {
            session.setFailed(true);
        }
    }

    @Override public void run() {
        if (session == null)
            return;
        session.setProcessing(true);
        AbstractSelectableChannel channel = session.getChannel();
        boolean stream;
        if (channel instanceof SocketChannel) {
            stream = true;
            processStream(session);
        } else if (channel instanceof DatagramChannel) {
            stream = false;
            sendDatagram(session);
        } else {
            return;
        }
        session.setProcessing(false);
        // A finished session is released, its channel is closed if still connected, and it is
        // removed from the connection manager.
        if (session.isFinished()) {
            session.release();
            try {
                if (stream) {
                    SocketChannel socketChannel = (SocketChannel) channel;
                    if (socketChannel.isConnected())
                        socketChannel.close();
                } else {
                    DatagramChannel datagramChannel = (DatagramChannel) channel;
                    if (datagramChannel.isConnected())
                        datagramChannel.close();
                }
            } catch (IOException e) {
                // close failures are ignored
            }
            ConnectionManager.get().remove(session);
        }
    }
}
// kate: replace-tabs on; indent-width 4;
