/*
 * Callback that receives one TriggerPayload per UV measurement result.
 */
package com.samsung.android.sdk.sensorextension;

interface TriggerCallback {
	void onTrigger(TriggerPayload payload);
}
