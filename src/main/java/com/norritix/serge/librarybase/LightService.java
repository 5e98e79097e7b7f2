/*
 * Gathers one sample from each checked sensor that is present, plus a location fix. It waits until
 * all have arrived or TIMEOUT_MS has passed. Then Finish stores the point and raw readings in the
 * default preferences, appends a report line to a per-page file, and either stops or starts an
 * upload first. onStartCommand registers listeners and counts iPending. onSensorChanged and
 * onLocationChanged each settle one awaited item and call CheckDone, which calls Finish once
 * nothing is awaited. bDone keeps Finish to a single run per instance, and a wake lock keeps the
 * CPU awake meanwhile.
 */
package com.norritix.serge.librarybase;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// One tracking run per start, then stopSelf: a reading of each checked sensor and a location fix, the point appended to the
// current page (the keys PrepareDownloadMaps reads), the run written as a line of the page's report, which the cloud tracker
// uploads to Google Drive. Start mode 1 (the hourly alarm while tracking is stopped) records nothing.
public class LightService extends Service implements SensorEventListener, LocationListener
{
    private static final String TAG = "LIGHT_SERVICE";
    private static final int TIMEOUT_MS = 30000;        // longest wait for the readings and the fix
    private static final long FRESH_FIX_MS = 120000;    // a last known fix younger than this is taken as is
    private static final int LOCATION = 22;             // sensor index of the location
    private static final int POINTS_MAX = 1000;         // points on a page

    private SensorManager mSensorManager;
    private LocationManager mLocationManager;
    private PowerManager.WakeLock mWakeLock;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String[] asValues;                          // readings by sensor index as reported, "-" when absent
    private float[][] aafValues;                        // readings by sensor index, null while awaited
    private int iPending;                               // readings awaited
    /**
     * bRunning blocks a second run in the same instance; bDone marks that Finish has run;
     * bWaitLocation is true while a single location update is awaited.
     */
    private boolean bRunning, bDone, bWaitLocation;
    private Location mLocation;

    private final Runnable mTimeOut = new Runnable()
    {
        @Override
        public void run() { Finish(); }
    };

