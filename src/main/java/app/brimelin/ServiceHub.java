package app.brimelin;

/**
 * Stops what the engine registered for the service.
 */
public class ServiceHub {
    private static final ServiceHub instance = new ServiceHub();

    public static ServiceHub instance() {
        return instance;
    }

    public void stop() {
        VpnRegistry.instance().unregister();
    }
}
