package app.brimelin;

import java.net.DatagramSocket;
import java.net.Socket;

/**
 * Singleton that forwards socket protection requests to a registered backend.
 * 
 */
public class SocketProtector {
    private static volatile SocketProtector instance = null;
    
    private static final Object lock = new Object();

    private SocketProtectorBackend protector = null;

    /**
     * The volatile field lets threads that skip the lock see a fully built instance.
     */
    public static SocketProtector getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new SocketProtector();
                }   
            }
        }
        return instance;
    }

    /**
     * Throws NullPointerException until a backend has been set.
     */
    public void protectDatagram(DatagramSocket socket) {
        protector.protectDatagram(socket);
    }
    
    public void protectSocket(Socket socket) {
        protector.protectSocket(socket);
    }
    
    // only the first backend set is kept
    public void setProtector(SocketProtectorBackend protector) {
        if (this.protector == null) {
            this.protector = protector;
        }
    }
    
}
/* vim: set sw=4 expandtab: */
