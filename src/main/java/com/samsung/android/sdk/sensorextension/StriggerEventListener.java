/*
 * Callback interface: implementers receive each SsensorEvent through onTrigger.
 */
package com.samsung.android.sdk.sensorextension;

public interface StriggerEventListener {
	void onTrigger(SsensorEvent event);
}
