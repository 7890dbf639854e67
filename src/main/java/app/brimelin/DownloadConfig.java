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
        SocketProtector.getInstance().protectSocket(socket);
        return socket;
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public Socket createSocket() {
        return protect(new Socket());
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        Socket s = createSocket();
        try {
            s.connect(new java.net.InetSocketAddress(host, port));
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        return s;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        Socket s = createSocket();
        try {
            s.bind(new java.net.InetSocketAddress(localHost, localPort));
            s.connect(new java.net.InetSocketAddress(host, port));
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        return s;
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        Socket s = createSocket();
        try {
            s.connect(new java.net.InetSocketAddress(host, port));
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        return s;
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket s = createSocket();
        try {
            s.bind(new java.net.InetSocketAddress(localAddress, localPort));
            s.connect(new java.net.InetSocketAddress(address, port));
        } catch (IOException e) {
            closeQuietly(s);
            throw e;
        }
        return s;
    }
}
