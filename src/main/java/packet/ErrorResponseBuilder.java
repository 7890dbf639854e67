package packet;

import app.brimelin.Connection;
import app.brimelin.ConnectionManager;

/**
 * Builds the reset sent to the app when its relayed TCP connection fails.
 */
public class ErrorResponseBuilder {
    /**
     * An RST/ACK with this window for the connection from the app's address and port, or an empty
     * packet when no such connection is open.
     */
    public static byte[] build(byte[] sourceIp, int sourcePort, int window) {
        Connection c = ConnectionManager.get().findConnection(sourceIp, sourcePort);
        return c == null ? new byte[0] : c.packet(Connection.RST | Connection.ACK, window, new byte[0]);
    }
}
