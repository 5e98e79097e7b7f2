/*
 * This fragment shows two spectrum line charts and a signal level bar for audio analysis. It
 * redraws whenever a local "MainActivity.DATA_READY" broadcast arrives while its menu is visible.
 * Update reloads settings from the default SharedPreferences when asked, pushes FFT size and
 * attenuation into CAudio statics, and sends a restart action to HeavyService. It then builds a
 * blue trace from CAudio.afSpecrtumOut and a green reference trace from an FFT of CAudio.afOscIn.
 * GetValues maps each array onto one band, either linear or logarithmic, subtracting a
 * normalization level shared through fNormalization. StartStop starts or stops HeavyService.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.gesture.ZoomType;
import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.AxisValue;
import com.norritix.serge.chartlibrary.model.Column;
import com.norritix.serge.chartlibrary.model.ColumnChartData;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.model.SubcolumnValue;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CFft;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabAudioAnalyzer extends Fragment {
    private final String TAG = "TAB_AUDIO_ANALYZER";
    /**
     * Update adds this to every level in dBFS, so -24 dBFS draws as an empty bar and 0 dBFS as a
     * bar of 24.
     */
    private final int iTOP_VALUE = 24;
    /**
     * On the log axis a label is placed every iScreenWidth / 10 points. For a width of 500 that is
     * every 50 points.
     */
    private final int iNUM_LOG_LABEL_X = 10;

    private Context context = null;
    private LineChartView[] amChart;
    private ColumnChartView mChart_LEVEL;
    /**
     * Each GetValues call replaces this list, so an axis built afterwards carries the labels of
     * the last trace computed.
     */
    private List<AxisValue> mAxisValues;    //for label x logarithmic scale
    private TextView mTextViewOverload;
    private TextView mTextViewCycle;
    private Button mButtonStartStop;
    /**
     * Toggled on each Update while running, which makes the cycle indicator blink once per data
     * update.
     */
    private boolean bFlash = false;
    /**
     * Set only at the end of onCreateView. Update returns while this is false, because
     * setMenuVisibility can call it before the views exist.
     */
    private boolean bCreated = false;
    /**
     * True after a start request from this tab. onResume puts it back to false and relabels the
     * button as start.
     */
    private boolean bStartStop = false;

    /**
     * Measured in the first global layout. Update does nothing while either size is still zero.
     */
    private int iScreenHeight = 0;
    private int iScreenWidth = 0;
    /**
     * Spectrum charts span from 0 down to minus this many dB. Masked output bins are drawn at this
     * floor.
     */
    private int iDynamicRange = 0;
    /**
     * Nonzero selects the full CAudio frequency range for band 1. It also disables the second
     * chart and forces normalization type 0.
     */
    private int iBandFull = 0;
    private int iBand1Start = CAudio.iMIN_FREQ;
    private int iBand1Stop = CAudio.iMAX_FREQ;
    private int iBand2Start = CAudio.iMIN_FREQ;
    private int iBand2Stop = CAudio.iMAX_FREQ;
    private boolean bLinearLog = false;
    /**
     * Shared by Update and GetValues and subtracted only from reference traces. Which code sets it
     * depends on iNormalizationType.
     */
    private float fNormalization = 0;
    /**
     * 0 uses the maximum of the whole reference spectrum. 1 uses the larger of the band 1 and band
     * 2 maxima. 2 uses the maximum inside each chart's own band.
     */
    private int iNormalizationType = 0;

    public CTabAudioAnalyzer() {
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Paired with the registration in onResume, so no redraws are requested while the fragment
        // is paused.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        bStartStop = false;
        mButtonStartStop.setText(context.getString(R.string.text_start));

        // Only intents with this action reach the receiver. It checks the action again itself.
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("MainActivity.DATA_READY"));
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");

        context = getActivity();

        final View v;
        v = inflater.inflate(R.layout.tab_audio_analyzer, container, false);

//determining the screen size
        ViewTreeObserver vt = v.getViewTreeObserver();
        vt.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first call, so sizing and the first full Update run only once.
                // The older method name covers API levels below 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                iScreenHeight = v.getHeight();
                iScreenWidth = v.getWidth();

                // For example, a 1000 px tall view keeps 800 px, and each of the two charts gets
                // 400 px.
                iScreenHeight = iScreenHeight - (iScreenHeight / 5); //leave a fifth of the height for the controls

                ViewGroup.LayoutParams layoutParam = amChart[0].getLayoutParams();
                layoutParam.height = iScreenHeight / 2;

                layoutParam = amChart[1].getLayoutParams();
                layoutParam.height = iScreenHeight / 2;

                // First real draw. All earlier Update calls returned because the sizes were still
                // zero.
                Update(true);
            }
        });

