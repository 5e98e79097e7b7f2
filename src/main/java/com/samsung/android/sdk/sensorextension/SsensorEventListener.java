/*
 * Callback that receives one SsensorEvent per sensor change.
 */
package com.samsung.android.sdk.sensorextension;

public interface SsensorEventListener {
	void OnSensorChanged(SsensorEvent event);
}
