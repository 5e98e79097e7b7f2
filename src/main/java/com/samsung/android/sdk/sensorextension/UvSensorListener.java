/*
 * Turns each UV sensor event into algorithm input on the owner. For ordinary readings it also
 * builds a measurement, appends a copy to the owner's results and hands off according to the
 * owner's uvSensorModel. The first event's timestamp is kept as startTime. values[1] selects the
 * path: -2 and -3 mark side readings, non-negative values carry the driver temperature, and other
 * negative values are ignored.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

class UvSensorListener implements SensorEventListener {
	final MaximUVSensor owner;

	UvSensorListener( MaximUVSensor o ) { owner = o; }

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if( !owner.started ) { 
			owner.startTime = event.timestamp; 
			owner.started = true;
		}
		
	    // The lock is this listener, so it serialises only calls made through this instance.
	    synchronized (this) {
	    	if( event.values[1] == -2.0 ) {
	    		owner.algorithmInput[6] = event.values[0];
	    	}
	    	else if( event.values[1] == -3.0 ) {
	    		owner.algorithmInput[5] = event.values[0];
	    	}
	    	else if(event.values[1] >= 0.0) {
		    float uvLevel = event.values[0] * 2.0f;
		    float driverTemp = event.values[1]/16.0f;
		    // The raw value is in sixteenths and treated as signed above 127: 4000 gives 250,
		    // which maps to 250 - 256 = -6.
		    if(driverTemp > 127) driverTemp = (256-driverTemp) * (-1.0f);
		    owner.algorithmInput[0] = uvLevel;           // UV level
		    owner.algorithmInput[4] = driverTemp;         // Light sensor temperature
		    
		    // The post-increment makes the external read happen on the first reading and then on
		    // every 150th (counts 0, 150, 300).
		    if(owner.retryCount++ % 150 == 0)
		    	owner.algorithmInput[11] = owner.readExtTemperature(); // External temperature
		    
		    Calendar now = Calendar.getInstance();
		    String currentDate = new SimpleDateFormat("yyMMdd").format(now.getTime());
		    String currentTime = new SimpleDateFormat("HHmmss").format(now.getTime());

		    owner.algorithmInput[12] = Integer.parseInt(currentDate);
		    owner.algorithmInput[13] = Integer.parseInt(currentTime);
		    if(owner.passiveEnabled)
		    	owner.algorithmInput[8] = 1.0f;
		    else
		    	owner.algorithmInput[8] = 0.0f;
	        owner.resultData.locationReady = owner.locationReady;
		    owner.resultData.uv = (int)(owner.algorithmInput[0]);
		    
		    owner.fillMeasurement();
		    
		    owner.endTime = event.timestamp;
		    
		    owner.elapsedSeconds = owner.elapsedSecondsSinceLocation();
		    owner.measurement.elapsedSeconds = owner.elapsedSeconds;
		    owner.measurement.uv = owner.lastUv;
		    owner.results.add(new UvMeasurement(owner.measurement));
		    // Model values other than the three listed leave the measurement only appended.
		    if( owner.uvSensorModel == MaximUVSensor.MODEL_UV_SENSOR_NONE ) {
		    	owner.flushResults();
		    } else if( owner.uvSensorModel == MaximUVSensor.MODEL_UV_SENSOR_PRIME ) {
		    	owner.flushAndRecord();
		    } else if( owner.uvSensorModel == MaximUVSensor.MODEL_UV_SENSOR_MAX ) {
		    	owner.onSensorSampled( 0 );
		    }
		    // locationTime takes this sample's timestamp only after elapsedSecondsSinceLocation
		    // has run.
		    owner.locationTime = owner.endTime;
	    	}
	    }
	}  
}
