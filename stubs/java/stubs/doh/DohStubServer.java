// Stand-in for a DNS-over-HTTPS server: an HTTPS server on 127.0.0.1 (self-signed certificate made with the JDK's keytool) that answers RFC 8484 POSTs by resolving the asked name on this machine.
package stubs.doh;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DohStubServer implements AutoCloseable {
    private final HttpsServer server;
    /** The truststore (PKCS12) that holds this server's certificate. */
    public final File trustStore;
    public static final String PASSWORD = "changeit";
    /** Names asked, in order. */
    public final List<String> questions = new CopyOnWriteArrayList<>();

    public DohStubServer() throws Exception {
        File dir = Files.createTempDirectory("doh").toFile();
        File keyStore = new File(dir, "server.p12");
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "doh", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyStore ts = KeyStore.getInstance("PKCS12");
        ts.load(null, null);
        ts.setCertificateEntry("doh", ks.getCertificate("doh"));
        trustStore = new File(dir, "trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            ts.store(out, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/dns-query", this::handle);
        server.start();
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/dns-query";
    }

    /**
     * The method is never checked and only the body is read, so a GET carrying the query in a dns
     * parameter, which RFC 8484 servers must also accept, ends in a 400 here.
     */
    private void handle(HttpExchange ex) throws IOException {
        byte[] query = ex.getRequestBody().readAllBytes();
        byte[] answer = answer(query);
        if (answer == null) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/dns-message");
        ex.sendResponseHeaders(200, answer.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(answer);
        }
    }

    /** A response to the first question: the machine's addresses of the asked type, or NXDOMAIN. */
    private byte[] answer(byte[] q) {
        if (q.length < 12) return null;
        int i = 12;
        StringBuilder name = new StringBuilder();
        while (i < q.length && q[i] != 0) {
            int len = q[i] & 0xff;
            if (i + 1 + len > q.length) return null;
            if (name.length() > 0) name.append('.');
            name.append(new String(q, i + 1, len, java.nio.charset.StandardCharsets.US_ASCII));
            i += len + 1;
        }
        if (i + 5 > q.length) return null;
        int questionEnd = i + 5;
        int type = (q[i + 1] & 0xff) << 8 | (q[i + 2] & 0xff);
        questions.add(name.toString());
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        int count = 0;
        int rcode = 0;
        try {
            // Names are resolved with this machine's own lookup rather than recursively, and only
            // the first question of the message is read.
            for (InetAddress a : InetAddress.getAllByName(name.toString())) {
                boolean v4 = a instanceof Inet4Address;
                // Questions of any type other than the two address types get a success answer with
                // no records, where a real resolver would return those records.
                if ((type == 1 && !v4) || (type == 28 && !(a instanceof Inet6Address)) || (type != 1 && type != 28)) continue;
                byte[] addr = a.getAddress();
                records.write(new byte[]{(byte) 0xc0, 0x0c, 0, (byte) type, 0, 1, 0, 0, 0, 60, 0, (byte) addr.length}, 0, 12);
                records.write(addr, 0, addr.length);
                count++;
            }
        } catch (UnknownHostException e) {
            rcode = 3;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(q[0]);
        out.write(q[1]);
        out.write(0x81 | (q[2] & 0x01));
        out.write(0x80 | rcode);
        out.write(new byte[]{0, 1, (byte) (count >> 8), (byte) count, 0, 0, 0, 0}, 0, 8);
        out.write(q, 12, questionEnd - 12);
        byte[] r = records.toByteArray();
        out.write(r, 0, r.length);
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
