package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

// Ambient temperature as the external temperature input of the UV algorithm
class AmbientSensorListener implements SensorEventListener {
	final MaximUVSensor owner;

	AmbientSensorListener( MaximUVSensor o ) { owner = o; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// no ambient-temperature slot among MaximUVSensor's PP_ indices (11 is PP_ROLL): nothing to write
	}
}