    private final BroadcastReceiver mDriveReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i(TAG, "report upload: " + CGoogleDrive.iResult);
            // When an upload was started, the run ends here, whatever the result code.
            stopSelf();
        }
    };

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent, as on a restart by the system, counts as mode 0.
        int iMode = intent == null ? 0 : intent.getIntExtra("MAIN_SERVICE_START_MODE", 0);
        Log.i(TAG, "onStartCommand: " + iMode + " " + bRunning);
        // A start arriving during a run is ignored, and the current run goes on.
        if (bRunning) return START_NOT_STICKY;
        if (iMode == 1)
        {
            stopSelf();
            return START_NOT_STICKY;
        }
        bRunning = true;
        CGlobal.LoadSettings(this);     // the alarm may start a fresh process; the tabs save every change at once
        CSensor.Detect(this);           // unless manual, the checks follow the groups of Options Sensor, as there shown
        CSensor.SetGroupChecks(CGlobal.mSettings.out, true);
        mWakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Held for at most 3 × 30 s = 90 s, which covers the wait and the start of an upload;
        // onDestroy releases it if it is still held.
        mWakeLock.acquire(3 * TIMEOUT_MS);
        boolean[] abChecks = CGlobal.mSettings.out.abChecksSensor;
        // Sized 22, so indexes 0 to 21 are sensors; the location, index 22, appears only in the
        // checks.
        asValues = new String[LOCATION];
        aafValues = new float[LOCATION][];
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        for (int i = 0; i < LOCATION; i++)
        {
            if (!abChecks[i] || i == 19 || i == 20) continue;   // 19, 20: heart rate LEDs, not tracked
            Sensor sensor = mSensorManager.getDefaultSensor(CSensor.GetType(i));
            // Only a registered listener is awaited; a sensor that is missing or refused is
            // reported as "-".
            if (sensor != null && mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL)) iPending++;
            else asValues[i] = "-";
        }
        if (abChecks[LOCATION]) RequestLocation();
        // When time runs out, Finish records whatever has arrived by then.
        mHandler.postDelayed(mTimeOut, TIMEOUT_MS);
        // Called at once, so a run with nothing to wait for finishes inside onStartCommand.
        CheckDone();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        mHandler.removeCallbacks(mTimeOut);
        if (mSensorManager != null) mSensorManager.unregisterListener(this);
        if (mLocationManager != null) mLocationManager.removeUpdates(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDriveReceiver);
        if (mWakeLock != null && mWakeLock.isHeld()) mWakeLock.release();
        super.onDestroy();
    }

    // The last known fix when fresh, else a single update (an older fix is not taken)
    private void RequestLocation()
    {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        try
        {
            Location lLast = null;
            // Picks the newest last known fix among the enabled providers.
            for (String s : mLocationManager.getProviders(true))
            {
                Location l = mLocationManager.getLastKnownLocation(s);
                if (l != null && (lLast == null || l.getTime() > lLast.getTime())) lLast = l;
            }
            // With the 120 s limit, a fix 90 s old is taken as is, and one 150 s old leads to a
            // new request.
            if (lLast != null && System.currentTimeMillis() - lLast.getTime() < FRESH_FIX_MS) mLocation = lLast;
            else
            {
                // GPS is preferred, otherwise network. If neither is enabled, nothing is awaited
                // and the run records no point.
                String s = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
                if (mLocationManager.isProviderEnabled(s))
                {
                    // Delivered on the main looper, the same thread as the timeout handler and
                    // Finish.
                    mLocationManager.requestSingleUpdate(s, this, Looper.getMainLooper());
                    bWaitLocation = true;
                }
            }
        }
        catch (SecurityException e)
        {
            // Without location permission, the run continues with no fix.
            Log.i(TAG, "location: " + e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        int i = 0;
        while (i < LOCATION && CSensor.GetType(i) != event.sensor.getType()) i++;
        // Drops events after Finish, events of unknown type and repeats of a reading already held.
        if (bDone || i >= LOCATION || aafValues[i] != null) return;
        // One reading per sensor, so the listener is removed after the first.
        mSensorManager.unregisterListener(this, event.sensor);
        // Copied because the framework may reuse the event's values array.
        aafValues[i] = event.values.clone();
        iPending--;
        CheckDone();
    }

    private static String Format(int i, float[] af)
    {
        int iRound = CGlobal.mSettings.out.aiRoundSensor[i];    // set_round position: 0 as is, p > 0 p-1 decimals
        StringBuilder sb = new StringBuilder();
        for (float f : af)
        {
            if (sb.length() > 0) sb.append(',');
            // With a round position of 3, the format is "%.2f" and 1.23456 becomes 1.23.
            sb.append(iRound == 0 ? String.valueOf(f) : String.format(Locale.US, "%." + (iRound - 1) + "f", f));
        }
        return sb.toString();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onLocationChanged(Location location)
    {
        mLocation = location;
        bWaitLocation = false;
        CheckDone();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {}

    @Override
    public void onProviderEnabled(String provider) {}

    @Override
    public void onProviderDisabled(String provider) {}

    private void CheckDone()
    {
        // Both counters must be settled; the last one to arrive triggers Finish.
        if (iPending <= 0 && !bWaitLocation) Finish();
    }

    private void Finish()
    {
        // The timeout and the last reading can both reach Finish, and only the first call
        // proceeds.
        if (bDone) return;
        bDone = true;
        mHandler.removeCallbacks(mTimeOut);
        mSensorManager.unregisterListener(this);
        if (mLocationManager != null) mLocationManager.removeUpdates(this);

        // The point, on a new page when the current one is full
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = sp.edit();
        int iPage = sp.getInt("CURRENT_PAGE", 0);
        // Keys use (page + 1) × 1000, so page 0 is stored under 1000 and page 1 under 2000.
        int iPoints = sp.getInt("POINTS_ON_PAGE" + (iPage + 1) * POINTS_MAX, 0);
        // A page with 1000 points moves the point to the next page, and only when there is a fix
        // to store.
        if (mLocation != null && iPoints >= POINTS_MAX)
        {
            ed.putInt("CURRENT_PAGE", ++iPage);
            iPoints = 0;
        }
        int iKey = (iPage + 1) * POINTS_MAX;
        // fStep stays -1 when there is no step, and report item 6 then shows "-".
        float fStep = -1, fTotal = sp.getFloat("DISTANCE_ON_PAGE" + iKey, 0);     // metres
        if (mLocation != null)
        {
            // The first point of a page has no previous point, so no step is added to the total.
            if (iPoints > 0)
            {
                float[] af = new float[1];
                // The previous point is the last one stored on this page: with 5 points, index
                // iKey + 4.
                Location.distanceBetween(sp.getFloat("LATITUDE_POINT" + (iKey + iPoints - 1), 0), sp.getFloat("LONGITUDE_POINT" + (iKey + iPoints - 1), 0),
                        mLocation.getLatitude(), mLocation.getLongitude(), af);
                fStep = af[0];
                fTotal += fStep;
            }
            ed.putFloat("LATITUDE_POINT" + (iKey + iPoints), (float) mLocation.getLatitude());
            ed.putFloat("LONGITUDE_POINT" + (iKey + iPoints), (float) mLocation.getLongitude());
            ed.putFloat("ACCURACY_MIN_POINT" + (iKey + iPoints), mLocation.getAccuracy());
            ed.putFloat("DISTANCE_ON_PAGE" + iKey, fTotal);
            ed.putInt("POINTS_ON_PAGE" + iKey, iPoints + 1);
        }
        // Options Sensor's "differences": each value as its change since the previous run of this page (the first as it is)
        for (int n = 0; n < LOCATION; n++)
        {
            if (aafValues[n] == null) continue;
            float[] af = aafValues[n].clone();
            for (int k = 0; k < af.length; k++)
            {
                String sKey = "SENSOR_VALUE" + iKey + "_" + n + "_" + k;
                // The raw value is always stored, so each difference is taken against the previous
                // raw reading. For example, 1000 before and 1003 now gives 3.0. Keys carry iKey,
                // so a new page starts again from raw values.
                if (CGlobal.mSettings.out.bCheckDiff && sp.contains(sKey)) af[k] -= sp.getFloat(sKey, 0);
                ed.putFloat(sKey, aafValues[n][k]);
            }
            asValues[n] = Format(n, af);
        }
        // The point and readings are written synchronously before the report is built.
        ed.commit();

        // The run as one line of the report: "item: value; ..." for the items checked in Options Geo
        boolean[] abItems = CGlobal.mSettings.out.abChecksEmail;
        boolean bMi = CGlobal.mSettings.out.iKmMi > 0;
        float fUnit = bMi ? 1609.344f : 1000f;
        String sUnit = " " + getString(bMi ? R.string.text_mi : R.string.text_km);
        PrepareDownloadMaps maps = new PrepareDownloadMaps(this);
        // Map links are built only when one of the link items is checked.
        if (abItems[8] || abItems[9]) maps.FillGoogleStringList(iPage);
        Location l = mLocation;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < abItems.length; i++)
        {
            if (!abItems[i]) continue;
            String s = "-";
            switch (i)
            {
                case 0: s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()); break;
                // The point's number on its page, counted after a possible page change.
                case 1: if (l != null) s = String.valueOf(iPoints + 1); break;
                case 2: s = l == null ? getString(R.string.text_report_no_fix) : String.format(Locale.US, "%.6f,%.6f", l.getLatitude(), l.getLongitude()); break;
                case 3: if (l != null && l.hasAccuracy()) s = String.format(Locale.US, "%.0f", l.getAccuracy()); break;
                case 4: if (l != null && l.hasAltitude()) s = String.format(Locale.US, "%.0f", l.getAltitude()); break;
                // Converts metres per second to units per hour: 10 m/s gives 36.0 km/h, or 22.4
                // mph.
                case 5: if (l != null && l.hasSpeed()) s = String.format(Locale.US, "%.1f %s", l.getSpeed() * 3600 / fUnit,
                        getString(bMi ? R.string.text_unit_mph : R.string.text_unit_kmh)); break;
                // 1234.5 m gives "1.235" followed by the km text.
                case 6: if (fStep >= 0) s = String.format(Locale.US, "%.3f", fStep / fUnit) + sUnit; break;
                case 7:
                    StringBuilder sbSensors = new StringBuilder();
                    for (int n = 0; n < LOCATION; n++)
                        if (asValues[n] != null) sbSensors.append(sbSensors.length() > 0 ? ", " : "").append(CSensor.asAllSensors[n]).append(" = ").append(asValues[n]);
                    if (sbSensors.length() > 0) s = sbSensors.toString();
                    break;
                case 8: s = Links(maps.mUrlFilePath); break;
                case 9: s = Links(maps.mUrlFilePoint); break;
                // Index 10, the page's total distance.
                default: s = String.format(Locale.US, "%.3f", fTotal / fUnit) + sUnit; break;
            }
            if (sb.length() > 0) sb.append("; ");
            // Each label comes from the string resource text_report_item<i>.
            sb.append(getString(getResources().getIdentifier("text_report_item" + i, "string", getPackageName()))).append(": ").append(s);
        }

        // Appended to the page's report in the internal files, uploaded in the cloud tracker
        String sDir = getFilesDir() + File.separator + "reports" + File.separator, sName = "report" + iKey + ".txt";
        CGlobal.CheckStorageDir(sDir);
        byte[] abOld = CGlobal.LoadFile(sDir + sName, 0);
        String sOld = abOld == null ? getString(R.string.text_report_title, iPage + 1) + "\n" : new String(abOld, Charset.forName("UTF-8"));
        byte[] abReport = (sOld + sb + "\n").getBytes(Charset.forName("UTF-8"));
        CGlobal.SaveFile(sDir + sName, abReport);
        Log.i(TAG, "report " + sName + ": " + sb);
        if (sp.contains("SENSOR_CLOUD_TRACKER") && CGlobal.CheckState(this, 4, false))
        {
            // Registered before Start so the result broadcast reaches it; the service stays up
            // until then.
            LocalBroadcastManager.getInstance(this).registerReceiver(mDriveReceiver, new IntentFilter("GOOGLE_DRIVE_RESULT"));
            // The whole report is sent, and a save replaces any Drive file with the same name.
            new CGoogleDrive(this, null).Start(9, sName, abReport);
        }
        else stopSelf();
    }

    private static String Links(CUrlFile urls)
    {
        StringBuilder sb = new StringBuilder();
        if (urls != null)
            for (String s : urls.asUrl) if (s != null) sb.append(sb.length() > 0 ? " " : "").append(s);
        // Joins the non-null links with spaces, and gives "-" when there are none or urls is null.
        return sb.length() > 0 ? sb.toString() : "-";
    }
}
