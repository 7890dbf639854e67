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
        int sum = 0;
        for (int i = 0; i < 20; i += 2) sum += ((out[i] & 0xff) << 8) | (out[i + 1] & 0xff);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        sum = ~sum & 0xffff;
        out[10] = (byte) (sum >> 8);
        out[11] = (byte) sum;
        System.arraycopy(payload, 0, out, 20, payload.length);
        return out;
    }
}
