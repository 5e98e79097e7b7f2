/*
 * Copies pressure sensor readings into the owner: the first value goes into lastUv, and the
 * second, divided by 1000, into the altitude slot of the algorithm input.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

class PressureListener implements SensorEventListener {
	final MaximUVSensor owner;

	PressureListener( MaximUVSensor o ) { owner = o; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		owner.lastUv = event.values[0];
		// Events with a single value leave the previous altitude in place; for example 1500
		// becomes 1.5.
		if(event.values.length >= 2)
			 owner.algorithmInput[MaximUVSensor.PP_ALTITUDE] = event.values[1]/1000.0f;
		else
			Log.e("UvSLocation", "Pressure Sensor has not Altitude info.....");
	}
}
