/*
 * Wraps an Android Sensor, copying its properties once at construction and mapping three raw
 * vendor type codes to the public TYPE_ constants. getType returns that mapped value, not the
 * platform code, and unrecognised sensors report TYPE_ALL.
 */
package com.samsung.android.sdk.sensorextension;

import android.hardware.Sensor;

public final class Ssensor {
	static final int TYPE_SAMSUNG_BASE	 = 65536;                          // 0x00010000
	/**
	 * Base plus 29, i.e. 65565 (0x0001001D).
	 */
	static final int TYPE_UV_RAW 	     = (TYPE_SAMSUNG_BASE + 29); 
	static final int TYPE_HRM_IR_RAW  	 = (TYPE_SAMSUNG_BASE + 35);           // 0x00010023
	static final int TYPE_HRM_RED_RAW 	 = (TYPE_SAMSUNG_BASE + 36);           // 0x00010024

	public static final int TYPE_ULTRA_VIOLET 	= 1;        
	public static final int TYPE_HRM_LED_IR 	= 2;
	public static final int TYPE_HRM_LED_RED 	= 3;
	public static final int TYPE_ALL 			= -1;
	
	/**
	 * Lookup for mapType: index 1 gives 1, indexes 2 and 3 give 0, and index 0 supplies -1 for
	 * anything out of range.
	 */
	private static final int[] modeTable = { -1, 1, 0, 0 };
	
	static final int MODE_NONE = 0;
	static final int MODE_ONE = 1;
	static final int MODE_MAX_INDEX = 3;
	static final int MODE_ALL_VALUE = -1;
	
	private Sensor sensor = null;

    private float power = 0;
	private float maxRange = 0;
	private float resolution = 0;
	private String vendor = null;
	private String name = null;
	private int fifoMaxEventCount = 0;
	private int minDelay = 0;
	private int type = TYPE_ALL;	
	private int version = 0;
	private int mappedType = TYPE_ALL;
	
	
	/**
	 * E.g. mapType(2) returns 0, while mapType(5) or mapType(-1) returns -1.
	 */
	static int mapType(int type)
	{
		if (type <= MODE_MAX_INDEX && type >= MODE_ONE)
			return Ssensor.modeTable[type];
		else
			return Ssensor.modeTable[MODE_NONE];
		
	}
	
    /**
     * s must be non-null, since every property is read from it here.
     */
    Ssensor(Sensor s) {
    	this.sensor = s;    	
    	this.name = sensor.getName();
    	this.vendor = sensor.getVendor();
    	this.version = sensor.getVersion();
    	this.maxRange = sensor.getMaximumRange();
    	this.resolution = sensor.getResolution();
    	this.power = sensor.getPower();
    	this.minDelay = sensor.getMinDelay();
    	this.fifoMaxEventCount = sensor.getFifoMaxEventCount();
    	this.type = sensor.getType();
    	
    	// For the raw UV type, the copied resolution, range, FIFO count and minimum delay are
    	// replaced with fixed values, so those getters no longer report the platform sensor's own
    	// figures.
    	switch (this.type) {
    	case Ssensor.TYPE_UV_RAW:
    		mappedType = TYPE_ULTRA_VIOLET;
    		this.resolution = 1.0f;
    		this.maxRange = 12.0f;
    		this.fifoMaxEventCount = 0;
    		this.minDelay = -1;
    		break;
    	case Ssensor.TYPE_HRM_IR_RAW:
    		mappedType = TYPE_HRM_LED_IR;
    		break;
    	case Ssensor.TYPE_HRM_RED_RAW:
    		mappedType = TYPE_HRM_LED_RED;
    		break;
    	default:
    		mappedType = TYPE_ALL;
    	}    	    	
    }
    
    public int getFifoMaxEventCount() {
    	return this.fifoMaxEventCount;
    }

    public float getMaxRange() {
    	return this.maxRange;
    }

    public int getMinDelay() {
    	return this.minDelay;
    }

    public String getName() {
    	return this.name;
    }

    public float getPower() {
    	return this.power;
    }

    public float getResolution() {
    	return this.resolution;
    }

    /**
     * Returns the mapped public type, not the platform type code.
     */
    public int getType() {
    	return this.mappedType;
    }

    public String getVendor() {
    	return this.vendor;
    }

    public int getVersion() {
    	return this.version;
    }
}
