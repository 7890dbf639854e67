package app.brimelin;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes whole packets into the tun device, one at a time.
 */
public class TunWriter {
    private final FileOutputStream out;

    public TunWriter(FileOutputStream out) {
        this.out = out;
    }

    public synchronized void write(byte[] packet) throws IOException {
        out.write(packet);
    }
}
