/*
 * Robolectric tests of the Recorder mode: the record tab's settings, starting and stopping
 * picture, video and sound recordings, the voice and motion level dialogs, storage sizes, and the
 * play tab's listing, playback, seeking and picture show. setUp grants permissions, registers
 * camera 0 and feeds the shadow microphone a square wave whose amplitude lives in aiAmplitude, so
 * a test can raise or lower the level while a recording runs. Record writes fake files named by
 * CMediaInfo.getFileName, each with a 3 s duration registered for the retriever and player
 * shadows. Time advances only inside Idle, which runs the main looper's clock, so every
 * timer-driven step happens there.
 */
package com.norritix.serge.librarybase;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.*;

import com.norritix.serge.sensorcloudtracker.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

// Recorder mode (MainActivity mode 6): tab 0 CTabRecord over CMedia, tab 1 CTabPlay over CMediaInfo
@RunWith(RobolectricTestRunner.class)
public class MediaTest
{
    /**
     * One day in milliseconds, to move a series to another date.
     */
    private static final long DAY = 86400000L;
    /**
     * Pattern of a media file name: date, the media number filled in by String.format, nine
     * digits, then the extension.
     */
    private static final String NAME = "\\d{4}-\\d\\d-\\d\\d_%d_\\d{9}\\.%s";
    private ActivityController<MainActivity> controller;
    private ViewPager pager;
    /**
     * A one-element array, so the anonymous source and the tests share the value; 1000 is about
     * −30 dB of full scale.
     */
    private final short[] aiAmplitude = {1000};        // the microphone: a square wave of this amplitude

    @Before
    public void setUp()
    {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf((android.app.Application) context).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
        {
            @Override
            public int readInShortArray(short[] a, int offset, int n, boolean b)
            {
                // Alternating +A and −A gives every sample the same magnitude, so the level read
                // is exactly A.
                for (int i = 0; i < n; i++) a[offset + i] = (short) (i % 2 == 0 ? aiAmplitude[0] : -aiAmplitude[0]);
                return n;
            }
        });
        // Built after the shadows are set up, since the activity may probe cameras and audio when
        // it starts.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown()
    {
        // Pause, stop and destroy end recordings and timers still running.
        controller.pause().stop().destroy();
    }

