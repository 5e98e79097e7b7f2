/*
 * Keeps two copies of every option: out is edited by the tabs and written by Save, while in
 * mirrors what was last stored. Read builds a fresh CValues from the default shared preferences,
 * and every missing key keeps the field's default. Load fills both copies from storage. Save
 * writes out and then rereads in, so after it the two copies match in value but stay separate
 * objects.
 */
package com.norritix.serge.librarybase;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

// The settings of the options tabs: in = as last saved, out = being edited
public class CSettings
{
    /**
     * Field defaults double as the values used for any key never saved.
     */
    public static class CValues
    {
        public boolean bOnliWifi = false;
        public boolean bCheckWeather = true;
        public boolean bCheckLocation = true;
        public boolean bCheckMotion = false;
        public boolean bCheckMagnetic = false;
        public boolean bCheckManual = false;
        public boolean bCheckDiff = false;
        /**
         * 23 entries: indexes 0 to 21 are sensors, and 22 is the location check that LightService
         * reads.
         */
        public boolean[] abChecksSensor = new boolean[23];
        /**
         * Per sensor, a set_round spinner position; LightService maps 0 to the raw value and p to
         * p-1 decimals.
         */
        public int[] aiRoundSensor = new int[23];
        /**
         * 11 report items in LightService's order: 8 and 9 are map links, and 10 is the page's
         * total distance.
         */
        public boolean[] abChecksEmail = {true, true, true, true, true, true, true, true, false, false, true};
        public int iFilePoint = 2;
        public int iDataProvider = 0;
        /**
         * Any value above 0 selects miles in LightService.
         */
        public int iKmMi = 0;
        public int iMediaRecord = 0;
        public int iCamera = 0;
        public int iQuality = 0;
        public int iStorage = 0;
        public boolean bPreview = true;
        public boolean bVOR = false;
        public boolean bMS = false;
        public int iPictureDelay = 5;
        public int iThreshold_VOR = -20;
        public int iThreshold_MS = 10;
    }

    public CValues in = new CValues();
    public CValues out = new CValues();

    // Reads the stored values over the defaults
    static CValues Read(SharedPreferences sp)
    {
        // Starts from defaults, so a key that was never stored falls back to them.
        CValues v = new CValues();
        v.bOnliWifi = sp.getBoolean("ONLY_WIFI", v.bOnliWifi);
        v.bCheckWeather = sp.getBoolean("CHECK_WEATHER", v.bCheckWeather);
        v.bCheckLocation = sp.getBoolean("CHECK_LOCATION", v.bCheckLocation);
        v.bCheckMotion = sp.getBoolean("CHECK_MOTION", v.bCheckMotion);
        v.bCheckMagnetic = sp.getBoolean("CHECK_MAGNETIC", v.bCheckMagnetic);
        v.bCheckManual = sp.getBoolean("CHECK_MANUAL", v.bCheckManual);
        v.bCheckDiff = sp.getBoolean("CHECK_DIFF", v.bCheckDiff);
        for (int i = 0; i < v.abChecksSensor.length; i++)
        {
            // Keys carry the index, for example CHECK_SENSOR5 and ROUND_SENSOR5.
            v.abChecksSensor[i] = sp.getBoolean("CHECK_SENSOR" + i, v.abChecksSensor[i]);
            v.aiRoundSensor[i] = sp.getInt("ROUND_SENSOR" + i, v.aiRoundSensor[i]);
        }
        for (int i = 0; i < v.abChecksEmail.length; i++)
            v.abChecksEmail[i] = sp.getBoolean("CHECK_EMAIL" + i, v.abChecksEmail[i]);
        v.iFilePoint = sp.getInt("FILE_POINT", v.iFilePoint);
        v.iDataProvider = sp.getInt("DATA_PROVIDER_NUMBER", v.iDataProvider);
        v.iKmMi = sp.getInt("KM_MI", v.iKmMi);
        v.iMediaRecord = sp.getInt("MEDIA_RECORD", v.iMediaRecord);
        v.iCamera = sp.getInt("CAMERA", v.iCamera);
        v.iQuality = sp.getInt("QUALITY", v.iQuality);
        v.iStorage = sp.getInt("MEDIA_STORAGE", v.iStorage);
        v.bPreview = sp.getBoolean("PREVIEW", v.bPreview);
        v.bVOR = sp.getBoolean("VOR", v.bVOR);
        v.bMS = sp.getBoolean("MS", v.bMS);
        v.iPictureDelay = sp.getInt("PICTURE_DELAY", v.iPictureDelay);
        v.iThreshold_VOR = sp.getInt("THRESHOLD_VOR", v.iThreshold_VOR);
        v.iThreshold_MS = sp.getInt("THRESHOLD_MS", v.iThreshold_MS);
        return v;
    }

    /**
     * Reading twice gives in and out separate arrays, so edits to out leave in as stored until
     * Save.
     */
    public void Load(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        out = Read(sp);
        in = Read(sp);
    }

    // Stores out, then in = out
    public void Save(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("ONLY_WIFI", out.bOnliWifi);
        e.putBoolean("CHECK_WEATHER", out.bCheckWeather);
        e.putBoolean("CHECK_LOCATION", out.bCheckLocation);
        e.putBoolean("CHECK_MOTION", out.bCheckMotion);
        e.putBoolean("CHECK_MAGNETIC", out.bCheckMagnetic);
        e.putBoolean("CHECK_MANUAL", out.bCheckManual);
        e.putBoolean("CHECK_DIFF", out.bCheckDiff);
        for (int i = 0; i < out.abChecksSensor.length; i++)
        {
            e.putBoolean("CHECK_SENSOR" + i, out.abChecksSensor[i]);
            e.putInt("ROUND_SENSOR" + i, out.aiRoundSensor[i]);
        }
        for (int i = 0; i < out.abChecksEmail.length; i++)
            e.putBoolean("CHECK_EMAIL" + i, out.abChecksEmail[i]);
        e.putInt("FILE_POINT", out.iFilePoint);
        // PrepareDownloadMaps reads the number of point maps, not the spinner position
        String[] asFilePoint = context.getResources().getStringArray(R.array.file_point);
        // The position is clamped to the last entry: position 5 with 3 entries reads entry 2. That
        // entry is then parsed to a number.
        e.putInt("FILE_POINT_NUMBER", CGlobal.ParseToInt(asFilePoint[Math.min(out.iFilePoint, asFilePoint.length - 1)]));
        e.putInt("DATA_PROVIDER_NUMBER", out.iDataProvider);
        e.putInt("KM_MI", out.iKmMi);
        e.putInt("MEDIA_RECORD", out.iMediaRecord);
        e.putInt("CAMERA", out.iCamera);
        e.putInt("QUALITY", out.iQuality);
        e.putInt("MEDIA_STORAGE", out.iStorage);
        e.putBoolean("PREVIEW", out.bPreview);
        e.putBoolean("VOR", out.bVOR);
        e.putBoolean("MS", out.bMS);
        e.putInt("PICTURE_DELAY", out.iPictureDelay);
        e.putInt("THRESHOLD_VOR", out.iThreshold_VOR);
        e.putInt("THRESHOLD_MS", out.iThreshold_MS);
        // commit writes synchronously, so the rereading of in that follows sees the new values.
        e.commit();
        in = Read(sp);
    }
}
