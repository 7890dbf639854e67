/*
 * Keeps at most one default-network callback at a time, for a service that is both a Context and a
 * NetworkListener. Its availability and loss events are forwarded to that service. ServiceHub.stop
 * removes the callback.
 */
package app.brimelin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Passes default-network changes to the running VPN service.
 */
public class VpnRegistry {
    private static final VpnRegistry instance = new VpnRegistry();

    private ConnectivityManager manager;
    private ConnectivityManager.NetworkCallback callback;

    public static VpnRegistry instance() {
        return instance;
    }

    public synchronized <T extends Context & NetworkListener> void register(final T service) {
        // Dropping the earlier callback first keeps repeated register calls from stacking
        // callbacks.
        unregister();
        manager = service.getSystemService(ConnectivityManager.class);
        if (manager == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                service.onNetworkAvailable();
            }

            @Override
            public void onLost(Network network) {
                service.onNetworkLost();
            }
        };
        manager.registerDefaultNetworkCallback(callback);
    }

    public synchronized void unregister() {
        if (manager != null && callback != null) {
            try {
                // A callback that is already unregistered throws IllegalArgumentException, which
                // is ignored.
                manager.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Both fields are cleared, so a second call does nothing.
        manager = null;
        callback = null;
    }
}
