package app.sensor;

/** Whether the light-sensor switching is turned on. */
public interface SettingsProvider {
    boolean isProximityEnabled();
}
