/*
 * Handles a location fix from the SLocation callback, but only when the owner's measurementMode is
 * 5. It then stores latitude, longitude and the current date and time into the owner's algorithm
 * input and runs the algorithm.
 */
package com.samsung.android.sdk.sensorextension;

import android.location.Location;
import android.util.Log;

import com.samsung.location.SCurrentLocListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class LocationListener implements SCurrentLocListener
{
	
	final MaximUVSensor owner;
	
	LocationListener( MaximUVSensor o ) { owner = o; }

	@Override
	public void onCurrentLocation(Location location) {
		if(owner.measurementMode == 5) {
			owner.locationReady = true;
			owner.algorithmInput[MaximUVSensor.PP_LATITUDE] = (float) location.getLatitude();
		    owner.algorithmInput[MaximUVSensor.PP_LONGTITUDE] = (float) location.getLongitude();
		    Calendar now = Calendar.getInstance();
		    String currentDate = new SimpleDateFormat("yyMMdd").format(now.getTime());
		    String currentTime = new SimpleDateFormat("HHmmss").format(now.getTime());

		    // yyMMdd and HHmmss parse to at most six digits, so they fit exactly in a float; both
		    // use the default time zone.
		    owner.algorithmInput[12] = Integer.parseInt(currentDate);
		    owner.algorithmInput[13] = Integer.parseInt(currentTime);
		    owner.algorithmInput[MaximUVSensor.PP_ALREADY_HANDLED] = 0;
			owner.runAlgorithm( owner.algorithmInput, owner.algorithmOutput );
			Log.d( "UvSLocation", "SLocation fixed" );
		}
	}
}
