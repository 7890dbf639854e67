package app.brimelin;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Keeps sockets out of the tunnel (VpnService.protect).
 */
public interface SocketProtectorBackend {
    void protectSocket(Socket socket);

    void protectDatagram(DatagramSocket socket);
}
