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
		owner.algorithmInput[11] = event.values[0];
	}
}
