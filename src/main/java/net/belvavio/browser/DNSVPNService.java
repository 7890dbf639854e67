/*
 * Runs a VPN tunnel that captures only this app's own IPv4 traffic and gives it a local DNS server
 * address. onStartCommand stores the DNS URL, creates the BrimeLin resolver once and calls start2,
 * which replaces the worker thread. The worker establishes the TUN interface, registers with
 * VpnRegistry and loops in runTunnel: it reads packets into TunnelProcessor while a TunnelRelay
 * thread writes back through a shared TunWriter. DNS answers return through respond, which writes
 * IP packets to the same output stream. The static running and stopRequested flags are read and
 * set from outside, and onDestroy performs the teardown.
 */
package net.belvavio.browser;

import app.brimelin.BrimeLin;
import app.ui.Settings;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Locale;

import app.brimelin.DnsClient;
import app.brimelin.DnsClientFactory;
import app.brimelin.DnsPacket;
import app.brimelin.DnsResponder;
import app.brimelin.DnsResult;
import app.brimelin.IpPacket;
import app.brimelin.NetworkListener;
import app.brimelin.PacketException;
import app.brimelin.ServiceHub;
import app.brimelin.TunWriter;
import app.brimelin.TunnelProcessor;
import app.brimelin.TunnelRelay;
import app.brimelin.UdpPayload;
import app.brimelin.VpnRegistry;

