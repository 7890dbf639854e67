package app.brimelin;

/**
 * Takes whole IPv4 packets bound for the app (into the tun device).
 */
public interface OutputSink {
    void write(byte[] packet);
}
