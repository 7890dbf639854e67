/*
 * Listens for connectivity broadcasts and reports them to a ConnectionListener. The constructor
 * registers a receiver on the application context and calls onConnected at once if there is an
 * active network; stop unregisters the receiver. Each broadcast is judged by two things: whether
 * the active network has a Wi-Fi, cellular, Ethernet or Bluetooth transport, and whether the
 * broadcast's network is a VPN. The reportChanges flag, settable at any time, decides which
 * callback fires from the next broadcast on.
 */
package app.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public class NetworkMonitor {
    private BroadcastReceiver receiver;
    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final ConnectionListener listener;
    private boolean reportChanges = false;

    public NetworkMonitor(Context context, ConnectionListener listener) {
        // The application context outlives activities, so the receiver can stay registered until
        // stop is called.
        this.context = context.getApplicationContext();
        connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.listener = listener;

        // Prepare BroadcastReceiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                onConnectivityChanged(intent);
            }
        };
        this.context.registerReceiver(receiver, filter);
        // Initial check
        Network current = connectivityManager.getActiveNetwork();
        if (current != null) {
            // Only the connected state is reported at start; no onDisconnected is sent when there
            // is no active network.
            listener.onConnected();
        }
    }

    // Update logic for broadcasts
    private void onConnectivityChanged(Intent intent) {
        // With reportChanges on, every branch ends in onConnected. With it off, the only callback
        // is onDisconnected, sent when the active network lacks all four transports or is null.
        Network current = connectivityManager.getActiveNetwork();
        // The "network" extra names the network the broadcast concerns, which need not be the
        // active one.
        Network receivedNetwork = intent.getParcelableExtra("network");
        if (listener != null) {
            NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(receivedNetwork);
            if (hasNetworkTransport(current) && caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                if(reportChanges) listener.onConnected();
            }else if (!hasNetworkTransport(current)){
                if(reportChanges) listener.onConnected();
                else listener.onDisconnected();
            }else{
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
                    listener.onConnected();
                }else if(reportChanges) listener.onConnected();
            }
        }
    }

    /**
     * True only for a network carrying Wi-Fi, cellular, Ethernet or Bluetooth; a network that is
     * only a VPN gives false.
     */
    private boolean hasNetworkTransport(Network network) {
        if (network == null) return false;
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(network);
        return caps != null && (
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
    }

    /**
     * Calls after the first do nothing, because receiver is cleared in finally even if
     * unregistering threw.
     */
    public void stop() {
        if (receiver == null) return;
        try {
            context.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        } finally {
            receiver = null;
        }
    }

    public void setReportChanges(boolean reportChanges) {
        this.reportChanges = reportChanges;
    }

    // Interface callback
    public interface ConnectionListener {
        void onDisconnected();
        void onConnected();
    }
}
