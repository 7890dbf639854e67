package app.brimelin;

/**
 * A packet read from the tunnel that the engine cannot parse.
 */
public class PacketException extends Exception {
    public PacketException(String message) {
        super(message);
    }
}
