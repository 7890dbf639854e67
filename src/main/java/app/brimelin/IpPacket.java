package app.brimelin;

/**
 * An IPv4 packet around a transport payload.
 */
public class IpPacket {
    private final byte protocol;
    private final byte[] source;
    private final byte[] destination;
    private final byte[] payload;

    public IpPacket(byte protocol, byte[] source, byte[] destination, byte[] payload) {
        this.protocol = protocol;
        this.source = source;
        this.destination = destination;
        this.payload = payload;
    }

    public byte[] toBytes() {
        int len = 20 + payload.length;
        byte[] out = new byte[len];
        out[0] = 0x45;
        out[2] = (byte) (len >> 8);
        out[3] = (byte) len;
        out[6] = 0x40; // don't fragment
        out[8] = 64;   // TTL
        out[9] = protocol;
        System.arraycopy(source, 0, out, 12, 4);
        System.arraycopy(destination, 0, out, 16, 4);
        int sum = checksum(sum(out, 20));
        out[10] = (byte) (sum >> 8);
        out[11] = (byte) sum;
        System.arraycopy(payload, 0, out, 20, payload.length);
        return out;
    }

    /** The sum of b's first len bytes as big-endian 16-bit words, an odd last byte padded with 0. */
    static long sum(byte[] b, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) sum += (b[i] & 0xff) << 8 | (i + 1 < len ? b[i + 1] & 0xff : 0);
        return sum;
    }

    /** The Internet checksum of a word sum: folded to 16 bits, then complemented. */
    static int checksum(long sum) {
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) ~sum & 0xffff;
    }
}
