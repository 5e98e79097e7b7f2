package com.norritix.serge.librarybase;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.TriggerEvent;
import android.hardware.TriggerEventListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.samsung.android.sdk.sensorextension.Ssensor;
import com.samsung.android.sdk.sensorextension.SsensorEvent;
import com.samsung.android.sdk.sensorextension.SsensorEventListener;
import com.samsung.android.sdk.sensorextension.SsensorExtension;
import com.samsung.android.sdk.sensorextension.SsensorManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// The 23 sensors: index i = Android sensor type i (1..18, 21), 0 = step counter, 19/20 = heart-rate LED IR/RED
// (Samsung sensor extension, read together), 22 = location (latitude, longitude, altitude, accuracy).
// Live mode (signal tabs) keeps the last fftSize samples and pauses itself 5 s after the last Update;
// recording mode keeps up to cycleMax samples. iResult: 0 idle, 1 reading, 2 absent, 3 (re)start on next Update.
public class CSensor implements SensorEventListener, SsensorEventListener, LocationListener
{
    private static final String TAG = "SENSOR";

    public static final String[] asAllSensors = {"Step counter", "Accelerometer", "Magnetic field", "Orientation",
            "Gyroscope", "Light", "Pressure", "Temperature", "Proximity", "Gravity", "Linear acceleration",
            "Rotation vector", "Humidity", "Ambient temperature", "Magnetic field uncalibrated", "Game rotation vector",
            "Gyroscope uncalibrated", "Significant motion", "Step detector", "Heart rate LED IR", "Heart rate LED RED",
            "Heart rate", "Location"};
    // offered for tracking: not the one-shot significant motion, not the raw heart-rate LEDs
    public static final boolean[] abAllSensorsWanted = {true, true, true, true, true, true, true, true, true, true, true,
            true, true, true, true, true, true, false, true, false, false, true, true};
    public static boolean[] abAvailableSensors = new boolean[23];
    // group of each sensor: 0 weather, 1 location, 2 motion, 3 magnetic, -1 manual only
    private static final int[] aiGroup = {2, 2, 3, 2, 2, 0, 0, 0, -1, 2, 2, 2, 0, 0, 3, 2, 2, 2, 2, -1, -1, -1, 1};

    public int iResult = 0;
    public int[] aiCycle = new int[23];
    public float[][][] aaafResult = new float[23][][];
    public int iNumSensor, iCurrentNumArray, iCycleMax;

    private final Context context;
    private final SensorManager mSensorManager;
    private final LocationManager mLocationManager;
    private SsensorManager mSsensorManager = null;
    private Ssensor mSsensor = null;
    private boolean bLive = false, bFlash = false, bTrigger = false;
    private int iFftSize;
    private int[] aiColors;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    // no tab draws it any more
    private final Runnable mPause = new Runnable()
    {
        @Override
        public void run()
        {
            Stop();
            iResult = 3;
        }
    };

    // re-arms itself for one-shot sensors (significant motion)
    private final TriggerEventListener mTrigger = new TriggerEventListener()
    {
        @Override
        public void onTrigger(TriggerEvent event)
        {
            Add(iNumSensor, event.values);
            if (iResult == 1) mSensorManager.requestTriggerSensor(this, event.sensor);
        }
    };

    public CSensor(Context context, int sensor, int arrays, int fftSize, int[] colors)
    {
        this(context, sensor, arrays, fftSize);
        bLive = true;
        iFftSize = fftSize;
        aiColors = colors;
        iResult = 3;
    }

    public CSensor(Context context, int sensor, int arrays, int cycleMax)
    {
        this.context = context;
        iNumSensor = sensor;
        iCurrentNumArray = arrays;
        iCycleMax = cycleMax;
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static void Detect(Context context)
    {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        SsensorManager ssm = GetSsensorManager(context);
        for (int i = 0; i < 23; i++)
        {
            if (i == 22) abAvailableSensors[i] = lm != null && (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    || lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER));
            else if (i == 19 || i == 20) abAvailableSensors[i] = GetSsensor(ssm, i) != null;
            else abAvailableSensors[i] = sm != null && sm.getDefaultSensor(GetType(i)) != null;
        }
    }

