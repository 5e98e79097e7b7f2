/*
 * Drives MainActivity's detector mode and its HeavyService end to end. Start pairs or unpairs a
 * shadow device, opens the mode, starts the service from the intent the activity sent and waits
 * for the connect result in CBluetooth.iResult. Each Tick feeds bytes to the socket shadow,
 * advances the main looper so the service runs one timer pass, waits for exactly one DATA_READY
 * broadcast and captures what the service wrote back into aTx. Frame builds detector frames, and
 * Show selects a tab page whose views the tests read through Gauge and Text. Parsed results are
 * read from CBluetooth and HeavyService statics, which setUp resets.
 */
package com.norritix.serge.librarybase;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.Tabs.CTabDetectRF_US;
import com.norritix.serge.librarybase.Tabs.CTabOptionsSignalRF;
import com.norritix.serge.librarybase.Tabs.CTabSignalRF_US;
import com.norritix.serge.sensorcloudtracker.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lecho.lib.hellocharts.model.Line;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Mode 2 (RF & ultrasound detector): the detector is hardware, its bytes come from the BluetoothSocket shadow
@RunWith(RobolectricTestRunner.class)
public class CBluetoothTest
{
    /**
     * Four-byte header: it opens each frame Frame builds and, as the tests assert, each block the
     * service writes.
     */
    private static final byte[] aHEADER = {0x43, (byte) 0xD0, (byte) 0xC2, 0x73};
    private ActivityController<MainActivity> mActivity;
    private ServiceController<HeavyService> mService;
    private ViewPager mPager;
    private BluetoothSocket mSocket;
    /**
     * Count of DATA_READY broadcasts; Tick watches it change to know that a timer pass has
     * finished.
     */
    private int iDataReady = 0;
    private byte[] aTx = new byte[0];           // what the service wrote to the detector in the last tick

    @Before
    public void setUp()
    {
        // the program's statics outlive a test: Robolectric reuses its sandbox between tests
        CBluetooth.aRxParam = new int[40];
        // Cleared so that a spectrum or oscillogram from an earlier test cannot satisfy this
        // test's assertions.
        CBluetooth.aiSpectrum = null;
        CBluetooth.aiOsc = null;
        CBluetooth.iCntOK = CBluetooth.iCntError = CBluetooth.iCntLostConnection = CBluetooth.iCntUpdateLock = 0;
        CBluetooth.bSend = false;
        // The alarm bits and the ultrasound level are statics too, read directly by several
        // assertions.
        HeavyService.iAlarm = HeavyService.iLevel = 0;
    }

