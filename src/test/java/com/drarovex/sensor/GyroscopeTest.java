/*
 * Checks Gyroscope against Robolectric's sensor-manager shadow. When a gyroscope is present,
 * startUpdates registers the Gyroscope object itself as the listener. Each reading then reaches
 * the engine as nativeOnGyroUpdateEvent, with the constructor's number first, and stopUpdates
 * unregisters the listener. When only another sensor exists, start registers nothing and the
 * object stays inactive.
 */
package com.drarovex.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class GyroscopeTest {
    private ShadowSensorManager sensors;

    @Before
    public void setUp() {
        Engine.calls.clear();
        // Each test adds its sensors to this shadow before it constructs a Gyroscope and checks
        // isAvailable.
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
    }

    @Test
    public void reportsEachReadingOfTheDevicesGyroscopeWhileStarted() {
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyro);
        // The 9 comes back unchanged as the first argument of the engine call.
        Gyroscope gyroscope = new Gyroscope(9);
        assertTrue(gyroscope.isAvailable());
        gyroscope.startUpdates();
        assertTrue(gyroscope.isActive() && sensors.hasListener(gyroscope, gyro));
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(gyro).setValues(new float[] {0.5f, -1f, 2f}).setTimestamp(1).build());
        // The float values are recorded as doubles (-1f becomes -1.0); the event timestamp is not
        // passed on.
        assertEquals("[Gyroscope.nativeOnGyroUpdateEvent(9, 0.5, -1.0, 2.0)]", Engine.calls.toString());

        gyroscope.stopUpdates();
        assertFalse(gyroscope.isActive() || sensors.hasListener(gyroscope));
    }

    @Test
    public void withoutAGyroscopeStartDoesNothing() {
        // An accelerometer is present but no gyroscope, so the manager has sensors yet none of the
        // required type.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        Gyroscope gyroscope = new Gyroscope(9);
        assertFalse(gyroscope.isAvailable());
        gyroscope.startUpdates();
        assertFalse(gyroscope.isActive() || sensors.hasListener(gyroscope));
    }
}
