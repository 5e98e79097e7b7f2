/*
 * Checks two parts of the sensor extension under Robolectric, which shadows Android's sensor
 * manager and build fields on the JVM. The first test chains AttitudeMath conversions and expects
 * the input angles back. The second fakes a Samsung device, initializes SsensorExtension,
 * registers a MaximUVSensor callback and counts its calls over five raw UV events.
 */
package com.samsung.android.sdk.sensorextension;

import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorExtensionTest
{
    // Euler angles (roll, pitch, yaw) come back through quaternion and matrix, roll beyond 90 degrees too
    @Test
    public void attitudeRoundTrips()
    {
        AttitudeMath math = new AttitudeMath();
        float[] q = new float[4], e = new float[3];
        float[][] m = new float[3][3];
        for (float[] in : new float[][]{{30, 20, 40}, {150, -20, 40}})
        {
            math.eulerToQuaternion(q, in);
            math.quaternionToMatrix(m, q);
            math.matrixToEuler(e, m);
            // The tolerance of 0.01 is in the units of the input angles, so it absorbs float
            // rounding through the matrix but not a wrong angle.
            assertArrayEquals(in, e, 0.01f);
        }
    }

    // On a Samsung device with a Maxim UV sensor but no bundled UV library and no "sec_location" service:
    // initialize leaves the library unloaded, register works, a measurement past its window times out once
    @Test
    public void uvSensorWithoutLibraryOrLocation() throws Exception
    {
        // SsdkVendorCheck lowercases Build.MANUFACTURER and looks for "samsung" in it.
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor uv = ShadowSensor.newInstance(Ssensor.TYPE_UV_RAW);
        // Sensor has no public vendor setter, so the private field is written by reflection.
        ReflectionHelpers.setField(uv, "mVendor", "Maxim");
        shadowOf(sm).addSensor(uv);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
        SsensorExtension extension = new SsensorExtension();
        extension.initialize(app);
        assertFalse(extension.getJNIloaded());

        MaximUVSensor sensor = new MaximUVSensor(app, Ssensor.TYPE_UV_RAW);
        // A one-element array lets the lambda change the count, since captured locals must be
        // effectively final.
        final int[] aiTimeouts = {0};
        sensor.register(payload -> { aiTimeouts[0]++; assertEquals(-1, payload.uvValue, 0); }, 0, 10);
        // Timestamps are in nanoseconds, so t * 1,000,000 gives events at 0, 10, 20, 30 and 40 ms,
        // all with the same values.
        for (long t = 0; t <= 40; t += 10)
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(uv)
                    .setTimestamp(t * 1000000).setValues(new float[]{10, 400}).build(), uv);
        // The callback checks each payload itself, and this line checks that it fired exactly once
        // over the five events.
        assertEquals(1, aiTimeouts[0]);
    }
}
