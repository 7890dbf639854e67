package app.brimelin;

/**
 * The tunnel's relay thread: runs the SelectorLoop over the connection table's flows, whose
 * answers go into the tun device through the writer.
 */
public class TunnelRelay implements Runnable {
    private final SelectorLoop loop;

    public TunnelRelay(TunWriter writer) {
        loop = new SelectorLoop(writer);
    }

    @Override
    public void run() {
        loop.run();
    }

    /**
     * Ends the loop and closes every relayed flow.
     */
    public void close() {
        loop.stop();
        ConnectionManager.get().closeAll();
    }
}
