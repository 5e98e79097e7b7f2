/*
 * Drives one UV measurement session. register resets state, starts the native algorithm,
 * subscribes the UV and pressure sensors (plus rotation for the PRIME and MAX models) and requests
 * a one-shot current location through SLocationManager. The listeners are built in the constructor
 * with a reference to this object; package-private members such as results, algorithmInput,
 * startTime, endTime and onSensorSampled are the state they share with it. onSensorSampled
 * chooses, in a fixed priority, between an algorithm result, a low-UV estimate and a timeout
 * payload sent through the TriggerCallback, and the measured flag limits that to one report per
 * register call. unregister releases sensors, location and the native algorithm, then clears the
 * working arrays.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;

import com.samsung.location.SCurrentLocListener;
import com.samsung.location.SLocationManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Vector;

class MaximUVSensor {
	static final String LIB_VERSION = "v2.2(1.7C)";
	static final String LOG_TAG 	= "UvSLocation"; 	
	/**
	 * Two sysfs paths for the external thermistor; detectThermistorPath tries the platform path
	 * first, then the class path.
	 */
	private static final String CLASS_THERMISTOR_PATH	   = "/sys/class/sec/sec-thermistor/temperature";
	private static final String PLATFORM_THERMISTOR_PATH   = "/sys/devices/platform/sec-thermistor/temperature";
	// Indices into the algorithm input array
	private static final int PP_ZERO_TIME 		= 0;
	static final int PP_LATITUDE 		= 1;
	static final int PP_LONGTITUDE 		= 2;
	static final int PP_ALTITUDE 		= 3;
	private static final int PP_GPS_LONGTITUDE 	= 4;
	private static final int PP_GPS_ALTITUDE 	= 5;
	private static final int PP_HEADING 		= 6;
	private static final int PP_VELOCITY 		= 7;
	private static final int PP_VEL_Y 			= 8;
	private static final int PP_QUALITY 		= 9;
	static final int PP_ALREADY_HANDLED = 10;
	static final int PP_ROLL 			= 11;
	static final int PP_YAW 			= 12;
	static final int PP_PITCH 			= 13;
	private static final int PP_MAX 			= 14;
	// Indices into the algorithm output array
	private static final int OO_LEVEL_0 	= 0;
	private static final int OO_ICUBE_UV 	= 1;
	private static final int OO_LEVEL_2 	= 2;
	private static final int OO_LEVEL_3 	= 3;
	private static final int OO_LEVEL_4 	= 4;
	private static final int OO_LEVEL_5 	= 5;
	private static final int OO_LEVEL_6 	= 6;
	private static final int OO_LEVEL_7 	= 7;
	private static final int OO_LEVEL_8 	= 8;
	private static final int OO_LEVEL_9 	= 9;
	private static final int OO_LEVEL_10 	= 10;
	private static final int OO_LEVEL_11 	= 11;
	private static final int OO_LEVEL_12 	= 12;
	private static final int MM_MAX 		= 13;
	
	private static final int ERROR_INVALID = -2;
	private static final int ERROR_FAILED = -3;
	
	/**
	 * Values of uvSensorModel; rotation is registered for PRIME and MAX but not NONE, and only
	 * PRIME zeroes minUvTable on register.
	 */
	static final int MODEL_UV_SENSOR_NONE	= 0;
	static final int MODEL_UV_SENSOR_PRIME	= 1;
	static final int MODEL_UV_SENSOR_MAX	= 2;
	
	private static final int THERMISTOR_PLATFORM	= 0;
	private static final int THERMISTOR_CLASS		= 1;
	private static final int THERMISTOR_NONE		= 2;
	
	// Indices into the 4x4 minimum UV tables
	private static final int ROW_0 		= 0;
	private static final int ROW_1 		= 1;
	private static final int ROW_2 		= 2;
	private static final int ROW_3 		= 3;
	private static final int ROW_MAX 	= 4;
	private static final int COLUMN_0 	= 0;
	private static final int COLUMN_1 	= 1;
	private static final int COLUMN_2 	= 2;
	private static final int COLUMN_3 	= 3;
	private static final int COLUMN_MAX = 4;
	
	/**
	 * Static, so shared by all instances; refreshed from SsensorExtension on each register and
	 * checked before the native start and stop calls.
	 */
	private static boolean jniLoaded = false;	
	SsensorExtension extension;

	private Context context = null;
	private SensorManager sensorManager = null;
	private Sensor uvSensor = null;
	/**
	 * Reads the PP_-indexed input array and writes the OO_-indexed output array; callers then read
	 * OO_ICUBE_UV, OO_LEVEL_7 and OO_LEVEL_8.
	 */
	public native void runAlgorithm(float[] input, float[] output);
	private native void startAlgorithm(int mode, String path);
	private native void stopAlgorithm();
	private Sensor pressureSensor = null;
	private Sensor rotationSensor = null;
	
	/**
	 * One payload object reused for every callback in a session; register replaces it, so repeated
	 * triggers within a session deliver the same instance.
	 */
	TriggerPayload resultData = null;
	private int sensorType = 0;
	private int sensorMode = 0;
	private SLocationManager locationManager = null;
	float[] algorithmInput = new float[PP_MAX];
	float[] algorithmOutput = new float[MM_MAX];
	boolean passiveEnabled = false;;
	int measurementMode = 5;
	
	boolean locationReady = false;
	float lastUv = 0 ;
	float elapsedSeconds = 0;
	/**
	 * Measurement window bounds in milliseconds, set by register.
	 */
	private int minWindowTime = 0;	
	private int maxWindowTime = 0;

	/**
	 * Sensor times in nanoseconds: window checks divide their difference by 1,000,000 to get
	 * milliseconds, and elapsed-second fields divide by 1e9.
	 */
	long startTime = 0;
	long endTime = 0;
	long locationTime = 0;
	
	Vector results = null;
	UvMeasurement measurement = null;
	private TriggerCallback callback = null;
	
	private int locationRequestId = -1;
	
	boolean started = false;
	int uvSensorModel = MODEL_UV_SENSOR_MAX;

	/**
	 * Set once a result, low-UV estimate or timeout has been reported from onSensorSampled; only
	 * register clears it, and while set it blocks further reports from there.
	 */
	private boolean measured = false;
	int retryCount = 0;
	
	public SensorEventListener uvListener;
	public SensorEventListener pressureListener;
	public SensorEventListener ambientListener;
	public SensorEventListener rotationListener;
	public SCurrentLocListener locationCallback;
	
	private int thermistorMode = THERMISTOR_NONE;

	OrientationError orientationError = null;
	float[] aggregateValues = new float[4];
	/**
	 * Per-threshold bookkeeping with four rows: register sets thresholds to 5, 10, 15 and 20, and
	 * windows to 1000, 3000, 3000 and 5000.
	 */
	boolean[] thresholdReached = new boolean[4];
	int[] sampleCounts = new int[4];	
	float[] thresholds = new float[4];
	float[] windows = new float[4];
	
	/**
	 * Indexed [row][column]; each cell keeps the largest uvValue seen under that column's
	 * condition, and minUvTimes holds the elapsed seconds when it was stored.
	 */
	private float[][] minUvTable = new float[4][4];
	private float[][] minUvTimes = new float[4][4];
	private boolean lowUvFlag = false;
	
	/**
	 * The listeners receive this instance before initSensors runs; the thermistor path is probed
	 * once here and never again.
	 */
	public MaximUVSensor(Context context, int sensorType){
		 uvListener = new UvSensorListener(this);
	     pressureListener = new PressureListener(this);
	     ambientListener  = new AmbientSensorListener(this);
		 rotationListener = new RotationSensorListener(this);		
		 locationCallback = new LocationListener(this);
		 
		 this.context = context;
		 this.sensorType = sensorType;
		 initSensors();
		 detectThermistorPath();
	}

	/**
	 * Copies the sensor-derived slots of buffered entry i into the input array. Latitude,
	 * longitude, altitude and PP_ALREADY_HANDLED are left as they are, so the position from
	 * setLocation carries into every run, and an entry that is not a UvMeasurement leaves the
	 * array unchanged.
	 */
	private void loadInputFromResult(int i) {
		Object entry = results.get(i);
		if (entry instanceof UvMeasurement) {
			algorithmInput[PP_ZERO_TIME] =  ((UvMeasurement)entry).uvRaw;
			algorithmInput[PP_GPS_LONGTITUDE] = ((UvMeasurement)entry).gpsLongitude;
			algorithmInput[PP_GPS_ALTITUDE] = ((UvMeasurement)entry).gpsAltitude;
			algorithmInput[PP_HEADING] = ((UvMeasurement)entry).heading;
			algorithmInput[PP_VELOCITY] = ((UvMeasurement)entry).velocity;
			algorithmInput[PP_VEL_Y] = ((UvMeasurement)entry).velY;
			algorithmInput[PP_QUALITY] = ((UvMeasurement)entry).quality;
			algorithmInput[PP_YAW] = ((UvMeasurement)entry).yaw;
			algorithmInput[PP_PITCH] = ((UvMeasurement)entry).pitch;
			algorithmInput[PP_ROLL] = ((UvMeasurement)entry).roll;
		}
	}
	
	/**
	 * Opening a file is enough to select it; the reader is closed at once and nothing is read, and
	 * the mode falls back to THERMISTOR_NONE when neither path opens.
	 */
	private void detectThermistorPath() {
		try
	    {
			BufferedReader reader = new BufferedReader(new FileReader(PLATFORM_THERMISTOR_PATH));
	    	
			thermistorMode = THERMISTOR_PLATFORM;
			reader.close();
	    }
	    catch (Exception e)
	    {
				thermistorMode = THERMISTOR_NONE;
	    }
		
	    if (thermistorMode == THERMISTOR_NONE) 
	    {	    	
	        BufferedReader reader = null;
	    	try {
	    		reader = new BufferedReader(new FileReader(CLASS_THERMISTOR_PATH));
	    		thermistorMode = THERMISTOR_CLASS;
	    		reader.close();
	    	} catch (Exception e)
	    	{
	    		thermistorMode = THERMISTOR_NONE;	    		
	    		if (reader != null)
	    			try {
	    				reader.close();	    				
	    			} catch (IOException closeError)	    			
	    			{
	    				closeError.printStackTrace();	    			
	    			} 
	    		 
	    	}
	    };		
	}
	
	/**
	 * Report order: a reached threshold for this index waits for more than windows[COLUMN_1]
	 * samples (over 3000). Otherwise the checks are low UV inside the window, then a ready
	 * location inside the window, then a timeout, and all but the timeout need the native library.
	 */
	final void onSensorSampled(int idx) {
		
    	if (thresholdReached[idx])
    	{	
	    	if (jniLoaded && !measured) {	    	
	    		if (sampleCounts[idx] > windows[COLUMN_1])
	    		{
	    			publishSingleResult();
	    		}	    			
			}	    	
    	} 
    	else        	
    	if (isLowUvInWindow() && jniLoaded && !measured) {                
			publishLowUvResult();
		}	    	
    	else if (isLocationUsable() && jniLoaded && !measured) {
			publishSingleResult();			
		}
        else if (isTimedOut() && !measured) {
        	
        	// Timeout report: -1 in both UV fields marks that no value was computed, and unlike
        	// the other branches this one runs without the native library.
        	resultData.uvValue = -1;
        	resultData.minUv = -1;
        	resultData.locationReady = this.locationReady;
            resultData.timestamp = System.currentTimeMillis();
            callback.onTrigger(resultData);
            measured = true;
        	
            Log.d(LOG_TAG, "onMaximUVSensorChanged!! - timeout");
    	}				
	}
	
	/**
	 * Reads one integer line in tenths of a degree, e.g. "253" gives 25.3; returns 0 when no
	 * thermistor path was found or the read or parse fails, including an empty file where readLine
	 * returns null.
	 */
	final float readExtTemperature() {
		
		String temperatureFile;
        BufferedReader inBuffer = null;
        float temp = 0;
        
        if (thermistorMode == THERMISTOR_PLATFORM) 
        	temperatureFile = PLATFORM_THERMISTOR_PATH;
        else 
        if (thermistorMode == THERMISTOR_CLASS) 
        	temperatureFile = CLASS_THERMISTOR_PATH;
        else 
        {  
    		return temp;
        }
        
        try {
        	inBuffer = new BufferedReader(new FileReader(temperatureFile)); 
        	temp = Integer.parseInt(inBuffer.readLine()) / (float) 10;
        	inBuffer.close();

        	return temp;
        }
        catch (IOException readError)
        {
        	Log.e(LOG_TAG, "Ext Temperature read error");
        	if (inBuffer != null) try {
        		inBuffer.close();        		
        	}
        	catch (IOException closeError)
        	{
        		readError.printStackTrace();
        	}
        } catch (NumberFormatException parseError)
        {
        	Log.e(LOG_TAG, "Ext Temperature read error");        	
        	if (inBuffer != null) try {
        		inBuffer.close();
        	}  catch (IOException closeError)
        	{
        		closeError.printStackTrace();
        	}
        }
        
    	return 0;
    
	}
	
	private void initSensors() {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        uvSensor = sensorManager.getDefaultSensor(sensorType);
        pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // getSystemService yields null for an unknown service name; register, unregister and
        // isPassiveLocationSupported each test locationManager for null.
        locationManager = (SLocationManager) context.getSystemService("sec_location");// get SLocationManager from context.
        if (results == null) 
        	results = new Vector();

        if (measurement == null)
        	measurement = new UvMeasurement();

        Log.e(LOG_TAG, "UV library is initialized("+LIB_VERSION+")");
        
	}
	
	/**
	 * Called from unregister; clearing locationReady keeps isLocationUsable false until
	 * setLocation runs again.
	 */
	private void resetBuffers() {		
        locationReady = false;
        		        
        for (int i=0; i < algorithmInput.length; i++)
        	algorithmInput[i] = 0;
        
        for (int i=0; i < algorithmOutput.length; i++)
        	algorithmOutput[i] = 0;        
	}
	
	/**
	 * Largest uvRaw among the buffered entries, 0 for an empty buffer, so an empty buffer counts
	 * as low UV; every entry must be a UvMeasurement or the cast throws.
	 */
	private int maxUvValue() {		
		int sz = results.size();
		int val = 0;
				
		for (int i=0;i<sz;i++)
			val = ((UvMeasurement) results.get(i)).uvRaw > val ? ((UvMeasurement) results.get(i)).uvRaw : val;
		
		return val;		
	}
			
	private boolean isLowUv() {
		return maxUvValue() < 300;
	}
				
	/**
	 * Strict bounds: with a window of 1000 to 5000, an elapsed 2,500,000,000 ns becomes 2500 ms
	 * and passes, while exactly 5000 ms fails.
	 */
	private boolean isMeasurementTimeValid() {		
		int timeElapsed = (int)( (endTime - startTime) / 1000000);	// nano to milliseconds
		boolean rc = false;		
		
		if (timeElapsed > minWindowTime && timeElapsed < maxWindowTime) {
			Log.d(LOG_TAG,"Success UV measurement time.");
			rc = true;
		}
		return rc;	
	}

	private boolean isLocationReady() {
		return locationReady;
	}
	
	private boolean isLowUvInWindow() {
		return isMeasurementTimeValid() && isLowUv();
	}
	
	private boolean isLocationUsable() {
		return isMeasurementTimeValid() && isLocationReady();
	}

	/**
	 * Times out only without a location; once location is ready, time past maxWindowTime fails
	 * isLocationUsable and does not trigger this either.
	 */
	private boolean isTimedOut() {
		int timeElapsed = (int) ((endTime - startTime) / 1000000);
		return timeElapsed > maxWindowTime && !locationReady;
	}
	
	/**
	 * Copies the current input array into the reused measurement; uvRaw, velY and quality are
	 * truncated to int.
	 */
	final void fillMeasurement() {
		
		measurement.uvRaw = (int) algorithmInput[PP_ZERO_TIME];
        measurement.latitude = algorithmInput[PP_LATITUDE];
        measurement.longitude = algorithmInput[PP_LONGTITUDE];
        measurement.altitude = algorithmInput[PP_ALTITUDE];
        measurement.gpsLongitude = algorithmInput[PP_GPS_LONGTITUDE];
        measurement.gpsAltitude = algorithmInput[PP_GPS_ALTITUDE];
        measurement.heading = algorithmInput[PP_HEADING];
        measurement.velocity = algorithmInput[PP_VELOCITY];
        measurement.velY = (int) algorithmInput[PP_VEL_Y];
        measurement.quality = (int) algorithmInput[PP_QUALITY];
        measurement.yaw = algorithmInput[PP_YAW];
        measurement.pitch = algorithmInput[PP_PITCH];
        measurement.roll = algorithmInput[PP_ROLL];
																		
	}
	
	/**
	 * Seconds from the location fix to the last sample, 0 while locationTime is unset.
	 */
	final float elapsedSecondsSinceLocation()  {
		return (locationTime != 0) ?
				(endTime - locationTime) / (float) 1000000000 : 0;		
	}
		
	/**
	 * With a location, this runs the native algorithm over every buffered entry and keeps the
	 * highest OO_ICUBE_UV in minUv, together with that run's clock and elapsed time. It then
	 * reports the last run's outputs and empties the buffer. Without a location it reports only
	 * the locationReady flag and keeps the buffer, and it never sets measured.
	 */
	private void publishBatchResults() {
		 
        if (locationReady) {
        	
            for (int i=0; i < results.size(); i++) {            	
            	loadInputFromResult(i);
            	algorithmInput[PP_ALREADY_HANDLED] = 0f;
                runAlgorithm(algorithmInput, algorithmOutput);
                
                elapsedSeconds = elapsedSecondsSinceLocation();
                
               	// Ties also update, so the clock time moves to the latest run that matches the
               	// current highest value.
               	if ( resultData.minUv <= algorithmOutput[OO_ICUBE_UV] )
	            {                   	
	                Calendar calendar = Calendar.getInstance();
	                // Clock as an HHMMSS number plus milliseconds as a fraction, e.g. 14:05:09.250
	                // gives 140509.25.
	                resultData.clockTime = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
	                resultData.clockTime += calendar.get(Calendar.MILLISECOND) * 0.001f;
					resultData.elapsedSeconds = (endTime - startTime) / 1000000000f;
					
					resultData.minUv = algorithmOutput[OO_ICUBE_UV];
	            }   
            }        	            
            
            resultData.locationReady = this.locationReady;
            resultData.uvValue = algorithmOutput[OO_ICUBE_UV];
            resultData.level7 = algorithmOutput[OO_LEVEL_7];
            resultData.level8 = algorithmOutput[OO_LEVEL_8];            
            callback.onTrigger(resultData);
            results.clear();
            
        } else {        	
            resultData.locationReady = this.locationReady;
            callback.onTrigger(resultData);
        }		
	}

	/**
	 * Publishes the buffered results without touching the min-UV table.
	 */
	final void flushResults() {		
		publishBatchResults();
	}
		
	/**
	 * Columns 0 and 1 update while the row's sample count is under windows[j] (1000 or 3000),
	 * column 2 while elapsed time is under 3000 ms, and column 3 always; each keeps the larger
	 * value.
	 */
	private void recordMinUv() {		
		for (int i=0; i < thresholdReached.length; i++)
			for (int j=COLUMN_0; j < COLUMN_2; j++)
				if (sampleCounts[i] < windows[j] && minUvTable[i][j] < resultData.uvValue)	{
					minUvTable[i][j] = resultData.uvValue;
				    minUvTimes[i][j] = (endTime - startTime) / 1000000000f;
				}
		for (int i=0; i < thresholdReached.length; i++) {
			if ( (int)((endTime - startTime)/1000000)  < windows[COLUMN_2] && minUvTable[i][COLUMN_2] < resultData.uvValue) {
				minUvTable[i][COLUMN_2] = resultData.uvValue;
				minUvTimes[i][COLUMN_2] = (endTime - startTime) / 1000000000f;
			}						        	
		}
		
		for (int i=0; i < thresholdReached.length; i++) {
			if (minUvTable[i][COLUMN_3] < resultData.uvValue)	{
				minUvTable[i][COLUMN_3] = resultData.uvValue;
				minUvTimes[i][COLUMN_3] = (endTime - startTime) / 1000000000f;
			}			
		}						
	}
	
	/**
	 * Publishes first, so recordMinUv compares against the uvValue just reported.
	 */
	final void flushAndRecord() {		
		publishBatchResults();
		recordMinUv();		
	}

	/**
	 * Same per-entry loop as publishBatchResults but with no location check. It also stamps
	 * timestamp on each new high and sets measured so no further report follows, and it leaves the
	 * buffer filled.
	 */
	private void publishSingleResult() {
		
		for (int i=0; i < results.size(); i++) {
        	loadInputFromResult(i);
        	algorithmInput[PP_ALREADY_HANDLED] = 0f;
            runAlgorithm(algorithmInput, algorithmOutput);
            
           	if ( resultData.minUv <= algorithmOutput[OO_ICUBE_UV] )
            {                   	
                Calendar calendar = Calendar.getInstance();
                resultData.clockTime = calendar.get(Calendar.HOUR_OF_DAY) * 10000 + calendar.get(Calendar.MINUTE) * 100 + calendar.get(Calendar.SECOND);
                resultData.clockTime += calendar.get(Calendar.MILLISECOND) * 0.001f;
				resultData.elapsedSeconds = (endTime - startTime) / 1000000000f;

				resultData.minUv = algorithmOutput[OO_ICUBE_UV];				
				resultData.timestamp = System.currentTimeMillis();
            }
        }
        // With an empty buffer these are the outputs of the last earlier run, or zeros after
        // resetBuffers.
        resultData.uvValue = algorithmOutput[OO_ICUBE_UV];
        resultData.locationReady = this.locationReady;
        resultData.level7 = algorithmOutput[OO_LEVEL_7];
        resultData.level8 = algorithmOutput[OO_LEVEL_8];

        
        callback.onTrigger(resultData);
        
        measured = true;        
        Log.d(LOG_TAG, "onMaximUVSensorChanged!!");
	}
	
	private void publishLowUvResult() {
		
		int max = maxUvValue();
		
		resultData.locationReady = this.locationReady;
        // Scales the largest raw reading linearly so the low-UV limit of 300 maps to 0.5, e.g. a
        // maximum of 150 gives 0.25.
        resultData.minUv = (float) (max*(0.5/300));
        resultData.timestamp = System.currentTimeMillis();
        callback.onTrigger(resultData);
        
        measured = true;
        Log.d(LOG_TAG, "onMaximUVSensorChanged!!-LowCondition");
	}
	
	public Sensor getSensor() {
        return uvSensor;
	}
    
    /*
     * User called API 
     */
    public void setSensorMode(int sensorMode) {
        this.sensorMode = sensorMode;
    }
    
    /**
     * Marks location ready and stores the position in the input slots that loadInputFromResult
     * leaves alone; the code argument is not read.
     */
    public void setLocation(Location location, int code) {
    	locationReady = true;
    	algorithmInput[PP_LATITUDE] = (float) location.getLatitude();
    	algorithmInput[PP_LONGTITUDE] = (float) location.getLongitude();
    }
    
    public int getSensorMode() {
        return this.sensorMode;
    }
    
    public void setSensorType(int uvSensorModel) {
    	this.uvSensorModel = uvSensorModel;
    }
	
    /**
     * Writes the quality slot directly; loadInputFromResult overwrites it with each buffered
     * entry's quality before every algorithm run.
     */
    public void enableLowUvFlag() {		
		algorithmInput[PP_QUALITY] = (float) 1.0;
	}

	public void setMeasurementMode(int measurementMode) {
		this.measurementMode = measurementMode;		
	}

	public boolean isPassiveLocationSupported() {
		if (locationManager != null)
			return locationManager.checkPassiveLocation();
		
		Log.d(LOG_TAG, "SLocation is not Supported");
		return false;
	}

	public void setPassiveEnabled(boolean passiveEnabled) {
		if (passiveEnabled)
		this.passiveEnabled = true;
		else
			this.passiveEnabled = false;
}
    
    /**
     * Returns true only when the UV and pressure listeners register and the location request gets
     * a non-negative id; after a false return, any listener already registered stays registered
     * until unregister. The window arguments are milliseconds, compared strictly against elapsed
     * time.
     */
    public boolean register(TriggerCallback eventListener, int window, int windowEnd) {
    	
		boolean rc = false;
		this.measured = false;
		this.retryCount = 0;
		
		Log.d(LOG_TAG, String.format("MaximUV register lib[%d,%d]",  uvSensorModel, measurementMode));
		
		minWindowTime = window;
		maxWindowTime = windowEnd;
		
		callback = eventListener;
		resultData = new TriggerPayload();
		
		started = false;
		
		for (int i=0;i < this.thresholdReached.length;i++) {
				thresholdReached[i] = false;
				sampleCounts[i] = 0;
				// Thresholds 5, 10, 15 and 20 for rows 0 to 3.
				thresholds[i] = (i+1)*5;
		}
				
		lowUvFlag = false;
		
		windows[COLUMN_0] = 1000;
		windows[COLUMN_1] = 3000;
		windows[COLUMN_2] = 3000;
		windows[COLUMN_3] = 5000;        	
        
        // Only the PRIME model zeroes the table here, so for other models the values carry over
        // from earlier sessions.
        if (uvSensorModel == MODEL_UV_SENSOR_PRIME)  // UV Prime
			for (int i=0; i < minUvTable.length; i++)
				for (int j=0; j < minUvTable[i].length; j++)
					minUvTable[i][j] = 0;
        			
    	extension = new SsensorExtension();    
		String uvLibraryPath = extension.getUvAppCachePath();		
		jniLoaded = extension.getJNIloaded();		
						
		// Without the library, register still subscribes the sensors, but onSensorSampled can then
		// report only timeouts.
		if(jniLoaded) {        			
			startAlgorithm(sensorMode, uvLibraryPath);
    	} else	
    		Log.e(LOG_TAG,"JNI not loaded calling startAlgorithm failed");
					
		if (!sensorManager.registerListener(uvListener, uvSensor, SensorManager.SENSOR_DELAY_NORMAL)) { 
			Log.e(LOG_TAG, "UV Sensor Register Fail!!");					
        } else {
        	if (!sensorManager.registerListener(pressureListener, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL)) {        		
		    	Log.e(LOG_TAG, "Pressure Sensor Register Fail!!");		    	
        	} else {        		        	        		
        		 if (this.uvSensorModel== MODEL_UV_SENSOR_MAX || this.uvSensorModel == MODEL_UV_SENSOR_PRIME) {        			 
        			 orientationError = new OrientationError(); 
        			 // Rotation uses the faster game rate; its registration result is not checked,
        			 // so it does not affect the return value.
        			 sensorManager.registerListener(rotationListener, rotationSensor, SensorManager.SENSOR_DELAY_GAME);
				}    	
        		        		
        		// Timers, buffer and measurement are reset only on this path, after both main
        		// sensors registered.
        		elapsedSeconds = 0;
        		startTime = 0;
        		endTime = 0;
        		locationTime = 0;
        		
        		if (results == null) {
        			results = new Vector();        				
        		} else
        			results.clear();	
        		
        		lastUv = 0;
        		
        		if (measurement == null)
        			measurement = new UvMeasurement();
        		else
        			measurement.reset();
        		        		 
                // Without SLocationManager this yields -1, so register returns false even though
                // the sensors are already registered.
                int requestId = locationManager != null ? locationManager.requestCurrentLocation(locationCallback) : -1;
                if (requestId < 0) {
                    Log.d(LOG_TAG, "fail to register requestCurrentLocation : " + requestId);
                } else {
                	locationRequestId = requestId; 
	        		rc = true;
	    		}
        	}				
        }
			
        return rc;             
    }
    
    /**
     * Releases sensors, the pending location request and the native algorithm, then clears the
     * working arrays; the callback argument is not used.
     */
    public void unregister(TriggerCallback eventListener) {
    	        
		if (sensorManager   != null) {
			sensorManager.unregisterListener(uvListener);
			sensorManager.unregisterListener(pressureListener);			
			
		    if (this.uvSensorModel == MODEL_UV_SENSOR_MAX || this.uvSensorModel == MODEL_UV_SENSOR_PRIME) 
		        sensorManager.unregisterListener(rotationListener);						          
        }
		
		if (locationManager != null) {
			// Uses the id saved by the last successful register, or -1 if none succeeded.
			locationManager.removeCurrentLocation(this.locationRequestId, this.locationCallback);						
		}
		
		if (jniLoaded){
			stopAlgorithm();			
		} else
			Log.e(LOG_TAG,"JNI not loaded calling stopAlgorithm failed");
			
		resetBuffers();		
    }
}