public class DNSVPNService extends VpnService
        implements Runnable, DnsResponder, NetworkListener, BrimeLin.Listener {
    /**
     * Becomes true only after a tunnel is established and is reset in onDestroy; App reads it to
     * avoid starting a second instance.
     */
    public static boolean running = false;
    /**
     * Set when the app finishes: the tunnel's read loop then ends and the service stops.
     */
    public static volatile boolean stopRequested = false;

    private Thread vpnThread;
    private ParcelFileDescriptor tunInterface;
    private FileInputStream tunInput;
    private FileOutputStream tunOutput;
    private TunnelRelay relay;
    private Thread relayThread;
    private String dnsUrl;
    /**
     * Volatile because stopThreads and stopService clear it from other threads to end the read
     * loop in runTunnel.
     */
    private volatile boolean reading;
    private BrimeLin dnsResolver;
    private DnsClient dnsClient;

    private enum VpnAddress {
        GATEWAY(1), ROUTER(2), DNS(3);

        private final int lastOctet;

        VpnAddress(int lastOctet) {
            this.lastOctet = lastOctet;
        }

        String toAddress() {
            return String.format(Locale.ROOT,
                    "10.111.222.%d", lastOctet);
        }
    }

    /**
     * Clears the loop flag, interrupts the worker, then closes the relay, the streams and the
     * interface. After that it waits up to seven 200 ms rounds (count 0 through 6, about 1.4 s)
     * for the worker to end, and drops the thread reference either way.
     */
    private void stopThreads() {
        reading = false;
        if (vpnThread != null) vpnThread.interrupt();
        if (relay != null) relay.close();
        if (relayThread != null) relayThread.interrupt();
        try {
            if (tunOutput != null) tunOutput.close();
            if (tunInput != null) tunInput.close();
            if (tunInterface != null) tunInterface.close();
            // Nulling the field lets establishTunnel and later calls see that no interface is
            // open.
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (IOException ignored) {}
        if (vpnThread != null) {
            int count = 0;
            while (vpnThread != null && vpnThread.isAlive()) {
                // start2 is synchronized and holds this monitor; wait releases it while waiting.
                synchronized (this) {
                    try {
                        wait(200);
                    } catch (InterruptedException ignored) {}
                }

                if (count++ > 5) {
                    break;
                }
            }
            vpnThread = null;
        }
    }

    /**
     * Passing the active network tells the system which network carries the tunnel's traffic; null
     * lets it fall back to the default network.
     */
    private void updateUnderlyingNetwork(boolean available) {
        ConnectivityManager cm =
                getSystemService(ConnectivityManager.class);
        Network active = cm.getActiveNetwork();
        setUnderlyingNetworks(
                available ? new Network[]{ active } : null);
    }

    /**
     * The writer is created first because both the processor and the relay send packets through
     * it. The DNS client is built from the URL given at start.
     */
    private void runTunnel() throws IOException {
        tunOutput = new FileOutputStream(tunInterface.getFileDescriptor());
        TunWriter writer = new TunWriter(tunOutput);

        TunnelProcessor processor = TunnelProcessor.forService(this);
        processor.setWriter(writer);

        DnsClientFactory factory = new DnsClientFactory(this);
        dnsClient = factory.create(dnsUrl);

        relay = new TunnelRelay(writer);
        relayThread = new Thread(relay);
        relayThread.start();

        tunInput = new FileInputStream(tunInterface.getFileDescriptor());
        // The 1500-byte buffer matches the MTU set in establishTunnel, so one read holds a whole
        // packet.
        ByteBuffer buffer = ByteBuffer.allocate(1500);
        reading = true;
        while (reading && !stopRequested) {
            byte[] array = buffer.array();
            // Each read fills the buffer's array from index 0. The limit then confines the
            // processor to this packet, and clear resets it for the next read. The casts to Buffer
            // call the base-class methods, which avoids the covariant ByteBuffer overloads added
            // in Java 9.
            int length = tunInput.read(array);

            if (length > 0) {
                try {
                    ((Buffer) buffer).limit(length);
                    // Malformed packets are dropped and the loop continues.
                    processor.handle(buffer);
                } catch (PacketException ignored) {
                }
                ((Buffer) buffer).clear();
            } else {
                // A read of 0 or -1 pauses for 100 ms instead of spinning. The loop ends only when
                // reading or stopRequested changes.
                synchronized (this) {
                    try {
                        this.wait(100);
                    } catch (InterruptedException ignored) {}
                }
            }
        }
    }

    private boolean establishTunnel() {
        try {
            if (tunInterface != null) {
                tunInterface.close();
                tunInterface = null;
            }
        } catch (Exception ignored) {}
        try {
            tunInterface = new Builder()
                    .setSession("Stargon VPN")
                    .setMtu(1500)
                    .addAddress(VpnAddress.GATEWAY.toAddress(), 24)
                    .addRoute("0.0.0.0", 0)
                    .addDnsServer(VpnAddress.DNS.toAddress())
                    .addAllowedApplication(this.getPackageName())
                    .allowBypass()
                    .establish();
        } catch (PackageManager.NameNotFoundException | SecurityException |
                 UnsupportedOperationException ignored) {}
        return tunInterface != null;
    }

    @Override
    public void onNetworkAvailable() {
        updateUnderlyingNetwork(true);
    }

    @Override
    public void onNetworkLost() {
        updateUnderlyingNetwork(false);
    }

    @Override
    public void respond(DnsPacket packet, DnsResult result) {
        byte[] payload = result.payload;
        // A result without a payload writes nothing.
        if (payload == null) return;
        UdpPayload wrapped = new UdpPayload(
                packet.remotePort,
                packet.localPort,
                payload);
        byte[] responseUdp = wrapped.build();
        // 0x11 is the UDP protocol number (17) in the IP header.
        IpPacket response = new IpPacket(
                (byte) 0x11,
                packet.remoteAddress,
                packet.localAddress,
                responseUdp);
        try {
            tunOutput.write(response.toBytes());
        } catch (IOException ignored) {
            // A failed write marks the result INTERNAL_ERROR so the caller can see it.
            result.status = DnsResult.Status.INTERNAL_ERROR;
        }
    }

    @Override
    public void protectTcp(Socket socket) {
        // protect routes the socket outside the tunnel, so the service's own upstream traffic does
        // not loop back into it.
        protect(socket);
    }

    @Override
    public void protectUdp(DatagramSocket socket) {
        protect(socket);
    }

    public DnsClient getDnsClient() {
        return dnsClient;
    }

    /**
     * Synchronized so that overlapping start commands do not both replace the worker. The old
     * worker is fully stopped before the new "VPNThread" starts.
     */
    public synchronized void start2(){
        // 如果可用，重置 DNS 客户端
        if (dnsClient != null) dnsClient.reset();
        stopThreads();
        vpnThread = new Thread(this, "VPNThread");
        vpnThread.start();
    }

    @Override
    public void onDestroy() {
        // If the tunnel is not running while a session store exists, the DNS VPN setting is
        // switched off. Teardown then runs in order: resolver, DNS client, threads, processor,
        // service hub, and finally the running flag.
        if (!running && MainActivity.sessionStore!=null)
            Settings.setDnsVpn(false);
        if (dnsResolver != null) dnsResolver.stop();
        if (dnsClient != null) dnsClient.reset();
        stopThreads();
        TunnelProcessor.shutdown();
        ServiceHub.instance().stop();
        running = false;
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A stop request stops the service; the system then runs the teardown in onDestroy.
            if (intent.getBooleanExtra("stop", false)) stopSelf();
            else {
                // Clears a stop left from an earlier app finish; otherwise the new read loop would
                // exit at once.
                stopRequested = false;
                dnsUrl = intent.getStringExtra("dnsUrl");
                if (dnsResolver == null) dnsResolver = new BrimeLin(this, this);
                start2();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        try {
            if (establishTunnel()) {
                VpnRegistry.instance().register(this);
                running = true;
                runTunnel();
                // The loop ended because the app finished, so the service stops itself. If reading
                // was cleared instead, the service keeps running.
                if (stopRequested) stopSelf();
            }
        } catch (IOException ignored) {
        } catch (NullPointerException ignored) { stopSelf(); }
    }

    @Override
    public boolean stopService(Intent name) {
        // Clearing reading lets the read loop exit after its current read.
        reading = false;
        return super.stopService(name);
    }
}