    private static void Idle(int ms)
    {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    // the Recorder mode's tab, as the user picks it
    private Fragment Tab(int tab)
    {
        // The mode is chosen once per activity; after recreate the tests set pager to null so mode
        // 6 is chosen again on the new activity.
        if (pager == null)
        {
            controller.get().onOptionsItemSelected(new RoboMenuItem(6));
            pager = (ViewPager) controller.get().findViewById(com.norritix.serge.sensorcloudtracker.R.id.viewpager);
        }
        pager.setCurrentItem(tab, false);
        Idle(0);
        return (Fragment) pager.getAdapter().instantiateItem(pager, tab);
    }

    private static String Text(View v, int id)
    {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static <T> T Field(Object o, String... asPath)
    {
        // Follows a chain of private field names, such as the fragment's mMedia and then its
        // mRecorder; the cast to the caller's type is unchecked.
        for (String s : asPath) o = ReflectionHelpers.getField(o, s);
        return (T) o;
    }

    // n recordings a minute apart as CMedia names them (and dated, as the play tab shows the file's time), 3 s long;
    // pictures are n px wide (the first 1 px)
    private static long Noon(int daysAgo)               // noon, so that a series of files stays on one date
    {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.add(java.util.Calendar.DATE, -daysAgo);
        c.set(java.util.Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    private static List<String> Record(int media, long time, int n) throws Exception
    {
        CGlobal.CheckStorageDir(CGlobal.sPATH_STORAGE);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < n; i++)
        {
            // Files a minute apart from time; the name carries the media number and the time.
            String s = CMediaInfo.getFileName(media, time + i * 60000L);
            try (FileOutputStream out = new FileOutputStream(s))
            {
                // A JPEG i + 1 px wide, so each file can be told apart by its bitmap width when
                // shown.
                Bitmap.createBitmap(i + 1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            // The last-modified time matches the time in the name.
            new java.io.File(s).setLastModified(time + i * 60000L);
            // 3000 ms for both the metadata retriever and the media player, used for durations and
            // seeking.
            ShadowMediaMetadataRetriever.addMetadata(s, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(s), new ShadowMediaPlayer.MediaInfo(3000, 0));
            list.add(s);
        }
        return list;
    }

    @Test
    public void recordSettingsSurviveRecreation()
    {
        View v = Tab(0).getView();
        ((Spinner) v.findViewById(R.id.spinner0)).setSelection(1);
        ((Spinner) v.findViewById(R.id.spinner1)).setSelection(1);
        ((Spinner) v.findViewById(R.id.spinner2)).setSelection(4);
        ((Spinner) v.findViewById(R.id.spinner3)).setSelection(1);
        // Idle so the spinners' handlers run before the checkbox states are read.
        Idle(0);
        assertTrue(((CheckBox) v.findViewById(R.id.checkPreview)).isChecked());
        v.findViewById(R.id.checkPreview).performClick();
        v.findViewById(R.id.check1).performClick();
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress(12);

        // Resetting the static settings makes the recreated activity read them back from
        // preferences.
        CGlobal.mSettings = new CSettings();
        controller.recreate();
        pager = null;
        v = Tab(0).getView();
        assertEquals(1, ((Spinner) v.findViewById(R.id.spinner0)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) v.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(4, ((Spinner) v.findViewById(R.id.spinner2)).getSelectedItemPosition());
        assertEquals(1, ((Spinner) v.findViewById(R.id.spinner3)).getSelectedItemPosition());
        assertFalse(((CheckBox) v.findViewById(R.id.checkPreview)).isChecked());
        assertFalse(((CheckBox) v.findViewById(R.id.check0)).isChecked());
        // spinner0 at 1 chooses pictures, where the voice gate check0 is unchecked and disabled.
        assertFalse(v.findViewById(R.id.check0).isEnabled());      // no voice gate for pictures
        assertTrue(((CheckBox) v.findViewById(R.id.check1)).isChecked());
        // Seek bar 12 is the picture delay in seconds, saved as PICTURE_DELAY.
        assertEquals("12 sec", Text(v, R.id.textView2));
        assertEquals(controller.get().getFilesDir() + "/Media/", CGlobal.sPATH_STORAGE);
        assertEquals(12, PreferenceManager.getDefaultSharedPreferences(controller.get()).getInt("PICTURE_DELAY", 0));
    }

    @Test
    public void startStopRecordIntoTheStorageFolder()
    {
        Fragment f = Tab(0);
        View v = f.getView();
        ((Spinner) v.findViewById(R.id.spinner0)).setSelection(1);
        ((SeekBar) v.findViewById(R.id.seekBar)).setProgress(2);
        Idle(0);
        Switch sw = (Switch) v.findViewById(R.id.switch_main);
        sw.performClick();
        // 4900 ms holds pictures at 0, 2 and 4 s but not a fourth at 6 s.
        Idle(4900);                                     // pictures at 0, 2 and 4 s
        v.findViewById(R.id.buttonAdjustVOR).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("bbb", Text(d.getWindow().getDecorView(), android.R.id.message));
        d.dismiss();
        ShadowCamera.addCameraInfo(1, new Camera.CameraInfo());     // the next recording's settings, chosen while this one
        ((Spinner) v.findViewById(R.id.spinner0)).setSelection(0);  // runs (camera 0 stays open for the preview): video
        ((Spinner) v.findViewById(R.id.spinner1)).setSelection(1);  // of camera 1
        ((Spinner) v.findViewById(R.id.spinner2)).setSelection(5);
        Idle(0);
        // Stopping reports the 3 pictures; the settings chosen meanwhile apply only to the next
        // run.
        sw.performClick();
        assertFalse(sw.isChecked());
        assertEquals("3 files in " + CGlobal.sPATH_STORAGE, ShadowToast.getTextOfLatestToast());
        // Fill reads the folder: one date, today, and one media type.
        CMediaInfo.Fill();
        assertArrayEquals(new String[]{new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date())}, CMediaInfo.asDate);
        assertArrayEquals(new String[]{"Pictures, camera 0"}, CMediaInfo.asMedia);
        // getPointMax counts the files of the current date and media, here 3; the current file is
        // a media-2 picture.
        assertEquals(3, CMediaInfo.getPointMax());
        assertTrue(CMediaInfo.getCurrentFile().matches(".*/" + String.format(NAME, 2, "jpg")));

        // video: 720p is missing, so the low quality profile records
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_LOW,
                ShadowCamcorderProfile.createProfile(1, 0, 2, 2, 1000, 30, 320, 240, 3, 64000, 8000, 1));
        sw.performClick();
        Idle(500);
        assertTrue(sw.isChecked());
        // The recorder inside the fragment's CMedia, read by reflection.
        MediaRecorder recorder = Field(f, "mMedia", "mRecorder");
        ShadowMediaRecorder r = shadowOf(recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, r.getState());
        // 320 px wide, from the low-quality profile.
        assertEquals(320, r.getVideoWidth());
        assertTrue(r.getOutputPath().startsWith(CGlobal.sPATH_STORAGE));
        // Video of camera 1 carries media number 1 and the mp4 extension.
        assertTrue(r.getOutputPath().substring(CGlobal.sPATH_STORAGE.length()).matches(String.format(NAME, 1, "mp4")));
        // The camera stays unlocked for the recorder while it runs and is locked again after
        // release.
        assertFalse(shadowOf(r.getCamera()).isLocked());
        sw.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, r.getState());
        assertTrue(shadowOf(r.getCamera()).isLocked());
        assertEquals("1 files in " + CGlobal.sPATH_STORAGE, ShadowToast.getTextOfLatestToast());
    }

    // sound gated by voice level: records from the first loud tick, goes on 10 s after the level falls
    @Test
    public void voiceGateOpensAtThresholdAndHolds()
    {
        Fragment f = Tab(0);
        View v = f.getView();
        ((Spinner) v.findViewById(R.id.spinner0)).setSelection(2);
        Idle(0);
        v.findViewById(R.id.check0).performClick();
        v.findViewById(R.id.switch_main).performClick();
        // At amplitude 1000, about −30 dB, the gate stays shut: no recorder yet.
        Idle(2000);
        assertNull(Field(f, "mMedia", "mRecorder"));
        assertEquals("Waiting: -30 dB, 0 pt, 0 files", Text(v, R.id.textView3));
        // 16384 is half of full scale, about −6 dB, above the threshold.
        aiAmplitude[0] = 16384;
        Idle(500);
        MediaRecorder recorder = Field(f, "mMedia", "mRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        assertEquals(MediaRecorder.AudioSource.MIC, shadowOf(recorder).getAudioSource());
        // Sound files carry media number 4 and the m4a extension.
        assertTrue(shadowOf(recorder).getOutputPath().matches(".*/" + String.format(NAME, 4, "m4a")));
        aiAmplitude[0] = 1000;
        // Nine seconds after the level fell, the same recorder still runs; by 10.5 s it has been
        // released.
        Idle(9000);
        assertSame(recorder, Field(f, "mMedia", "mRecorder"));
        Idle(1500);
        assertNull(Field(f, "mMedia", "mRecorder"));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertTrue(Text(v, R.id.textView3).startsWith("Waiting: -30 dB, 0 pt, 1 files"));
        v.findViewById(R.id.switch_main).performClick();
        // Switching off also stops the service.
        assertFalse(CMedia.IsRunningService(f.getActivity()));
    }

    @Test
    public void adjustDialogsShowTheLevels()
    {
        aiAmplitude[0] = 16384;                         // -6 dB
        Fragment f = Tab(0);
        f.getView().findViewById(R.id.buttonAdjustVOR).performClick();
        Idle(1000);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        assertEquals("-6dB", Text(v, R.id.textView0));
        // −6 dB shows as progress 34 and, below, progress 38 sets −2 dB: both fit an offset of 40
        // between bar and dB.
        assertEquals(34, ((ProgressBar) v.findViewById(R.id.progressBar0)).getProgress());
        assertEquals("-20dB", Text(v, R.id.textView1));
        // textView2 tells whether the level reaches the threshold: −6 dB against −20 dB.
        assertEquals("true", Text(v, R.id.textView2));
        ((SeekBar) v.findViewById(R.id.seekBar0)).setProgress(38);
        Idle(1000);
        assertEquals("-2dB", Text(v, R.id.textView1));
        // −6 dB is now under the −2 dB threshold.
        assertEquals("false", Text(v, R.id.textView2));
        d.dismiss();
        Idle(0);
        // Dismissing saves the threshold set with the bar.
        assertEquals(-2, PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getInt("THRESHOLD_VOR", 0));

        // motion: the points of the grid that changed between two frames
        f.getView().findViewById(R.id.buttonAdjustMS).performClick();
        Idle(500);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        v = d.getWindow().getDecorView();
        ShadowCamera camera = shadowOf((Camera) Field(f, "mMedia", "mCamera"));
        // A 640×480 frame at 1.5 bytes per pixel, all zero.
        byte[] ab = new byte[640 * 480 * 3 / 2];
        camera.invokePreviewCallback(ab);
        // The second frame brightens the first 640×240 bytes, the top half of the luma rows.
        java.util.Arrays.fill(ab, 0, 640 * 240, (byte) 100);
        camera.invokePreviewCallback(ab);
        Idle(1000);                                     // the recorder's tick, then the dialog's
        // 50 changed points against a threshold of 10.
        assertEquals("50pt", Text(v, R.id.textView0));
        assertEquals("10pt", Text(v, R.id.textView1));
        assertEquals("true", Text(v, R.id.textView2));
        ((SeekBar) v.findViewById(R.id.seekBar0)).setProgress(45);
        // The third frame equals the second, so nothing changed.
        camera.invokePreviewCallback(ab);
        Idle(1000);
        assertEquals("0pt", Text(v, R.id.textView0));
        assertEquals("false", Text(v, R.id.textView2));
        // The threshold goes straight into the settings; the preference is written on dismiss.
        assertEquals(45, CGlobal.mSettings.out.iThreshold_MS);
        d.dismiss();
        Idle(0);
        assertEquals(45, PreferenceManager.getDefaultSharedPreferences(f.getActivity()).getInt("THRESHOLD_MS", 0));
    }

    @Test
    public void sizesShow()
    {
        CGlobal.CheckStorageDir(CGlobal.sPATH_STORAGE);
        // 3 << 20 bytes shows as 3 MB.
        CGlobal.SaveFile(CGlobal.sPATH_STORAGE + "a.bin", new byte[3 << 20]);
        long free = new java.io.File(CGlobal.sPATH_STORAGE).getUsableSpace() >> 20;
        View v = Tab(0).getView();
        assertEquals("3 MB ", Text(v, R.id.textView0));
        // Free space must lie within 100 MB of the folder's usable space, which can shift between
        // the two reads.
        assertEquals(free, Long.parseLong(Text(v, R.id.textView1).trim().split(" ")[0]), 100);
        ((Spinner) v.findViewById(R.id.spinner3)).setSelection(1);
        Idle(0);
        // Selection 1 switches to the internal memory's folder, which holds nothing here.
        assertEquals("0 MB ", Text(v, R.id.textView0));     // the internal memory's folder
    }

    @Test
    public void playTabListsDatesAndTypes() throws Exception
    {
        long t = Noon(3);
        // One sound file two days ago; three media types three days ago.
        Record(4, Noon(2), 1);
        Record(0, t, 1);
        Record(2, t, 1);
        Record(4, t, 1);
        View v = Tab(1).getView();
        Spinner spinner = (Spinner) v.findViewById(R.id.spinner1);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Dates are listed newest first.
        assertEquals(2, spinner.getCount());
        assertEquals(format.format(new Date(Noon(2))), spinner.getItemAtPosition(0));
        assertEquals("Sound", Text(v, R.id.radioButton0));
        // With one media type on that date, the second radio button is hidden.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.radioButton1).getVisibility());
        spinner.setSelection(1);
        Idle(0);
        // On the older date the order is video, pictures, sound, that is media 0, 2, 4.
        assertEquals("Video, camera 0", Text(v, R.id.radioButton0));
        assertEquals("Pictures, camera 0", Text(v, R.id.radioButton1));
        assertEquals("Sound", Text(v, R.id.radioButton2));
        assertEquals(View.VISIBLE, v.findViewById(R.id.radioButton2).getVisibility());

        // pictures recorded meanwhile are listed when the Play tab is shown again
        View r = Tab(0).getView();
        ((Spinner) r.findViewById(R.id.spinner0)).setSelection(1);
        Idle(0);
        r.findViewById(R.id.switch_main).performClick();
        // One picture, taken at the start.
        Idle(1000);
        r.findViewById(R.id.switch_main).performClick();
        Tab(1);
        // Showing the tab again refills the list, with today first.
        assertEquals(3, spinner.getCount());
        assertEquals(format.format(new Date()), spinner.getItemAtPosition(0));
        assertEquals("Pictures, camera 0", Text(v, R.id.radioButton0));
    }

    @Test
    public void playTabPlaysPausesAndSteps() throws Exception
    {
        final ShadowMediaPlayer[] player = new ShadowMediaPlayer[1];
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = shadow);
        long t = Noon(1);
        List<String> files = Record(4, t, 3);
        View v = Tab(1).getView();
        v.findViewById(R.id.buttonPlay).performClick();
        Idle(100);
        assertEquals(DataSource.toDataSource(files.get(0)), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        String time = new SimpleDateFormat("dd-LLL-yyyy HH:mm:ss", Locale.getDefault()).format(new Date(t));
        // 00:09 is three 3 s files in all, and 1/3 is the current file of three.
        assertEquals(time + " 00:00/00:09  1/3 ", Text(v, R.id.textView));
        v.findViewById(R.id.buttonPause).performClick();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player[0].getState());
        v.findViewById(R.id.buttonPause).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        v.findViewById(R.id.buttonNext).performClick();
        Idle(100);
        assertEquals(DataSource.toDataSource(files.get(1)), player[0].getDataSource());
        v.findViewById(R.id.buttonPrev).performClick();
        Idle(100);
        assertEquals(DataSource.toDataSource(files.get(0)), player[0].getDataSource());
        v.findViewById(R.id.buttonPrev).performClick();     // none before the first
        Idle(3000);                                         // the first ends, the next follows
        assertEquals(DataSource.toDataSource(files.get(1)), player[0].getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player[0].getState());
        Idle(6100);
        // After the third file the index stays at 2, the last, and the player has completed.
        assertEquals(2, CMediaInfo.iCurrentPoint);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, player[0].getState());
        v.findViewById(R.id.buttonPlay).performClick();     // from the first again; leaving the screen ends it
        Idle(100);
        ShadowMediaPlayer shadow = player[0];
        // Recreating while playing ends the player; the text is cleared so any later update would
        // show.
        controller.recreate();
        ((TextView) v.findViewById(R.id.textView)).setText("");
        Idle(4000);
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertEquals("", Text(v, R.id.textView));          // no tick touches the view left
    }

    @Test
    public void playTabSeeksAcrossFiles() throws Exception
    {
        List<String> files = Record(0, Noon(1), 3);
        View v = Tab(1).getView();
        VideoView video = (VideoView) v.findViewById(R.id.videoView);
        SeekBar seek = (SeekBar) v.findViewById(R.id.seekBar);
        // The seek range is the total, 3 × 3000 ms.
        assertEquals(9000, seek.getMax());
        v.findViewById(R.id.buttonPlay).performClick();
        Idle(100);
        assertEquals(files.get(0), shadowOf(video).getVideoPath());
        // 7500 falls in the third file, which spans 6000 to 9000, at 1500 ms into it.
        seek.setProgress(7500);
        // The seek is applied only when the touch ends.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Idle(1000);
        assertEquals(files.get(2), shadowOf(video).getVideoPath());
        assertEquals(1500, video.getCurrentPosition());
        assertTrue(video.isPlaying());
        Idle(1000);
        assertEquals(7500, seek.getProgress());
        assertTrue(Text(v, R.id.textView).endsWith(" 00:07/00:09  3/3 "));
    }

    @Test
    public void playTabShowsPictures() throws Exception
    {
        List<String> files = Record(2, Noon(1), 3);
        View v = Tab(1).getView();
        ImageView image = (ImageView) v.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.videoView).getVisibility());
        v.findViewById(R.id.buttonPlay).performClick();
        Idle(100);
        // The first picture is 1 px wide.
        assertEquals(1, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        Idle(1000);                                         // a picture a second
        assertEquals(2, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertTrue(Text(v, R.id.textView).endsWith(" 2/3 2/3 "));
        v.findViewById(R.id.buttonPause).performClick();
        // Paused for 3 s, the show does not move on.
        Idle(3000);
        assertEquals(1, CMediaInfo.iCurrentPoint);
        SeekBar seek = (SeekBar) v.findViewById(R.id.seekBar);
        // On pictures the seek bar counts files: 2 picks the third.
        seek.setProgress(2);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        Idle(1000);
        assertEquals(3, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(files.get(2), CMediaInfo.getCurrentFile());
    }

    // CMediaInfo walks the files of a date and media oldest first, "" past the ends, seeks by the durations
    @Test
    public void mediaInfoWalksAndSeeks() throws Exception
    {
        // A separate folder, so only this test's files are read.
        CGlobal.sPATH_STORAGE = controller.get().getFilesDir() + "/walk/";
        long t = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2025-03-04 10:00").getTime();
        List<String> files = Record(4, t, 3);
        // The second file lasts 1000 ms; reading the third's metadata throws, and it counts as 0.
        ShadowMediaMetadataRetriever.addMetadata(files.get(1), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(files.get(2)), new RuntimeException());
        Record(4, t - DAY, 1);
        Record(2, t, 2);
        Record(1, t + DAY, 1);
        // Neither a name with media number 7 nor a non-media file shows up in the lists below.
        CGlobal.SaveFile(CGlobal.sPATH_STORAGE + "2025-03-04_7_100000000.mp4", new byte[1]);
        CGlobal.SaveFile(CGlobal.sPATH_STORAGE + "notes.txt", new byte[1]);
        CMediaInfo.Fill();
        // Dates newest first; before any setCurrent the media list is the newest date's, only
        // video of camera 1.
        assertArrayEquals(new String[]{"2025-03-05", "2025-03-04", "2025-03-03"}, CMediaInfo.asDate);
        assertArrayEquals(new String[]{"Video, camera 1"}, CMediaInfo.asMedia);
        // setCurrent with -1 selects just the date; getMediaArray then lists its types, pictures
        // before sound.
        CMediaInfo.setCurrent(1, -1);
        CMediaInfo.getMediaArray();
        assertArrayEquals(new String[]{"Pictures, camera 0", "Sound"}, CMediaInfo.asMedia);
        // Entry 1 of that list is media 4; selection starts at the oldest file, so the first
        // getNextFile gives the second.
        CMediaInfo.setCurrent(1, 1);
        assertEquals(4, CMediaInfo.iCurrentMedia);
        assertEquals(files.get(1), CMediaInfo.getNextFile());
        assertEquals(files.get(2), CMediaInfo.getNextFile());
        // Past the last file getNextFile returns "" and the current file stays the last.
        assertEquals("", CMediaInfo.getNextFile());
        assertEquals(files.get(2), CMediaInfo.getCurrentFile());
        // 3000 + 1000 + 0 ms.
        assertEquals(4000, CMediaInfo.getDurationTotal());     // 3 s, 1 s and an unreadable one
        // Seeking goes by the durations: 2999 stays in file 0, 3000 begins file 1.
        CMediaInfo.setSeekCurrentPoint(2999);
        assertEquals(0, CMediaInfo.iCurrentPoint);
        CMediaInfo.setSeekCurrentPoint(3000);
        assertEquals(1, CMediaInfo.iCurrentPoint);
        assertEquals(3000, CMediaInfo.getDurationToCurrent());
        CMediaInfo.setCurrent(1, 0);
        assertEquals(2, CMediaInfo.iCurrentMedia);
        // Two pictures at a second each.
        assertEquals(2000, CMediaInfo.getDurationTotal());     // a second a picture
        // Entry 5 is out of range, so there is no current media and both file getters return "".
        CMediaInfo.setCurrent(1, 5);
        assertEquals(-1, CMediaInfo.iCurrentMedia);
        assertEquals("", CMediaInfo.getCurrentFile());
        assertEquals("", CMediaInfo.getNextFile());
    }
}