//LEVEL
        mChart_LEVEL = (ColumnChartView) v.findViewById(R.id.chartLevel);
        // The level chart is given iTOP_VALUE and 0, matching the shift by iTOP_VALUE that Update
        // applies to the level.
        mChart_LEVEL.setMode(false, true, iTOP_VALUE, 0);

//SPECTRUM
        amChart = new LineChartView[4]; //0...1=CHART
        amChart[0] = (LineChartView) v.findViewById(R.id.chart0);
        amChart[0].setZoomType(ZoomType.HORIZONTAL);
        // Tapping either spectrum chart always stops, never toggles.
        amChart[0].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartStop(0);   //stop
            }
        });

        amChart[1] = (LineChartView) v.findViewById(R.id.chart1);
        amChart[1].setZoomType(ZoomType.HORIZONTAL);
        amChart[1].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StartStop(0);   //stop
            }
        });

        mTextViewCycle = (TextView) v.findViewById(R.id.textViewCycle);
        mTextViewOverload = (TextView) v.findViewById(R.id.textViewOverload);

//BUTTON
        mButtonStartStop = (Button) v.findViewById(R.id.buttonStartStop);
        mButtonStartStop.setText(context.getString(R.string.text_start));
        mButtonStartStop.setBackgroundColor(Color.YELLOW);
        mButtonStartStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flag 2 lets StartStop choose start or stop from bStartStop.
                StartStop(2);   //inversion: START -> STOP
            }
        });

        CGlobal.HelpButtons(context, v, "help_info_spectrum_button");

        bCreated = true;

        return v;
    }

    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MainActivity.DATA_READY")) {
                // Only a fragment whose menu is visible redraws. It redraws from current CAudio
                // data without reloading preferences.
                if (isMenuVisible()) {
                    Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++isVisible");
                    Update(false);
                }
            }
        }
    };

    /**
     * iFlag 0 stops the service, 1 starts it, and 2 toggles. Starting also calls Update(true), so
     * preferences are reread and the charts refilled at once.
     */
    private void StartStop(int iFlag) {
        if (iFlag == 2)
            iFlag = bStartStop ? 0 : 1; //inversion: START->STOP, STOP->START

        if (iFlag == 0) {
            bStartStop = false;
            mButtonStartStop.setText(context.getString(R.string.text_start));

            context.stopService(new Intent(context, HeavyService.class));
        } else {
            bStartStop = true;
            mButtonStartStop.setText(context.getString(R.string.text_stop));

            context.startService(new Intent(context, HeavyService.class));

            Update(true);
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // Becoming visible reloads settings, since they may have been changed elsewhere. Update
        // returns early if the view is not created yet.
        if (visible) {
            Update(true);
        }
        super.setMenuVisibility(visible);
    }

    /**
     * bReload true rereads all preferences and recomputes the output signal before drawing. false
     * only redraws from the current CAudio arrays.
     */
    public void Update(boolean bReload) {
        if (!bCreated || iScreenHeight == 0 || iScreenWidth == 0)
            return;

        List<Column> columns;
        List<SubcolumnValue> values;

        float[] mSpecrtumOut; //for trace 1
        float[] mSpecrtumIn = null; //for trace 2

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (bReload) {
            String[] arrayString;
            int[] arrayInt;

            arrayInt = getResources().getIntArray(R.array.integer_dynamic_range);
            // Preferences store an index into the resource array, not the dB value itself.
            iDynamicRange = arrayInt[sharedPreferences.getInt("DYNAMIC_RANGE", 0)];
            amChart[0].setMode(false, false, 0, -iDynamicRange);
            amChart[1].setMode(false, false, 0, -iDynamicRange);

            bLinearLog = (sharedPreferences.getInt("RADIO_LINEAR_LOG", 0) > 0);

            iBandFull = sharedPreferences.getInt("RADIO_BAND_FULL", 0);

            if (iBandFull > 0) {
                iBand1Start = CAudio.iMIN_FREQ;
                iBand1Stop = CAudio.iMAX_FREQ;
                iBand2Start = CAudio.iMIN_FREQ;
                iBand2Stop = CAudio.iMAX_FREQ;
            } else {
                iBand1Start = sharedPreferences.getInt("BAND1_START", 0);
                iBand1Stop = sharedPreferences.getInt("BAND1_STOP", 0);
                iBand2Start = sharedPreferences.getInt("BAND2_START", 0);
                iBand2Stop = sharedPreferences.getInt("BAND2_STOP", 0);
            }

            // A full band has no band 1 or band 2 split, so only whole-spectrum normalization is
            // used.
            iNormalizationType = iBandFull > 0 ? 0 : sharedPreferences.getInt("NORMALIZATION_TYPE", 0);

            arrayString = getResources().getStringArray(R.array.fft_size);
            // FFT_SIZE is an index into the fft_size string array, and the chosen string is parsed
            // to an int.
            CAudio.iFFT_SIZE_new = CGlobal.ParseToInt(arrayString[sharedPreferences.getInt("FFT_SIZE", 0)]);
            arrayInt = getResources().getIntArray(R.array.integer_attenuator2);
            // Attenuator entries are divided by 1000, so an entry of 500 gives 0.5.
            CAudio.fAtt = arrayInt[sharedPreferences.getInt("ATTENUATOR", 0)] / 1000.f;

            context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND"));

            CAudio.CalcOutputSignal(context, 1);
        }

        List<Line> lines = new ArrayList<Line>();

        List<PointValue> values0;

//spectrum out: 0 where the output spectrum has energy, bottom of the range elsewhere
        if (CAudio.afSpecrtumOut != null) {
            // Turns the output spectrum into a mask. A bin with any positive value becomes 0 dB,
            // and every other bin becomes -iDynamicRange. With a range of 60, the values {0, 3.2,
            // 0} become {-60, 0, -60}.
            mSpecrtumOut = new float[CAudio.afSpecrtumOut.length];
            for (int i = 0; i < mSpecrtumOut.length; i++)
                mSpecrtumOut[i] = CAudio.afSpecrtumOut[i] > 0 ? 0 : -iDynamicRange;
        } else {
            // Without output data, ten zeros still give GetValues a non-empty array.
            mSpecrtumOut = new float[10];
        }

        // Mode 0 is band 1 and not a reference, so no normalization is subtracted.
        values0 = GetValues(mSpecrtumOut, 0);
        Line line_Specrtum = new Line(values0);
        line_Specrtum.setColor(ChartUtils.COLOR_BLUE);
        lines.add(line_Specrtum);

//reference
        if (CAudio.afOscIn != null) {
            CFft fft = new CFft(CAudio.afOscIn.length, 1);
            mSpecrtumIn = fft.fftMagnitude(CAudio.afOscIn, true, 0);

//normalization spectrum in!
            if (iNormalizationType == 0)
                fNormalization = Maximum(mSpecrtumIn);

            // For type 0 the whole reference maximum was just stored. Types 1 and 2 are set inside
            // this GetValues call.
            values0 = GetValues(mSpecrtumIn, 2); //2 - reference
            Line line_ReferenceFFT = new Line(values0);
            line_ReferenceFFT.setColor(ChartUtils.COLOR_GREEN);
            lines.add(line_ReferenceFFT);
        }

        LineChartData data = new LineChartData(lines);

//setting axes
        Axis axisX;
        // Log labels come from mAxisValues, which the GetValues calls above have just rebuilt.
        if (bLinearLog) {
            axisX = new Axis(mAxisValues);
        } else {
            axisX = new Axis();
        }
        Axis axisY = new Axis().setHasLines(true);

        axisY.setTextColor(ChartUtils.COLOR_VIOLET);

        axisX.setName(context.getString(R.string.text_hz));
        axisX.setHasLines(true);
        axisX.setHasTiltedLabels(true);
        axisX.setTextColor(ChartUtils.COLOR_RED);

        if (iBandFull == 0)
            axisY.setName(context.getString(R.string.text_audio_band1_2));
        else
            axisY.setName(context.getString(R.string.text_audio_full_2));

//Chart 1
        data.setAxisXBottom(axisX);
        data.setAxisYLeft(axisY);

        // Chart 0 always shows band 1, or the full range when iBandFull is set.
        amChart[0].setLineChartData(data);

        if (iBandFull == 0) {
//Preparing the second window
            amChart[1].setEnabled(true);

            lines = new ArrayList<Line>();

//spectrum out
            values0 = GetValues(mSpecrtumOut, 1);
            line_Specrtum = new Line(values0);
            line_Specrtum.setColor(ChartUtils.COLOR_BLUE);
            lines.add(line_Specrtum);

//reference
            values0 = GetValues(mSpecrtumIn, 3); //3 - reference:2 + band2:1
            // Mode 3 is the band 2 reference. Type 2 takes band 2's own maximum, while type 1
            // reuses the value chosen during the band 1 reference call.
            Line line_ReferenceFFT2 = new Line(values0);
            line_ReferenceFFT2.setColor(ChartUtils.COLOR_GREEN);
            lines.add(line_ReferenceFFT2);

//Chart 2
            data = new LineChartData(lines);

            // The labels here come from the band 2 traces just computed.
            if (bLinearLog) {
                axisX = new Axis(mAxisValues);
            } else {
                axisX = new Axis();
            }
            axisY = new Axis().setHasLines(true).setName(context.getString(R.string.text_audio_band2_2));
            axisY.setTextColor(ChartUtils.COLOR_VIOLET);

            axisX.setName(context.getString(R.string.text_hz));
            axisX.setHasLines(true);
            axisX.setHasTiltedLabels(true);
            axisX.setTextColor(ChartUtils.COLOR_RED);

            data.setAxisXBottom(axisX);
            data.setAxisYLeft(axisY);

            amChart[1].setLineChartData(data);

        } else {
//Second window is disabled
            amChart[1].setEnabled(false);
        }

//LEVEL
        float fLevel;
        int iColorLevel;
        // Maps the CAudio overload state to a bar color and a message. An unknown state gives
        // white and an empty message.
        switch (CAudio.iOverload) {
            case CAudio.NO_SIGNAL:
                iColorLevel = Color.RED;
                mTextViewOverload.setText(R.string.text_audio_no_signal);
                break;
            case CAudio.WEAK_SIGNAL:
                iColorLevel = Color.YELLOW;
                mTextViewOverload.setText(R.string.text_audio_weak_signal);
                break;
            case CAudio.NORMAL_SIGNAL:
                iColorLevel = Color.GREEN;
                mTextViewOverload.setText(R.string.text_audio_normal_signal);
                break;
            case CAudio.OVERLOAD_SIGNAL:
                iColorLevel = Color.RED;
                mTextViewOverload.setText(R.string.text_audio_overload_signal);
                break;
            default:
                iColorLevel = Color.WHITE;
                mTextViewOverload.setText("");
        }
        mTextViewOverload.setBackgroundColor(iColorLevel);

        // Truncates toward zero to one decimal. For example, -12.37 becomes (int)(-123.7) / 10 =
        // -12.3.
        fLevel = (int) (CAudio.fLevel * 10.f) / 10.f;

        columns = new ArrayList<Column>();
        values = new ArrayList<SubcolumnValue>();
        // The label keeps the real dBFS value, while the bar height is shifted below.
        String sLabel = String.valueOf(fLevel) + " " + context.getString(R.string.text_dbfs);
        if (fLevel < -iTOP_VALUE)
            fLevel = 0;
        else
            fLevel += iTOP_VALUE;
        // For example, -12.3 dBFS draws a bar of 11.7, and anything below -24 draws 0.
        values.add(new SubcolumnValue(fLevel, iColorLevel).setLabel(sLabel));

        Column column_LEVEL = new Column(values);
        column_LEVEL.setHasLabels(true);

        columns.add(column_LEVEL);
        ColumnChartData columnData_LEVEL = new ColumnChartData(columns);

        mChart_LEVEL.setColumnChartData(columnData_LEVEL);

//CYCLE FLASH
        if (bStartStop)
            bFlash = !bFlash;
        else
            bFlash = false;

        // While running, the indicator alternates green and white on each update. When stopped it
        // stays white.
        if (bFlash)
            mTextViewCycle.setBackgroundColor(Color.GREEN);
        else
            mTextViewCycle.setBackgroundColor(Color.WHITE);
    }

//------------------------------------------------------------------------------------------------------------------------
// Function performs:     Builds the points of one trace over the selected band;
//                        iChart bit 0 selects band 2, bit 1 marks the reference trace

    private List<PointValue> GetValues(float[] y, int iChart) {
        // Returns null when nothing can be placed: no width yet, no data, or no sample rate.
        if (iScreenWidth == 0 || y == null || CAudio.iInSampleRate == 0)
            return null;

        if (y.length == 0)
            return null;

        // Cleared on every call, including linear mode, where no labels are added.
        mAxisValues = new ArrayList<>();

        float fMin, fMax, f;
        int x, i, j, k, i1, i2;
        float fNorm = 0.f;  //using for Normalization

        // Bit 0 of iChart picks band 2, and bit 1 (value 2) marks a reference trace.
        if ((iChart & 1) > 0) {
            fMin = iBand2Start;
            fMax = iBand2Stop;
        } else {
            fMin = iBand1Start;
            fMax = iBand1Stop;
        }

        // Treats y as N bins covering 0 to half the sample rate, so bin = Hz * 2N / rate. With N =
        // 1024 at 44100 Hz, 1000 Hz gives 2048 * 1000 / 44100 = 46.4, truncated to 46.
        i1 = y.length > 0 ? (int) ((float) (y.length * 2) * fMin / CAudio.iInSampleRate) : 0;
        i2 = y.length > 0 ? (int) ((float) (y.length * 2) * fMax / CAudio.iInSampleRate) : 0;
        List<PointValue> values = new ArrayList<PointValue>();

        PointValue value;

        // Type 2 normalizes each reference trace by its own band maximum.
        if ((iChart & 2) > 0) {
// Normalization!
            if (iNormalizationType == 2)
                fNormalization = Maximum(y, i1, i2);
        }

// For "Reference" ONLY
        if (iChart == 2) {
            // Type 1 is set only on the band 1 reference call. It takes the larger of the band 1
            // and band 2 maxima, so both charts share one reference level.
            if (iNormalizationType == 1) {
                fNormalization = Maximum(y, i1, i2);

                int ir1 = (int) ((float) (y.length * 2) * iBand2Start / CAudio.iInSampleRate);
                int ir2 = (int) ((float) (y.length * 2) * iBand2Stop / CAudio.iInSampleRate);
                float fNormalizationRef = Maximum(y, ir1, ir2);

                if (fNormalizationRef > fNormalization)
                    fNormalization = fNormalizationRef;
            }
        }

        // Output traces are never shifted, because fNorm stays 0 for them.
        if ((iChart & 2) > 0) {
            fNorm = fNormalization;
        }

        if (bLinearLog) {
//Logarithmic
            float fXlog1, fXlog2, fdXlog;
            // Steps evenly in log10 of the bin index, one step per screen pixel.
            fXlog1 = (float) Math.log10(Math.max(i1, 1));   // bin 0 (0 Hz) has no place on a log axis
            fXlog2 = (float) Math.log10(i2);
            // For example, bins 46 to 464 give logs 1.663 to 2.667. Over 500 px the step is about
            // 0.002.
            fdXlog = (fXlog2 - fXlog1) / iScreenWidth;
            // -1 marks the first pass, when i starts at the first pixel's bin.
            i = -1;
            for (f = fXlog1, x = 0; f < fXlog2; f += fdXlog, x++) {
                j = (int) Math.pow(10, f);
                if (i == -1)
                    i = j;
                // Takes the maximum of y[i] up to y[j-1]. When several pixels fall in one bin, j
                // equals i, so each pixel repeats y[i] and i does not advance.
                for (fMax = y[i]; i < j; i++)
                    if (y[i] > fMax) fMax = y[i];
                value = new PointValue(x, fMax - fNorm);
                values.add(value);
//labels for logarithmic scale
                if ((x % (iScreenWidth / iNUM_LOG_LABEL_X) == 0) || (x == (iScreenWidth - 1))) {  //always draw the last label
                    // The label is the frequency of bin j, rate * j / 2N, in whole Hz.
                    mAxisValues.add(new AxisValue(x).setLabel(String.valueOf(CAudio.iInSampleRate * j / (y.length * 2))));
                }
            }
            Log.i(TAG, "*************************************: " + fXlog1 + ":" + fXlog2 + ":" + fdXlog + ":" + x);
        } else {
//Linear: one point per group of kStep bins, keeping the group maximum
            int kStep = (i2 - i1) / iScreenWidth;
            if (kStep == 0) kStep = 1;
            k = 0;
            f = 0;

            for (i = i1; i < i2; i++) {
                // k == 0 starts a new group, so each point holds the maximum of its own kStep bins
                // only.
                if (k == 0 || y[i] > fMax) fMax = y[i];
                k++;
                if (k == kStep) {
                    k = 0;
                    // The x value is the frequency of the group's last bin, computed with integer
                    // division in Hz.
                    f = CAudio.iInSampleRate * i / (y.length * 2);
                    value = new PointValue(f, fMax - fNorm);
                    values.add(value);
                }
            }
        }

        return values;
    }

    /**
     * Maximum over the whole array.
     */
    private float Maximum(float[] x) {
        return Maximum(x, 0, x.length);
    }

    /**
     * Scans the half-open range from i1 to i2. It reads x[i1] first, so i1 must be a valid index.
     */
    private float Maximum(float[] x, int i1, int i2) {
        float max = x[i1];
        for (int i = i1 + 1; i < i2; i++) {
            if (x[i] > max)
                max = x[i];
        }

        return max;
    }
}
