/*
 * Drives the whole app under Robolectric to take screenshots. It grants the permissions the app
 * asks for and points the Drive URL preference at a local stub server. It then switches through
 * every mode and every tab of that mode, then the Help screen, and saves each one as a 480x800 PNG
 * under target/screens. Save measures, lays out and draws a view into its own bitmap, so each
 * capture does not depend on a real window's size. The stub server is started before the activity
 * is built and stopped only after the activity is destroyed.
 */
package com.norritix.serge.sensorcloudtracker;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.norritix.serge.stubs.CDriveServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

// The start command: Robolectric hosts the app; selects every mode and tab, opens Help, saves a PNG per screen
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BODY_SENSORS,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // start() returns the port that is appended to the loopback URL. The preference is
        // committed before the activity is built, so the activity reads the stub address when it
        // starts.
        CDriveServer drive = new CDriveServer();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("GOOGLE_DRIVE_URL", "http://127.0.0.1:" + drive.start()).commit();
        File dir = new File("target/screens");
        dir.mkdirs();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        for (int mode = 0; mode < MainActivity.aaTABS.length; mode++)
        {
            activity.onOptionsItemSelected(new RoboMenuItem(mode));
            ViewPager pager = activity.mViewPager;
            for (int tab = 0; tab < pager.getAdapter().getCount(); tab++)
            {
                pager.setCurrentItem(tab, false);
                // Advances the main looper by 1.5 s, so work posted by the newly shown tab runs
                // before the capture.
                ShadowLooper.idleMainLooper(1500, java.util.concurrent.TimeUnit.MILLISECONDS);
                Save(activity.getWindow().getDecorView(), new File(dir, "mode" + mode + "_tab" + tab + ".png"));
            }
        }
        // The menu item one past the last mode opens Help. Robolectric only records the started
        // intent, so HelpActivity is built from that intent by hand.
        activity.onOptionsItemSelected(new RoboMenuItem(MainActivity.aaTABS.length));
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        Save(help.getWindow().getDecorView(), new File(dir, "help.png"));
        // The activity is destroyed before the stub server is stopped, the reverse of the start
        // order.
        controller.pause().stop().destroy();
        drive.stop();
    }

    static void Save(View view, File file) throws Exception
    {
        // EXACTLY specs force a 480x800 size whatever the decor view would ask for. Layout must
        // follow measure, or the children have no bounds to draw into.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file))
        {
            // PNG is lossless, so the quality argument 100 does not change the file.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