    // Not manual: each sensor's check follows its group; entering manual starts from the groups' choice.
    public static void SetGroupChecks(CSettings.CValues out, boolean manualBefore)
    {
        if (out.bCheckManual && manualBefore) return;
        boolean[] abGroup = {out.bCheckWeather, out.bCheckLocation, out.bCheckMotion, out.bCheckMagnetic};
        for (int i = 0; i < out.abChecksSensor.length; i++)
            out.abChecksSensor[i] = aiGroup[i] >= 0 && abGroup[aiGroup[i]] && abAllSensorsWanted[i] && abAvailableSensors[i];
    }

    static int GetType(int sensor)
    {
        return sensor == 0 ? Sensor.TYPE_STEP_COUNTER : sensor;
    }

    private static SsensorManager GetSsensorManager(Context context)
    {
        try
        {
            SsensorExtension extension = new SsensorExtension();
            try { extension.initialize(context); }
            catch (UnsatisfiedLinkError e) { Log.i(TAG, "no UV library: " + e); }
            return new SsensorManager(context, extension);
        }
        catch (Exception e)
        {
            Log.i(TAG, "no Samsung sensor extension: " + e);
            return null;
        }
    }

    private static Ssensor GetSsensor(SsensorManager ssm, int sensor)
    {
        try { return ssm.getDefaultSensor(sensor == 19 ? Ssensor.TYPE_HRM_LED_IR : Ssensor.TYPE_HRM_LED_RED); }
        catch (Exception e) { return null; }
    }

    // delay: SensorManager.SENSOR_DELAY_*; arrays: values kept per sample. False when the sensor cannot be read.
    public boolean Start(int delay, int arrays)
    {
        Stop();
        iCurrentNumArray = arrays;
        boolean bHrm = iNumSensor == 19 || iNumSensor == 20;
        for (int i = 0; i < 23; i++)
        {
            aiCycle[i] = 0;
            aaafResult[i] = i == iNumSensor || (bHrm && (i == 19 || i == 20)) ? new float[iCycleMax][] : null;
        }
        boolean bRes = false;
        try
        {
            if (bHrm)
            {
                mSsensorManager = GetSsensorManager(context);
                Ssensor[] amSsensor = {GetSsensor(mSsensorManager, 19), GetSsensor(mSsensorManager, 20)};
                bRes = amSsensor[0] != null && amSsensor[1] != null;
                for (int i = 0; bRes && i < 2; i++)
                {
                    bRes = mSsensorManager.registerListener(this, amSsensor[i], delay);
                    mSsensor = amSsensor[i];
                }
            }
            else if (iNumSensor == 22)
            {
                String sProvider = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ?
                        LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                mLocationManager.requestLocationUpdates(sProvider, 0, 0, this, Looper.getMainLooper());
                bRes = true;
            }
            else
            {
                Sensor sensor = mSensorManager.getDefaultSensor(GetType(iNumSensor));
                if (sensor == null) bRes = false;
                else if (sensor.getReportingMode() == Sensor.REPORTING_MODE_ONE_SHOT)
                    bRes = bTrigger = mSensorManager.requestTriggerSensor(mTrigger, sensor);
                else bRes = mSensorManager.registerListener(this, sensor, delay);
            }
        }
        catch (Exception e)     // no permission or no provider
        {
            Log.i(TAG, "Start " + iNumSensor + ": " + e);
        }
        if (bRes) iResult = 1;
        else
        {
            Stop();
            iResult = 2;
        }
        return bRes;
    }

    public void Stop()
    {
        if (iResult == 1) iResult = 0;
        mSensorManager.unregisterListener(this);
        if (bTrigger) mSensorManager.cancelTriggerSensor(mTrigger, null);
        bTrigger = false;
        try { mLocationManager.removeUpdates(this); }
        catch (Exception e) { Log.i(TAG, "Stop: " + e); }
        if (mSsensor != null)
        {
            try { mSsensorManager.unregisterListener(this, mSsensor); }
            catch (Exception e) { Log.i(TAG, "Stop: " + e); }
        }
        mSsensor = null;
        mSsensorManager = null;
    }

