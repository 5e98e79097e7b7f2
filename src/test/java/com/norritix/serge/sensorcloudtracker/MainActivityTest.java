/*
 * Checks MainActivity's mode menu, its service wiring and its help navigation under Robolectric.
 * The first test walks every mode and tab, checking each page's fragment class against the aaTABS
 * table and that only the selected mode's preference key exists. It then follows mode 3 through
 * the audio permission grant and an activity recreate. The other tests send the local error and
 * finish broadcasts, and open Help to check that a section menu item scrolls to that section.
 */
package com.norritix.serge.sensorcloudtracker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;

import com.norritix.serge.librarybase.HeavyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void everyModeShowsItsTabsAndWritesOnlyItsKey()
    {
        // setup() runs create, start and resume, so the startup preference write has already
        // happened when the first assertion runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(sp.contains("SENSOR_CLOUD_TRACKER"));
        for (int mode = 0; mode < MainActivity.aaTABS.length; mode++)
        {
            activity.onOptionsItemSelected(new RoboMenuItem(mode));
            for (int tab = 0; tab < MainActivity.aaTABS[mode].length; tab++)
            {
                activity.mViewPager.setCurrentItem(tab, false);
                ShadowLooper.idleMainLooper();
                // For a page already added, instantiateItem hands back the existing fragment, so
                // this reads the fragment the pager shows rather than creating a new one.
                Fragment f = (Fragment) activity.mViewPager.getAdapter().instantiateItem(activity.mViewPager, tab);
                assertEquals(MainActivity.aaTABS[mode][tab], f.getClass());
                assertNotNull(f.getView());
            }
            // Null entries of asMODE_KEY are skipped. Every other key must exist only for the
            // current mode, so switching modes must remove the previous mode's key.
            for (int k = 0; k < MainActivity.asMODE_KEY.length; k++)
                if (MainActivity.asMODE_KEY[k] != null)
                    assertEquals(k == mode, sp.contains(MainActivity.asMODE_KEY[k]));
            assertEquals(mode, sp.getInt("MODE", -1));
        }
        // the detector modes start the heavy service, the tracker its alarm
        activity.onOptionsItemSelected(new RoboMenuItem(3));
        assertEquals(HeavyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // Only the first permission of the last request is checked.
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // once allowed, the detector's audio starts; a new start of the activity keeps the running detector
        shadowOf(activity).clearStartedServices();
        // The request code 3 matches the mode number selected above.
        activity.onRequestPermissionsResult(3, new String[]{android.Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(HeavyService.ACTION_RESTART_AUDIO, shadowOf(activity).getNextStartedService().getAction());
        while (shadowOf(activity).getNextStoppedService() != null) ;
        activity = controller.recreate().get();
        assertNull(shadowOf(activity).getNextStoppedService());
        activity.onOptionsItemSelected(new RoboMenuItem(0));
        // Selecting mode 0 afterwards must leave RUNNING_ALARM at 2. The default 0 makes a missing
        // key fail.
        assertEquals(2, sp.getInt("RUNNING_ALARM", 0));
    }

    @Test
    public void serviceBroadcastsShowErrorAndFinish()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Local broadcasts are delivered through the main looper, so each send is followed by an
        // idle before its effect is checked. The error must show a dialog without finishing the
        // activity.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MainActivity.DATA_ERROR).putExtra("error", 41));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(MainActivity.FINISH_ACTIVITY));
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void helpMenuJumpsToItsSection()
    {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.aaTABS.length));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), intent.getComponent().getClassName());
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        // There is one WebView per help section, as many as TEXT_HELP_MAX gives.
        assertEquals(help.getResources().getInteger(R.integer.TEXT_HELP_MAX), help.amWebView.length);
        for (int i = 0; i < help.amWebView.length; i++)
            help.amWebView[i].layout(0, i * 100, 400, i * 100 + 100);
        help.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help5));
        ShadowLooper.idleMainLooper();
        NestedScrollView scroll = help.mScrollView;
        // The expected scroll is the top of the section whose index the menu_help_google_drive
        // resource holds, that is, its index times 100 from the layout above.
        assertEquals(help.amWebView[help.getResources().getInteger(R.integer.menu_help_google_drive)].getTop(), scroll.getScrollY());
    }
}
