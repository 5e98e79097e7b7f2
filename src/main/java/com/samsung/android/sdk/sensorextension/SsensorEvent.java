package com.samsung.android.sdk.sensorextension;

import android.hardware.SensorEvent;

public class SsensorEvent {
	public int accuracy;
	public Ssensor sensor;
	public long timestamp;
	public float[] values;

	SsensorEvent(SensorEvent event) {
		this.sensor = new Ssensor(event.sensor);
		this.accuracy = event.accuracy;
		this.timestamp = event.timestamp;
		this.values = event.values.clone();
	}

	// A UV result: UV index, minimum UV, levels 7 and 8, seconds measured, clock time (hhmmss.sss), location ready (1/0)
	SsensorEvent(Ssensor sensor, TriggerPayload payload) {
		this.sensor = sensor;
		this.accuracy = SsensorManager.SENSOR_STATUS_ACCURACY_HIGH;
		this.timestamp = payload.timestamp;
		this.values = new float[] { payload.uvValue, payload.minUv, payload.level7, payload.level8,
				payload.elapsedSeconds, payload.clockTime, payload.locationReady ? 1 : 0 };
	}
}
