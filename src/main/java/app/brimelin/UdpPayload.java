/*
 * Builds the bytes of a UDP datagram from two ports and a payload.
 */
package app.brimelin;

/**
 * A UDP datagram (header plus data). The checksum is left 0, which IPv4 allows.
 */
public class UdpPayload {
    private final int srcPort;
    private final int dstPort;
    private final byte[] data;

    public UdpPayload(int srcPort, int dstPort, byte[] data) {
        this.srcPort = srcPort;
        this.dstPort = dstPort;
        this.data = data;
    }

    public byte[] build() {
        int len = 8 + data.length;
        byte[] out = new byte[len];
        out[0] = (byte) (srcPort >> 8);
        out[1] = (byte) srcPort;
        out[2] = (byte) (dstPort >> 8);
        out[3] = (byte) dstPort;
        // The length counts the header plus the data, so 100 data bytes give 108. Ports keep only
        // their low 16 bits, and bytes 6 and 7 stay 0.
        out[4] = (byte) (len >> 8);
        out[5] = (byte) len;
        System.arraycopy(data, 0, out, 8, data.length);
        return out;
    }
}
