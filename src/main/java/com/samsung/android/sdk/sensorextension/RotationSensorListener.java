package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

// Orientation for the UV algorithm (roll, yaw, pitch inputs) and, per threshold (degrees of pitch
// from the sensor side facing the sky), how long in ms the phone has been held within it
class RotationSensorListener implements SensorEventListener {
	private static final float[] TARGET = { 0, 90 };	// {yaw, pitch}: back (sensor side) up
	final MaximUVSensor owner;
	private final AttitudeMath attitude = new AttitudeMath();
	private final float[] quaternion = new float[4];
	private final float[] euler = new float[3];
	private long lastTimestamp = 0;

	RotationSensorListener( MaximUVSensor o ) { owner = o; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// x, y and z of the rotation vector are needed.
		if (owner.orientationError == null || event.values.length < 3)
			return;
		for (int i = 0; i < 3; i++)
			quaternion[i] = event.values[i];
		// w rebuilt from the unit quaternion. Clamped at 0 so rounding never gives sqrt of a
		// negative.
		quaternion[3] = (float) Math.sqrt(Math.max(0, 1 - quaternion[0]*quaternion[0] - quaternion[1]*quaternion[1] - quaternion[2]*quaternion[2]));
		attitude.quaternionToEuler(euler, quaternion);
		owner.algorithmInput[MaximUVSensor.PP_ROLL] = euler[0];	// roll
		owner.algorithmInput[MaximUVSensor.PP_YAW] = euler[2];	// yaw
		owner.algorithmInput[MaximUVSensor.PP_PITCH] = euler[1];	// pitch

		float error = owner.orientationError.computeError(quaternion, TARGET);
		// Nanoseconds to ms, capped at 100 so the first event (lastTimestamp 0) or a gap adds at
		// most 100 ms.
		int dt = (int) Math.min(100, (event.timestamp - lastTimestamp) / 1000000);
		lastTimestamp = event.timestamp;
		for (int i = 0; i < owner.thresholds.length; i++) {
			owner.thresholdReached[i] = error <= owner.thresholds[i];
			// Leaving a threshold resets its time to 0.
			owner.sampleCounts[i] = owner.thresholdReached[i] ? owner.sampleCounts[i] + dt : 0;
		}
	}
}
