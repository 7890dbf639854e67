package app.brimelin;

/**
 * Writes a DNS answer back to the querying socket.
 */
public interface DnsResponder {
    void respond(DnsPacket packet, DnsResult result);
}
