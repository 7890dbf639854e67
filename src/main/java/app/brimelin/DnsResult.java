package app.brimelin;

/**
 * The answer to one query: the DNS message to send back (null sends nothing) and how it went.
 */
public class DnsResult {
    public enum Status {
        COMPLETE,
        SEND_FAIL,
        HTTP_ERROR,
        BAD_QUERY,
        NO_SERVER,
        INTERNAL_ERROR
    }

    public byte[] payload;
    public Status status;

    public DnsResult(byte[] payload, Status status) {
        this.payload = payload;
        this.status = status;
    }
}
