package app.brimelin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.ui.Settings;
import net.belvavio.browser.DNSVPNService;
import stubs.doh.DohStubServer;

@RunWith(RobolectricTestRunner.class)
public class DnsTunnelTest {
    private static final byte[] APP = {10, 111, (byte) 222, 1};
    private static final byte[] DNS = {10, 111, (byte) 222, 3};

    /** An IPv4/UDP packet from the app's socket (port 40000) to the tunnel's DNS address. */
    private static byte[] query(String name, int protocol) {
        ByteBuffer dns = ByteBuffer.allocate(512);
        dns.putShort((short) 0x1234).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0).putInt(0);
        for (String label : name.split("\\.")) {
            dns.put((byte) label.length()).put(label.getBytes());
        }
        dns.put((byte) 0).putShort((short) 1).putShort((short) 1);
        byte[] udp = new UdpPayload(40000, 53, java.util.Arrays.copyOf(dns.array(), dns.position())).build();
        return new IpPacket((byte) protocol, APP, DNS, udp).toBytes();
    }

    private static void set(Object target, String field, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    public void tunnelQueryIsAnsweredThroughDoh() throws Exception {
        try (DohStubServer doh = new DohStubServer()) {
            // the stub's self-signed certificate is trusted through the JDK trust store settings
            System.setProperty("javax.net.ssl.trustStore", doh.trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", DohStubServer.PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            DNSVPNService service = Robolectric.setupService(DNSVPNService.class);
            Settings.init(service);
            Settings.setDnsUrl(doh.url());
            // what onStartCommand and runTunnel set up around the tun device
            new BrimeLin(service, service);
            File tun = File.createTempFile("tun", ".bin");
            set(service, "tunOutput", new FileOutputStream(tun));
            set(service, "dnsClient", new DnsClientFactory(service).create(null));
            TunnelProcessor processor = TunnelProcessor.forService(service);

            // only UDP to port 53 is a query; other packets are not answered, non-IPv4 is refused
            processor.handle(ByteBuffer.wrap(query("localhost", 6)));
            try {
                processor.handle(ByteBuffer.wrap(new byte[]{0x60, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}));
                fail();
            } catch (PacketException expected) {
            }
            processor.handle(ByteBuffer.wrap(query("localhost", 17)));

            long end = System.currentTimeMillis() + 15000;
            while (tun.length() == 0 && System.currentTimeMillis() < end) Thread.sleep(50);
            ByteBuffer p = ByteBuffer.wrap(Files.readAllBytes(tun.toPath()));
            assertEquals(Collections.singletonList("localhost"), doh.questions);
            // IPv4 back from the DNS address to the app, UDP 53 -> 40000
            assertEquals(0x45, p.get(0));
            assertEquals(17, p.get(9));
            byte[] src = new byte[4], dst = new byte[4];
            p.position(12);
            p.get(src).get(dst);
            assertArrayEquals(DNS, src);
            assertArrayEquals(APP, dst);
            assertEquals(53, p.getShort(20) & 0xffff);
            assertEquals(40000, p.getShort(22) & 0xffff);
            // DNS answer: the query's id, QR set, NOERROR, an A record 127.0.0.1 at the end
            int d = 28;
            assertEquals(0x1234, p.getShort(d) & 0xffff);
            assertTrue((p.get(d + 2) & 0x80) != 0);
            assertEquals(0, p.get(d + 3) & 0x0f);
            assertTrue((p.getShort(d + 6) & 0xffff) >= 1);
            byte[] all = p.array();
            assertArrayEquals(new byte[]{127, 0, 0, 1}, java.util.Arrays.copyOfRange(all, all.length - 4, all.length));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            System.clearProperty("javax.net.ssl.trustStoreType");
        }
    }
}
