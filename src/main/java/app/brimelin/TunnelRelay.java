package app.brimelin;

import java.util.concurrent.CountDownLatch;

/**
 * The tunnel's relay thread. Only DNS is answered (TunnelProcessor); the TCP/UDP socket relay of
 * the other traffic (SelectorLoop, PacketWriter) is not built, so this thread only holds the
 * writer until close.
 */
public class TunnelRelay implements Runnable {
    private final TunWriter writer;
    private final CountDownLatch closed = new CountDownLatch(1);

    public TunnelRelay(TunWriter writer) {
        this.writer = writer;
    }

    @Override
    public void run() {
        try {
            closed.await();
        } catch (InterruptedException ignored) {
        }
    }

    public void close() {
        closed.countDown();
    }
}
