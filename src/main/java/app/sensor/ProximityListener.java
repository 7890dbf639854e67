package app.sensor;

/** Told when the light sensor reads dark (close = true) or bright again. */
public interface ProximityListener {
    void onProximityChanged(boolean close);
}
