package app.brimelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import net.belvavio.browser.DNSVPNService;
import stubs.doh.DohStubServer;
import stubs.server.LocalFileServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DnsTunnelTest.TunDevice.class)
public class DnsTunnelTest {
    private static final byte[] APP = {10, 111, (byte) 222, 1};
    private static final byte[] DNS = {10, 111, (byte) 222, 3};
    private static final byte[] SERVER = {127, 0, 0, 1};

    /**
     * The host's part of VpnService.Builder: it takes the addresses and the app (the framework's
     * checks need Android's InetAddress and package service) and establish hands the service its
     * tun device.
     */
    @Implements(VpnService.Builder.class)
    public static class TunDevice {
        static ParcelFileDescriptor tun;
        @RealObject
        VpnService.Builder builder;

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return builder;
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            return builder;
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            return tun;
        }
    }

    /** An IPv4/UDP DNS query from the app's socket (port 40000) to the tunnel's DNS address. */
    private static byte[] query(String name) {
        ByteBuffer dns = ByteBuffer.allocate(512);
        dns.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes());
        }
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        byte[] udp = new UdpPayload(40000, 53, Arrays.copyOf(dns.array(), dns.position())).build();
        return new IpPacket((byte) 17, APP, DNS, udp).toBytes();
    }

    /** An IPv4/TCP segment from the app's port 40001 to the server (checksum left 0: nothing checks it). */
    private static byte[] tcp(int port, int flags, int seq, int ack, byte[] data) {
        ByteBuffer t = ByteBuffer.allocate(20 + data.length);
        t.putShort((short) 40001).putShort((short) port).putInt(seq).putInt(ack);
        t.put((byte) 0x50).put((byte) flags).putShort((short) 0xffff).putInt(0).put(data);
        return new IpPacket((byte) 6, APP, SERVER, t.array()).toBytes();
    }

    /** The ones' complement sum of a packet's IPv4 header and of its TCP segment with the pseudo header. */
    private static void assertChecksums(byte[] p) {
        assertEquals(0xffff, sum(p, 0, 20, 0));
        assertEquals(0xffff, sum(p, 20, p.length, sum(p, 12, 20, 6 + p.length - 20)));
    }

    private static int sum(byte[] b, int from, int to, int sum) {
        for (int i = from; i < to; i += 2) sum += (b[i] & 0xff) << 8 | (i + 1 < to ? b[i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return sum;
    }

    private static ByteBuffer receive(DatagramSocket host) throws IOException {
        DatagramPacket p = new DatagramPacket(new byte[0x10000], 0x10000);
        host.receive(p);
        return ByteBuffer.wrap(Arrays.copyOf(p.getData(), p.getLength()));
    }

    /** The descriptor of this process's UDP socket bound to port, as the tun device's descriptor. */
    private static FileDescriptor descriptorOf(int port) throws Exception {
        String inode = null;
        for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                String[] f = line.trim().split("\\s+");
                if (f[1].endsWith(String.format(":%04X", port))) inode = f[9];
            }
        }
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().equals("socket:[" + inode + "]")) {
                    FileDescriptor descriptor = new FileDescriptor();
                    Field f = FileDescriptor.class.getDeclaredField("fd");
                    f.setAccessible(true);
                    f.setInt(descriptor, Integer.parseInt(fd.getName()));
                    return descriptor;
                }
            } catch (IOException gone) {
            }
        }
        throw new IOException("no descriptor for port " + port);
    }

    @Test
    public void tunnelAnswersDnsAndRelaysTcp() throws Exception {
        // The tun device keeps packet boundaries both ways on one descriptor: a connected loopback
        // datagram socket plays it, and the test sends and takes packets at its other end.
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (DohStubServer doh = new DohStubServer(); LocalFileServer web = new LocalFileServer();
             DatagramSocket host = new DatagramSocket(0, loopback);
             DatagramSocket tun = new DatagramSocket(0, loopback)) {
            // the stub's self-signed certificate is trusted through the JDK trust store settings
            System.setProperty("javax.net.ssl.trustStore", doh.trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", DohStubServer.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            tun.connect(host.getLocalSocketAddress());
            host.connect(tun.getLocalSocketAddress());
            host.setSoTimeout(15000);
            TunDevice.tun = new ParcelFileDescriptor(descriptorOf(tun.getLocalPort()));
            byte[] body = "relayed through the tunnel".getBytes(StandardCharsets.US_ASCII);
            web.put("/page", body, "text/plain");
            int port = new URL(web.url("/")).getPort();

            DNSVPNService service = Robolectric.setupService(DNSVPNService.class);
            service.onStartCommand(new Intent().putExtra("dnsUrl", doh.url()), 0, 1);

            // DNS: answered through DoH, from the DNS address back to the app's socket
            byte[] q = query("localhost");
            host.send(new DatagramPacket(q, q.length));
            ByteBuffer dns = receive(host);
            assertEquals(Collections.singletonList("localhost"), doh.questions);
            assertEquals(17, dns.get(9));
            assertArrayEquals(DNS, Arrays.copyOfRange(dns.array(), 12, 16));
            assertEquals(40000, dns.getShort(22) & 0xffff);
            assertEquals(0x1234, dns.getShort(28) & 0xffff);
            byte[] all = dns.array();
            assertArrayEquals(SERVER, Arrays.copyOfRange(all, all.length - 4, all.length));

            // TCP: a SYN to a closed port is answered with a reset at once
            int closed;
            try (ServerSocket gone = new ServerSocket(0, 1, loopback)) {
                closed = gone.getLocalPort();
            }
            byte[] refused = tcp(closed, Connection.SYN, 500, 0, new byte[0]);
            host.send(new DatagramPacket(refused, refused.length));
            ByteBuffer reset = receive(host);
            assertEquals(Connection.RST | Connection.ACK, reset.get(33));
            assertEquals(501, reset.getInt(28));

            // TCP: the SYN is answered once the relay reached the server
            byte[] syn = tcp(port, Connection.SYN, 1000, 0, new byte[0]);
            host.send(new DatagramPacket(syn, syn.length));
            ByteBuffer synAck = receive(host);
            assertChecksums(synAck.array());
            assertEquals(Connection.SYN | Connection.ACK, synAck.get(33));
            assertEquals(1001, synAck.getInt(28));
            int seq = synAck.getInt(24) + 1;
            byte[] request = ("GET /page HTTP/1.1\r\nHost: 127.0.0.1:" + port + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII);
            // the request comes with the app's FIN: it closes only the app's side
            byte[] data = tcp(port, Connection.ACK | Connection.PSH | Connection.FIN, 1001, seq, request);
            host.send(new DatagramPacket(data, data.length));

            // the answer comes back in order, segment after segment, up to the server's FIN
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            ByteBuffer p;
            while (((p = receive(host)).get(33) & Connection.FIN) == 0) {
                assertChecksums(p.array());
                assertEquals(seq, p.getInt(24));
                response.write(p.array(), 40, p.limit() - 40);
                seq += p.limit() - 40;
            }
            assertEquals(seq, p.getInt(24));
            assertEquals(1002 + request.length, p.getInt(28));
            // the request PacketWriter sent in pieces reached the server whole
            assertEquals("GET /page ", web.requests.get(0));
            assertEquals("127.0.0.1:" + port, web.requestHeaders.get(0).getFirst("Host"));
            String text = response.toString("US-ASCII");
            assertTrue(text, text.startsWith("HTTP/1.1 200 ") && text.endsWith("\r\n\r\nrelayed through the tunnel"));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
