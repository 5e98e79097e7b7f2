/*
 * Measures how far the pitch of a device orientation is from a target pitch, reusing buffers
 * allocated once in the constructor.
 */
package com.samsung.android.sdk.sensorextension;

class OrientationError {
	static final String TAG = "UvSLocation";
	private AttitudeMath attitude = null;
	private float lastError = 0;
	private float[] reference = null;
	private float[] quaternion = null;
	private float[] euler = null;
    public OrientationError() {
		attitude = new AttitudeMath();
		reference = new float[3];
		quaternion = new float[4];
		euler = new float[3];
	}
	public float computeError( float[] base, float[] target ) {
		for ( int i = 0; i < base.length; i++ ) 
			quaternion[i] = base[i];
		// A three-element base is taken as the vector part of a unit quaternion, and w is rebuilt
		// as non-negative; a base longer than four elements overflows quaternion.
		if(base.length == 3)
		quaternion[3] = (float) Math.sqrt((1-quaternion[0]*quaternion[0]-quaternion[1]*quaternion[1]-quaternion[2]*quaternion[2]));
		reference[0] = 0;
		reference[1] = target[1];
		reference[2] = target[0];
		attitude.quaternionToEuler( euler, quaternion );
		// Only target[1] is compared; base {0, 0, 0} gives pitch -90, so target[1] = -80 yields an
		// error of 10.
		lastError = Math.abs(euler[1] - reference[1]);

		return lastError;
	}
}
