/*
 * Approximates closeness from the ambient light sensor. register subscribes only when the
 * SettingsProvider reports the feature enabled, onSensorChanged turns readings into close or far,
 * and notifyProximity hands the result to the ProximityListener through a Handler. unregister ends
 * the subscription, with lightSensor recording whether one is active.
 */
package app.device;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

import app.sensor.ProximityListener;
import app.sensor.SettingsProvider;

public final class ProximitySensorController implements SensorEventListener {
    private Handler handler;
    private Context context;
    private ProximityListener listener;
    private SettingsProvider callback;

    /**
     * Null while unregistered or when the device has no light sensor; unregister tests it to
     * decide whether there is anything to undo.
     */
    private Sensor lightSensor;

    public ProximitySensorController(Context context, ProximityListener listener, SettingsProvider callback) {
        this.context = context;
        this.listener = listener;
        this.callback = callback;
        // The Handler binds to the looper of the constructing thread, so listener callbacks run on
        // that thread.
        handler = new Handler();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] is the light level in lux. Readings of 30, 200 and 500 make the listener hear
        // true, nothing, then false; every reading at or under 45 posts again, so the same value
        // may arrive many times in a row.
        float light = event.values[0];
        // Readings between the two thresholds leave the current state unchanged
        if(listener != null)
            if(light <= 45) notifyProximity(true);
            else if(light >= 450) notifyProximity(false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Posting moves the call from the sensor callback onto the handler's thread; close is final so
     * the Runnable can capture it.
     */
    private void notifyProximity(final boolean close) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onProximityChanged(close);
            }
        });
    }

    /**
     * With the feature off, or with no light sensor on the device, nothing is registered.
     */
    public void register() {
        if(callback.isProximityEnabled()) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (lightSensor != null)
                sensorManager.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Calling it twice, or without a prior successful register, does nothing, because lightSensor
     * is cleared after the first unregistration.
     */
    public void unregister() {
        if (lightSensor != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            sensorManager.unregisterListener(this);
            lightSensor = null;
        }
    }

}
