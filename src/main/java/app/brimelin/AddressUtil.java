package app.brimelin;

/**
 * Small helpers for addresses and packet fields.
 */
public class AddressUtil {
    /**
     * The unsigned big-endian 16-bit value at offset.
     */
    public static int readUint16(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | (data[offset + 1] & 0xff);
    }

    /**
     * The host as a connect address: without surrounding blanks, IPv6 brackets or a trailing dot.
     */
    public static String normalizeHost(String host) {
        String h = host.trim();
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }
}
