/*
 * Robolectric tests of the tracking, map-link, Google Drive and heart-rate storage paths, run
 * against a local CDriveServer stub whose address goes into the preferences before each test.
 * setUp points the app at the stub and gives it an account with a token, a connected Wi-Fi network
 * and a receiver that counts Drive result broadcasts. The helpers then drive the app from outside:
 * Track fires the alarm and runs LightService to its end, AwaitDrive waits for a given count of
 * results, and Uploaded reads back what the stub stored. Shared state lives in the default
 * SharedPreferences and in static fields of CGoogleDrive and CHeartRate, which the tests reset or
 * read directly.
 */
package com.norritix.serge.librarybase;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norritix.serge.sensorcloudtracker.MainActivity;
import com.norritix.serge.stubs.CDriveServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CloudTest
{
    /**
     * JUnit builds a new instance for each test method, so the application handle, its preferences
     * and the stub server are fresh per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
    private final CDriveServer drive = new CDriveServer();
    /**
     * This account goes into the shadow AccountManager in setUp; the Drive tests later read and
     * overwrite its token.
     */
    private final Account account = new Account("user@gmail.com", "com.google");
    /**
     * Count of Drive result broadcasts received so far; AwaitDrive compares against it, and Drive
     * waits for it to grow by one.
     */
    private int iDriveResults;

    @Before
    public void setUp() throws Exception
    {
        // the support library's broadcast manager is a static singleton: drop the receivers of earlier tests' activities
        java.lang.reflect.Field f = LocalBroadcastManager.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // drive.start() returns the port the stub listens on, so each test's app talks to its own
        // server; commit rather than apply makes the value readable before any activity starts.
        sp.edit().putString("GOOGLE_DRIVE_URL", "http://127.0.0.1:" + drive.start()).commit();
        shadowOf(AccountManager.get(app)).addAccount(account);
        // The stub accepts this token until a test changes drive.sToken; the scope string must
        // match the one the app asks with, as driveResultsAndErrors checks by peeking under the
        // same scope.
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive", "token");
        // Connected Wi-Fi by default, so uploads go ahead unless a test switches to a mobile
        // network.
        Network(ConnectivityManager.TYPE_WIFI);
        // Registered after the mInstance reset, on the fresh LocalBroadcastManager instance the
        // app will also get.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) { iDriveResults++; }
        }, new IntentFilter("GOOGLE_DRIVE_RESULT"));
    }

    @After
    public void tearDown() { drive.stop(); }

    private void Network(int iType)
    {
        // Replaces the active network the app sees; the later arguments give the type, subtype 0,
        // availability and state.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, iType, 0, true, NetworkInfo.State.CONNECTED));
    }

    // The app started in a mode, showing a tab; returns the tab's fragment
    private static Fragment Tab(MainActivity a, int iMode, int iTab)
    {
        // The menu item id is the mode number; selecting it rebuilds the pager for that mode
        // before a tab is picked.
        a.onOptionsItemSelected(new RoboMenuItem(iMode));
        ViewPager pager = (ViewPager) a.findViewById(R.id.viewpager);
        pager.setCurrentItem(iTab, false);
        // Lets the page switch and fragment creation posted to the main looper finish before the
        // fragment is looked up.
        ShadowLooper.idleMainLooper();
        // instantiateItem returns the fragment the pager already holds for that position, so its
        // view is the one on screen.
        return (Fragment) pager.getAdapter().instantiateItem(pager, iTab);
    }

    // Idles the main looper until a Drive result has come (bounded)
    private void AwaitDrive(int iCount) throws InterruptedException
    {
        // Waits at most 20 s in 5 ms sleeps, idling the looper each time so the result broadcast
        // can be delivered; the assert fails the test if the count was not reached, and also if
        // more results came than asked for.
        for (long t = System.currentTimeMillis() + 20000; iDriveResults < iCount && System.currentTimeMillis() < t; Thread.sleep(5))
            ShadowLooper.idleMainLooper();
        assertEquals(iCount, iDriveResults);
    }

    // Fires the scheduled tracking alarm with the device at (lat, lon); its receiver starts LightService, run until it stops;
    // the pressure sensor, when given, reads afPressure
    private String Track(double lat, double lon, float... afPressure) throws InterruptedException
    {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(20);
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
        // Latitude 0 switches both providers off, so the service gets no fix even though a last
        // known location is set.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, lat != 0);          // 0: no fix to be had
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, lat != 0);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires whatever alarm is scheduled next; one must be pending from activity setup or from
        // the previous run.
        shadowOf(am).fireAlarm(shadowOf(am).peekNextScheduledAlarm());
        ShadowLooper.idleMainLooper();
        // The alarm's receiver must have started LightService; the assert fails on any other
        // service.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(LightService.class.getName(), intent.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the service is built from the
        // captured intent and started here.
        ServiceController<LightService> c = Robolectric.buildService(LightService.class, intent).create().startCommand(0, 1);
        SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Sent after create and startCommand so the service's sensor listener is already
        // registered; with no values given, no event is sent.
        if (afPressure.length > 0) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_PRESSURE)).setValues(afPressure).build());
        // The service stops itself when its run is done; this polls for that for up to 20 s,
        // idling the looper for its posted work.
        for (long t = System.currentTimeMillis() + 20000; !shadowOf(c.get()).isStoppedBySelf() && System.currentTimeMillis() < t; Thread.sleep(5))
            ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(c.get()).isStoppedBySelf());
        c.destroy();
        int iPage = sp.getInt("CURRENT_PAGE", 0);
        // The report name comes from the current page: page 0 gives report1000.txt and page 1
        // gives report2000.txt, matching 1000-based keys such as POINTS_ON_PAGE1000; the last line
        // is the newest run's entry.
        List<String> as = Arrays.asList(new String(CGlobal.LoadFile(app.getFilesDir() + "/reports/report" + (iPage + 1) * 1000 + ".txt", 0)).split("\n"));
        return as.get(as.size() - 1);
    }

    private byte[] Uploaded(String sName)
    {
        // Scans the stub's id-to-name map for a file of that name and returns its stored bytes, or
        // null when none has it.
        for (String s : drive.mNames.keySet()) if (drive.mNames.get(s).equals(sName)) return drive.mData.get(s);
        return null;
    }

    @Test
    public void trackingAlarmStoresThePointAndUploadsTheReport() throws Exception
    {
        Robolectric.buildActivity(MainActivity.class).setup();
        // 48.85, 2.35 with accuracy 20 becomes point one of page 0, stored under the 1000-suffixed
        // keys and written in the report with six decimals.
        String sLine = Track(48.85, 2.35);
        assertEquals(1, sp.getInt("POINTS_ON_PAGE1000", 0));
        assertEquals(48.85f, sp.getFloat("LATITUDE_POINT1000", 0), 1e-5);
        assertEquals(2.35f, sp.getFloat("LONGITUDE_POINT1000", 0), 1e-5);
        assertEquals(20f, sp.getFloat("ACCURACY_MIN_POINT1000", 0), 0);
        assertTrue(sLine, sLine.contains(app.getString(R.string.text_report_item2) + ": 48.850000,2.350000"));
        // With Wi-Fi connected the whole report is uploaded: the stub's copy equals the local file
        // byte for byte.
        assertArrayEquals(CGlobal.LoadFile(app.getFilesDir() + "/reports/report1000.txt", 0), Uploaded("report1000.txt"));
    }

    @Test
    public void mapLinksOfTheStoredPointsForEachProvider() throws Exception
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 0, tab 7 holds the map options; this click on checkEmail8 turns the path map on,
        // and the second click near the end turns it off.
        Fragment geo = Tab(a, 0, 7);
        geo.getView().findViewById(R.id.checkEmail8).performClick();
        geo.getView().findViewById(R.id.checkEmail9).performClick();
        float[][] aaf = {{48.85f, 2.35f}, {48.86f, 2.35f}, {48.86f, 2.36f}};
        String sLine = "";
        // Three runs leave three points on page 0; sLine keeps the last report line, which carries
        // the map links.
        for (float[] af : aaf) sLine = Track(af[0], af[1]);
        List<GeoPoint> points = Arrays.asList(new GeoPoint(48.85f, 2.35f), new GeoPoint(48.86f, 2.35f), new GeoPoint(48.86f, 2.36f));
        PolylineEncoder enc = new PolylineEncoder();
        // Per provider, fragments the path map's URL must contain: for 0 the lettered markers and
        // the path from PolylineEncoder, for 1 the marker list centred midway at 48.855, 2.355,
        // for 2 the points given longitude first with numbered marker styles.
        String[][] aasPath = {{"maps.googleapis.com", "label:A|48.85,2.35&markers=color:green|label:B|48.86,2.35&markers=color:green|label:C|48.86,2.36",
                "enc:" + enc.encode(points, 10)}, {"openstreetmap", "&markers=48.85,2.35|48.86,2.35|48.86,2.36&center=48.855,2.355&zoom="},
                {"yandex", "&pt=2.35,48.85,pm2dgm~2.35,48.86,pm2dgm1~2.36,48.86,pm2dgm2"}};
        // The first point's own map per provider; for provider 0 it holds a circle of radius 20,
        // the stored accuracy, around the point.
        String[][] aasPoint = {{"label:A|48.85,2.35", "enc:" + enc.drawCircle(points.get(0), 20)},
                {"center=48.85,2.35&zoom=16&markers=48.85,2.35"}, {"z=17&pt=2.35,48.85,pm2dgm"}};
        for (int iProvider = 0; iProvider < 3; iProvider++)
        {
            ((Spinner) geo.getView().findViewById(R.id.data_provider)).setSelection(iProvider);
            // The spinner's selection handler runs through the looper and saves the provider
            // before PrepareDownloadMaps reads the settings.
            ShadowLooper.idleMainLooper();
            PrepareDownloadMaps maps = new PrepareDownloadMaps(app);
            // FillGoogleStringList(0) builds the links for page 0; with three points stored it
            // returns 1 and names the path map map_path1000.jpg.
            assertEquals(1, maps.FillGoogleStringList(0));
            assertEquals(1, maps.mUrlFilePath.asUrl.length);
            assertEquals("map_path1000.jpg", maps.mUrlFilePath.asFile[0]);
            for (String s : aasPath[iProvider]) assertTrue(maps.mUrlFilePath.asUrl[0], maps.mUrlFilePath.asUrl[0].contains(s));
            // 3 maps asked for, one of them the path: the first and the last point
            assertEquals(2, maps.mUrlFilePoint.asUrl.length);
            for (String s : aasPoint[iProvider]) assertTrue(maps.mUrlFilePoint.asUrl[0], maps.mUrlFilePoint.asUrl[0].contains(s));
            // The second point map is the last point's, 48.86, 2.36, so its URL holds 2.36.
            assertTrue(maps.mUrlFilePoint.asUrl[1].contains("2.36"));
            if (iProvider == 0)     // the report line carries the same links
                assertTrue(sLine, sLine.contains(maps.mUrlFilePath.asUrl[0]) && sLine.contains(maps.mUrlFilePoint.asUrl[1]));
        }
        // no path map: the 3 maps are the first, the middle and the last point
        geo.getView().findViewById(R.id.checkEmail8).performClick();
        PrepareDownloadMaps maps = new PrepareDownloadMaps(app);
        assertEquals(1, maps.FillGoogleStringList(0));
        assertNull(maps.mUrlFilePath);
        assertEquals(3, maps.mUrlFilePoint.asUrl.length);
        // Without the path map, the second and third points keep their numbered marker styles, 1
        // and 2.
        assertTrue(maps.mUrlFilePoint.asUrl[1], maps.mUrlFilePoint.asUrl[1].contains("&pt=2.35,48.86,pm2dgm1"));
        assertTrue(maps.mUrlFilePoint.asUrl[2], maps.mUrlFilePoint.asUrl[2].contains("&pt=2.36,48.86,pm2dgm2"));
    }

    @Test
    public void trackingRunRules() throws Exception
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment geo = Tab(a, 0, 7);
        // Only Wi-Fi and miles are set on the options tab before the network turns mobile.
        geo.getView().findViewById(R.id.checkOnlyWifi).performClick();
        geo.getView().findViewById(R.id.radio_mi).performClick();
        Network(ConnectivityManager.TYPE_MOBILE);
        Track(48.85, 2.35);
        // only Wi-Fi: kept, not uploaded; the step in miles
        assertTrue(Track(48.86, 2.35).contains(app.getString(R.string.text_report_item6) + ": 0.691 mi"));
        assertTrue(drive.mNames.isEmpty());
        // no fix: the line says so, no point stored
        assertTrue(Track(0, 0).contains(app.getString(R.string.text_report_no_fix)));
        // Two fixes stored; the no-fix run added none.
        assertEquals(2, sp.getInt("POINTS_ON_PAGE1000", 0));
        // a full page: the point starts the next page and its report, uploaded over Wi-Fi
        sp.edit().putInt("POINTS_ON_PAGE1000", 1000).commit();
        Network(ConnectivityManager.TYPE_WIFI);
        Track(48.87, 2.35);
        assertEquals(1, sp.getInt("CURRENT_PAGE", 0));
        assertEquals(1, sp.getInt("POINTS_ON_PAGE2000", 0));
        assertEquals(48.87f, sp.getFloat("LATITUDE_POINT2000", 0), 1e-5);
        // The title is built with page number 2, one more than CURRENT_PAGE.
        assertTrue(new String(Uploaded("report2000.txt")).startsWith(app.getString(R.string.text_report_title, 2)));
    }

    // Options Sensor's "differences": a run's sensor values are their changes since the page's previous run
    @Test
    public void trackingReportsDifferencesWhenAsked() throws Exception
    {
        // The pressure sensor must exist before the activity starts, so that the options list it.
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PRESSURE));
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tab(a, 0, 6).getView().findViewById(R.id.check5).performClick();
        String sPressure = CSensor.asAllSensors[6] + " = ";
        // The first run has no earlier value on the page, so the reading 1000 is reported as it
        // is.
        assertTrue(Track(48.85, 2.35, 1000f).contains(sPressure + "1000.0"));
        String sLine = Track(48.85, 2.35, 1003.5f);
        // The second run reports 1003.5 − 1000 = 3.5.
        assertTrue(sLine, sLine.contains(sPressure + "3.5"));
    }

    private int Drive(int iCommand, String sName, byte[] ab) throws InterruptedException
    {
        // Runs one Drive command with a null second constructor argument; the outcome is read from
        // the static iResult once the result broadcast has arrived.
        new CGoogleDrive(app, null).Start(iCommand, sName, ab);
        AwaitDrive(iDriveResults + 1);
        return CGoogleDrive.iResult;
    }

    @Test
    public void driveResultsAndErrors() throws Exception
    {
        // Commands 10, 11 and 12 on an empty Drive each give 3, and the file list stays empty.
        assertEquals(3, Drive(10, null, null));     // no heart-rate files
        assertEquals("", CGoogleDrive.sFileList);
        assertEquals(3, Drive(11, "a.hra", null));
        assertEquals(3, Drive(12, "a.hra", null));
        // a save replaces the file of that name
        assertEquals(0, Drive(9, "a.hra", new byte[] {1}));
        assertEquals(0, Drive(9, "a.hra", new byte[] {2, 3}));
        // The second save replaced the first, so the stub holds a single file.
        assertEquals(1, drive.mNames.size());
        assertEquals(0, Drive(11, "a.hra", null));
        // Command 11 loads the file into the static amByteData; the bytes are those of the later
        // save.
        assertArrayEquals(new byte[] {2, 3}, CGoogleDrive.amByteData);
        // a rejected token fails and is dropped, so that the next start asks for a new one
        drive.sToken = "fresh";
        // The stub now wants "fresh" while the app still sends the old token, so the call gives 2
        // and the AccountManager no longer holds the token.
        assertEquals(2, Drive(10, null, null));
        assertNull(AccountManager.get(app).peekAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive"));
        // no server: connection failure
        drive.stop();
        AccountManager.get(app).setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive", "fresh");
        // The token now matches what the stub wanted, so the 5 comes from the stopped server;
        // amByteData holds no data afterwards.
        assertEquals(5, Drive(10, null, null));
        assertNull(CGoogleDrive.amByteData);
    }

    // A heart-rate file: format version, IR and RED lengths, seconds, header of 64 ints, then IR and RED samples
    private static byte[] Hra(int iSeconds)
    {
        // 64 header ints plus 500 IR and 500 RED ints, 4 bytes each: 4256 bytes.
        ByteBuffer bb = ByteBuffer.allocate((64 + 2 * 500) * 4);
        // The rest of the header stays zero; writing resumes at byte 256, where the samples start.
        bb.putInt(1).putInt(500).putInt(500).putInt(iSeconds).position(64 * 4);
        // 1000 samples around 100000 with a ±3000 sine; the first 500 are the IR ones and the next
        // 500 the RED ones.
        for (int i = 0; i < 1000; i++) bb.putInt(100000 + (int) (3000 * Math.sin(i * 0.3)));
        return bb.array();
    }

    private static Dialog Shown(int iViewId)
    {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Newest dialogs first, and only those still showing, so a dismissed dialog holding the
        // same view is passed over.
        for (int i = dialogs.size() - 1; i >= 0; i--)
            if (dialogs.get(i).isShowing() && dialogs.get(i).findViewById(iViewId) != null) return dialogs.get(i);
        return null;
    }

    private static String Message()
    {
        // Message text of the newest shown dialog with a standard message view; throws
        // NullPointerException when there is none.
        return ((TextView) Shown(android.R.id.message).findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void heartRateFilesOnGoogleDrive() throws Exception
    {
        // LAST_FILENAME names the file without its extension; the heart-rate tab loads pulse.hra
        // at start, as the sFileName assert checks.
        CGlobal.SaveFile(app.getFilesDir() + "/pulse.hra", Hra(30));
        sp.edit().putString("LAST_FILENAME", "pulse").commit();
        // Clearing the static samples keeps data from an earlier test from making the load look
        // done.
        CHeartRate.afRawValueIR = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment tab = Tab(a, 5, 0);
        assertEquals("pulse", CHeartRate.sFileName);
        // Save: storage button 2 = Google Drive
        tab.getView().findViewById(R.id.buttonSave).performClick();
        Shown(R.id.buttonStorage2).findViewById(R.id.buttonStorage2).performClick();
        AwaitDrive(1);
        // The first Drive result is the save; the uploaded bytes equal the local file.
        assertArrayEquals(Hra(30), Uploaded("pulse.hra"));
        assertEquals(app.getString(R.string.text_message_success2), Message());
        // the file list (only heart-rate files), Load of another file, Delete
        drive.mNames.put("100", "other.hra");
        drive.mData.put("100", Hra(60));
        drive.mNames.put("101", "report1000.txt");
        drive.mData.put("101", new byte[1]);
        tab.getView().findViewById(R.id.buttonLoad).performClick();
        AwaitDrive(2);
        ListView list = (ListView) Shown(R.id.listViewFiles).findViewById(R.id.listViewFiles);
        // Two entries: the report, not an .hra file, is left out, and names are shown without the
        // extension.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("pulse", list.getAdapter().getItem(0));
        assertEquals("other", list.getAdapter().getItem(1));
        list.getAdapter().getView(0, null, list).findViewById(R.id.butonDel).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AwaitDrive(3);
        assertNull(Uploaded("pulse.hra"));
        // After the deletion, position 0 holds the other file.
        list.performItemClick(null, 0, 0);
        AwaitDrive(4);
        assertEquals("other", CHeartRate.sFileName);
        // 60 s comes from the header's seconds field, and 500 IR samples from its length field.
        assertEquals(60f, CHeartRate.fTimeTotal, 0);
        assertEquals(500, CHeartRate.afRawValueIR.length);
    }

    @Test
    public void heartRateDriveWithoutAccountSaysSo() throws Exception
    {
        // With no account, the save must end in a message and never reach the stub.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        CGlobal.SaveFile(app.getFilesDir() + "/pulse.hra", Hra(30));
        sp.edit().putString("LAST_FILENAME", "pulse").commit();
        CHeartRate.afRawValueIR = null;
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Tab(a, 5, 0).getView().findViewById(R.id.buttonSave).performClick();
        Shown(R.id.buttonStorage2).findViewById(R.id.buttonStorage2).performClick();
        ShadowLooper.idleMainLooper();
        boolean bShown = false;
        for (Dialog d : ShadowDialog.getShownDialogs())
        {
            TextView t = (TextView) d.findViewById(android.R.id.message);
            // Any shown dialog carrying the no-account message counts, whatever its place in the
            // list.
            bShown |= t != null && t.getText().toString().equals(app.getString(R.string.text_state_no_account));
        }
        assertTrue(bShown);
        assertTrue(drive.mNames.isEmpty());
    }

    @Test
    public void polylineEncoderMatchesGooglesExample()
    {
        PolylineEncoder enc = new PolylineEncoder();
        assertEquals("_p~iF~ps|U_ulLnnqC_mqNvxq`@", enc.encode(Arrays.asList(new GeoPoint(38.5f, -120.2f),
                new GeoPoint(40.7f, -120.95f), new GeoPoint(43.252f, -126.453f)), 10));
        // a point 3 m away is kept
        assertEquals("_p~iF~ps|UE?", enc.encode(Arrays.asList(new GeoPoint(38.5f, -120.2f), new GeoPoint(38.50003f, -120.2f)), 10));
    }
}
