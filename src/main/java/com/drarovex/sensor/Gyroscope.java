/*
 * Listens to the device's default gyroscope and passes each reading to native code with the handle
 * given at construction. Calling startUpdates registers this object with the sensor service and
 * stopUpdates unregisters it. The active flag tracks those calls, and onSensorChanged forwards
 * every event.
 */
package com.drarovex.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.drarovex.app.VerdeApplication;

class Gyroscope implements SensorEventListener {
    private Context mContext = null;
    private boolean mIsGyroActive = false;
    /**
     * Opaque handle, never read or changed here, passed unchanged on each native callback.
     */
    private long mObject;
    private SensorManager mGyroManager = null;

    public native void nativeOnGyroUpdateEvent(long object, float x, float y, float z);

    public Gyroscope(long object) {
        this.mObject = object;
        this.mContext = VerdeApplication.getApplication();
        this.mGyroManager = (SensorManager) this.mContext.getSystemService(Context.SENSOR_SERVICE);
    }

    private Sensor getDefaultGyro() {
        SensorManager sensorManager = this.mGyroManager;
        // A missing sensor service counts as no gyroscope, so isAvailable returns false and
        // startUpdates does nothing.
        if (sensorManager == null) {
            return null;
        }
        return sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
    }

    public boolean isAvailable() {
        return getDefaultGyro() != null;
    }

    public boolean isActive() {
        return this.mIsGyroActive;
    }

    public void startUpdates() {
        Sensor gyro = getDefaultGyro();
        // Without a gyroscope, the call returns before setting the flag, so isActive stays false.
        if (gyro == null) {
            return;
        }
        this.mGyroManager.registerListener(this, gyro, SensorManager.SENSOR_DELAY_GAME);
        this.mIsGyroActive = true;
    }

    public void stopUpdates() {
        SensorManager sensorManager = this.mGyroManager;
        if (sensorManager == null) {
            return;
        }
        // Unregistering with only the listener removes it from every sensor it was registered on.
        sensorManager.unregisterListener(this);
        this.mIsGyroActive = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        // For a gyroscope event, values 0 to 2 are rates of rotation about the x, y and z axes in
        // radians per second.
        nativeOnGyroUpdateEvent(this.mObject, values[0], values[1], values[2]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
