/*
 * Wraps the platform SensorManager so that the extension's three feature types (UV and two
 * heart-rate LED types) appear as Ssensor objects. The constructor needs an already initialized
 * SsensorExtension, and it builds the list of present sensors once. For UV it uses a MaximUVSensor
 * helper when the UV sensor's vendor matches. Each client listener is wrapped in a ListenerAdapter
 * stored in one of two Hashtables keyed by that client listener, so cancelling or unregistering
 * finds the same adapter again. registerListener() only ever registers the two heart-rate types.
 * requestTriggerSensor() serves UV either through the helper or through a plain listener, and the
 * adapter cancels the request after its first delivery.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

public class SsensorManager {

    public static final int SENSOR_STATUS_ACCURACY_HIGH = 3;
    public static final int SENSOR_STATUS_ACCURACY_LOW = 1;
    public static final int SENSOR_STATUS_ACCURACY_MID = 2;
    public static final int SENSOR_STATUS_UNRELIABLE = 0;
    private static final String VENDOR_NAME_MAXIM = "MAXIM";
    private static final String TAG = "SensorExtension";
    private SensorManager sensorManager = null;
    private SsensorExtension extension = null;
    /**
     * Filled only in the constructor. getSensorList(TYPE_ALL) hands out this same list object,
     * while filtered results are unmodifiable copies.
     */
    private ArrayList sensors = new ArrayList();
    /**
     * Maps each client listener to its single ListenerAdapter, which is reused across repeated
     * registrations of that listener.
     */
    private final Hashtable triggerListeners = new Hashtable();
    private final Hashtable eventListeners = new Hashtable();
    private Sensor uvSensor = null;
    private MaximUVSensor uvSensorHelper;
    private Context context;

    /**
     * True only when the UV feature is enabled and the default UV raw sensor's vendor contains
     * VENDOR_NAME_MAXIM, ignoring case; it routes UV requests through uvSensorHelper.
     */
    private boolean uvVendorMaxim = false;

    /**
     * Validates its inputs in this order: null context, failed service lookup, null extension,
     * extension not initialized. The first check that fails throws.
     */
    public SsensorManager(Context context, SsensorExtension extension) {

        if (context == null) {
            throw new IllegalArgumentException(TAG + " : passed parameter context should not Null");
        }
        try {
           sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        } catch(IllegalStateException e) {
           throw new IllegalArgumentException(TAG + " : passed context is Invalid.");
        }

        if(extension == null) {
           throw new IllegalArgumentException(TAG + " : passed parameter ssensorextension should not Null");
        }
        this.extension = extension;
        if(this.extension.isInitialized() != true) {
           throw new IllegalStateException(TAG + " : passed parameter ssensorextension was not initialized.");
        }
        this.context = context;

        // The helper is created only when the extension reports the UV feature. Otherwise
        // uvSensorHelper stays null and uvVendorMaxim stays false, so the helper paths are never
        // taken.
        if(this.extension.isFeatureEnabled(SsensorExtension.TYPE_ULTRA_VIOLET) == true) {
            uvSensorHelper = new MaximUVSensor(this.context,Ssensor.TYPE_UV_RAW);
            uvSensor = sensorManager.getDefaultSensor(Ssensor.TYPE_UV_RAW);
            if (uvSensor != null) {
                uvVendorMaxim = uvSensor.getVendor().toLowerCase().contains(VENDOR_NAME_MAXIM.toLowerCase());
            }
        }

        // Walks feature types 1 to 3. For UV with a matching vendor it goes through
        // getDefaultSensor(), which also sends the survey broadcast; other types wrap the platform
        // sensor directly. Missing sensors are skipped, so the list ends up with 0 to 3 entries.
        for (int tp = SsensorExtension.TYPE_ULTRA_VIOLET; tp <= SsensorExtension.MAX_FEATURE_TYPE; tp++) {
            Ssensor sensor;
            if(tp == SsensorExtension.TYPE_ULTRA_VIOLET && uvVendorMaxim == true) {
                sensor = getDefaultSensor(SsensorExtension.TYPE_ULTRA_VIOLET);
            } else {
                Sensor nativeSensor = sensorManager.getDefaultSensor(toNativeType(tp));

                if (nativeSensor != null) {
                    sensor = new Ssensor(nativeSensor);
                } else {
                    sensor = null;
                }
            }

            if (sensor != null) {
                sensors.add(sensor);
            }
        }
    }

    /**
     * Maps a feature type in 1 to 3 to its platform raw sensor type. Any value outside that range,
     * or one that matches no case, yields -1, which registerListener() and requestTriggerSensor()
     * treat as unsupported.
     */
    private int toNativeType(int tp) {
        int res = -1;

        if ((tp < SsensorExtension.TYPE_ULTRA_VIOLET) || (tp > SsensorExtension.MAX_FEATURE_TYPE)) {
            return res;
        }

        switch (tp) {
            case Ssensor.TYPE_ULTRA_VIOLET:
                res = Ssensor.TYPE_UV_RAW;
                break;
            case Ssensor.TYPE_HRM_LED_IR:
                res = Ssensor.TYPE_HRM_IR_RAW;
                break;
            case Ssensor.TYPE_HRM_LED_RED:
                res = Ssensor.TYPE_HRM_RED_RAW;
                break;

            default:
                break;
        }

        return res;
    }

    /**
     * Each overload fills only the matching listener field of the adapter and leaves the other one
     * null.
     */
    private ListenerAdapter wrapListener(SsensorEventListener esl) {
        return (esl == null) ? (null) : (new ListenerAdapter(esl));
    }

    private ListenerAdapter wrapListener(StriggerEventListener sel) {
        return (sel == null) ? (null) : (new ListenerAdapter(sel));
    }

    /**
     * Broadcasts a usage record only when the context-provider package has a version code above 1,
     * the write permission is granted, and isSurveyModeEnabled() returns true; in every other case
     * it only logs. The record holds this class's package name, the caller's package joined to the
     * extension version code (for example "com.example.app#11"), and the extra "getDefaultSensor".
     */
    private void sendSurveyUsage(Context context) {
        final String INTENT_CTX_USE_APP_FEATURE_SURVEY =
                "com.samsung.android.providers.context.log.action.USE_APP_FEATURE_SURVEY";
        final String SA_APP_ID = "app_id";
        final String SA_FEATURE = "feature";
        String APP_ID;
        String FEATURE;
        String DATA = "data";
        String EXTRA = "extra";

        PackageManager pm = context.getPackageManager();
        int versionCode = -1;
        try {
            versionCode = pm.getPackageInfo(
                    "com.samsung.android.providers.context", PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("SM_SDK", "Could not find ContextProvider");
            versionCode = -1;
        }

        Log.d("SM_SDK", "versionCode: " + versionCode);
        // versionCode stays -1 when the provider package is not installed, which leads to the
        // log-only branch.
        if (versionCode > 1) {
            if (context.checkCallingOrSelfPermission(
                    "com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY")
                    != PackageManager.PERMISSION_GRANTED) {
                Log.d("SM_SDK",
                        " com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY"
                                + " is not allowed ");
            } else {

                if (isSurveyModeEnabled()) {
                    ContentValues cv = new ContentValues();
                    APP_ID = this.getClass().getPackage().getName();
                    FEATURE = context.getPackageName() + "#" + (extension.getVersionCode());

                    cv.put(SA_APP_ID, APP_ID);
                    cv.put(SA_FEATURE, FEATURE);
                    cv.put(EXTRA, "getDefaultSensor");
                    Intent intent = new Intent();
                    intent.setAction(INTENT_CTX_USE_APP_FEATURE_SURVEY);
                    intent.putExtra(DATA, cv);
                    intent.setPackage("com.samsung.android.providers.context");
                    context.sendBroadcast(intent);
                }
            }
        } else {
            Log.d("SM_SDK",
                    "Add"
                            + " com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY"
                            + " permission");
        }
    }

    /**
     * Uses reflection to query the survey-mode flag. It tries getEnableStatus on the first feature
     * class and returns at once on success. If any exception occurs, it tries getBoolean on the
     * second class with the same key, and it returns false when both attempts fail.
     */
    private boolean isSurveyModeEnabled() {
        Class FloatingFeatureClass;
        Object floatingFeatureObject;
        boolean ret = false;

        try {
            FloatingFeatureClass = Class.forName("com.samsung.android.feature.FloatingFeature");
            Method getInstanceMethod = FloatingFeatureClass.getMethod("getInstance");
            floatingFeatureObject = getInstanceMethod.invoke(null);
            Method getEnableStatusMethod = FloatingFeatureClass.getMethod("getEnableStatus", String.class);

            String surveyModeFeature= "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE";
            ret = (boolean) getEnableStatusMethod.invoke(floatingFeatureObject, surveyModeFeature);
            Log.d("SecFloating", "floating feature : " + ret);
            return ret;
        } catch (Exception ex) {
            Log.d("SecFloating", "Floating feature is not supported (non-samsung device)");
        }

        // Fallback to the alternative floating feature class
        try {
            FloatingFeatureClass = Class.forName("com.samsung.android.feature.semFloatingFeature");
            Method getInstanceMethod = FloatingFeatureClass.getMethod("getInstance");
            floatingFeatureObject = getInstanceMethod.invoke(null);
            Method getBooleanFloatingFeatureMethod = FloatingFeatureClass.getMethod("getBoolean", String.class);

            String surveyModeFeatureForLollipop = "SEC_FLOATING_FEATURE_CONTEXTSERVICE_ENABLE_SURVEY_MODE";
            ret = (boolean)getBooleanFloatingFeatureMethod.invoke(floatingFeatureObject, surveyModeFeatureForLollipop);
            Log.d("SecFloating", "floating feature : " + ret);

        } catch (Exception e) {
            Log.d("SecFloating", "Floating feature is not supported this device (non-samsung device)");
            ret = false;
        }

        return ret;
    }

    /**
     * Throws on a null listener, a null sensor, a sensor whose mapType is not 1, or a missing
     * service. A listener with no stored adapter is silently ignored. The mapping is removed
     * before the platform or helper is told to stop.
     */
    public void cancelTriggerSensor(StriggerEventListener listener, Ssensor sensor) {

        if (listener == null) {
            throw new IllegalArgumentException(TAG + " listener is null");
        }

        if (sensor == null) {
            throw new IllegalArgumentException(TAG + " sensor is null");
        }

        if (Ssensor.mapType(sensor.getType()) != 1) {
            throw new IllegalArgumentException(TAG + "This sensor is not one time event");
        }

        if (sensorManager == null) {
            throw new IllegalStateException(TAG + " Fail to access SensorService.");
        }

        synchronized (triggerListeners) {
            if (triggerListeners.containsKey(listener)) {
                ListenerAdapter adapter = (ListenerAdapter) triggerListeners.remove(listener);
                if (adapter != null) {
                    // The native type is used only in the non-UV branch below.
                    int type = toNativeType(sensor.getType());

                    // UV requests are undone the same way they were made: through the helper when
                    // the vendor matches, otherwise by unregistering the continuous listener that
                    // requestTriggerSensor() registered.
                    if (sensor.getType() == SsensorExtension.TYPE_ULTRA_VIOLET) {
                        if (uvVendorMaxim == true) {
                            uvSensorHelper.unregister(adapter);
                        } else {
                            sensorManager.unregisterListener(adapter);
                        }
                    } else {
                        Sensor nativeSensor = sensorManager.getDefaultSensor(type);
                        sensorManager.cancelTriggerSensor(adapter, nativeSensor);
                    }
                }
            }
        }
    }

    /**
     * The heart-rate types first require BODY_SENSORS on API 23 and later, or the vendor PPG
     * permission on earlier APIs, and throw SecurityException when it is missing. In-range types
     * look up the platform sensor and send the survey broadcast on every call. The result is a new
     * Ssensor, or null if the type is out of range or the device lacks the sensor.
     */
    public Ssensor getDefaultSensor(int type) {
        Ssensor sensor = null;

        if (Ssensor.TYPE_HRM_LED_IR == type || Ssensor.TYPE_HRM_LED_RED == type) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(context.checkCallingOrSelfPermission("android.permission.BODY_SENSORS") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("android.permission.BODY_SENSORS was not declared");
                }
            } else {
                if(context.checkCallingOrSelfPermission("com.samsung.permission.SSENSOR_HRM_RAW_PPG") != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("com.samsung.permission.SSENSOR_HRM_RAW_PPG was not declared");
                }
            }

        }

        if ((type >= SsensorExtension.TYPE_ULTRA_VIOLET) && (type <= SsensorExtension.MAX_FEATURE_TYPE)) {
            int nativeType = toNativeType(type);
            Sensor nativeSensor = sensorManager.getDefaultSensor(nativeType);

            try {
                // Sending feature usage survey
                sendSurveyUsage(context);
            } catch(SecurityException e) {
                throw new SecurityException("com.samsung.android.providers.context.permission.WRITE_USE_APP_FEATURE_SURVEY permission is required.");
            }

            if (nativeSensor != null) {
                sensor = new Ssensor(nativeSensor);
            }
        } else {
            Log.d(TAG, "Passed type is not supported in this device.");
        }
        return sensor;
    }

    public List getSensorList(int featureType) {
        if (sensorManager == null) {
            throw new IllegalStateException(TAG + " : This is not instance.");
        }

        // The returned list is the internal one, so changes a caller makes to it alter what later
        // calls return.
        if (featureType == Ssensor.TYPE_ALL) {
            return this.sensors;
        } else {
            List<Ssensor> sensorList = new ArrayList<Ssensor>();

            for (Ssensor s : (ArrayList<Ssensor>) sensors) {
                if (s.getType() == featureType) {
                    sensorList.add(s);
                }
            }
            return Collections.unmodifiableList(sensorList);
        }
    }

    /**
     * Accepts only sensors whose mapType is 0, then stores or reuses the adapter for this
     * listener. The adapter stays mapped even when the method later returns false, so
     * unregisterListener() can still find it. Only the two heart-rate types reach the platform;
     * any other type returns false.
     */
    public boolean registerListener(SsensorEventListener listener, Ssensor sensor, int sensorDelay) {
        boolean res = false;
        if (listener == null) {
            throw new IllegalArgumentException(TAG + " listener is null !");
        }

        if (sensor == null) {
            throw new IllegalArgumentException(TAG + " sensor is null !");
        }

        if (Ssensor.mapType(sensor.getType()) != 0) {
            throw new IllegalArgumentException("SensorExtension" + "This sensor is not continuous Event");
        }

        ListenerAdapter adapter = (ListenerAdapter) eventListeners.get(listener);

        if (adapter == null) {
            adapter = wrapListener(listener);
            eventListeners.put(listener, adapter);
        }

        if (adapter != null) {
            int type = toNativeType(sensor.getType());

            if (type < 0) {
                return res;
            }

            Sensor nativeSensor = null;
            if (sensor.getType() == Ssensor.TYPE_HRM_LED_IR || sensor.getType() == Ssensor.TYPE_HRM_LED_RED) {
                // Clamps the delay into 0 to SENSOR_DELAY_NORMAL (3): SENSOR_DELAY_FASTEST (0) is
                // kept, while -1 or a microsecond value such as 20000 becomes 3.
                if (sensorDelay < 0 || sensorDelay > SensorManager.SENSOR_DELAY_NORMAL) {
                    sensorDelay = SensorManager.SENSOR_DELAY_NORMAL;
                }
                nativeSensor = sensorManager.getDefaultSensor(type);
                res = sensorManager.registerListener(adapter, nativeSensor,
                        sensorDelay);
            } else {
                res = false;
                return res;
            }
        }
        return res;
    }

    /**
     * Accepts only sensors whose mapType is 1 and reuses one adapter per listener. UV goes to the
     * helper when the vendor matches; otherwise it becomes a continuous listener at normal delay,
     * which the adapter cancels after the first UV event. Every other type uses the platform's
     * one-shot trigger request.
     */
    public boolean requestTriggerSensor(StriggerEventListener listener, Ssensor sensor) {
        boolean res = false;

        if (listener == null) {
            throw new IllegalArgumentException(TAG + " : passed parameter listener is null.");
        }

        if (sensor == null) {
            throw new IllegalArgumentException(TAG + " : passed parameter sensor is null.");
        }

        if (Ssensor.mapType(sensor.getType()) != 1) {
            throw new IllegalArgumentException(TAG + " : This sensor is not one time event.");
        }

        if (sensorManager == null) {
            throw new IllegalStateException(TAG + " : This is not instance.");
        }

        ListenerAdapter adapter = (ListenerAdapter) (triggerListeners.get(listener));

        if (adapter == null) {
            adapter = wrapListener(listener);
            triggerListeners.put(listener, adapter);
        }

        if (adapter == null) {
            return res;
        }

        int type = toNativeType(sensor.getType());

        if (type < 0) {
            res = false;
            return res;
        }
        
        if (sensor.getType() == SsensorExtension.TYPE_ULTRA_VIOLET) {
            if (uvVendorMaxim == true) {
                res = uvSensorHelper.register(adapter, 5000, 10000);
            } else {
                res = sensorManager.registerListener(adapter, uvSensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            Sensor samsungSensor = sensorManager.getDefaultSensor(type);
            res = sensorManager.requestTriggerSensor(adapter, samsungSensor);
        }
        return res;
    }

    public void unregisterListener(SsensorEventListener listener, Ssensor sensor) {
        if (listener == null) {
            throw new IllegalArgumentException("SensorExtension listener is null");
        }

        if (sensor == null) {
            throw new IllegalArgumentException("SensorExtension sensor is null");
        }

        if (Ssensor.mapType(sensor.getType()) != 0) {
            throw new IllegalArgumentException("SensorExtensionThis sensor is not continuous Event");
        }

        /*
         * Locates the ListenerAdapter that is previously registered and
         * stored in Hashtable,
         * and then stops listening and removes its associated mapping.
         */
        synchronized (eventListeners) {
            // An unknown listener is rejected before anything is removed.
            if (!eventListeners.containsKey(listener)) {
                throw new IllegalArgumentException("SensorExtension"
                        + "passed parameter listener is not registered with the listener");
            }

            // The mapping is dropped before the sensor type is checked. For a type other than the
            // two heart-rate ones, the listener is forgotten here without any platform unregister.
            ListenerAdapter adapter = (ListenerAdapter) eventListeners.remove(listener);

            if (adapter == null) {
                throw new IllegalArgumentException("SensorExtension"
                        + "passed parameter listener is not registered with the listener");
            }

            if (sensor.getType() == Ssensor.TYPE_HRM_LED_IR || sensor.getType() == Ssensor.TYPE_HRM_LED_RED) {
                sensorManager.unregisterListener(adapter);
            } else {
                return;
            }
        }
    }

    /**
     * Bridges platform sensor callbacks and the helper's TriggerCallback to the client listeners.
     * Each instance holds exactly one of the two client listener kinds, set by the constructor
     * that was used.
     */
    private class ListenerAdapter extends TriggerEventListener implements SensorEventListener, TriggerCallback {

        private StriggerEventListener triggerListener = null;
        private SsensorEventListener sensorListener = null;

        public ListenerAdapter(SsensorEventListener listener) {
            sensorListener = listener;
        }

        public ListenerAdapter(StriggerEventListener listener) {
            triggerListener = listener;
        }

        @Override
        public void onTrigger(TriggerEvent event) {
            //do nothing
        }

        /**
         * Called by the helper with a UV payload. It builds an event around a freshly looked-up UV
         * Ssensor (a lookup that also sends the survey broadcast), delivers it, and then cancels,
         * so each request yields one event.
         */
        @Override
        public void onTrigger(TriggerPayload payload) {
            Ssensor sensor = getDefaultSensor(SsensorExtension.TYPE_ULTRA_VIOLET);
            SsensorEvent sensorEvent = new SsensorEvent(sensor, payload);
            triggerListener.onTrigger(sensorEvent);
            cancelTriggerSensor(triggerListener, sensor);
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
            //do nothing
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Events from the UV raw sensor come from the non-helper path of
            // requestTriggerSensor(). They go to the trigger listener, after which the
            // registration is cancelled, giving the same one-shot behaviour as the helper path.
            if (event.sensor.getType() == toNativeType(SsensorExtension.TYPE_ULTRA_VIOLET)) {
                Ssensor sensor = getDefaultSensor(SsensorExtension.TYPE_ULTRA_VIOLET);
                SsensorEvent sensorEvent = new SsensorEvent(event);
                triggerListener.onTrigger(sensorEvent);
                cancelTriggerSensor(triggerListener, sensor);
            } else if (Ssensor.mapType(event.sensor.getType()) != SsensorExtension.TYPE_ULTRA_VIOLET) {
                SsensorEvent sensorEvent = new SsensorEvent(event);
                sensorListener.OnSensorChanged(sensorEvent);
            }
        }
    }
}
