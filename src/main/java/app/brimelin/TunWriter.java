package app.brimelin;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes whole packets into the tun device, one at a time. A write after the tunnel closed is
 * dropped.
 */
public class TunWriter implements OutputSink {
    private final FileOutputStream out;

    public TunWriter(FileOutputStream out) {
        this.out = out;
    }

    @Override
    public synchronized void write(byte[] packet) {
        if (packet.length == 0) return;
        try {
            out.write(packet);
        } catch (IOException ignored) {
        }
    }
}
