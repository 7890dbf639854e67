package app.brimelin;

import java.io.IOException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of relayed flows and the selector their channels are registered with.
 */
public class ConnectionManager {
    private static final ConnectionManager instance = new ConnectionManager();

    private final Map<String, Connection> connections = new ConcurrentHashMap<>();
    private final Selector selector;

    private ConnectionManager() {
        try {
            selector = Selector.open();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static ConnectionManager get() {
        return instance;
    }

    public Selector getSelector() {
        return selector;
    }

    public Connection findConnection(SelectableChannel channel) {
        SelectionKey key = channel.keyFor(selector);
        return key == null ? null : (Connection) key.attachment();
    }

    /**
     * The TCP flow from the app's address and port.
     */
    public Connection findConnection(byte[] sourceIp, int sourcePort) {
        for (Connection c : connections.values()) {
            if (c.isTcp() && c.getSourcePort() == sourcePort && Arrays.equals(c.getSourceIp(), sourceIp)) return c;
        }
        return null;
    }

    public Connection findConnection(String id) {
        return connections.get(id);
    }

    /**
     * Registers the flow's channel with ops. SelectorLoop selects under selectLock and walks keys
     * under keyLock: holding keyLock while the select is woken lets this thread take selectLock
     * before the loop selects again. The flow is in the table before its key can be selected, so a
     * refused connect finds it (ErrorResponseBuilder).
     */
    public void add(Connection connection, int ops) throws IOException {
        connections.put(connection.id(), connection);
        synchronized (SelectorLoop.keyLock) {
            selector.wakeup();
            synchronized (SelectorLoop.selectLock) {
                connection.setKey(connection.getChannel().register(selector, ops, connection));
            }
        }
    }

    /**
     * Drops the flow and closes its channel.
     */
    public void remove(Connection connection) {
        connections.remove(connection.id(), connection);
        connection.release();
        try {
            connection.getChannel().close();
        } catch (IOException ignored) {
        }
    }

    public void closeAll() {
        for (Connection c : connections.values()) remove(c);
    }
}
