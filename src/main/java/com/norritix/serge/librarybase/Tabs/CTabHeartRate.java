/*
 * Fragment screen that records a heart-rate measurement from a CSensor and draws the computed
 * curves. It also saves, loads, lists and deletes recordings as files in internal storage, on an
 * SD card or through CGoogleDrive. A New press starts the sensor and a CTimer that every 100 ms
 * copies the newest samples into CHeartRate's static raw arrays, calls CHeartRate.Calc and
 * redraws; Finish or a timeout copies the full recording and names it by date and time.
 * CHeartRate's static fields are the shared state: loading, measuring and saving all write them,
 * and Update reads the computed aafValue arrays to build both charts. Google Drive operations only
 * start a request and show a progress dialog; their outcome is read from CGoogleDrive's static
 * fields when a GOOGLE_DRIVE_RESULT local broadcast reaches mBroadcastReceiver, which is
 * registered only between onResume and onPause.
 */
package com.norritix.serge.librarybase.Tabs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.gesture.ZoomType;
import com.norritix.serge.chartlibrary.listener.LineChartOnValueSelectListener;
import com.norritix.serge.chartlibrary.listener.ViewportChangeListener;
import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.AxisValue;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.model.Viewport;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.chartlibrary.view.PreviewLineChartView;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CGoogleDrive;
import com.norritix.serge.librarybase.CHeartRate;
import com.norritix.serge.librarybase.CSensor;
import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.R;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CTabHeartRate extends Fragment
{
    public CTabHeartRate() {}

    private static final String TAG = "TAB_HEART_RATE";

    /**
     * Passed as the second argument of mSensor.Start when a measurement begins.
     */
    private static final int ARRAY_NUM = 1;

    /**
     * Written as int 0 of every saved file; LoadFile rejects any file whose first int differs.
     */
    private static final int HRA_FORMAT_VERSION = 1;
    /**
     * Header length in 4-byte ints: ints 1 to 3 hold the IR sample count, the RED sample count and
     * the measurement time in whole seconds, the rest stay zero, and samples start at int 64, so
     * 3000 IR plus 3000 RED samples make a file of (64 + 6000) * 4 = 24256 bytes.
     */
    private static final int HEADER_SIZE = 64;             // ints

    private Context         context;
    private LinearLayout    mLinearLayout;
    private LinearLayout    mLinearLayoutRealTime;
    private LineChartView   mChart;
    private PreviewLineChartView mChartPreview;
    private TextView        mTextViewInfo;
    private TextView        mTextViewOverload1, mTextViewOverload2;
    private TextView        mTextName;
    private ProgressBar     mProgressBar;
    private TextView        mTextViewProgressBar;

    /**
     * One tick every 100 ms gives 10 ticks per second, which is why the second-based periods below
     * are multiplied by 10 when compared with iTimerTickCnt.
     */
    private final int       TIMER_UPDATE_PERIOD_MS  = 100;     //in msec
    /**
     * Warm-up seconds before the real measurement: at tick PREPARE_PERIOD * 10 = 150 the sensor
     * cycle counters are reset and the progress display switches from a countdown to a percentage.
     */
    private final int       PREPARE_PERIOD    = 15;       // in sec
    /**
     * Once this many seconds have been measured after the warm-up, the Cancel button turns into
     * Finish and pressing it keeps the recording instead of discarding it.
     */
    private final int       MIN_MEASURED_PERIOD = 30;    // in sec
    /**
     * iRealTimeCyclePrev is the sensor cycle count seen on the previous tick; iRealTimeStart is
     * the first drawn index inside the raw arrays, used by GetValues while the timer runs.
     */
    private int             iRealTimeCyclePrev,
                            iRealTimeStart;

    /**
     * Non-null only while a measurement runs; whether mTimer is null is what Calc, Update and
     * GetValues test to choose real-time mode.
     */
    CSensor                 mSensor = null;
    CTimer                  mTimer = null;
    private Button          mButtonNew,
                            mButtonLoad,
                            mButtonCalc,
                            mButtonCancel;
    private ListView        mListViewFiles;
    /**
     * Set by the Finish button; the next timer tick then calls Finish.
     */
    private boolean         bFinish;
    /**
     * Ticks since the measurement started, reset to 0 in ChangeTimer.
     */
    int                     iTimerTickCnt;

    /**
     * Length of the real-time window in samples: the raw arrays are allocated at this size when
     * measuring starts, and each tick copies at most the newest 700 samples into them.
     */
    final int               iSIZE_PREDRAW = 700;

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSaveInstanceState");

        if (CHeartRate.bNewData)
        {
        }
    }

    @Override
    public void onPause()
    {
        // Leaving the screen aborts any running measurement and unregisters the receiver that
        // onResume registered, so Drive results arriving while paused are not handled here.
        super.onPause();
        Log.i(TAG, "onPause");
        RealTimeCancel();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // mProgress is created in onCreateView; dismissing it here keeps a shown dialog from
        // outliving the view.
        mProgress.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG, "onResume");
        // Paired with the unregister in onPause.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("GOOGLE_DRIVE_RESULT"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        // context is kept for the fragment's life and used by every helper below, so onCreateView
        // must have run before any of them.
        context = getActivity();
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        mProgress = new ProgressDialog(context);
        mProgress.setMessage(context.getString(R.string.text_wait_google_drive));
        View v = inflater.inflate(R.layout.tab_heart_rate, parent, false);

        mLinearLayoutRealTime = (LinearLayout) v.findViewById(R.id.layoutRealTime);
        mLinearLayout = (LinearLayout) v.findViewById(R.id.layout);
        mProgressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        mTextViewProgressBar = (TextView) v.findViewById(R.id.textProgressBar);
        mTextName = (TextView) v.findViewById(R.id.textName);
        mTextViewOverload1 = (TextView)v.findViewById(R.id.textOverload1);
        mTextViewOverload2 = (TextView)v.findViewById(R.id.textOverload2);
        // Both overload labels get a red background; Update sets their text to an empty string or
        // to the wrong-data message depending on CHeartRate.iCalcError.
        mTextViewOverload1.setBackgroundColor(0xFFFF0000);
        mTextViewOverload2.setBackgroundColor(0xFFFF0000);
        mTextViewInfo = (TextView)v.findViewById(R.id.textInfo);

        mChartPreview = (PreviewLineChartView) v.findViewById(R.id.chartPreview);
        // Scrolling or zooming the preview chart is mirrored onto the main chart by
        // ViewportListenerPreview.
        mChartPreview.setViewportChangeListener(new ViewportListenerPreview());
        mChartPreview.setOnValueTouchListener(new ValueTouchListener());

        mChart = (LineChartView) v.findViewById(R.id.chart);
        mChart.setViewportChangeListener(new ViewportListener());
        mChart.setZoomType(ZoomType.HORIZONTAL);

        mButtonNew = (Button) v.findViewById(R.id.buttonNew);
        mButtonNew.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // BODY_SENSORS exists only from API 20, so older devices get an error message
                // instead of a measurement.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
                {
                    // When CheckAndGetPermissions returns false, nothing else happens for this
                    // click.
                    if (CGlobal.CheckAndGetPermissions(context, new String[]{Manifest.permission.BODY_SENSORS}, 1))
                    {
                        mProgressBar.setProgress(0);
                        mTextViewProgressBar.setText("");
                        mButtonCancel.setText(R.string.text_cancel);

                        // The measurement length in seconds is read from integer_heart_rate_time
                        // at the index stored in HEART_RATE_TIME, default 0. It is also copied
                        // into CHeartRate.fTimeTotal, from which ChangeTimer computes the timer's
                        // run time.
                        final int iHeartRate_Time = getResources().
                                getIntArray(R.array.integer_heart_rate_time)[sp.getInt("HEART_RATE_TIME", 0)];
                        mSensor = new CSensor(context, 19, 1, iHeartRate_Time *200);
                        CHeartRate.fTimeTotal = iHeartRate_Time;

                        // The timer only starts when the sensor started; otherwise an error
                        // message is shown and no timer runs.
                        if (mSensor.Start(0, ARRAY_NUM)) ChangeTimer(true);
                        else CGlobal.MessageBox(context, R.string.text_error, R.string.text_heart_rate_no_sensor);
                    }
                }
                else CGlobal.MessageBox(context, R.string.text_error, R.string.text_heart_rate_old_android);
            }
        });

        mButtonLoad = (Button) v.findViewById(R.id.buttonLoad);
        mButtonLoad.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                LoadSaveClick(false);
            }
        });
        Button mButtonSave = (Button) v.findViewById(R.id.buttonSave);
        mButtonSave.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View view)
            {
                LoadSaveClick(true);
            }
        });

        mButtonCalc = (Button)v.findViewById(R.id.buttonCalc);
        mButtonCalc.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v) { Update(); }
        });

        mButtonCancel = (Button)v.findViewById(R.id.buttonCancel);
        mButtonCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                // Before (15 + 30) * 10 = 450 ticks the button cancels: the partial data is
                // dropped and the last saved file is reloaded and shown. From tick 450 on it only
                // sets bFinish, and the next tick ends the measurement and keeps it.
                if (iTimerTickCnt >= (PREPARE_PERIOD + MIN_MEASURED_PERIOD) * 10) bFinish = true;
                else
                {
                    RealTimeCancel();
                    LoadFile();
                    Update();
                }
            }
        });

        // On first display with no data in CHeartRate, the file named by LAST_FILENAME is loaded
        // from the current storage.
        if (!CHeartRate.isDataPresent()) LoadFile();

        CGlobal.HelpButtons(context, v, "help_info_heart_wave_button");

        Update();
        return v;
    }

    /**
     * Deletes the recording named sCurrentFileName, given without extension, from the storage
     * chosen in the STORAGE preference. Local deletes return File.delete's result and an empty
     * name returns false. For Google Drive a request is started, the progress dialog shown and
     * true returned before the outcome is known.
     */
    private boolean DeleteFile(String sCurrentFileName)
    {
        Log.i(TAG, "DeleteFile: " + sCurrentFileName);
        boolean
                bRes = false;

        if (sCurrentFileName.length() != 0)
        {
            String sFileName = "";
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            int iStorage = sp.getInt("STORAGE", 0);
            // asEXT_HEART_RATE[0] is the extension used for every save, load and delete in this
            // class.
            sFileName = sCurrentFileName + '.' + CHeartRate.asEXT_HEART_RATE[0];

            switch(iStorage)
            {
                case 0:             //Internal
                    sFileName = context.getFilesDir().toString() + File.separator + sFileName;
                    break;
                case 1:            //SDCard
                    sFileName = CGlobal.GetExternalSDCardPath(context) + sFileName;
                    break;
                case 2:          //GoogleDrive
                    mProgress.show();
                    // The dialog stays open until mBroadcastReceiver gets the GOOGLE_DRIVE_RESULT
                    // broadcast and dismisses it.
                    CGoogleDrive mGoogleDrive = new CGoogleDrive(context, null);
                    mGoogleDrive.Start(12, sFileName);
                    return true;
            }

            bRes = new File(sFileName).delete();
        }
        return bRes;
    }

    /**
     * Reloads the file named by LAST_FILENAME from the current STORAGE without writing the name
     * back; an empty name makes the main overload return false.
     */
    private boolean LoadFile()
    {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return LoadFile(sp.getString("LAST_FILENAME", ""),
                false, sp.getInt("STORAGE", 0));
    }

    private boolean LoadFile(String sCurrentFileName)
    {
        return LoadFile(sCurrentFileName, false);
    }

    /**
     * Stores the name as LAST_FILENAME before loading, so a later LoadFile() starts from it; an
     * empty name returns false and leaves the preference unchanged.
     */
    private boolean LoadFile(String sCurrentFileName, boolean bGoogleDriveResult)
    {
        boolean
                bRes = false;
        if (sCurrentFileName.length() != 0)
        {
            CGlobal.SaveParam(context, "LAST_FILENAME", sCurrentFileName);
            bRes = LoadFile(sCurrentFileName, bGoogleDriveResult,
                    PreferenceManager.getDefaultSharedPreferences(context).getInt("STORAGE", 0));
        }
        return bRes;
    }

    /**
     * Loads LAST_FILENAME from internal storage regardless of the STORAGE preference.
     */
    private boolean LoadFileTmp()
    {
        return LoadFile(PreferenceManager.getDefaultSharedPreferences(context).getString("LAST_FILENAME", ""),
                false, 0);
    }

    /**
     * Reads a recording into CHeartRate and recalculates. With bGoogleDriveResult the bytes come
     * from CGoogleDrive.amByteData and only storage 2 is accepted. Otherwise the file is read from
     * disk, or for storage 2 a Drive request is started and true returned with nothing loaded yet.
     */
    private boolean LoadFile(String sCurrentFileName, boolean bGoogleDriveResult, int iStorage)
    {
        byte[]
                byteArray;

        if (bGoogleDriveResult)
        {
            switch(iStorage)
            {
                case 2:          //GoogleDrive
                    byteArray = CGoogleDrive.amByteData;
                    break;
                default:
                    return false;
            }
        }
        else
        {
            if (sCurrentFileName.length() == 0 ) return false;

            String sFileName = "";
            sFileName = sCurrentFileName + '.' + CHeartRate.asEXT_HEART_RATE[0];
            switch(iStorage)
            {
                case 0:             //Internal
                    sFileName = context.getFilesDir().toString() + File.separator + sFileName;
                    break;
                case 1:            //SDCard
                    sFileName = CGlobal.GetExternalSDCardPath(context) + sFileName;
                    break;
                case 2:          //GoogleDrive

                    // When CheckState returns false, the load returns false without starting a
                    // request.
                    if (!CGlobal.CheckState(context, 4, true)) return false;
                    mProgress.show();
                    CGoogleDrive mGoogleDrive = new CGoogleDrive(context, null);
                    mGoogleDrive.Start(11, sFileName);
                    return true;
            }

            // For a STORAGE value other than 0, 1 or 2 the name stays relative and is passed to
            // CGlobal.LoadFile as is.
            byteArray = CGlobal.LoadFile(sFileName, 0);
        }
        if (byteArray == null)
        {
            CGlobal.MessageBox(context, R.string.text_error, R.string.text_heart_rate_file_data_error1);
            return false;
        }

        // Big-endian order matches ByteBuffer's default, which SaveFile uses. asIntBuffer covers
        // whole ints only, so trailing bytes that do not fill an int are ignored.
        IntBuffer intBuf = ByteBuffer.wrap(byteArray).order(ByteOrder.BIG_ENDIAN).asIntBuffer();
        int[] array = new int[intBuf.remaining()];
        intBuf.get(array);

        final int iVERSION = 0;
        // A file shorter than the 64-int header, or written with another version, is rejected with
        // a message.
        if (array.length < HEADER_SIZE || array[iVERSION] != HRA_FORMAT_VERSION)
        {
            CGlobal.MessageBox(context, R.string.text_error, R.string.text_heart_rate_file_data_error2);
            return false;
        }

        int iHeader = HEADER_SIZE;

        int iAfRawValueIRlength = array[1];
        // Both counts must lie in 0..MAX_SIZE_ARRAY and fit after the header: with 10000 ints, IR
        // 5000 and RED 4936 pass while RED 4937 fails. This failure returns false without a
        // message and leaves CHeartRate untouched.
        if (iAfRawValueIRlength > CHeartRate.MAX_SIZE_ARRAY || iAfRawValueIRlength < 0 || array[2] > CHeartRate.MAX_SIZE_ARRAY || array[2] < 0
                || iHeader + iAfRawValueIRlength + array[2] > array.length) return false;
        CHeartRate.afRawValueIR = new float[iAfRawValueIRlength];
        int i;
        // Samples were saved as truncated ints and come back as whole-number floats.
        for (i=0; i<iAfRawValueIRlength; i++) CHeartRate.afRawValueIR[i] = array[iHeader++];

        int iAfRawValueREDlength = array[2];
        if (iAfRawValueREDlength > CHeartRate.MAX_SIZE_ARRAY || iAfRawValueREDlength < 0) return false;
        // Measurement time in whole seconds, as written by SaveFile.
        CHeartRate.fTimeTotal = array[3];
        CHeartRate.afRawValueRED = new float[iAfRawValueREDlength];
        for (i=0; i<iAfRawValueREDlength; i++) CHeartRate.afRawValueRED[i] = array[iHeader++];

        CHeartRate.sFileName = sCurrentFileName;
        // bNewData false marks the data as matching a stored file; callers still call Update to
        // redraw after this Calc.
        CHeartRate.bNewData = false;
        Calc();
        return true;
    }

    /**
     * Shows the storage and file dialog; saving with no data only shows an error. Each storage
     * button stores its choice in STORAGE at once. In save mode it also saves immediately and
     * closes the dialog on success, and OK saves to the current storage. In load mode it refreshes
     * the file list, and tapping a name loads it, redraws and closes the dialog.
     */
    private void LoadSaveClick(final boolean bSave)
    {
        if (bSave && !CHeartRate.isDataPresent()) CGlobal.MessageBox(context, R.string.text_error, R.string.text_heart_rate_no_data);
        else
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // A one-element array lets the click listeners below change the chosen storage from
            // inside anonymous classes.
            final int[]
                    iStorage = {sp.getInt("STORAGE", 0)};
            int id;
            int idIcon = android.R.drawable.stat_sys_download;
            if (bSave)
            {
                id = R.string.text_save_data;
                idIcon = android.R.drawable.ic_menu_save;
            }
            else id = R.string.text_load_data;

            final FrameLayout
                    v = new FrameLayout(context);

            final AlertDialog.Builder b = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                    .setIcon(idIcon)
                    .setView(v)
                    .setTitle(id)
                    .setNegativeButton(R.string.text_cancel, null);
            if (bSave)b.setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        final EditText
                            editText = (EditText)v.findViewById(R.id.editTextName);
                        CHeartRate.sFileName = editText.getText().toString();
                        SaveFile();
                    }
                });

            // file_selector is inflated into v through the inflater of a dialog built from the
            // same builder before b.show builds the displayed one; v is the view they share.
            LayoutInflater inflater = b.create().getLayoutInflater();
            inflater.inflate(R.layout.file_selector, v);

            final TextView
                    textView1 = (TextView)v.findViewById(R.id.textTitle1),
                    textView2 = (TextView)v.findViewById(R.id.textTitle2);
            textView1.setText(R.string.text_select_storage);
            if (bSave) textView2.setText("");
            else textView2.setText(R.string.text_select_file);

            final EditText
                editText = (EditText)v.findViewById(R.id.editTextName);
            editText.setText(CHeartRate.sFileName);

            if (!bSave) v.findViewById(R.id.linearLayout).setVisibility(View.GONE);

            final AlertDialog
                dialog = b.show();

            // One button per entry in CHeartRate.asSource, found by the resource names
            // buttonStorage0, buttonStorage1 and so on, so the layout needs an id for each index;
            // the current storage is yellow, the others light gray.
            final Button[]
                    aButton = new Button[CHeartRate.asSource.length];
            int i, iId;
            final int n = aButton.length;
            for (i=0; i<n; i++)
            {
                iId = context.getResources().getIdentifier("buttonStorage" + String.valueOf(i), "id", context.getPackageName());
                aButton[i] = (Button) v.findViewById(iId);
                aButton[i].setText(CHeartRate.asSource[i]);
                if (i == iStorage[0]) aButton[i].setBackgroundColor(Color.YELLOW);
                else aButton[i].setBackgroundColor(Color.LTGRAY);
            }
            for (i=0; i<n; i++)
            {
                final int finalI = i;
                aButton[i].setOnClickListener(new View.OnClickListener()
                {
                    @Override public void onClick(View view)
                    {
                        // finalI copies the loop index because the listener needs a final value.
                        iStorage[0] = finalI;
                        CGlobal.SaveParam(context, "STORAGE", iStorage[0]);

                        int i;
                        for (i=0; i<n; i++)
                        {
                            if (i == iStorage[0]) aButton[i].setBackgroundColor(Color.YELLOW);
                            else aButton[i].setBackgroundColor(Color.LTGRAY);
                        }

                        if (bSave)
                        {
                            final EditText editText = (EditText)v.findViewById(R.id.editTextName);
                            CHeartRate.sFileName = editText.getText().toString();
                            // Drive saves return true as soon as the upload starts, so the dialog
                            // closes then too.
                            if (SaveFile()) dialog.dismiss();
                            else CGlobal.MessageBox(context, R.string.text_error);
                        }
                        else GetFiles();
                    }
                });
            }

            if (!bSave)
            {
                // Kept in a field so that GetFiles, including the call from mBroadcastReceiver
                // after a Drive listing, fills this dialog's list.
                mListViewFiles = (ListView)v.findViewById(R.id.listViewFiles);
                GetFiles();
                mListViewFiles.setOnItemClickListener(
                    new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                        {
                            // The item is a name without extension; LoadFile appends
                            // asEXT_HEART_RATE[0] again.
                            String sCurrentFileName = (String) mListViewFiles.getItemAtPosition(position);
                            LoadFile(sCurrentFileName);
                            Update();
                            dialog.dismiss();
                        }
                    });
            }
        }
    }

    /**
     * Saves under CHeartRate.sFileName to the storage chosen in STORAGE.
     */
    private boolean SaveFile()
    {
        final int iStorage = PreferenceManager.getDefaultSharedPreferences(context).getInt("STORAGE", 0);
        return SaveFile(iStorage, CHeartRate.sFileName);
    }

    /**
     * Forces STORAGE to internal (0) in the preferences, then saves there.
     */
    private boolean SaveFileTmp()
    {
        CGlobal.SaveParam(context, "STORAGE",  0);
        return SaveFile(0, CHeartRate.sFileName);
    }

    /**
     * Serializes CHeartRate's raw arrays into the header-plus-samples format and writes them.
     * Returns false for an empty name, no data, a denied permission, a failed directory check or a
     * failed write. For Drive it returns true once the upload request starts, and bNewData is
     * cleared only later by the receiver's success branch.
     */
    private boolean SaveFile(int iStorage, String sCurrentFileName)
    {
        if (sCurrentFileName.length() == 0 || !CHeartRate.isDataPresent()) return false;

        // LAST_FILENAME is stored before the checks below, so it changes even when the save then
        // returns false.
        CGlobal.SaveParam(context, "LAST_FILENAME", sCurrentFileName);
        boolean bRes = false;
        String sFileName = sCurrentFileName;
        switch(iStorage)
        {
            // Internal storage keeps the bare name and uses the context-based CGlobal.SaveFile
            // overload.
            case 0:             //Internal
                break;
            case 1:            //SDCard
                if (!CGlobal.CheckAndGetPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1)) return false;
                String path = CGlobal.GetExternalSDCardPath(context);
                if (!CGlobal.CheckStorageDir(path)) return false;
                sFileName = path + sCurrentFileName;
                break;
            case 2:          //GoogleDrive
                if (!CGlobal.CheckState(context, 4, true)) return false;
                break;
        }

        sFileName = sFileName + '.' + CHeartRate.asEXT_HEART_RATE[0];

        int iHeader = HEADER_SIZE;
        // Example: 3000 IR and 3000 RED samples give 64 + 6000 ints. Each float is truncated to
        // int, so fractional sample values are not kept.
        int[] array = new int[iHeader + CHeartRate.afRawValueIR.length + CHeartRate.afRawValueRED.length];
        final int iVERSION = 0;
        array[iVERSION] = HRA_FORMAT_VERSION;
        int i, n;
        n = CHeartRate.afRawValueIR.length;
        array[1] = n;
        for (i=0; i<n; i++) array[iHeader++] = (int)CHeartRate.afRawValueIR[i];
        n = CHeartRate.afRawValueRED.length;
        array[2] = n;
        // Time is truncated to whole seconds: 59.8 s is saved as 59.
        array[3] = (int)CHeartRate.fTimeTotal;
        for (i=0; i<n; i++) array[iHeader++] = (int)CHeartRate.afRawValueRED[i];

        // allocate gives a big-endian, array-backed buffer; the int view writes through into
        // byteBuffer.array(), which is what gets stored.
        ByteBuffer byteBuffer = ByteBuffer.allocate(array.length * 4);
        IntBuffer intBuffer = byteBuffer.asIntBuffer();
        intBuffer.put(array);

        switch(iStorage)
        {
            case 0:             //Internal
                bRes = CGlobal.SaveFile(context, sFileName, byteBuffer.array());
                break;
            case 1:            //SDCard
                bRes = CGlobal.SaveFile(sFileName, byteBuffer.array());
                break;
            case 2:          //GoogleDrive
                mProgress.show();
                CGoogleDrive mGoogleDrive = new CGoogleDrive(context, null);
                mGoogleDrive.Start(9, sFileName, byteBuffer.array());
                return true;
        }
        Log.i(TAG, "SaveFile: " + sFileName + " " + bRes);
        // bNewData is cleared only after a successful local write.
        if (bRes) CHeartRate.bNewData = false;
        return bRes;
    }

    /**
     * Stops any running measurement and sensor. Both branches drop CHeartRate's raw arrays, so
     * partial real-time data is not kept after a cancel; callers reload a file if they want one
     * shown.
     */
    private void RealTimeCancel()
    {
        if (mTimer != null)
        {
            Log.i(TAG, "mTimer.stopTimer()");
            StopTimer();
            CHeartRate.afRawValueIR = null;
            CHeartRate.afRawValueRED = null;
        }

        if (mSensor != null)
        {
            Log.i(TAG, "mSensor.Stop()");
            mSensor.Stop();
            mSensor = null;
            CHeartRate.afRawValueIR = null;
            CHeartRate.afRawValueRED = null;
        }
    }


    private boolean GetFiles() { return GetFiles(false); }
    /**
     * Fills mListViewFiles with recording names from the current storage. Local storage lists
     * every regular file in the directory through GetMachtedFilenameWithoutExt. Drive either
     * starts a listing request and returns true, or with bGoogleDriveResult uses the
     * comma-separated CGoogleDrive.sFileList. Returns true when at least one name was found;
     * otherwise a one-line adapter shows the no-files text.
     */
    private boolean GetFiles(boolean bGoogleDriveResult)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final int iStorage = sp.getInt("STORAGE", 0);
        String sFiles = "";
        String sFilesPath = "";

        switch(iStorage)
        {
            case 0:             //Internal
                sFilesPath = context.getFilesDir().toString() + File.separator;
                break;
            case 1:            //SDCard
                if (!CGlobal.CheckAndGetPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1)) return false;
                sFilesPath = CGlobal.GetExternalSDCardPath(context);
                if (!CGlobal.CheckStorageDir(sFilesPath)) return false;
                break;
            case 2:          //GoogleDrive
                // With bGoogleDriveResult the names come from the finished request, and the
                // directory scan below is skipped.
                if (bGoogleDriveResult) sFiles = CGoogleDrive.sFileList;
                else
                {
                    if (!CGlobal.CheckState(context, 4, true)) return false;
                    mProgress.show();
                    CGoogleDrive mGoogleDrive = new CGoogleDrive(context, null);
                    mGoogleDrive.Start(10);
                    return true;
                }
                break;
        }

        if (!bGoogleDriveResult)
        {
            File file = new File(sFilesPath);
            for (File inFile : file.listFiles())
            {
                if (inFile.isFile())
                {
                    if (sFiles.length() > 0) sFiles += ",";
                    sFiles += CGlobal.GetMachtedFilenameWithoutExt(inFile.getName(), CHeartRate.asEXT_HEART_RATE[0]);
                }
            }
        }

        boolean bRes = false;
        if (sFiles.length() > 0) bRes = true;

        if (bRes)
        {
            mListViewFiles.setAdapter(new CArrayAdapter(context, R.layout.list_with_buttons, sFiles.split(",")));
        }
        else
        {
            mListViewFiles.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                    new String[] {context.getString(R.string.text_heart_rate_no_files)}));
        }

        return bRes;
    }

    /**
     * List adapter whose rows show a name and a delete button. The names are copied into an
     * ArrayList because Arrays.asList is fixed-size and rows must be removable.
     */
    private class CArrayAdapter extends BaseAdapter implements ListAdapter
    {
        private ArrayList<String> list;
        private Context context;
        private int resource;

        public CArrayAdapter(Context context, int resource, String[] list)
        {
            this.list = new ArrayList<String>(Arrays.asList(list));
            this.context = context;
            this.resource = resource;
        }

        @Override public int getCount() { return list.size(); }
        @Override public Object getItem(int position) { return list.get(position); }
        /**
         * Row ids are not used by this list, so every row reports 0.
         */
        @Override public long getItemId(int position) { return 0; }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            // Recycled row views are reused; only new rows are inflated.
            if (view == null)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(resource, null);
            }

            TextView listItemText = (TextView)view.findViewById(R.id.list_item_string);
            listItemText.setText(list.get(position));

            Button button = (Button)view.findViewById(R.id.butonDel);
            // A new listener is set each time a row is bound, so it refers to the row's current
            // position.
            button.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View v)
                {
                    new AlertDialog.Builder(new ContextThemeWrapper(CArrayAdapter.this.context, R.style.AlertDialogCustom))
                        .setTitle("Deletion")
                        .setMessage(CArrayAdapter.this.context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // The file is deleted first, then the row is removed and the list
                                // refreshed; for Drive the row disappears before the request
                                // finishes.
                                DeleteFile(list.get(position));
                                list.remove(position);
                                notifyDataSetChanged();
                            }
                        })
                        .setNegativeButton(R.string.text_button_no, null).show();
                }
            });

            return view;
        }
    }

    /**
     * Recomputes CHeartRate from the raw arrays, passing real-time mode while mTimer exists.
     */
    private void Calc()
    {
        boolean bRealTime = mTimer != null;
        CHeartRate.Calc(context, bRealTime);
    }

    private void Update()
    {
        if (!CHeartRate.isDataPresent())
        {
            mTextName.setText(R.string.text_heart_rate_no_data2);
            mLinearLayoutRealTime.setVisibility(View.GONE);
            mLinearLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            int iLineWidth;
            bPreviewFirst = false;
            boolean bRealTime = mTimer != null;

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // Line width is read from integer_line_width at the LINE_WIDTH index, default 2.
            iLineWidth = context.getResources().
                    getIntArray(R.array.integer_line_width)[sp.getInt("LINE_WIDTH", 2)];

            int iLinesNumMax = 4;
            if (sp.getInt("DEBUG_MODE", 0)>0) iLinesNumMax +=2;

            Axis axisX = new Axis(GetAxisValues()).setHasLines(true).setHasTiltedLabels(true)
                    .setName(context.getString(R.string.text_sec)).setTextColor(ChartUtils.COLOR_VIOLET);


            Axis axisY = new Axis().setHasLines(true).setTextColor(ChartUtils.COLOR_BLUE);

            int[] aiLines = new int[iLinesNumMax];
            int[] aiColor = new int[iLinesNumMax];

            // OR-ing with 0xFF000000 forces a fully opaque alpha whatever the resource color
            // holds.
            aiColor[0] = 0xFF000000 | ChartUtils.Color(context, R.color.osc0);
            aiColor[1] = 0xFF000000 | ChartUtils.Color(context, R.color.osc1);
            aiColor[2] = 0xFF000000 | ChartUtils.Color(context, R.color.osc2);
            aiColor[3] = 0xFF000000 | ChartUtils.Color(context, R.color.osc3);
            if (sp.getInt("DEBUG_MODE", 0)>0)
            {
                aiColor[4] = 0xFF000000 | ChartUtils.Color(context, R.color.osc4);
                aiColor[5] = 0xFF000000 | ChartUtils.Color(context, R.color.osc5);
            }

            List<Line> linesPreview;
            LineChartData dataPreview;

            // While measuring only aafValue[1] is drawn, on the real-time layout, and the preview
            // chart is left as it was.
            if (bRealTime)
            {
                aiLines[0] = 1;
                mLinearLayout.setVisibility(View.GONE);
                mLinearLayoutRealTime.setVisibility(View.VISIBLE);
            }
            else
            {
                // the preview shows the first enabled line
                int iPointerPreview = 0,
                    iColorPreview = 0;

                // Slot k of aiLines holds aafValue index k + 1 and uses color k. Trace:
                // CHECK_ORIGINAL off and CHECK_DIFF_FACTOR1 on give aiLines[1] = 2, and the
                // preview draws aafValue[2] in osc1. With nothing enabled, iPointerPreview stays 0
                // and the preview shows only zero lines.
                if (sp.getInt("CHECK_ORIGINAL", 0)>0)
                {
                    iColorPreview = 0;
                    iPointerPreview = 1;
                    aiLines[0] = 1;
                }

                if (sp.getInt("CHECK_DIFF_FACTOR1", 0)>0)
                {
                    if (iPointerPreview == 0)
                    {
                        iPointerPreview = 2;
                        iColorPreview = 1;
                    }
                    aiLines[1] = 2;
                }

                if (sp.getInt("CHECK_DIFF_FACTOR2", 0)>0)
                {
                    if (iPointerPreview == 0)
                    {
                        iPointerPreview = 3;
                        iColorPreview = 2;
                    }
                    aiLines[2] = 3;
                }

                if (sp.getInt("CHECK_DIFF_FACTOR3", 0)>0)
                {
                    if (iPointerPreview == 0)
                    {
                        iPointerPreview = 4;
                        iColorPreview = 3;
                    }
                    aiLines[3] = 4;
                }
                if (sp.getInt("DEBUG_MODE", 0)>0)
                {
                    if (iPointerPreview == 0)
                    {
                        iPointerPreview = 5;
                        iColorPreview = 4;
                    }
                    aiLines[4] = 5;
                    aiLines[5] = 6;
                }

                linesPreview = new ArrayList<>();
                // The preview draws the chosen line plus the red zero baseline.
                linesPreview.add(new Line(GetValues(iPointerPreview)).setColor(aiColor[iColorPreview]).setStrokeWidth(iLineWidth));
                linesPreview.add(new Line(GetValues(0)).setColor(0xFFFF0000).setStrokeWidth(iLineWidth));
                dataPreview = new LineChartData(linesPreview);
                dataPreview.setAxisXBottom(axisX);
                dataPreview.setAxisYLeft(axisY);
                mChartPreview.setLineChartData(dataPreview);

                mLinearLayout.setVisibility(View.VISIBLE);
                mLinearLayoutRealTime.setVisibility(View.GONE);
            }

            List<Line> lines = new ArrayList<>();
            lines.add(new Line(GetValues(0)).setColor(0xFFFF0000).setStrokeWidth(iLineWidth));

            int i;
            // Slots left at 0 are skipped, so disabled lines are not drawn.
            for (i = 0; i < iLinesNumMax; i++) if (aiLines[i] > 0)
            {
                lines.add(new Line(GetValues(aiLines[i])).setColor(aiColor[i]).setStrokeWidth(iLineWidth));
            }
            LineChartData data = new LineChartData(lines);

            // The real-time chart gets no X axis, and its Y labels are limited to 7 characters.
            if (bRealTime) axisY.setMaxLabelChars(7);
            else data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);

            mChart.setLineChartData(data);

            if (bRealTime)
            {
                if (sp.getInt("DEBUG_MODE", 0)>0)
                {
                    // The debug text shows the sensor's current array, sensor index and cycle
                    // counters.
                    String sTmp = "Array: " + mSensor.iCurrentNumArray + " Sensor: " + mSensor.iNumSensor + " Cycle: " + mSensor.aiCycle[mSensor.iNumSensor] +
                            " CycleMax: " + mSensor.iCycleMax;
                    mTextViewInfo.setText(sTmp);
                }
            }
            else
            {
                // Restores the remembered preview window after the new data is set.
                SetPreview(false);

                mTextName.setText(CHeartRate.GetDataName(context));
            }

            int iOverloadId = R.string.text_empty;
            // Any positive iCalcError shows the wrong-data text on both overload labels; otherwise
            // they are blanked.
            if (CHeartRate.iCalcError > 0) iOverloadId = R.string.text_wrong_data;

            mTextViewOverload1.setText(iOverloadId);
            mTextViewOverload2.setText(iOverloadId);
        }
    }

    /**
     * Remembered X range of the preview window, starting at 1200..1300 and updated by
     * ViewportListenerPreview.
     */
    private float fPreviewLeft = 1200,
                  fPreviewRight = 1300;
    /**
     * Update clears this before setting chart data and SetPreview sets it, so only viewport
     * changes after SetPreview are stored in fPreviewLeft and fPreviewRight.
     */
    private boolean bPreviewFirst = false;
    /**
     * Copies the main chart's maximum viewport to keep its vertical range, and replaces only left
     * and right with the remembered values.
     */
    private void SetPreview(boolean isAnimate)
    {
        Viewport tempViewport = new Viewport(mChart.getMaximumViewport());
        tempViewport.left = fPreviewLeft;
        tempViewport.right = fPreviewRight;

        bPreviewFirst = true;
        if (isAnimate) mChartPreview.setCurrentViewportWithAnimation(tempViewport);
        else mChartPreview.setCurrentViewport(tempViewport);
    }

    /**
     * One X label per sample of aafValue[1], showing its time in seconds truncated to two
     * decimals: with fTimePerSample 0.04, sample 25 gives 100 and the label 1.0. Returns null
     * while aafValue is null.
     */
    private List<AxisValue> GetAxisValues()
    {
        List<AxisValue> values;
        if (CHeartRate.aafValue == null) values = null;
        else
        {
            values = new ArrayList<>();
            for (int i = 0; i < CHeartRate.aafValue[1].length; ++i)
            {
                int iTmp = (int)(i*CHeartRate.fTimePerSample*100);
                values.add(new AxisValue(i).setLabel(String.valueOf(iTmp/100.0F)));
            }
        }
        return values;
    }

    /**
     * Builds the points of one line; index 0 gives a zero line.
     *
     * @param iArray - index in CHeartRate.aafValue array
     */
    private List<PointValue> GetValues(int iArray)
    {
        List<PointValue> values;
        if (CHeartRate.aafValue == null) values = null;
        else
        {
            values = new ArrayList<>();
            // Outside a measurement, sample i becomes the point (i, value); the zero line takes
            // its length from aafValue[0].
            if (mTimer == null)
            {
                if (iArray > 0)
                {
                    if (CHeartRate.aafValue[iArray] != null)
                    {
                        for (int i = 0; i < CHeartRate.aafValue[iArray].length; ++i)
                            values.add(new PointValue(i, CHeartRate.aafValue[iArray][i]));
                    }
                }
                else
                {
                    if (CHeartRate.aafValue[0] != null)
                    {
                        for (int i = 0; i < CHeartRate.aafValue[0].length; ++i)
                            values.add(new PointValue(i, 0));
                    }
                }
            }
            else
            {
                if (iArray > 0)
                {
                    if (CHeartRate.aafValue[iArray] != null)
                    {
                        // The window ends at the cycle count from the last tick, capped at the
                        // array length. Points are shifted left by iRealTimeStart so the window
                        // starts at X = 0.
                        int iStop = iRealTimeCyclePrev;
                        if (iStop > CHeartRate.aafValue[iArray].length) iStop = CHeartRate.aafValue[iArray].length;

                        for (int i = iRealTimeStart; i < iStop; ++i) values.add(new PointValue(i - iRealTimeStart, CHeartRate.aafValue[iArray][i]));
                    }
                }
                else
                {
                    // The real-time zero line always has 700 points, so it spans the whole window
                    // even before that many samples exist.
                    for (int i = 0; i < iSIZE_PREDRAW; ++i)
                    {
                        values.add(new PointValue(i, 0));
                    }
                }
            }
        }
        return values;
    }

    /**
     * Any change of menu visibility cancels a running measurement; the charts are redrawn only
     * when becoming visible while the view is visible.
     */
    @Override
    public void setMenuVisibility(boolean visible)
    {
        RealTimeCancel();
        if (visible && isVisible()) Update();
        super.setMenuVisibility(visible);
    }

    private class ViewportListenerPreview implements ViewportChangeListener
    {
        @Override
        public void onViewportChanged(Viewport newViewport)
        {
            // Stores the range only after SetPreview has run, then always mirrors the preview
            // viewport onto the main chart.
            if (bPreviewFirst)
            {
                fPreviewLeft = newViewport.left;
                fPreviewRight = newViewport.right;
            }
            mChart.setCurrentViewport(newViewport);
        }
    }

    private class ViewportListener implements ViewportChangeListener
    {
        @Override
        public void onViewportChanged(Viewport newViewport) { }
    }

    private class ValueTouchListener implements LineChartOnValueSelectListener
    {
        @Override public void onValueSelected(int lineIndex, int pointIndex, PointValue value) { }
        @Override public void onValueDeselected() { }
    }

    /**
     * true creates the measurement timer and resets the counters only if none exists, then starts
     * it; false stops an existing timer without touching the sensor.
     */
    private void ChangeTimer(boolean bStartStop)
    {
        if (bStartStop)
        {
            if (mTimer == null)
            {
                CGlobal.KeepAwake(getActivity(), true);
                bFinish = false;
                iTimerTickCnt = 0;
                iRealTimeCyclePrev = 0;
                // These buffers hold one 700-sample window; Finish replaces them with full-length
                // arrays.
                CHeartRate.afRawValueIR = new float[iSIZE_PREDRAW];
                CHeartRate.afRawValueRED = new float[iSIZE_PREDRAW];
                mTextViewInfo.setText(R.string.text_heart_rate_new_measure1);

                // Ticks every 100 ms. The last argument is the measurement length plus the 15 s
                // warm-up in ms, e.g. (60 + 15) * 1000 = 75000; onTimeOut finishes the
                // measurement.
                mTimer = new CTimer(TIMER_UPDATE_PERIOD_MS, 0, (int) ((CHeartRate.fTimeTotal + PREPARE_PERIOD) * 1000))
                {
                    @Override
                    public void onTick()
                    {
                        // iFinishCycle is the sensor's current cycle count; only the newest 700
                        // samples are copied.
                        int   iStartCycle = 0,
                              iFinishCycle = mSensor.aiCycle[mSensor.iNumSensor];

                        // Past 700 samples the window slides: iRealTimeStart moves left by the
                        // number of new samples and restarts at 350 if it would go negative.
                        // Example: 1000 cycles now, 950 before and start 100 give start 50.
                        if (iFinishCycle > iSIZE_PREDRAW)
                        {
                            CHeartRate.iRealTimeSize = iSIZE_PREDRAW;
                            iStartCycle = iFinishCycle - iSIZE_PREDRAW;
                            iRealTimeStart = iRealTimeStart - (iFinishCycle - iRealTimeCyclePrev);
                            if (iRealTimeStart < 0) iRealTimeStart = iSIZE_PREDRAW / 2;
                        } else
                        {
                            CHeartRate.iRealTimeSize = iFinishCycle;
                            iRealTimeStart = 0;
                        }

                        // Sensor 19 feeds the IR array and sensor 20 the RED array, each filled
                        // from index 0 with samples iStartCycle..iFinishCycle - 1.
                        GetData(19, CHeartRate.afRawValueIR, iStartCycle, iFinishCycle);
                        GetData(20, CHeartRate.afRawValueRED, iStartCycle, iFinishCycle);
                        iRealTimeCyclePrev = iFinishCycle;

                        Calc();
                        Update();

                        iTimerTickCnt++;

                        final int ALIGN_TIME = PREPARE_PERIOD * 10; //duration in 100 ms ticks

                        // At the end of the warm-up both sensor cycle counters go back to 0, so
                        // the kept recording starts here and the window restarts from the
                        // beginning.
                        if (iTimerTickCnt == ALIGN_TIME)
                        {
                            mSensor.aiCycle[19] = 0;
                            mSensor.aiCycle[20] = 0;
                            mTextViewInfo.setText(R.string.text_heart_rate_new_measure2);
                        }
                        String s;
                        final int iCNT_FOR_PERCENTS;
                        // During warm-up, tick 50 gives 50 * 100 / 150 = 33 percent and (15000 -
                        // 5000) / 1000 = 10 s left. Afterwards, with 60 s and tick 450, (450 -
                        // 150) * 100 / 600 = 50 percent and 30 s elapsed.
                        if (iTimerTickCnt < ALIGN_TIME)
                        {
                            iCNT_FOR_PERCENTS = iTimerTickCnt * 100 / ALIGN_TIME;
                            s = String.valueOf((PREPARE_PERIOD * 1000 - iTimerTickCnt * 100) / 1000) + "s";
                        }
                        else
                        {
                            iCNT_FOR_PERCENTS = (int)((iTimerTickCnt - ALIGN_TIME) * 100 / (CHeartRate.fTimeTotal * 10));
                            s = String.valueOf(iCNT_FOR_PERCENTS) + "%\n" +
                                    String.valueOf((iTimerTickCnt * 100 - PREPARE_PERIOD * 1000) / 1000) + "s";
                        }

                        // The bar and its text change once per second, on every tenth tick.
                        if (iTimerTickCnt % 10 == 0)
                        {
                            mProgressBar.setProgress(iCNT_FOR_PERCENTS);
                            mTextViewProgressBar.setText(s);
                        }

                        // At tick 150 + 300 = 450 the label switches to Finish, the same threshold
                        // the Cancel listener uses to choose finishing over cancelling.
                        if (iTimerTickCnt == ALIGN_TIME + MIN_MEASURED_PERIOD * 10) mButtonCancel.setText(R.string.text_finish);
                        if (bFinish) Finish();
                    }

                    @Override
                    public void onTimeOut()
                    {
                        Finish();
                    }
                };
            }
            mTimer.startTimer();
        }
        else if (mTimer != null)
        {
            StopTimer();
        }
    }

    /**
     * Setting mTimer to null ends real-time mode for Calc, Update and GetValues; mTimer must be
     * non-null when this is called.
     */
    private void StopTimer()
    {
        CGlobal.KeepAwake(getActivity(), false);
        mTimer.stopTimer();
        mTimer = null;
    }

    /**
     * Ends the measurement and keeps it. The elapsed time after warm-up becomes fTimeTotal, and
     * the full sample series of both sensors replace the window buffers. The data is named by date
     * and time, and bNewData is set.
     */
    private void Finish()
    {
        StopTimer();

        mSensor.Stop();

        // Example: finishing at tick 750 gives (75000 - 15000) / 1000 = 60.0 s.
        CHeartRate.fTimeTotal = (iTimerTickCnt * 100 - PREPARE_PERIOD * 1000) / 1000.0F;
        Log.i(TAG, "mHeartRate.fTimeTotal: " + CHeartRate.fTimeTotal);

        // Each array is sized by its sensor's cycle count since the reset at the end of the
        // warm-up.
        int   iNumSensor = 19,
              iCnt = mSensor.aiCycle[iNumSensor];
        CHeartRate.afRawValueIR = new float[iCnt];
        GetData(iNumSensor, CHeartRate.afRawValueIR, 0, iCnt);
        iNumSensor = 20;
        iCnt = mSensor.aiCycle[iNumSensor];
        CHeartRate.afRawValueRED = new float[iCnt];
        GetData(iNumSensor, CHeartRate.afRawValueRED, 0, iCnt);
        mSensor = null;

        Calendar calendar = Calendar.getInstance();
        final long timeValue = calendar.getTimeInMillis();
        // The name is day-month-year_hour_minute in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-LLL-yyyy_HH_mm", Locale.getDefault());
        CHeartRate.sFileName  = sdf.format(new Date(timeValue));
        CHeartRate.bNewData = true;
        // Calc runs after StopTimer, so the finished recording is computed in non-real-time mode.
        Calc();
        Update();
    }


    /**
     * Copies the first value of each sensor result in iStartCycle..iFinishCycle - 1 into afValue
     * from index 0. Nothing is copied when the sensor has no result array, afValue is shorter than
     * the range, or the results are shorter than iFinishCycle. Null entries are skipped and keep
     * afValue's previous content.
     */
    private void GetData(int iNumSensor, float[] afValue, int iStartCycle, int iFinishCycle)
    {
        if (mSensor.aaafResult[iNumSensor] == null ||
                afValue.length < iFinishCycle - iStartCycle ||
                mSensor.aaafResult[iNumSensor].length < iFinishCycle) return;
        int j;
        for (j = iStartCycle; j < iFinishCycle; j++)
        {
            if (mSensor.aaafResult[iNumSensor][j] == null) continue;
            afValue[j - iStartCycle] = mSensor.aaafResult[iNumSensor][j][0];
        }
    }

    private ProgressDialog mProgress = null;

    /**
     * Handles GOOGLE_DRIVE_RESULT by testing CGoogleDrive's static fields in a fixed order. A
     * non-empty file list refreshes mListViewFiles, then downloaded bytes with a name are loaded
     * and drawn. After that, iResult 2 to 5 shows a message, and anything else counts as success
     * and clears bNewData.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context _context, Intent intent)
        {
            String action = intent.getAction();
            if(action.equals("GOOGLE_DRIVE_RESULT"))
            {
                mProgress.dismiss();
                if (CGoogleDrive.sFileList.length() > 0) GetFiles(true);
                else if (CGoogleDrive.amByteData != null && CGoogleDrive.sData != null)
                {
                    // sData holds the name with extension, which is stripped first. LoadFile
                    // accepts the bytes only while STORAGE is 2, and it also stores the name as
                    // LAST_FILENAME.
                    LoadFile(CGlobal.GetMachtedFilenameWithoutExt(CGoogleDrive.sData, CHeartRate.asEXT_HEART_RATE[0]), true);
                    Update();
                }
                else if (CGoogleDrive.iResult >= 2)
                {
                    switch (CGoogleDrive.iResult)
                    {
                        case 2:
                            CGlobal.MessageBox(context, R.string.text_error, R.string.text_message_wrong9);
                            break;
                        case 3:
                            CGlobal.MessageBox(context, R.string.text_info, R.string.text_message_wrong14);
                            break;
                        case 4:
                            CGlobal.MessageBox(context, R.string.text_error, R.string.text_message_wrong11);
                            break;
                        case 5:
                            CGlobal.MessageBox(context, R.string.text_error, "Google Drive connection suspended...");
                            break;
                    }
                }
                else
                {
                    // Any remaining result is reported as success and clears bNewData.
                    CGlobal.MessageBox(context, R.string.text_message_success2);
                    CHeartRate.bNewData = false;
                }
            }
        }
    };
}
