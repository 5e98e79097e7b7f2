package com.samsung.android.sdk.sensorextension;

// One UV measurement result as MaximUVSensor hands it to its callback
class TriggerPayload {
	float uvValue = 0;
	float minUv = 0;
	int uv = 0;
	float level7 = 0;
	float level8 = 0;
	float clockTime = 0;
	float elapsedSeconds = 0;
	long timestamp = 0;
	boolean locationReady = false;
}
