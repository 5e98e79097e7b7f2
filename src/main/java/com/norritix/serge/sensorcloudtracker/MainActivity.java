/*
 * An activity holding a ViewPager with tabs, whose content depends on a mode number from 0 to 6
 * that indexes parallel tables of product keys, titles, tab classes, tab titles and permissions.
 * SetMode stores the mode and its product key, asks for the mode's permissions, starts its
 * background work and installs a fresh CPagerAdapter. onCreate restores the last stored mode. The
 * options menu offers every mode plus help. A local broadcast receiver can close the activity or
 * show a data error.
 */
package com.norritix.serge.sensorcloudtracker;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.norritix.serge.librarybase.CAlarmManager;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CSensor;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.Tabs.*;

// The app's start: the product modes of the library, each with its tabs
public class MainActivity extends AppCompatActivity
{
    /**
     * Local broadcast actions handled by mBroadcastReceiver. DATA_ERROR carries an int extra
     * "error".
     */
    public static final String FINISH_ACTIVITY = "MainActivity.FINISH_ACTIVITY";
    public static final String DATA_ERROR = "MainActivity.DATA_ERROR";

    // Product key of each mode (none for heart rate and recorder)
    static final String[] asMODE_KEY = {"SENSOR_CLOUD_TRACKER", "JAMMER_DETECTOR", "JAMMER_US_DETECTOR_BLUETOOTH",
            "ULTRASOUND_DETECTOR", "AUDIO_ANALYZER", null, null};
    /**
     * Every mode table is indexed by the same mode number and has seven rows. Menu item ids reuse
     * these indexes.
     */
    static final int[] aiMODE_NAME = {R.string.mode_tracker, R.string.mode_jammer, R.string.mode_rf_us_bluetooth,
            R.string.mode_ultrasound, R.string.mode_audio_analyzer, R.string.mode_heart_rate, R.string.mode_recorder};
    /**
     * Classes are instantiated by reflection in getItem, so each needs a public no-argument
     * constructor and must be a support Fragment. The same class may serve several modes.
     */
    static final Class<?>[][] aaTABS = {
            {CTabSignal2.class, CTabSignal3.class, CTabSignal4.class, CTabSignal5.class, CTabSignal6.class, CTabSignal8.class,
                    CTabOptionsSensor.class, CTabOptionsGeo.class},
            {CTabSignalCellular.class, CTabOptionsSignalUS.class},
            {CTabDetectRF_US.class, CTabSignalRF_US.class, CTabOptionsSignalRF.class, CTabOptionsSignalUS.class},
            {CTabSignalUS.class, CTabOptionsSignalUS.class},
            {CTabAudioAnalyzer.class, CTabOptionsAudioAnalyzer.class, CTabSignalSonar.class},
            {CTabHeartRate.class, CTabHeartRateResults.class, CTabOptionsHeartRate.class},
            {CTabRecord.class, CTabPlay.class}};
    /**
     * Same shape as aaTABS, row for row and column for column. For example, mode 5, position 2 is
     * CTabOptionsHeartRate titled tab_options.
     */
    static final int[][] aaiTAB_NAME = {
            {R.string.tab_humidity, R.string.tab_motion, R.string.tab_light, R.string.tab_gyroscope, R.string.tab_magnetic,
                    R.string.tab_heart_rate_sensor, R.string.tab_options_sensor, R.string.tab_options_geo},
            {R.string.tab_cellular, R.string.tab_options},
            {R.string.tab_detector, R.string.tab_spectrum, R.string.tab_options_rf, R.string.tab_options},
            {R.string.tab_ultrasound, R.string.tab_options},
            {R.string.tab_analyzer, R.string.tab_options, R.string.tab_sonar},
            {R.string.tab_heart_rate, R.string.tab_results, R.string.tab_options},
            {R.string.tab_record, R.string.tab_play}};

