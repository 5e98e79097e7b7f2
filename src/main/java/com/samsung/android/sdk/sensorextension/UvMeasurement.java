/*
 * A mutable holder for a UV sample. The copy constructor copies every field, and reset sets every
 * field to zero so one instance can be reused.
 */
package com.samsung.android.sdk.sensorextension;

// One UV sample with the algorithm inputs it was taken with
class UvMeasurement {
	int uvRaw, velY, quality;
	float latitude, longitude, altitude, gpsLongitude, gpsAltitude, heading, velocity, yaw, pitch, roll, elapsedSeconds, uv;

	UvMeasurement() { }

	UvMeasurement(UvMeasurement m) {
		uvRaw = m.uvRaw; velY = m.velY; quality = m.quality;
		latitude = m.latitude; longitude = m.longitude; altitude = m.altitude;
		gpsLongitude = m.gpsLongitude; gpsAltitude = m.gpsAltitude; heading = m.heading; velocity = m.velocity;
		yaw = m.yaw; pitch = m.pitch; roll = m.roll; elapsedSeconds = m.elapsedSeconds; uv = m.uv;
	}

	/**
	 * A new field must be added here and in the copy constructor, or reused and copied samples
	 * will carry stale values.
	 */
	void reset() {
		uvRaw = velY = quality = 0;
		latitude = longitude = altitude = gpsLongitude = gpsAltitude = heading = velocity = 0;
		yaw = pitch = roll = elapsedSeconds = uv = 0;
	}
}
