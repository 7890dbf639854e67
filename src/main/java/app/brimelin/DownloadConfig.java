/*
 * Every socket comes from createSocket(), which hands a new unconnected Socket to SocketProtector
 * before returning it. The four connecting overloads build InetSocketAddress values and go through
 * connect. So every socket is passed to SocketProtector before any bind or connect.
 */
package app.brimelin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
 * Sockets for the DoH client, protected so they bypass the tunnel.
 */
public class DownloadConfig extends SocketFactory {
    private Socket protect(Socket socket) {
        // This runs on the unconnected socket, before connect() binds or connects it.
        SocketProtector.getInstance().protectSocket(socket);
        return socket;
    }

    /** A protected socket bound to local (when given) and connected to remote; closed if either step fails. */
    private Socket connect(java.net.InetSocketAddress local, java.net.InetSocketAddress remote) throws IOException {
        Socket s = createSocket();
        try {
            if (local != null) s.bind(local);
            s.connect(remote);
        } catch (IOException e) {
            // A failure of the close itself is ignored, so the caller gets the bind or connect
            // error.
            try {
                s.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
        return s;
    }

    @Override
    public Socket createSocket() {
        return protect(new Socket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // InetSocketAddress resolves the name when it is built; a name that does not resolve makes
        // connect throw UnknownHostException.
        return connect(null, new java.net.InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        // A null localHost gives the wildcard address, so only the port is fixed.
        return connect(new java.net.InetSocketAddress(localHost, localPort), new java.net.InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return connect(null, new java.net.InetSocketAddress(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return connect(new java.net.InetSocketAddress(localAddress, localPort), new java.net.InetSocketAddress(address, port));
    }
}
