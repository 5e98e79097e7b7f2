/*
 * Robolectric tests that drive MainActivity through its menu modes and run HeavyService by hand
 * with the intents the activity sends, since started services are not run for it. A shadow
 * microphone feeds a sine wave whose amplitude, frequency or forced return code each test sets
 * through static fields. The tests then wait for DATA_READY broadcasts, or advance the main
 * looper, before checking charts, preferences, notifications, vibration, wake locks and scheduled
 * alarms. setUp must run before every helper, because it resets the static broadcast manager, the
 * shared audio state and the tone. Most tests follow the same order: Mode, then preference edits,
 * then Run, Tab and WaitData or looper idling, and finally destroy.
 */
package com.norritix.serge.sensorcloudtracker;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.CellSignalStrength;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CAlarmManager;
import com.norritix.serge.librarybase.CAlarmReceiver;
import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.LightService;
import com.norritix.serge.librarybase.R;

import lecho.lib.hellocharts.model.PointValue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.SignalStrengthBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Audio, detectors and alarms from MainActivity's modes; the microphone hears a tone of dFreq Hz and amplitude iAmp
@RunWith(RobolectricTestRunner.class)
public class AudioTest
{
    /**
     * Each bin of a 4096-point FFT at 44100 Hz is about 10.77 Hz wide, so a tone placed exactly on
     * bin 1858 puts its energy in that one bin, which is the index test one reads back from
     * afSpecrtumIn.
     */
    static final double US_FREQ = 1858 * 44100.0 / 4096;    // 20004.6 Hz, on an FFT bin
    /**
     * Volatile because the audio source below is called on CAudio's reading thread while the test
     * thread changes the tone between reads.
     */
    static volatile int iAmp;
    static volatile double dFreq = US_FREQ;
    static volatile Integer iReadRC;    // set: what every read of the microphone returns
    int iReady;                     // MainActivity.DATA_READY broadcasts seen
    byte[] abPlayed;                // last buffer written to an AudioTrack
    Application app;
    SharedPreferences sp;
    MainActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // LocalBroadcastManager keeps the first test's application (and its preferences) in a static: a new one per test
        java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        app = RuntimeEnvironment.getApplication();
        sp = PreferenceManager.getDefaultSharedPreferences(app);
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            // Sample counter kept across calls, so the sine stays phase-continuous from one read
            // to the next instead of restarting at zero for every buffer.
            long lPos;
            @Override
            public int readInShortArray(short[] buf, int off, int size, boolean blocking)
            {
                // When a return code is forced, the buffer is left untouched and that code is
                // handed back, so a forced 0 reads as an empty read.
                if (iReadRC != null) return iReadRC;
                for (int i = 0; i < size; i++, lPos++)
                    buf[off + i] = (short) (iAmp * Math.sin(2 * Math.PI * dFreq * lPos / CAudio.iInSampleRate));
                return size;
            }
        });
        // Only the most recent buffer is kept; the analyzer test decodes whatever was written
        // last.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> abPlayed = data);
        // Registered after the broadcast manager was reset, so the counter listens on this test's
        // application instance.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent i) { iReady++; }
        }, new IntentFilter("MainActivity.DATA_READY"));
        // Cleared so that assertions on the spectra only see arrays that were filled during the
        // current test.
        CAudio.afSpecrtumIn = CAudio.afSpecrtumOut = CAudio.afOscIn = null;
        HeavyService.iAlarm = 0;
        // The sample rate is static and the options test changes it, so it is put back to the
        // default here.
        CAudio.iInSampleRate = CAudio.iIN_SAMPLE_RATE_DEFAULT;
        iAmp = 10000;
        dFreq = US_FREQ;
        iReadRC = null;
    }

    // Shows the tab of the current mode; returns its fragment
    Fragment Tab(int tab)
    {
        // Switches without smooth scrolling, then idles the looper so the page and its fragment
        // view exist before the adapter is asked for the item.
        activity.mViewPager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        return (Fragment) activity.mViewPager.getAdapter().instantiateItem(activity.mViewPager, tab);
    }

    // A new MainActivity with the mode chosen from its menu; returns the first intent it sent to a service
    Intent Mode(int mode)
    {
        // setup() takes the activity through create, start and resume; the menu item id is the
        // mode number the tests pass in.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(mode));
        ShadowLooper.idleMainLooper();
        // May return null when the chosen mode starts no service; the callers that ignore the
        // result rely on this.
        return NextService();
    }

    // The next intent the app sent to a service (null: none)
    Intent NextService()
    {
        return shadowOf(app).getNextStartedService();
    }

    // Robolectric does not run started services: the test runs HeavyService with the intent the app sent
    ServiceController<HeavyService> Run(Intent intent)
    {
        // Start id 1 marks this first command; Deliver sends its later commands with start id 2.
        return Robolectric.buildService(HeavyService.class, intent).create().startCommand(0, 1);
    }

    // Delivers to the running service every intent the app sent it since
    void Deliver(ServiceController<HeavyService> service)
    {
        // Drains the started-service queue, so later calls to NextService only see intents sent
        // after this point.
        for (Intent i; (i = NextService()) != null; )
            service.withIntent(i).startCommand(0, 2);
    }

    // Runs the service's timer until n more DATA_READY arrived (CAudio reads on its own thread)
    void WaitData(int n) throws Exception
    {
        // Counts relative to the broadcasts already seen, so calls can be chained.
        int target = iReady + n;
        // Each pass runs 50 ms of main-looper time and sleeps 5 ms of real time so the audio
        // thread can deliver data; the wait gives up after 4000 passes.
        for (int i = 0; i < 4000 && iReady < target; i++)
        {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue("DATA_READY " + iReady + " < " + target, iReady >= target);
    }

    static List<?> Points(View chart, int line)
    {
        return ((LineChartView) chart).getLineChartData().getLines().get(line).getValues();
    }

    Notification Alarm()
    {
        // The tests treat the notification under this id as the alarm notification: they read its
        // text and its first action.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(34512);
    }

    @Test
    public void ultrasoundAlarmReachesNotificationVibrationAndTab() throws Exception
    {
        Intent intent = Mode(3);
        // Written after the activity has chosen the mode and before Run, so the service created
        // next reads the background and vibration settings.
        sp.edit().putInt("BACKGROUND", 1).putInt("VIBRATION", 1).commit();
        ServiceController<HeavyService> service = Run(intent);
        View v = Tab(0).getView();
        WaitData(1);
        // At the default amplitude of 10000 the level is 100, following the amplitude / 100 rule
        // used by the threshold test.
        assertEquals(100, HeavyService.iLevel, 1);
        assertTrue(Text(Alarm()).contains(app.getString(R.string.text_jammer_us_detector)));
        assertTrue(shadowOf(app.getSystemService(Vibrator.class)).isVibrating());
        // Chart x values are in kHz, so the expected peak is 20.0046 with a tolerance of 0.05.
        assertEquals(US_FREQ / 1000, Peak(Points(v.findViewById(R.id.chartUS_SA), 0)), 0.05);  // kHz
        assertTrue(Points(v.findViewById(R.id.chartUS_WATERFALL), 0).size() > 100);
        assertTrue(Points(v.findViewById(R.id.chartUS_OSC), 0).size() > 10);
        assertEquals(HeavyService.iLevel, CAudio.afSpecrtumIn[1858], 1);     // the tab leaves the spectrum as it is
        service.destroy();
    }

    // level = amplitude / 100 at sensitivity 2, threshold 50; the notification stays after the alarm unless muted
    @Test
    public void thresholdCrossingSetsAndClearsTheAlarmBit() throws Exception
    {
        Intent intent = Mode(3);
        sp.edit().putInt("BACKGROUND", 1).putInt("VIBRATION", 1).commit();
        ServiceController<HeavyService> service = Run(intent);
        // At amplitude / 100 these give levels of 52, 48, 52 and 48 against a threshold of 50, so
        // the alarm bit alternates between set and clear.
        int[] aiAmp = {5200, 4800, 5200, 4800};
        for (int i = 0; i < aiAmp.length; i++)
        {
            iAmp = aiAmp[i];
            WaitData(1);
            assertEquals(i % 2 == 0 ? HeavyService.US_ALARM_MASK : 0, HeavyService.iAlarm);
            // Trace: passes 0 to 2 find the notification, including pass 1 where the alarm has
            // cleared; pass 3 finds none because pass 2 muted it through the notification action.
            assertEquals(i < 3, Alarm() != null);
            if (i == 2)     // "Vibration off" on the alarm notification
                service.withIntent(shadowOf(Alarm().actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        }
        service.destroy();
    }

    // a read that gives nothing or an error code ends the capture with the read error
    @Test
    public void failedReadEndsTheCaptureWithAnError() throws Exception
    {
        Intent intent = Mode(3);
        sp.edit().putInt("DEBUG_MODE", 1).commit();
        int[] aiError = new int[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent i) { aiError[0] = i.getIntExtra("error", 0); }
        }, new IntentFilter("MainActivity.DATA_ERROR"));
        // A read of 0 samples and a read returning ERROR_INVALID_OPERATION must both be reported
        // with the same error extra.
        for (int rc : new int[]{0, AudioRecord.ERROR_INVALID_OPERATION})
        {
            iReadRC = rc;
            aiError[0] = 0;
            // A new service is started for each return code, and the previous one is destroyed
            // before the next is started.
            ServiceController<HeavyService> service = Run(intent);
            // Waits at most 100 passes of 50 ms of looper time for DATA_ERROR, so the assertion
            // below fails rather than hanging.
            for (int i = 0; i < 100 && aiError[0] == 0; i++)
            {
                ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
                Thread.sleep(5);
            }
            assertEquals(61, aiError[0]);
            service.destroy();
        }
    }

    // Analyzer: Start runs the service, which plays the options' 1000 Hz tone and records what the microphone hears
    ServiceController<HeavyService> StartAnalyzer() throws Exception
    {
        Mode(4);
        // On the options tab only the 1000 Hz tone is left to play, because band 1 is unchecked
        // and tone 1 is checked.
        View options = Tab(1).getView();
        ((CheckBox) options.findViewById(R.id.checkBand1)).setChecked(false);
        ((CheckBox) options.findViewById(R.id.checkTone1)).setChecked(true);
        ((EditText) options.findViewById(R.id.editText31)).setText("1000");
        Tab(0).getView().findViewById(R.id.buttonStartStop).performClick();
        Intent intent = NextService();
        while (intent.getAction() != null) intent = NextService();
        ServiceController<HeavyService> service = Run(intent);
        Deliver(service);
        // Switched only after the service is running, so the data WaitData waits for comes from
        // the 1000 Hz microphone tone.
        dFreq = 1000;
        WaitData(1);
        return service;
    }

    @Test
    public void analyzerPlaysTheOptionsSignalAndDrawsSpectraAndLevel() throws Exception
    {
        ServiceController<HeavyService> service = StartAnalyzer();
        View v = Tab(0).getView();
        TextView button = (TextView) v.findViewById(R.id.buttonStartStop);
        assertEquals(app.getString(R.string.text_stop), button.getText());
        // played: pulses of 2048 stereo samples holding the tone in bin 46 (990 Hz)
        double[] x = new double[2048];
        // Each frame is 4 bytes of 16-bit little-endian stereo. The low byte is masked to stay
        // unsigned, the high byte is shifted, and the short cast keeps the left sample's sign.
        for (int i = 0; i < x.length; i++) x[i] = (short) ((abPlayed[4 * i] & 0xFF) | (abPlayed[4 * i + 1] << 8));
        // Bin 46 at 990 Hz gives a bin width of about 21.5 Hz. Bin 100 lies far from the tone, so
        // a hundredfold ratio shows the played signal is concentrated at the tone.
        assertTrue(Dft(x, 46) > 100 * Dft(x, 100));
        // output trace at 0 dB on the tone, reference trace peaks at the tone
        assertEquals(990, Peak(Points(v.findViewById(R.id.chart0), 0)), 25);
        assertEquals(1000, Peak(Points(v.findViewById(R.id.chart0), 1)), 25);
        ColumnChartView level = (ColumnChartView) v.findViewById(R.id.chartLevel);
        // Matches the peak amplitude of the tone: 20·log10(10000/32768) ≈ −10.3.
        assertEquals("-10.3 " + app.getString(R.string.text_dbfs),
                new String(level.getColumnChartData().getColumns().get(0).getValues().get(0).getLabelAsChars()));
        assertEquals(app.getString(R.string.text_audio_weak_signal), ((TextView) v.findViewById(R.id.textViewOverload)).getText());
        button.performClick();
        assertEquals(app.getString(R.string.text_start), button.getText());
        // The second click of Start/Stop must stop the service, not only relabel the button.
        assertEquals(HeavyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    // x of the highest point
    static float Peak(List<?> points)
    {
        // The list must hold at least one point. Because the comparison is strict, the first of
        // several equal maxima wins.
        PointValue best = null;
        for (Object o : points)
            if (best == null || ((PointValue) o).getY() > best.getY()) best = (PointValue) o;
        return best.getX();
    }

    static double Dft(double[] x, int k)
    {
        // Magnitude of bin k of a plain DFT; each call costs one pass over the samples.
        double re = 0, im = 0;
        for (int i = 0; i < x.length; i++)
        {
            re += x[i] * Math.cos(2 * Math.PI * k * i / x.length);
            im += x[i] * Math.sin(2 * Math.PI * k * i / x.length);
        }
        return Math.hypot(re, im);
    }

    @Test
    public void sonarDrawsOutputSpectrumAndOscillogram() throws Exception
    {
        ServiceController<HeavyService> service = StartAnalyzer();
        View v = Tab(2).getView();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The waterfall draws one point per bin of the output spectrum, and the oscillogram one
        // point per FFT sample.
        assertEquals(CAudio.afSpecrtumOut.length, Points(v.findViewById(R.id.chartUS_WATERFALL), 0).size());
        assertEquals(CAudio.iFFT_SIZE, Points(v.findViewById(R.id.chartUS_OSC), 0).size());
        service.destroy();
    }

    @Test
    public void jammerShowsCellularValuesAndAlarmsOnLossOfService() throws Exception
    {
        // The telephony state is set before Mode, so the activity and later the service read it
        // from the start.
        ShadowTelephonyManager stm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        stm.setNetworkOperatorName("TestNet");
        stm.setNetworkOperator("00101");
        stm.setSimState(TelephonyManager.SIM_STATE_READY);
        stm.setAllCellInfo(Collections.singletonList(CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build()).build()));
        Intent intent = Mode(1);
        sp.edit().putInt("BACKGROUND", 1).commit();
        View v = Tab(0).getView();
        // Runs 1.1 s of main-looper time so the tab's timed updates have filled in the text
        // fields.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(Text(v, R.id.text0).endsWith("TestNet"));
        assertTrue(Text(v, R.id.text1).endsWith("00101"));
        stm.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                (CellSignalStrength) CellSignalStrengthGsmBuilder.newBuilder().setRssi(-75).build())).build());
        // GSM ASU is (dBm + 113) / 2, so (−75 + 113) / 2 = 19.
        assertTrue(Text(v, R.id.text7).endsWith(": 19"));  // ASU of -75 dBm
        ServiceController<HeavyService> service = Run(intent);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(-95, HeavyService.iLevel);
        assertEquals(HeavyService.CELL_LTE_TYPE, HeavyService.iCellType);
        // Losing voice service must set the out-of-service bit and raise the jammer alarm
        // notification.
        stm.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_OUT_OF_SERVICE).build());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(Text(v, R.id.text16).endsWith("STATE_OUT_OF_SERVICE"));
        assertEquals(HeavyService.STATE_OUT_OF_SERVICE_MASK, HeavyService.iAlarm);
        assertTrue(Text(Alarm()).contains(app.getString(R.string.text_jammer_alarm)));
        service.destroy();
        // the destroyed service no longer hears the service state
        stm.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(ServiceState.STATE_IN_SERVICE).build());
        assertEquals(HeavyService.STATE_OUT_OF_SERVICE_MASK, HeavyService.iAlarm);
    }

    static String Text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String Warning()
    {
        // Reads the message text of the most recent dialog, which is the warning the options tab
        // shows.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    static String Text(Notification n)
    {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    // Ultrasound options: values kept, out-of-range frequency corrected with the warning, service parts restarted
    @Test
    public void detectorOptionsValidateKeepAndRestartTheService() throws Exception
    {
        // The ultrasound detector's service runs before the options are edited, so the test can
        // check it is restarted with the new values.
        ServiceController<HeavyService> service = Run(Mode(3));
        View v = Tab(1).getView();
        Deliver(service);
        ((EditText) v.findViewById(R.id.editTextFreq)).setText("30000");
        Spinner rate = (Spinner) v.findViewById(R.id.spinnerSampleRate);
        // The last entry of the sample-rate spinner must end up in CAudio.iInSampleRate after the
        // restart.
        rate.setSelection(rate.getCount() - 1);
        ((Spinner) v.findViewById(R.id.spinnerForegroundSpeed)).setSelection(1);
        v.findViewById(R.id.checkBackground).performClick();
        // Leaving the options tab is what validates and saves the values.
        Tab(0);
        assertEquals(app.getString(R.string.text_audio_wrong), Warning());
        assertEquals("21550", Text(v, R.id.editTextFreq));
        assertEquals(2000, sp.getInt("FOREGROUND_SPEED_MSEC", 0));
        Deliver(service);   // background on, timer and audio restarted
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        assertEquals(app.getResources().getIntArray(R.array.integer_sample_rate)[rate.getCount() - 1], CAudio.iInSampleRate);
        assertTrue(CAudio.GetLowFreqPosition(2048) < 2048);   // the detector's band lies in the recorded spectrum
        int ticks = HeavyService.iCntTick;
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS);
        // Trace: with a 1 s delay and a 2 s period, ticks would fall at 1000 ms and 3000 ms, and
        // only the first lies within 2900 ms.
        assertEquals(ticks + 1, HeavyService.iCntTick);     // 1 s delay, then every 2 s
        service.destroy();
        // the jammer's variant has no ultrasound settings, the Bluetooth one no vibration
        for (int mode = 1; mode <= 2; mode++)
        {
            Mode(mode);
            v = Tab(MainActivity.aaTABS[mode].length - 1).getView();
            assertEquals(mode == 2, v.findViewById(R.id.editTextFreq) != null);
            assertEquals(mode == 1, v.findViewById(R.id.checkVibration) != null);
        }
    }

    // Analyzer options: frequencies clamped to 20..22050, bands at least 100 Hz wide, one band or tone at least
    @Test
    public void analyzerOptionsClampFrequenciesAndBandWidths()
    {
        Mode(4);
        View v = Tab(1).getView();
        // Row 0 holds the entered values and row 1 the expected results. Band 1 goes from 5..30000
        // to 20..22050. Band 2, 22040..22045, is widened to 100 Hz downwards because the top is
        // capped at 22050. The tones 10 and 23000 are clamped, and "x" becomes 20.
        String[][] aas = {{"5", "30000", "22040", "22045", "10", "23000", "x", "1000"},
                {"20", "22050", "21950", "22050", "20", "22050", "20", "1000"}};
        int[] aiId = {R.id.editText11, R.id.editText12, R.id.editText21, R.id.editText22,
                R.id.editText31, R.id.editText32, R.id.editText33, R.id.editText34};
        String[] asKey = {"BAND1_START", "BAND1_STOP", "BAND2_START", "BAND2_STOP", "TONE1", "TONE2", "TONE3", "TONE4"};
        for (int i = 0; i < aiId.length; i++) ((EditText) v.findViewById(aiId[i])).setText(aas[0][i]);
        ((CheckBox) v.findViewById(R.id.checkBand1)).setChecked(false);
        Tab(0);
        assertEquals(app.getString(R.string.text_audio_wrong), Warning());
        for (int i = 0; i < aiId.length; i++)
        {
            assertEquals(aas[1][i], Text(v, aiId[i]));
            // Each field's text and its saved preference must both carry the corrected value.
            assertEquals(Integer.parseInt(aas[1][i]), sp.getInt(asKey[i], 0));
        }
        assertEquals(1, sp.getInt("CHECK_BAND1", 0));   // nothing to play: band 1 checked again
        // Actions() also empties the service queue, so later checks do not see these intents.
        assertTrue(Actions().contains("ACTION_RESTART_AUDIO"));
        // a narrow band is widened upwards; valid values pass without a warning
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) v.findViewById(R.id.editText11)).setText("1000");
        ((EditText) v.findViewById(R.id.editText12)).setText("1050");
        ((EditText) v.findViewById(R.id.editText21)).setText("1000");
        ((EditText) v.findViewById(R.id.editText22)).setText("1100");
        Tab(1);
        Tab(0);
        assertEquals(1100, sp.getInt("BAND1_STOP", 0));
        ShadowDialog.getLatestDialog().dismiss();
        Tab(1);
        Tab(0);
        // No new dialog may appear; the latest one is still the dismissed warning, so it must not
        // be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // Actions of the intents the app sent to services since
    List<String> Actions()
    {
        List<String> list = new java.util.ArrayList<>();
        // Drains the started-service queue; an intent with no action adds null.
        for (Intent i; (i = NextService()) != null; ) list.add(i.getAction());
        return list;
    }

    // The detector options, saved first, leave the analyzer its own defaults (a band to play on both channels)
    @Test
    public void analyzerGetsItsDefaultsAfterTheDetectorOptions()
    {
        Mode(3);
        // Visiting the ultrasound options and leaving them saves the detector's values before the
        // analyzer's options are shown.
        Tab(1);
        Tab(0);
        activity.onOptionsItemSelected(new RoboMenuItem(4));
        View v = Tab(1).getView();
        assertEquals("500", Text(v, R.id.editText11));
        assertTrue(((CheckBox) v.findViewById(R.id.checkBand1)).isChecked());
        assertTrue(((CheckBox) v.findViewById(R.id.checkChannelL)).isChecked());
    }

    // The last background period chosen in the ultrasound options is a valid choice in the Bluetooth detector's, which runs with it
    @Test
    public void lastBackgroundPeriodCarriesToTheBluetoothOptions()
    {
        Mode(3);
        Spinner spinner = (Spinner) Tab(1).getView().findViewById(R.id.spinnerBackgroundSpeed);
        // Picks the last background period of the ultrasound detector's spinner.
        spinner.setSelection(spinner.getCount() - 1);
        Tab(0);
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        // Tab 3 is the Bluetooth detector's options tab, whose spinner must land on the same last
        // position.
        spinner = (Spinner) Tab(3).getView().findViewById(R.id.spinnerBackgroundSpeed);
        assertEquals(spinner.getCount() - 1, spinner.getSelectedItemPosition());
        Tab(0);
        int[] ai = app.getResources().getIntArray(R.array.integer_background_speed2);
        // The value saved is read from the Bluetooth detector's own array,
        // integer_background_speed2, not from the ultrasound detector's array.
        assertEquals(ai[ai.length - 1], sp.getInt("BACKGROUND_SPEED_MSEC", 0));
    }

    // Full range on a logarithmic axis: both traces span the screen (bin 0 is no log point)
    @Test
    public void analyzerDrawsFullRangeOnLogAxis()
    {
        Mode(4);
        View v = Tab(1).getView();
        v.findViewById(R.id.radioFull).performClick();
        v.findViewById(R.id.radioLog).performClick();
        v = Tab(0).getView();
        // More than 100 points with bin 0 left out shows the full range is drawn on the log axis.
        assertTrue(Points(v.findViewById(R.id.chart0), 0).size() > 100);
        assertFalse(v.findViewById(R.id.chart1).isEnabled());
    }

    ShadowAlarmManager Alarms()
    {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    // Detector in the background: HeavyService schedules the alarm, which restarts it in background mode if it is gone
    @Test
    public void alarmRestartsTheBackgroundDetector() throws Exception
    {
        Intent intent = Mode(3);
        sp.edit().putInt("BACKGROUND", 1).commit();
        ServiceController<HeavyService> service = Run(intent);
        // Running in the background keeps a wake lock held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        ShadowAlarmManager.ScheduledAlarm alarm = Alarms().peekNextScheduledAlarm();
        // The service schedules its alarm 30 minutes ahead of the current elapsed time.
        assertEquals(30 * 60 * 1000, alarm.triggerAtTime - SystemClock.elapsedRealtime());
        // Empties the service queue so the next intent read is the one the alarm receiver sends.
        Actions();
        Alarms().fireAlarm(alarm);      // as if the process had been killed: the receiver starts the service again
        ShadowLooper.idleMainLooper();
        intent = NextService();
        assertEquals(HeavyService.ACTION_START_SERVICE_BACKGROUND, intent.getAction());
        assertEquals(HeavyService.class.getName(), intent.getComponent().getClassName());
        assertNotNull(Alarms().peekNextScheduledAlarm());   // rescheduled
        ServiceController<HeavyService> restarted = Run(intent);
        assertNotNull(shadowOf(restarted.get()).getLastForegroundNotification());
        restarted.destroy();
        service.destroy();
        // Destroying the service cancels the alarm and resets the saved start mode to 0.
        assertNull(Alarms().peekNextScheduledAlarm());
        assertEquals(0, sp.getInt("RUNNING_ALARM", -1));
    }

    // Android destroys the service only after MainActivity has written the next mode's keys
    @Test
    public void leavingTheBackgroundDetectorReleasesItsWakeLock()
    {
        Intent intent = Mode(3);
        sp.edit().putInt("BACKGROUND", 1).commit();
        ServiceController<HeavyService> service = Run(intent);
        // Menu item 5 is a different mode, and choosing it must stop the detector's service.
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        assertEquals(HeavyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    // Start mode 1 (remote, hourly) or 2 (tracker, its period); the receiver restarts LightService in that mode
    @Test
    public void alarmIntervalPerStartMode()
    {
        Object[][] aaCase = {   // keys, extra setting, start mode, interval in ms
                {"SENSOR_CLOUD_TRACKER", "TRACKING_PERIOD_SEC", 2, 600000},
                {"AUDIO_ANALYZER", "AUTO_TRACKING_PERIOD_SEC", 2, 120000},
                {"AUDIO_ANALYZER", "READY_REMOTE", 1, 3600000}};
        for (Object[] c : aaCase)
        {
            // Preferences are cleared for each case, so only the flag of the listed keys decides
            // which period is used.
            sp.edit().clear().putBoolean((String) c[0], true).putInt("TRACKING_PERIOD_SEC", 600)
                    .putBoolean("AUTO_PERIOD", true).putInt("AUTO_TRACKING_PERIOD_SEC", 120).putBoolean("READY_REMOTE", true).commit();
            // Start mode 1 is reached through stop(), which for the remote case still saves
            // RUNNING_ALARM 1 and schedules the hourly alarm.
            if ((int) c[2] == 1) CAlarmManager.stop(app); else CAlarmManager.start(app);
            assertEquals(c[2], sp.getInt("RUNNING_ALARM", 0));
            ShadowAlarmManager.ScheduledAlarm alarm = Alarms().peekNextScheduledAlarm();
            assertEquals((long) (int) c[3], alarm.triggerAtTime - SystemClock.elapsedRealtime());
            // Firing the receiver by hand must start LightService. The start-mode extra must be 1
            // for start mode 1 and 0 for start mode 2.
            new CAlarmReceiver().onReceive(app, new Intent());
            Intent intent = NextService();
            assertEquals(LightService.class.getName(), intent.getComponent().getClassName());
            assertEquals((int) c[2] == 1 ? 1 : 0, intent.getIntExtra("MAIN_SERVICE_START_MODE", -1));
        }
        sp.edit().putInt("RUNNING_ALARM", 2).commit();     // after a reboot: the saved start mode again
        // The preferences of the last case are still in place, so with the auto period and 120 s
        // the rescheduled interval is 120000 ms.
        CAlarmManager.startConditional(app);
        assertEquals(120000, Alarms().peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime());
    }
}
