package app.brimelin;

/**
 * The first question of a DNS query: name and type.
 */
public class DnsQuestion {
    public final String name;
    public final int type;

    public DnsQuestion(String name, int type) {
        this.name = name;
        this.type = type;
    }

    /**
     * Reads the question that follows the 12-byte header; null when the message holds none.
     */
    public static DnsQuestion parse(byte[] msg) {
        if (msg.length < 12 || ((msg[4] & 0xff) << 8 | (msg[5] & 0xff)) == 0) return null;
        StringBuilder name = new StringBuilder();
        int i = 12;
        while (i < msg.length) {
            int len = msg[i] & 0xff;
            if (len == 0) {
                i++;
                if (i + 2 > msg.length) return null;
                return new DnsQuestion(name.toString(), (msg[i] & 0xff) << 8 | (msg[i + 1] & 0xff));
            }
            if (len > 63 || i + 1 + len > msg.length) return null;
            if (name.length() > 0) name.append('.');
            for (int k = 0; k < len; k++) name.append((char) (msg[i + 1 + k] & 0xff));
            i += len + 1;
        }
        return null;
    }
}