    @After
    public void tearDown()
    {
        if(mService != null) mService.destroy();
        if(mActivity != null) mActivity.pause().stop().destroy();     // its tabs leave the broadcasts
        // Removes the 20 kHz microphone source set by the detector-tab test, so it does not carry
        // over into later tests.
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void serviceParsesDetectorFrames() throws Exception
    {
        Start(true);
        // iResult 1 means connected; the unpaired test expects 2.
        assertEquals(1, CBluetooth.iResult);
        Tick(null);
        assertArrayEquals(aHEADER, aTx);              // a poll until the detector has answered
        int[] params = new int[40], spectrum = new int[128], osc = new int[64];
        for(int i = 0; i < params.length; i++) params[i] = i + 1;
        // Byte 18 carries the RF alarm bits; the assertion below expects them in the low nibble of
        // HeavyService.iAlarm.
        params[18] = HeavyService.RF_ALARM_MASK_GSM | HeavyService.RF_ALARM_MASK_MAG;
        for(int i = 0; i < spectrum.length; i++) spectrum[i] = 2 * i;
        // Each value goes out as a single byte and osc starts at 255, so the equality checks below
        // also show that the parser reads bytes as unsigned.
        for(int i = 0; i < osc.length; i++) osc[i] = 255 - i;
        Tick(Frame(params, spectrum, osc));
        assertArrayEquals(params, CBluetooth.aRxParam);
        assertArrayEquals(spectrum, CBluetooth.aiSpectrum);
        assertArrayEquals(osc, CBluetooth.aiOsc);
        assertEquals(params[18], HeavyService.iAlarm & 0x0F);
        Tick(Frame(params, new int[0], new int[0]));
        // then the settings as reported go back: header, params 0..13, no command
        assertEquals(20, aTx.length);
        assertArrayEquals(aHEADER, Arrays.copyOf(aTx, 4));
        // params[i] is i + 1, at most 14, so it fits a signed byte and compares equal to aTx
        // without masking.
        for(int i = 0; i < 14; i++) assertEquals(params[i], aTx[4 + i]);
        assertEquals(0, aTx[18]);
    }

    @Test
    public void detectorTabShowsGaugesBatteryAlarmAndOverload() throws Exception
    {
        Start(true);
        // Tab 0 is the detector gauge page.
        CTabDetectRF_US tab = Show(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] a, int offset, int size, boolean blocking)
            {
                // A sine at 20 kHz, sampled at 44100 per second with amplitude 32000 near the
                // 16-bit limit, fed to the service's audio capture.
                for(int i = offset; i < offset + size; i++) a[i] = (short) (32000 * Math.sin(i * 2 * Math.PI * 20000 / 44100));
                return size;
            }
        });
        int[] params = new int[40];
        params[9] = 4;          // GPS shown, magnetic not
        // Bytes 15 to 17 feed the first three RF gauges, 18 the RF alarm, 29 the overload state (1
        // overload, 2 overlap, as asserted) and 35 the battery.
        params[15] = 40;
        params[16] = 55;
        params[17] = 30;
        params[18] = 1;
        params[29] = 1;
        // Battery 204 of 255 shows as 80%, since 204 * 100 / 255 = 80.
        params[35] = 204;
        Tick(Frame(params, new int[0], new int[0]));
        View v = tab.getView();
        assertEquals(40, Gauge(v, R.id.chartRF0));
        assertEquals(55, Gauge(v, R.id.chartRF1));
        assertEquals(30, Gauge(v, R.id.chartRF2));
        assertEquals(View.VISIBLE, v.findViewById(R.id.layoutRF2).getVisibility());
        // With only bit 4 set in byte 9, the GPS row layoutRF2 is shown and layoutRF3 is hidden.
        assertEquals(View.GONE, v.findViewById(R.id.layoutRF3).getVisibility());
        assertEquals("Battery 80%", Text(v, R.id.textViewBatt));
        assertEquals(tab.getString(R.string.text_jammer_alarm), Text(v, R.id.textViewAlarmRF));
        assertEquals(tab.getString(R.string.text_jammer_overload), Text(v, R.id.textViewOverloadRF));
        // the microphone's 20 kHz tone: ultrasound gauge, alarm and overload
        assertTrue(HeavyService.iLevel > 100);
        // The ultrasound gauge shows HeavyService.iLevel unchanged.
        assertEquals(HeavyService.iLevel, Gauge(v, R.id.chartUS));
        assertEquals(tab.getString(R.string.text_jammer_alarm), Text(v, R.id.textViewAlarmUS));
        assertEquals(tab.getString(R.string.text_jammer_overload), Text(v, R.id.textViewOverloadUS));

        // Byte 9 is now 2, the magnetic bit only: layoutRF2 hides and chartRF3 shows byte 32.
        params[9] = 2;
        params[18] = 0;
        params[29] = 2;
        params[32] = 20;
        Tick(Frame(params, new int[0], new int[0]));
        assertEquals(View.GONE, v.findViewById(R.id.layoutRF2).getVisibility());
        assertEquals(20, Gauge(v, R.id.chartRF3));
        // Alarm byte 0 clears the RF alarm text, and overload state 2 reads as overlap.
        assertEquals("", Text(v, R.id.textViewAlarmRF));
        assertEquals(tab.getString(R.string.text_jammer_overlap), Text(v, R.id.textViewOverloadRF));
    }

    @Test
    public void spectrumTabDrawsBandsAndPattern() throws Exception
    {
        Start(true);
        // Tab 1 is the spectrum page.
        CTabSignalRF_US tab = Show(1);
        Tick(null);
        int[] spectrum = new int[128];
        // Levels 0 to 99 repeat in the low seven bits, and bit 0x80 is set only on bins 40 to 49;
        // for example, bin 45 is 45 | 0x80 = 173.
        for(int i = 0; i < spectrum.length; i++) spectrum[i] = (i % 100) | (i >= 40 && i < 50 ? 0x80 : 0);
        Tick(Frame(new int[40], spectrum, new int[0]));
        List<Line> lines = ((LineChartView) tab.getView().findViewById(R.id.chartRF_SA)).getLineChartData().getLines();
        assertEquals(6, lines.size());
        assertEquals(128, lines.get(0).getValues().size());
        // The spectrum line plots the level with the 0x80 flag stripped: bin 45 reads 45, not 173.
        assertEquals(45, lines.get(0).getValues().get(45).getY(), 0);
        assertEquals(99, lines.get(0).getValues().get(99).getY(), 0);
        // Band overlays, named by their color resources, with these point counts.
        int[] aiBand = {36, 76, 10, 7};
        int[] aiColor = {R.color.gsm900_bkg, R.color.gsm1800_bkg, R.color.gps_bkg, R.color.mag_bkg};
        for(int i = 0; i < 4; i++)
        {
            assertEquals(aiBand[i], lines.get(1 + i).getValues().size());
            assertEquals(tab.getResources().getColor(aiColor[i]), lines.get(1 + i).getColor());
        }
        Line pattern = lines.get(5);
        assertEquals(tab.getResources().getColor(R.color.gsm_pattern), pattern.getColor());
        // The pattern line spans 112 bins and keeps a bin's level only where 0x80 was set: bin 45
        // keeps 45, and bin 30 drops to 0.
        assertEquals(112, pattern.getValues().size());
        assertEquals(45, pattern.getValues().get(45).getY(), 0);
        assertEquals(0, pattern.getValues().get(30).getY(), 0);
        // With every param at 0, the RF alarm text stays empty despite the flagged bins.
        assertEquals("", Text(tab.getView(), R.id.textViewAlarmRF));
        // the tab asked the detector for its spectrum (data request, byte 15) while none had come
        Tick(null);
        // aTx is header plus payload, so payload byte 15 sits at index 19.
        assertEquals(3, aTx[4 + 15]);
    }

    @Test
    public void optionsTabShowsSettingsAndSendsAChange() throws Exception
    {
        Start(true);
        // Tab 2 is the options page.
        CTabOptionsSignalRF tab = Show(2);
        int[] params = new int[40];
        // Byte 5 selects spinnerAtt, byte 6 spinnerSpeed, byte 10 the delay radio buttons, and
        // byte 9 the GPS and magnetic checkboxes.
        params[5] = 3;
        params[6] = 2;
        params[9] = 4;
        params[10] = 1;
        Tick(Frame(params, new int[0], new int[0]));
        View v = tab.getView();
        assertEquals(3, ((Spinner) v.findViewById(R.id.spinnerAtt)).getSelectedItemPosition());
        assertEquals(2, ((Spinner) v.findViewById(R.id.spinnerSpeed)).getSelectedItemPosition());
        assertTrue(((RadioButton) v.findViewById(R.id.radioDelay1)).isChecked());
        assertTrue(((CheckBox) v.findViewById(R.id.checkGPS)).isChecked());
        CheckBox mag = (CheckBox) v.findViewById(R.id.checkMag);
        assertFalse(mag.isChecked());

        // Checking magnetic adds bit 2 to byte 9, so 4 | 2 = 6 goes out, while byte 5 keeps the
        // reported 3.
        mag.performClick();
        Tick(Frame(params, new int[0], new int[0]));
        assertEquals(6, aTx[4 + 9]);                  // GPS and magnetic
        assertEquals(3, aTx[4 + 5]);
        assertTrue(mag.isChecked());                  // kept while the detector has not taken it yet
        // Reset sends command 2 in payload byte 14, and byte 9 still carries the pending 6.
        v.findViewById(R.id.buttonReset).performClick();
        Tick(Frame(params, new int[0], new int[0]));
        assertEquals(2, aTx[4 + 14]);
        assertEquals(6, aTx[4 + 9]);
        Tick(Frame(params, new int[0], new int[0]));
        assertEquals(0, aTx[4 + 14]);                 // a command goes once
        // the lock has run out: what the detector reports wins again
        Tick(Frame(params, new int[0], new int[0]));
        // The frames kept reporting 4; by the fourth tick after the click, the reported 4 is sent
        // again and the checkbox follows it.
        assertEquals(4, aTx[4 + 9]);
        assertFalse(mag.isChecked());
    }

    @Test
    public void withoutDeviceTabsSayNoConnectionAndServiceRetries() throws Exception
    {
        Start(false);
        // With no bonded device, the connect fails and iResult becomes 2.
        assertEquals(2, CBluetooth.iResult);
        CTabSignalRF_US spectrum = Show(1);
        Tick(null);
        assertEquals(spectrum.getString(R.string.text_jammer_no_connection), Text(spectrum.getView(), R.id.textViewAlarmRF));
        CTabOptionsSignalRF options = Show(2);
        // A settings change without a connection opens a dialog carrying the no-connection text.
        options.getView().findViewById(R.id.checkGPS).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(spectrum.getString(R.string.text_jammer_no_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        CTabDetectRF_US detect = Show(0);
        String s = "";
        // Two ticks joined give the search text once: one tick shows it and the other shows
        // nothing, in either order, so the text alternates.
        for(int i = 0; i < 2; i++)
        {
            Tick(null);
            s += Text(detect.getView(), R.id.textViewAlarmRF);
        }
        assertEquals(detect.getString(R.string.text_jammer_search), s);
        // No battery reading while no frame has come.
        assertEquals("", Text(detect.getView(), R.id.textViewBatt));

        // the detector is paired later: the service tries again
        Pair(true);
        // Up to ten timer passes for the service to retry and connect; Tick reads the socket
        // output again now that Pair has set mSocket.
        for(int i = 0; i < 10 && CBluetooth.iResult != 1; i++) Tick(null);
        assertEquals(1, CBluetooth.iResult);
    }

    @Test
    public void parserResynchronisesAndRefusesOversizedFrames() throws Exception
    {
        Start(true);
        int[] params = new int[40];
        params[0] = 7;
        // a broken header right before a frame, then a frame split over two reads
        byte[] frame = Frame(params, new int[] {5, 6}, new int[] {8});
        // Three header bytes come before a full header, so the parser must drop the partial one
        // and resynchronise on the real header.
        Tick(Concat(new byte[] {0x43, (byte) 0xD0, (byte) 0xC2}, frame));
        assertEquals(7, CBluetooth.aRxParam[0]);
        params[0] = 9;
        frame = Frame(params, new int[] {5, 6}, new int[] {8});
        // The frame is 10 bytes of header and sizes, 40 params, 2 spectrum bytes and 1 oscillogram
        // byte, 53 in all; the first 20 bytes stop inside the params, so nothing changes yet.
        Tick(Arrays.copyOf(frame, 20));
        assertEquals(7, CBluetooth.aRxParam[0]);
        // The remaining 33 bytes complete the frame, and params[0] becomes 9.
        Tick(Arrays.copyOfRange(frame, 20, frame.length));
        assertEquals(9, CBluetooth.aRxParam[0]);
        // more params than known, more bytes than the receive buffer: refused
        int[] big = new int[41];
        Arrays.fill(big, 1);
        // 41 params, one more than the 40 known slots, so the frame is refused.
        Tick(Frame(big, new int[0], new int[0]));
        // 40 + 961 payload bytes, one more than the frame accepted below, so this test pins the
        // size limit.
        Tick(Frame(Arrays.copyOf(big, 40), new int[961], new int[0]));
        // Refused frames leave params and spectrum as the last good frame set them.
        assertEquals(9, CBluetooth.aRxParam[0]);
        assertArrayEquals(new int[] {5, 6}, CBluetooth.aiSpectrum);
        Tick(Frame(Arrays.copyOf(big, 40), new int[960], new int[0]));
        // 40 + 960 is still taken: params[0] becomes 1 from the filled array, and the spectrum
        // grows to 960.
        assertEquals(1, CBluetooth.aRxParam[0]);
        assertEquals(960, CBluetooth.aiSpectrum.length);
    }

    // MainActivity's mode 2 with the detector paired or not; its service from the intent the mode sent
    private void Start(boolean bPaired) throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Microphone permission for the service's audio capture.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pair(bPaired);
        mActivity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = mActivity.get();
        // Menu item 2 selects the detector mode; the loop below skips any other started service
        // until it finds HeavyService's intent.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        Intent intent;
        do intent = shadowOf(activity).getNextStartedService();
        while(!intent.getComponent().getClassName().equals(HeavyService.class.getName()));
        // Registered before the service starts, so its first DATA_READY broadcast is counted.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                iDataReady++;
            }
        }, new IntentFilter("MainActivity.DATA_READY"));
        // Robolectric records started services without running them, so the service is built from
        // the captured intent, with flags 0 and start id 1.
        mService = Robolectric.buildService(HeavyService.class, intent).create().startCommand(0, 1);
        mPager = (ViewPager) activity.findViewById(com.norritix.serge.sensorcloudtracker.R.id.viewpager);
        // The connect result arrives asynchronously, so Start waits for it before any tick.
        AwaitConnect();
    }

    private void Pair(boolean bPaired) throws Exception
    {
        // A fixed-address shadow device; when paired, its RFCOMM socket shadow is kept so Tick can
        // feed its input and read its output, and when unpaired mSocket is null and the bonded set
        // is empty.
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        mSocket = bPaired ? device.createRfcommSocketToServiceRecord(UUID.randomUUID()) : null;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
                bPaired ? Collections.singleton(device) : Collections.<BluetoothDevice>emptySet());
    }

    // Until the connection has been made or has failed
    private void AwaitConnect() throws InterruptedException
    {
        // At most 4000 polls of 5 ms each, 20 s in all, for iResult to leave 0.
        for(int i = 0; i < 4000 && CBluetooth.iResult == 0; i++) Thread.sleep(5);
        assertNotEquals("still connecting", 0, CBluetooth.iResult);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T Show(int tab)
    {
        // No smooth scroll; idling the main looper lets the pager attach the page's fragment.
        mPager.setCurrentItem(tab, false);
        ShadowLooper.idleMainLooper();
        // The cast is unchecked, so the caller's type must match the tab index.
        return (T) mPager.getAdapter().instantiateItem(mPager, tab);
    }

    // One tick of the service's timer with what the detector sends; the audio part answers on its thread,
    // then the visible tab updates
    private void Tick(byte[] rx) throws Exception
    {
        // Bytes are queued before the tick, so the service finds them on its next read.
        if(rx != null) shadowOf(mSocket).getInputStreamFeeder().write(rx);
        int n = iDataReady;
        // the capture thread says it is done just after its broadcast: a tick before that starts no capture
        CAudio audio = ReflectionHelpers.getField(mService.get(), "mAudio");
        for(int i = 0; i < 4000 && audio != null && audio.iResult == CAudio.IN_PROGRESS; i++) Thread.sleep(5);
        // Advances the main looper clock by one second, so the service's timer pass runs.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Then waits up to 20 s for that pass's DATA_READY; exactly one is expected.
        for(int i = 0; i < 4000 && iDataReady == n; i++)
        {
            Thread.sleep(5);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(n + 1, iDataReady);
        // A tick may start a reconnect, so this waits until it settles.
        AwaitConnect();
        // Without a socket, aTx keeps its previous bytes.
        if(mSocket != null)
        {
            InputStream sink = shadowOf(mSocket).getOutputStreamSink();
            // Takes everything written since the last read, so aTx holds only this tick's output.
            aTx = new byte[sink.available()];
            assertEquals(aTx.length, sink.read(aTx, 0, aTx.length));
        }
    }

    // Detector frame: header, sizes of the params, spectrum and oscillogram (2 bytes each), their bytes
    private static byte[] Frame(int[] params, int[] spectrum, int[] osc)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(aHEADER, 0, aHEADER.length);
        for(int[] a : new int[][] {params, spectrum, osc})
        {
            // Sizes are 16-bit big-endian, so 960 goes out as 0x03 then 0xC0;
            // ByteArrayOutputStream.write keeps only the low byte.
            out.write(a.length >> 8);
            out.write(a.length);
        }
        for(int[] a : new int[][] {params, spectrum, osc})
            for(int b : a) out.write(b);
        return out.toByteArray();
    }

    private static byte[] Concat(byte[] a, byte[] b)
    {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static int Gauge(View v, int id)
    {
        // The value of the first subcolumn of the first column, truncated to int.
        return (int) ((ColumnChartView) v.findViewById(id)).getColumnChartData().getColumns().get(0).getValues().get(0).getValue();
    }

    private static String Text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