    // Stores one sample: a ring of iCycleMax in live mode, up to iCycleMax when recording
    private void Add(int sensor, float[] values)
    {
        if (aaafResult[sensor] == null || (!bLive && aiCycle[sensor] >= iCycleMax)) return;
        aaafResult[sensor][aiCycle[sensor] % iCycleMax] = Arrays.copyOf(values, Math.min(values.length, iCurrentNumArray));
        aiCycle[sensor]++;
    }

    @Override
    public void onSensorChanged(SensorEvent event) { Add(iNumSensor, event.values); }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public void OnSensorChanged(SsensorEvent event)
    {
        Add(event.sensor.getType() == Ssensor.TYPE_HRM_LED_IR ? 19 : 20, event.values);
    }

    @Override
    public void onLocationChanged(Location location)
    {
        Add(22, new float[]{(float) location.getLatitude(), (float) location.getLongitude(),
                (float) location.getAltitude(), location.getAccuracy()});
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) { }

    @Override
    public void onProviderEnabled(String provider) { }

    @Override
    public void onProviderDisabled(String provider) { }

    // Live mode: draws the last samples of each value array and their spectrum (DC left out), flashes cycle
    public void Update(LineChartView osc, LineChartView spectrum, TextView cycle, TextView alarm)
    {
        mHandler.removeCallbacks(mPause);
        mHandler.postDelayed(mPause, 5000);
        if (iResult == 3) Start(SensorManager.SENSOR_DELAY_GAME, iCurrentNumArray);
        if (iResult == 2)
        {
            alarm.setText(context.getString(R.string.text_sensor_absent, asAllSensors[iNumSensor]));
            return;
        }
        alarm.setText("");
        bFlash = !bFlash;
        cycle.setBackgroundColor(bFlash ? Color.YELLOW : Color.TRANSPARENT);
        cycle.setText(String.valueOf(aiCycle[iNumSensor]));

        int iCycle = aiCycle[iNumSensor], n = Math.min(iCycle, iFftSize);
        int iArrays = n == 0 ? 0 : aaafResult[iNumSensor][(iCycle - 1) % iFftSize].length;
        List<Line> linesOsc = new ArrayList<>(), linesSpectrum = new ArrayList<>();
        CFft fft = new CFft(iFftSize);
        for (int a = 0; a < iArrays; a++)
        {
            float[] afValue = new float[iFftSize];
            List<PointValue> valuesOsc = new ArrayList<>(), valuesSpectrum = new ArrayList<>();
            for (int k = 0; k < n; k++)
            {
                float[] afSample = aaafResult[iNumSensor][(iCycle - n + k) % iFftSize];
                afValue[k] = a < afSample.length ? afSample[a] : 0;
                valuesOsc.add(new PointValue(k, afValue[k]));
            }
            float[] afSpectrum = fft.fftMagnitude(afValue, false, 1);
            for (int k = 0; k < afSpectrum.length; k++) valuesSpectrum.add(new PointValue(k, afSpectrum[k]));
            int iColor = aiColors[a % aiColors.length];
            linesOsc.add(NewLine(valuesOsc, iColor));
            linesSpectrum.add(NewLine(valuesSpectrum, iColor));
        }
        LineChartData data = new LineChartData(linesOsc);
        data.setAxisYLeft(new Axis().setHasLines(true));
        osc.setLineChartData(data);
        data = new LineChartData(linesSpectrum);
        data.setAxisYLeft(new Axis().setHasLines(true));
        spectrum.setLineChartData(data);
    }

    private static Line NewLine(List<PointValue> values, int color)
    {
        Line line = new Line(values).setColor(color).setStrokeWidth(1);
        line.setHasPoints(false);
        return line;
    }
}