    // What each mode's background part (and Drive's account list) reads; a service cannot ask for it, so the mode's start does
    static final String[][] aasMODE_PERMISSIONS = {
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.GET_ACCOUNTS}, {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE},
            {Manifest.permission.RECORD_AUDIO}, {Manifest.permission.RECORD_AUDIO}, {Manifest.permission.RECORD_AUDIO}, {Manifest.permission.GET_ACCOUNTS}, {}};

    /**
     * The mode currently shown. Each CPagerAdapter copies it when constructed.
     */
    int iMode;
    ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        // Settings are loaded and sensors detected before SetMode asks for permissions, starts
        // background work and builds the tabs.
        CGlobal.LoadSettings(this);
        CSensor.Detect(this);

        // setupWithViewPager makes the tabs take their titles from the adapter's getPageTitle.
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(mViewPager);
        // Restores the last stored mode, defaulting to 0. bSwitch is false because this activity
        // has started nothing yet, so a service or alarm left from earlier keeps running. The
        // stored value must lie between 0 and 6.
        SetMode(PreferenceManager.getDefaultSharedPreferences(this).getInt("MODE", 0), false);

        // Registered through LocalBroadcastManager, so only broadcasts from inside the app arrive.
        // It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter(FINISH_ACTIVITY);
        filter.addAction(DATA_ERROR);
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        super.onDestroy();
    }

    // Writes the mode's product key (the others removed), starts its background part and shows its tabs
    void SetMode(int mode, boolean bSwitch)
    {
        // the old mode's tabs pause, and on a switch its service and alarm stop, under the old keys
        mViewPager.setAdapter(null);
        // Only a menu switch stops the old mode's work. Selecting the current mode again therefore
        // stops and restarts it.
        if (bSwitch)
        {
            stopService(new Intent(this, HeavyService.class));
            CAlarmManager.stop(this);
        }

        iMode = mode;
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // All product keys are removed first, so at most one is true, and none for modes 5 and 6.
        for (String key : asMODE_KEY)
            if (key != null) editor.remove(key);
        if (asMODE_KEY[mode] != null) editor.putBoolean(asMODE_KEY[mode], true);
        // commit writes synchronously, so the new keys are stored before the background work below
        // starts.
        editor.putInt("MODE", mode).commit();

        // The mode number is passed as the request code, which onRequestPermissionsResult tests.
        CGlobal.CheckAndGetPermissions(this, aasMODE_PERMISSIONS[mode], mode);
        // Mode 0 runs on alarms, modes 1 to 3 on HeavyService, and modes 4 to 6 start nothing
        // here.
        if (mode == 0)
            CAlarmManager.start(this);
        else if (mode <= 3)
            startService(new Intent(this, HeavyService.class));

        setTitle(aiMODE_NAME[mode]);
        // A new adapter is created each time, so its captured mode and item ids match the new
        // tables.
        mViewPager.setAdapter(new CPagerAdapter());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Item id and order equal the mode index. The help item takes the next id, 7.
        for (int i = 0; i < aiMODE_NAME.length; i++)
            menu.add(Menu.NONE, i, i, aiMODE_NAME[i]);
        menu.add(Menu.NONE, aiMODE_NAME.length, aiMODE_NAME.length, R.string.menu_help);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // Ids 0 to 6 switch mode, 7 opens help, and anything else goes to the default handling.
        if (id < aiMODE_NAME.length)
            SetMode(id, true);
        else if (id == aiMODE_NAME.length)
            startActivity(new Intent(this, HelpActivity.class));
        else
            return super.onOptionsItemSelected(item);
        return true;
    }

    // The detectors' audio could not start before the user allowed it
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request codes 2 and 3 (RF/ultrasound/Bluetooth and ultrasound) lead to an audio
        // restart. Both ask for RECORD_AUDIO alone, so the first result is the one that matters.
        if ((requestCode == 2 || requestCode == 3) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            startService(new Intent(this, HeavyService.class).setAction(HeavyService.ACTION_RESTART_AUDIO));
    }

    private class CPagerAdapter extends FragmentPagerAdapter
    {
        /**
         * Captured at construction, so this adapter keeps answering for its own mode even after
         * iMode changes.
         */
        private final int iAdapterMode = iMode;

        CPagerAdapter()
        {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position)
        {
            try
            {
                // If newInstance fails, the error is rethrown as a RuntimeException, which crashes
                // the app rather than leaving a page empty.
                return (Fragment) aaTABS[iAdapterMode][position].newInstance();
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        }

        @Override
        public int getCount()
        {
            return aaTABS[iAdapterMode].length;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return getString(aaiTAB_NAME[iAdapterMode][position]);
        }

        // Fragments of another mode are not reused at the same position
        @Override
        public long getItemId(int position)
        {
            // Ids stay distinct while a mode has fewer than 100 tabs. For example, mode 5,
            // position 2 gives 502, and mode 0, position 2 gives 2.
            return iAdapterMode * 100 + position;
        }
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // DATA_ERROR shows the "error" extra in a message box, or 0 when the extra is missing.
            if (FINISH_ACTIVITY.equals(intent.getAction()))
                finish();
            else if (DATA_ERROR.equals(intent.getAction()))
                CGlobal.MessageBox(MainActivity.this, R.string.text_error, getString(R.string.text_data_error, intent.getIntExtra("error", 0)));
        }
    };
}
