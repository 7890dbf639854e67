package app.brimelin;

import android.content.Context;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * The engine object of the DNS tunnel: sockets the engine opens are protected through the listener
 * (the VpnService) until stop.
 */
public class BrimeLin implements SocketProtectorBackend {
    public interface Listener {
        void protectTcp(Socket socket);

        void protectUdp(DatagramSocket socket);
    }

    private final Context context;
    private volatile Listener listener;

    public BrimeLin(Context context, Listener listener) {
        this.context = context;
        this.listener = listener;
        SocketProtector.getInstance().setProtector(this);
    }

    @Override
    public void protectSocket(Socket socket) {
        Listener l = listener;
        if (l != null) l.protectTcp(socket);
    }

    @Override
    public void protectDatagram(DatagramSocket socket) {
        Listener l = listener;
        if (l != null) l.protectUdp(socket);
    }

    public void stop() {
        listener = null;
    }
}
