package app.brimelin;

/**
 * Told when the device's default network comes and goes.
 */
public interface NetworkListener {
    void onNetworkAvailable();

    void onNetworkLost();
}
