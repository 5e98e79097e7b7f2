/*
 * Robolectric tests of settings persistence, the help and Default dialogs, sensor group checks,
 * and the small library classes CFft, CTimer and CGlobal.SaveParam. The activity tests drive
 * MainActivity through the shared Tab helper and then read back both the views and the default
 * SharedPreferences. Where a recreated activity must reload from storage, they first replace the
 * static CGlobal.mSettings. The other tests call the classes directly with fixed inputs and check
 * exact counts or tolerances.
 */
package com.norritix.serge.librarybase;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.norritix.serge.sensorcloudtracker.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreTest
{
    // The shown tab of MainActivity's current mode: its view
    static View Tab(MainActivity activity, int tab)
    {
        ViewPager pager = (ViewPager) activity.findViewById(com.norritix.serge.sensorcloudtracker.R.id.viewpager);
        pager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        // instantiateItem hands back the fragment already attached at that position, so the
        // returned view is the live one.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, tab)).getView();
    }

    @Test
    public void optionsChoicesSurviveRecreationAndReachTheMapReader()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        View geo = Tab(controller.get(), 7);
        CheckBox email8 = (CheckBox) geo.findViewById(R.id.checkEmail8);
        // The expected state after one click, whatever the starting default is.
        boolean b = !email8.isChecked();
        email8.performClick();
        ((Spinner) geo.findViewById(R.id.file_point)).setSelection(4);
        ((Spinner) geo.findViewById(R.id.data_provider)).setSelection(2);
        // Spinner selections are handled through posted callbacks; idling saves them before the
        // activity is recreated.
        ShadowLooper.idleMainLooper();
        // Clicked on tab 6; the later check reads checkOnlyWifi through tab 7's view.
        Tab(controller.get(), 6).findViewById(R.id.checkOnlyWifi).performClick();

        CGlobal.mSettings = new CSettings();    // the recreated activity loads them
        controller.recreate();
        geo = Tab(controller.get(), 7);
        assertEquals(b, ((CheckBox) geo.findViewById(R.id.checkEmail8)).isChecked());
        assertEquals(4, ((Spinner) geo.findViewById(R.id.file_point)).getSelectedItemPosition());
        assertTrue(((CheckBox) geo.findViewById(R.id.checkOnlyWifi)).isChecked());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(controller.get());
        assertEquals(b, sp.getBoolean("CHECK_EMAIL8", !b));
        assertEquals(2, sp.getInt("DATA_PROVIDER_NUMBER", 0));
        assertEquals(5, sp.getInt("FILE_POINT_NUMBER", 0)); // the count at that position
    }

    // Default: No keeps the settings, Yes restores them and the recreated tab shows them; on the detector's options No toggles the debug mode
    @Test
    public void helpButtonShowsItsTextAndDefaultRestoresAfterYes()
    {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View v = Tab(activity, 6);
        v.findViewById(R.id.help_info_options_button1).performClick();
        // The help button's dialog shows the string resource of the same name as the button.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.help_info_options_button1),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();

        v.findViewById(R.id.checkOnlyWifi).performClick();
        // The click writes straight through to the static settings.
        assertTrue(CGlobal.mSettings.in.bOnliWifi);
        v.findViewById(R.id.buttonDefault).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(CGlobal.mSettings.in.bOnliWifi);
        v.findViewById(R.id.buttonDefault).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        activity = controller.get();     // Yes recreated it
        assertFalse(((CheckBox) Tab(activity, 6).findViewById(R.id.checkOnlyWifi)).isChecked());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertFalse(sp.getBoolean("ONLY_WIFI", true));

        // Mode 3, tab 1 is the detector's options tab, where Default's No toggles DEBUG_MODE.
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        v = Tab(activity, 1);
        // The first No sets DEBUG_MODE to 1 and the second sets it back to 0; the loop counts down
        // to match.
        for (int i = 1; i >= 0; i--)
        {
            v.findViewById(R.id.buttonDefault).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(i, sp.getInt("DEBUG_MODE", -1));
        }
    }

    @Test
    public void groupChecksFollowGroupsUnlessManual()
    {
        Context context = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Humidity and gyroscope present, light absent; Detect records which sensors exist before
        // SetGroupChecks reads that.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_RELATIVE_HUMIDITY));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        CSensor.Detect(context);
        CSettings.CValues out = new CSettings.CValues();
        out.bCheckWeather = true;
        out.bCheckMotion = false;
        // With manual off, checks follow the groups: weather on turns on the present weather
        // sensors, motion off turns the motion ones off.
        CSensor.SetGroupChecks(out, false);
        assertTrue(out.abChecksSensor[12]);        // humidity: weather
        assertFalse(out.abChecksSensor[4]);        // gyroscope: motion
        assertFalse(out.abChecksSensor[5]);        // light: weather, but absent
        // With bCheckManual set, SetGroupChecks leaves a hand-set check alone even though motion
        // is still off.
        out.bCheckManual = true;
        out.abChecksSensor[4] = true;
        CSensor.SetGroupChecks(out, true);
        assertTrue(out.abChecksSensor[4]);         // a hand-made choice stays
    }

    @Test
    public void fftFindsToneAndInverts()
    {
        int n = 1024;
        float[] x = new float[n];
        // A sine of amplitude 1000 with exactly 64 cycles in 1024 samples falls entirely in bin
        // 64.
        for (int i = 0; i < n; i++) x[i] = (float) (1000 * Math.sin(2 * Math.PI * 64 * i / n));
        // The linear magnitude keeps the input's amplitude: bin 64 reads 1000 within 1 and every
        // other bin stays under 1.
        float[] lin = new CFft(n).fftMagnitude(x, false, 0);
        // The two-argument constructor with dB output; bins 62 to 66 are left out of the 60 dB
        // check below.
        float[] db = new CFft(n, 1).fftMagnitude(x, true, 0);
        assertEquals(n / 2, lin.length);
        assertEquals(1000, lin[64], 1);
        for (int i = 0; i < n / 2; i++)
        {
            if (i != 64) assertTrue(lin[i] < 1);
            if (i < 62 || i > 66) assertTrue(db[i] < db[64] - 60);
        }
        // dB against full scale 32768: 20·log10(1000/32768) ≈ −30.3.
        assertEquals(20 * Math.log10(1000 / 32768.0), db[64], 0.5);
        Complex[] c = new Complex[n];
        // An imaginary part of i % 3, so the round trip is checked on both parts.
        for (int i = 0; i < n; i++) c[i] = new Complex(x[i], i % 3);
        Complex[] back = new CFft(n).ifft(new CFft(n).fft(c));
        for (int i = 0; i < n; i++)
        {
            assertEquals(x[i], back[i].re, 0.05);
            assertEquals(i % 3, back[i].im, 0.05);
        }
    }

    @Test
    public void timerTicksAtItsPeriodAndTimesOutOnce()
    {
        final int[] ai = new int[2];
        CTimer timer = new CTimer(100, 50, 1000)
        {
            @Override
            public void onTick() { ai[0]++; }

            @Override
            public void onTimeOut() { ai[1]++; }
        };
        timer.startTimer();
        // No tick within the first 40 ms.
        ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        assertEquals(0, ai[0]);
        ShadowLooper.idleMainLooper(360, TimeUnit.MILLISECONDS);
        // By 400 ms, four ticks: one every 100 ms.
        assertEquals(4, ai[0]);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        // Over the whole run, ten ticks and a single timeout.
        assertEquals(10, ai[0]);
        assertEquals(1, ai[1]);
        timer.startTimer();
        // Stopping right after a start cancels all ticks still pending.
        timer.stopTimer();
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(10, ai[0]);
    }

    @Test
    public void saveParamReportsOnlyChanges()
    {
        Context context = RuntimeEnvironment.getApplication();
        // SaveParam returns true only when the stored value changes; the first 0 counts as a
        // change because nothing was stored under K yet.
        assertTrue(CGlobal.SaveParam(context, "K", 0));
        assertFalse(CGlobal.SaveParam(context, "K", 0));
        assertTrue(CGlobal.SaveParam(context, "K", 3));
        assertTrue(CGlobal.SaveParam(context, "S", "a"));
        assertFalse(CGlobal.SaveParam(context, "S", "a"));
    }
}
