package app.brimelin;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends each query read from the tunnel to the upstream and hands the answer (or a SERVFAIL built
 * from the query) to the responder.
 */
public class DnsClient {
    private final DnsUpstream upstream;

    public DnsClient(DnsUpstream upstream) {
        this.upstream = upstream;
    }

    public void reset() {
        if (upstream != null) upstream.reset();
    }

    /**
     * The query with QR set, RCODE 2 and no records; null for a message shorter than its header.
     */
    static byte[] serverFailure(byte[] query) {
        if (query == null || query.length < 12) return null;
        byte[] out = query.clone();
        out[2] = (byte) (out[2] | 0x80);
        out[3] = (byte) ((out[3] & 0xf0) | 2);
        for (int i = 6; i < 12; i++) out[i] = 0;
        return out;
    }

    public void resolve(final DnsPacket packet, final DnsResponder responder) {
        final byte[] query = packet.payload;
        DnsQuestion question = DnsQuestion.parse(query);
        if (question == null) {
            responder.respond(packet, new DnsResult(serverFailure(query), DnsResult.Status.BAD_QUERY));
            return;
        }
        if (upstream == null) {
            responder.respond(packet, new DnsResult(serverFailure(query), DnsResult.Status.NO_SERVER));
            return;
        }
        // The upstream zeroes the id in its copy; the answer gets the query's id back.
        upstream.query(question, query.clone(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responder.respond(packet, new DnsResult(serverFailure(query), DnsResult.Status.SEND_FAIL));
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    byte[] answer = body != null && response.isSuccessful() ? body.bytes() : null;
                    if (answer == null || answer.length < 12) {
                        responder.respond(packet, new DnsResult(serverFailure(query), DnsResult.Status.HTTP_ERROR));
                        return;
                    }
                    answer[0] = query[0];
                    answer[1] = query[1];
                    responder.respond(packet, new DnsResult(answer, DnsResult.Status.COMPLETE));
                } catch (IOException e) {
                    responder.respond(packet, new DnsResult(serverFailure(query), DnsResult.Status.SEND_FAIL));
                }
            }
        });
    }
}
