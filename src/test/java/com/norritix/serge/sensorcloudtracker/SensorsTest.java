/*
 * Exercises the sensor tabs and the heart-rate mode (mode 5) of MainActivity under Robolectric
 * with shadow sensors. The tests feed a synthetic pulse wave from Wave at 100 samples per second.
 * It goes in either as sensor events during a live measurement, or straight into CHeartRate's
 * static arrays through SetData. The tests then check measurement timing, computed results, charts
 * and options, and the saving, loading and deleting of .hra files. Tab switches the pager and
 * returns that page's fragment view, and Idle advances the main looper so the UI's posted ticks
 * run.
 */
package com.norritix.serge.sensorcloudtracker;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CHeartRate;
import com.norritix.serge.librarybase.R;
import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.chartlibrary.view.LineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.PointValue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest
{
    /**
     * Advances the main looper's clock by ms and runs every task due in that span, which drives
     * the UI's timed ticks.
     */
    static void Idle(int ms) { ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS); }

    static View Tab(MainActivity activity, int tab)
    {
        // Without a smooth scroll the page switch is immediate. The 10 ms idle lets the newly
        // selected page's first posted work run before its view is read.
        activity.mViewPager.setCurrentItem(tab, false);
        Idle(10);
        return ((Fragment) activity.mViewPager.getAdapter().instantiateItem(activity.mViewPager, tab)).getView();
    }

    // A pulse wave at 100 samples/s, 75 beats/min (80 samples): fast systolic rise, decay with a dicrotic bump
    static float Wave(int k)
    {
        // p is the phase within one 80-sample beat. e is the decay term's value at p = 1, and it
        // is used to bring the decay down to exactly 0 at the end of the beat.
        double p = (k % 80) / 80.0, e = Math.exp(-0.85 / 0.2);
        // The rise is a raised cosine from 0 at p = 0 to 1 at p = 0.15 (k = 12 gives w = 1). The
        // decay then falls from 1 to 0 at p = 1, so consecutive beats join without a step.
        double w = p < 0.15 ? (1 - Math.cos(Math.PI * p / 0.15)) / 2 : (Math.exp(-(p - 0.15) / 0.2) - e) / (1 - e);
        // Adds a Gaussian bump of height 0.1 centred at p = 0.45, which is 36 samples into the
        // beat.
        return (float) (w + 0.1 * Math.exp(-Math.pow((p - 0.45) / 0.05, 2)));
    }

    /**
     * Returns the dialog shown last, or null if none has been shown, which the permission test
     * relies on.
     */
    static Dialog LastDialog() { return ShadowDialog.getLatestDialog(); }

    static String DialogText()
    {
        // Works only for dialogs that carry the platform message view, such as an AlertDialog with
        // a message.
        return ((TextView) LastDialog().findViewById(android.R.id.message)).getText().toString();
    }

    // On a Samsung device with the two HRM LEDs: Cancel drops a measurement; New measures, the progress runs,
    // Finish (the Cancel button after the minimum time) computes the pulse wave
    @Test
    public void heartRateMeasuresOnSamsung()
    {
        // The manufacturer, permission, CHECK_RESULT0 and both sensors are set before the activity
        // is built. Result 0 is the one whose mean is checked at the end.
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CHECK_RESULT0", 1).commit();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor ir = ShadowSensor.newInstance(65571), red = ShadowSensor.newInstance(65572);
        shadowOf(sm).addSensor(ir);
        shadowOf(sm).addSensor(red);
        // With the static arrays cleared first, isDataPresent after Cancel can only be true if the
        // cancelled run stored data.
        CHeartRate.afRawValueIR = CHeartRate.afRawValueRED = null;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View v = Tab(activity, 0);
        Button cancel = (Button) v.findViewById(R.id.buttonCancel);
        v.findViewById(R.id.buttonNew).performClick();
        ProgressBar progress = (ProgressBar) v.findViewById(R.id.progressBar);
        TextView percent = (TextView) v.findViewById(R.id.textProgressBar);
        for (int t = 0; !percent.getText().toString().startsWith("10%"); t++) // Cancel before 30 s in all drops it
        {
            // The bound of 400 ticks is 40 s of looper time, so a progress text that never reaches
            // 10% fails instead of hanging.
            assertTrue(t < 400);
            Idle(100);
        }
        // A single listener is registered for both sensors.
        SensorEventListener listener = shadowOf(sm).getListeners().get(0);
        assertTrue(shadowOf(sm).hasListener(listener, ir) && shadowOf(sm).hasListener(listener, red));
        // Before the minimum time the button still reads Cancel, so clicking it discards the run
        // and unregisters the listener.
        assertEquals(activity.getString(R.string.text_cancel), cancel.getText().toString());
        cancel.performClick();
        Idle(100);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        assertFalse(CHeartRate.isDataPresent());

        v.findViewById(R.id.buttonNew).performClick();
        int k = 0;
        // Each 100 ms tick feeds 10 samples to each sensor, giving the 100 samples/s that Wave is
        // drawn for. The assignment in the condition records that Finish was clicked, and the loop
        // still sends one more batch and one more idle before it ends.
        for (boolean bFinish = false; !bFinish; Idle(100))
        {
            if (bFinish = cancel.getText().toString().equals("Finish"))
            {
                // When the button turns to Finish, the progress bar must stand at exactly 50.
                assertEquals(50, progress.getProgress());
                cancel.performClick();
            }
            for (int i = 0; i < 10; i++, k++)
            {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ir)
                        .setValues(new float[]{100000 - 1000 * Wave(k)}).build(), ir);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(red)
                        .setValues(new float[]{100000 - 600 * Wave(k)}).build(), red);
            }
            // 5000 samples is 50 s of signal, a bound against a Finish that never appears.
            assertTrue(k < 5000);
        }
        assertTrue(shadowOf(sm).getListeners().isEmpty());
        // The stored samples must match the duration at 100/s to within 10; for example, 30 s
        // gives 3000.
        assertEquals(CHeartRate.fTimeTotal * 100, CHeartRate.afRawValueIR.length, 10);
        assertEquals(30, CHeartRate.fTimeTotal, 0.5);
        assertTrue(CHeartRate.bNewData);
        // An 80-sample beat at 100 samples/s lasts 0.8 s, so 60 / 0.8 = 75 beats per minute.
        assertEquals(75, CHeartRate.afStatMean[0], 0.5);
        assertTrue(((TextView) v.findViewById(R.id.textName)).getText().toString().contains("New measurement"));
    }

    // Options tab: 120 s and the original curve chosen; a measurement left to run ends at the chosen time, even when the
    // looper runs its 100 ms ticks late (once a second here), and draws the curve and the pulse
    @Test
    public void heartRateMeasurementLastsTheChosenTime()
    {
        ShadowBuild.setManufacturer("samsung");
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor ir = ShadowSensor.newInstance(65571), red = ShadowSensor.newInstance(65572);
        shadowOf(sm).addSensor(ir);
        shadowOf(sm).addSensor(red);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View o = Tab(activity, 2);
        ((Spinner) o.findViewById(R.id.spinner1)).setSelection(1);
        // Lets the spinner's selection take effect before the boxes are clicked.
        Idle(10);
        o.findViewById(R.id.check0).performClick();
        o.findViewById(R.id.check4).performClick();
        View v = Tab(activity, 0);
        v.findViewById(R.id.buttonNew).performClick();
        // Each pass sends 100 samples per sensor and then advances one second, which keeps the
        // rate at 100/s while the ticks run late. The loop ends when the measurement unregisters
        // its listener, and t < 200 bounds it at 200 s.
        for (int t = 0, k = 0; !shadowOf(sm).getListeners().isEmpty(); t++, Idle(1000))
        {
            assertTrue(t < 200);
            for (int i = 0; i < 100; i++, k++)
            {
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ir)
                        .setValues(new float[]{100000 - 1000 * Wave(k)}).build(), ir);
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(red)
                        .setValues(new float[]{100000 - 600 * Wave(k)}).build(), red);
            }
        }
        assertEquals(120, CHeartRate.fTimeTotal, 0);
        // 120 s at 100/s is 12000 samples, and the ±100 allows one late batch either way.
        assertEquals(12000, CHeartRate.afRawValueIR.length, 100);
        assertEquals(75, CHeartRate.afStatMean[0], 0.5);
        List<Line> lines = ((LineChartView) v.findViewById(R.id.chart)).getLineChartData().getLines();
        assertEquals(2, lines.size());
        // Two lines are drawn, and the second must carry more than 1000 points of the 120 s
        // recording.
        assertTrue(lines.get(1).getValues().size() > 1000);
    }

    // The options tab shows the readers' defaults (opening it changes nothing); the results ticked there and the histogram
    // columns chosen are what Results -> Calc shows
    @Test
    public void heartRateOptionsChooseTheResults()
    {
        Application app = RuntimeEnvironment.getApplication();
        // 3000 samples are 30 s of data, set before the activity exists so the heart-rate tabs
        // find them.
        SetData(3000);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View o = Tab(activity, 2);
        // Expected default positions of spinner0 through spinner7. The ids are resolved by name so
        // the loop can index them.
        int[] aiDefault = {0, 0, 0, 0, 0, 2, 0, 1};
        for (int i = 0; i < aiDefault.length; i++)
            assertEquals(aiDefault[i], ((Spinner) o.findViewById(app.getResources().getIdentifier("spinner" + i, "id",
                    app.getPackageName()))).getSelectedItemPosition());
        ((Spinner) o.findViewById(R.id.spinner7)).setSelection(0);
        Idle(10);
        o.findViewById(R.id.check4).performClick();
        View v = Tab(activity, 1);
        v.findViewById(R.id.buttonCalc).performClick();
        assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout0).getVisibility());
        // The panels follow the ticked results: panel 0 shows and panel 1 stays hidden.
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout1).getVisibility());
        assertEquals(5, ((ColumnChartView) v.findViewById(R.id.chartStat0)).getColumnChartData().getColumns().size());
    }

    // Each signal tab draws the last FFT-size samples of its sensor and their spectrum, or says the sensor is absent
    @Test
    public void signalTabsDrawTheirSensorOrSayItIsAbsent()
    {
        // One sensor type per signal tab 0 to 5, and aiFft gives the FFT size each tab is expected
        // to use.
        int[] aiType = {Sensor.TYPE_RELATIVE_HUMIDITY, Sensor.TYPE_SIGNIFICANT_MOTION, Sensor.TYPE_LIGHT,
                Sensor.TYPE_GYROSCOPE, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED, Sensor.TYPE_HEART_RATE};
        int[] aiFft = {256, 256, 256, 256, 8, 32};
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor[] amSensor = new Sensor[6];
        for (int i = 0; i < 6; i++) shadowOf(sm).addSensor(amSensor[i] = ShadowSensor.newInstance(aiType[i]));
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        for (int tab = 0; tab < 6; tab++)
        {
            View v = Tab(activity, tab);    // the first tick starts the sensor
            // Sends five samples more than the window. For example, with a window of 8, n = 13 and
            // the window must cover k = 5 to 12.
            int n = aiFft[tab] + 5;
            for (int k = 0; k < n; k++)     // two periods per FFT window, and the sample number
                shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(amSensor[tab])
                        .setValues(new float[]{50 + 10 * (float) Math.sin(4 * Math.PI * k / aiFft[tab]), k}).build(), amSensor[tab]);
            // One second of looper time lets the tab's tick redraw with the samples sent.
            Idle(1000);
            // The cycle counter shows the total number of samples received, n.
            assertEquals(String.valueOf(n), ((TextView) v.findViewById(R.id.textViewCycleRF)).getText().toString());
            List<Line> osc = ((LineChartView) v.findViewById(R.id.chartRF_OSC)).getLineChartData().getLines();
            assertEquals(2, osc.size());
            // The first and last points of the window are samples 5 and n-1, so the oldest 5 were
            // dropped.
            assertEquals(5, osc.get(1).getValues().get(0).getY(), 0);
            assertEquals(n - 1, osc.get(1).getValues().get(aiFft[tab] - 1).getY(), 0);
            List<PointValue> spectrum = ((LineChartView) v.findViewById(R.id.chartRF_SA)).getLineChartData().getLines().get(0).getValues();
            // The spectrum has half as many bins as the FFT size. Two periods per window put the
            // amplitude 10 in bin 2, while bin 0, where the offset of 50 would fall, reads 0.
            assertEquals(aiFft[tab] / 2, spectrum.size());
            assertEquals(10, spectrum.get(2).getY(), 0.1);
            assertEquals(0, spectrum.get(0).getY(), 0);
        }
        // With tab 2's sensor removed, showing that tab again must report it as absent.
        shadowOf(sm).removeSensor(amSensor[2]);
        View v = Tab(activity, 2);
        Idle(1000);
        assertTrue(((TextView) v.findViewById(R.id.textViewAlarmRF)).getText().toString().contains("not present"));
        // Page 6 has no sensor of its own here, and after 6 s every listener of the hidden tabs
        // must be unregistered.
        Tab(activity, 6);   // the sensors of tabs out of sight stop
        Idle(6000);
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    // Off Samsung, New says the sensor is missing; on Samsung without the body sensor permission it asks for it
    @Test
    public void heartRateNewSaysTheSensorIsMissingOffSamsung()
    {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensors are present but the manufacturer is changed only after the activity is
        // built, so New must check the manufacturer and the permission at click time.
        shadowOf(sm).addSensor(ShadowSensor.newInstance(65571));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(65572));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View v = Tab(activity, 0);
        ShadowBuild.setManufacturer("samsung");
        v.findViewById(R.id.buttonNew).performClick();
        // On Samsung without BODY_SENSORS, New requests that one permission and shows no dialog.
        assertArrayEquals(new String[]{Manifest.permission.BODY_SENSORS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(LastDialog());
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS);
        ShadowBuild.setManufacturer("Google");
        v.findViewById(R.id.buttonNew).performClick();
        // With the permission but another manufacturer, New reports no sensor and registers no
        // listener.
        assertEquals(activity.getString(R.string.text_heart_rate_no_sensor), DialogText());
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    // A recording of n samples of the pulse wave, 100 samples/s, as integers (the .hra file keeps integers)
    static void SetData(int n)
    {
        // Samples are rounded to whole numbers, so a save-and-load round trip can be compared with
        // zero tolerance.
        CHeartRate.afRawValueIR = new float[n];
        CHeartRate.afRawValueRED = new float[n];
        for (int k = 0; k < n; k++)
        {
            CHeartRate.afRawValueIR[k] = Math.round(100000 - 1000 * Wave(k));
            CHeartRate.afRawValueRED[k] = Math.round(100000 - 600 * Wave(k));
        }
        // The duration follows from the rate; for example, 2000 samples give 20 s, the value
        // checked after loading.
        CHeartRate.fTimeTotal = n / 100f;
        CHeartRate.sFileName = "";
        // Marks the data as unsaved, and a save clears the flag.
        CHeartRate.bNewData = true;
    }

    /**
     * Storage buttons of the save and load dialogs: index 0 is internal storage and 1 the SD card,
     * matching aFile below.
     */
    static final int[] aiSTORAGE = {R.id.buttonStorage0, R.id.buttonStorage1};

    // Save writes the recording under the typed name in internal storage and on the SD card; Load lists and reads it back
    @Test
    public void heartRateSavesAndLoadsHraFiles() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View v = Tab(activity, 0);
        SetData(2000);
        float[] afIR = CHeartRate.afRawValueIR, afRED = CHeartRate.afRawValueRED;
        File[] aFile = {new File(app.getFilesDir(), "pulse0.hra"), new File(CGlobal.GetExternalSDCardPath(app), "pulse1.hra")};
        for (int storage = 0; storage < 2; storage++)
        {
            v.findViewById(R.id.buttonSave).performClick();
            Dialog d = LastDialog();
            ((EditText) d.findViewById(R.id.editTextName)).setText("pulse" + storage);
            d.findViewById(aiSTORAGE[storage]).performClick();
            // Picking a storage saves and closes the dialog in one click.
            assertFalse(d.isShowing());
            assertTrue(aFile[storage].isFile());
        }
        assertFalse(CHeartRate.bNewData);
        for (int storage = 0; storage < 2; storage++)
        {
            // Clearing the arrays makes the comparisons below show that the data came from the
            // file.
            CHeartRate.afRawValueIR = CHeartRate.afRawValueRED = null;
            v.findViewById(R.id.buttonLoad).performClick();
            Dialog d = LastDialog();
            d.findViewById(aiSTORAGE[storage]).performClick();
            ((ListView) d.findViewById(R.id.listViewFiles)).performItemClick(null, 0, 0);
            assertFalse(d.isShowing());
            assertArrayEquals(afIR, CHeartRate.afRawValueIR, 0);
            assertArrayEquals(afRED, CHeartRate.afRawValueRED, 0);
            assertEquals(20, CHeartRate.fTimeTotal, 0);
            assertTrue(((TextView) v.findViewById(R.id.textName)).getText().toString().endsWith("pulse" + storage));
        }
        // a file of another version
        WriteHra(aFile[0], 2);
        v.findViewById(R.id.buttonLoad).performClick();
        Dialog d = LastDialog();
        d.findViewById(aiSTORAGE[0]).performClick();
        ((ListView) d.findViewById(R.id.listViewFiles)).performItemClick(null, 0, 0);
        assertEquals(activity.getString(R.string.text_heart_rate_file_data_error2), DialogText());
        // The failed load leaves the data of the last successful load in place.
        assertArrayEquals(afIR, CHeartRate.afRawValueIR, 0);
    }

    static void WriteHra(File file, int... header) throws Exception
    {
        // Allocates 64 ints, 256 bytes. The header ints go first in big-endian order, ByteBuffer's
        // default, and the rest stay zero.
        ByteBuffer buffer = ByteBuffer.allocate(64 * 4);
        buffer.asIntBuffer().put(header);
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(buffer.array()); }
    }

    // The Load list shows the .hra files of the chosen storage, each with a Delete button that asks first
    @Test
    public void heartRateFileListShowsAndDeletesFiles() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File sd = new File(CGlobal.GetExternalSDCardPath(app));
        sd.mkdirs();
        // Two files go in internal storage and one on the SD card, each a minimal file with header
        // 1.
        File[] aFile = {new File(app.getFilesDir(), "a.hra"), new File(app.getFilesDir(), "b.hra"), new File(sd, "c.hra")};
        for (File file : aFile) WriteHra(file, 1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View v = Tab(activity, 0);
        v.findViewById(R.id.buttonLoad).performClick();
        Dialog d = LastDialog();
        ListView list = (ListView) d.findViewById(R.id.listViewFiles);
        // The list shows only the chosen storage's files, by name without the .hra extension.
        // Their order is not fixed, hence the set compare and the lookup of "a".
        assertEquals(2, list.getCount());
        assertEquals(new HashSet<>(Arrays.asList("a", "b")),
                new HashSet<>(Arrays.asList(list.getItemAtPosition(0), list.getItemAtPosition(1))));
        int a = list.getItemAtPosition(0).equals("a") ? 0 : 1;
        // A fresh row view from the adapter carries the Delete button for that item.
        View row = list.getAdapter().getView(a, null, list);
        assertEquals("a", ((TextView) row.findViewById(R.id.list_item_string)).getText().toString());
        row.findViewById(R.id.butonDel).performClick();
        ((AlertDialog) LastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle(10);
        assertFalse(aFile[0].exists());
        assertTrue(aFile[1].exists());
        assertEquals(1, list.getCount());
        assertEquals("b", list.getItemAtPosition(0));

        // Switching storage refills the same list with the SD card's files.
        d.findViewById(R.id.buttonStorage1).performClick();
        assertEquals("c", list.getItemAtPosition(0));
        list.getAdapter().getView(0, null, list).findViewById(R.id.butonDel).performClick();
        ((AlertDialog) LastDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Idle(10);
        assertFalse(aFile[2].exists());
        assertEquals(0, list.getCount());
    }

    // The results tab draws, for each checked result, its values, their histogram and statistics
    @Test
    public void resultsTabShowsTheStatisticsOfTheCheckedResults()
    {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
        // Result 0 is ticked and COLUMN_NUMBER is 0. Calc runs before the activity is built, so
        // the results tab opens on an existing measurement.
        sp.edit().putInt("CHECK_RESULT0", 1).putInt("COLUMN_NUMBER", 0).commit();
        SetData(3000);
        CHeartRate.Calc(app, false);    // a measurement
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        View v = Tab(activity, 1);
        // Result 6 is not yet ticked, so its panel is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout6).getVisibility());
        sp.edit().putInt("CHECK_RESULT6", 1).commit();
        v.findViewById(R.id.buttonCalc).performClick();     // computes the newly checked result too
        assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout6).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.linearLayout0).getVisibility());
        assertEquals(View.GONE, v.findViewById(R.id.linearLayout1).getVisibility());
        // Every beat of the wave is identical, so all values are 75, with range and deviation 0.
        assertEquals("Mean=75;Median=75;Range=0;Deviation=0", ((TextView) v.findViewById(R.id.text0)).getText().toString());
        assertTrue(((TextView) v.findViewById(R.id.textName6)).getText().toString().endsWith("ms"));
        char[] ac = ((ColumnChartView) v.findViewById(R.id.chartStat6)).getColumnChartData().getAxisXBottom()
                .getValues().get(0).getLabelAsChars();      // the histogram's axis in ms too
        // The label must be the first result value times 1000 to 3 significant digits, the ms unit
        // its name shows.
        assertEquals(CGlobal.GetSignificant(1000 * CHeartRate.aaafStatResult[6][0][0], 3), new String(ac));
        int n = ((LineChartView) v.findViewById(R.id.chart0)).getLineChartData().getLines().get(0).getValues().size();
        // 30 s at 75 beats per minute gives about 37 beats, so more than 30 values.
        assertTrue(n > 30);
        float fCount = 0;
        List<Column> columns = ((ColumnChartView) v.findViewById(R.id.chartStat0)).getColumnChartData().getColumns();
        assertEquals(5, columns.size());
        for (Column column : columns) fCount += column.getValues().get(0).getValue();
        // Every value falls in exactly one of the 5 columns, so the column counts add up to the
        // number of plotted points.
        assertEquals(n, fCount, 0);
    }

    // CHeartRate.Calc finds the pulse rate and the oxygen saturation the wave was made with; a flat one is wrong data
    @Test
    public void calcGivesThePulseRateOfTheWave()
    {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CHECK_RESULT0", 1).putInt("CHECK_RESULT1", 1).commit();
        // 6000 samples are 60 s, about 75 beats, hence more than 70 rate values.
        SetData(6000);
        CHeartRate.Calc(app, false);
        assertEquals(0, CHeartRate.iCalcError);
        assertTrue(CHeartRate.aafResult[0].size() > 70);
        for (float f : CHeartRate.aafResult[0]) assertEquals(75, f, 0.01);
        // 0.6 is the ratio of the red amplitude, 600, to the IR amplitude, 1000, so the expected
        // mean is 95.
        assertEquals(110 - 25 * 0.6, CHeartRate.afStatMean[1], 0.3);
        // a beat without the dicrotic bump has no local peak: it gives no stiffness index
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("CHECK_RESULT2", 1).commit();
        // Samples 800 to 879 are one whole beat, since 800 % 80 = 0. Adding the bump with the
        // opposite sign cancels that beat's dicrotic bump in IR alone.
        for (int k = 800; k < 880; k++) CHeartRate.afRawValueIR[k] += Math.round(100 * Math.exp(-Math.pow((k % 80 / 80.0 - 0.45) / 0.05, 2)));
        CHeartRate.Calc(app, false);
        // Every stiffness value left is 6.25, so the flattened beat added none.
        for (float f : CHeartRate.aafResult[2]) assertEquals(6.25, f, 0.01);

        // A constant IR channel must set both error bits 0x08 and 0x10, and the mask ignores any
        // other bits. It must also leave no rate values.
        Arrays.fill(CHeartRate.afRawValueIR, 100000);
        CHeartRate.Calc(app, false);
        assertEquals(0x18, CHeartRate.iCalcError & 0x18);      // no amplitude, no period
        assertTrue(CHeartRate.aafResult[0].isEmpty());
    }
}
