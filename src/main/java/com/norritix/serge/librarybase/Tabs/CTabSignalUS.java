/*
 * Redraws a spectrum chart, a waterfall chart and an oscilloscope chart each time a local
 * broadcast announces new data, but only while the fragment's menu is visible. The receiver is
 * registered in onResume and removed in onPause, so no updates arrive while the fragment is
 * paused. Update reads the input spectrum from CAudio and builds the time trace either from
 * CAudio's raw samples or from an inverse FFT of the spectrum with the low bins removed. It then
 * picks the oscilloscope scale from the trace's span. GetValues turns each buffer into chart
 * points, peak-decimated to the view width captured after the first layout.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CFft;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.Complex;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabSignalUS extends Fragment {
    private final String TAG = "TAB_SIGNAL_US";
    /**
     * Upper value passed, together with 0, to setMode of the spectrum and waterfall charts.
     */
    private final int iSCALE = 30;
    /**
     * Peak-to-peak threshold for the oscilloscope; the chart's fixed range is plus and minus half
     * of it, which is 200.
     */
    private final int iSCALE_OSC = 400;

    private Context context = null;
    private LineChartView [] amChart;

    private TextView mTextViewCycleUS;
    private TextView mTextViewOverloadUS;

    private boolean bFlash = false;
    /**
     * Both stay 0 until the first layout pass; GetValues returns null while the width is 0, so
     * updates that arrive before layout produce no points.
     */
    private int iScreenHeight = 0;
    private int iScreenWidth = 0;

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Pairs with the registration in onResume and uses the activity captured in onCreateView.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(
                mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mBroadcastReceiver, new IntentFilter("MainActivity.DATA_READY"));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        context = getActivity();
        final View v = inflater.inflate(R.layout.tab_signal_us, container, false);

        // The view's size is not known yet during onCreateView, so a layout listener reads it
        // after the first layout pass.
        v.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Ensure you call it only once :
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // The listener removes itself on its first call, so the size is
                            // captured only once and later size changes are not picked up.
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }

                        // Here you can get the size :)
                        iScreenHeight = v.getHeight();
                        iScreenWidth = v.getWidth();
                        // Keeps four fifths of the height; for example, 1000 becomes 800.
                        iScreenHeight -= iScreenHeight/5;
                    }
                });

        amChart = new LineChartView[3];

        amChart[0] = (LineChartView) v.findViewById(R.id.chartUS_SA);
        amChart[1] = (LineChartView) v.findViewById(R.id.chartUS_WATERFALL);
        amChart[2] = (LineChartView) v.findViewById(R.id.chartUS_OSC);

        for (int i=0; i<amChart.length; i++) {
            // Zoom is turned off on all three charts.
            amChart[i].setZoomEnabled(false);
        }
        SetChartMode();

        mTextViewCycleUS = (TextView) v.findViewById(R.id.textViewCycleUS);
        mTextViewOverloadUS = (TextView) v.findViewById(R.id.textViewOverloadUS);

        CGlobal.HelpButtons(context, v, "help_info_signal_button");
        return v;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void SetChartMode(){
        // Sets the spectrum and waterfall modes once here; the oscilloscope chart's mode is set
        // again on every Update, based on the signal's span.
        amChart[0].setMode(false, false, iSCALE, 0);
        amChart[1].setMode(false, false, iSCALE, 0, true, 4);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("MainActivity.DATA_READY")) {
                // Updates are skipped while the fragment's menu is hidden, so only the visible tab
                // spends time redrawing.
                if (isMenuVisible()) {
                    Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++isVisible");
                    Update();
                }
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    public void Update() {
        ////////////////////////////////////////////////////////////////////////////////////////////
        float[] afBuff = CAudio.afSpecrtumIn;
        /////////////////////////////////////////// S.A. IN ///////////////////////////////////////

        List<Line> lines = new ArrayList<>();
        // GetValues returns null when afBuff is null or the width is not yet known; type 0 selects
        // the frequency-axis layout.
        Line line = new Line(GetValues(afBuff, 0)).setColor(ChartUtils.COLOR_RED).setFilled(true);

        lines.add(line);
        LineChartData data = new LineChartData(lines);
        Axis axisX = new Axis().setHasLines(true)
                .setName(context.getString(R.string.text_khz))
                .setTextColor(ChartUtils.COLOR_VIOLET);

        data.setAxisXBottom(axisX);
        amChart[0].setLineChartData(data);

/////////////////////////////////////////// WATERFALL //////////////////////////////////////////////
        List<Line> lines1 = new ArrayList<>();
        // Type 1 takes the same branch in GetValues as type 0, so the waterfall gets the same
        // points as the spectrum, drawn with the default line colour.
        Line line1 = new Line(GetValues(afBuff, 1));

        lines1.add(line1);
        LineChartData data1 = new LineChartData(lines1);
        Axis axisX1;

        axisX1 = new Axis().setName(context.getString(R.string.text_khz));
        data1.setAxisXBottom(axisX1);

        amChart[1].setLineChartData(data1);

        /////////////////////////////////////////// OSC ///////////////////////////////////////////
        if(afBuff!=null)
        {
            int N = afBuff.length;     // Convert to Complex vector
            // In full range, the raw samples from CAudio are plotted directly; afOscIn must then
            // be non-null, because its length is read below.
            if (CAudio.bFULL_RANGE) {
                afBuff = CAudio.afOscIn;
            } else {
                Complex[] aSpectrum = new Complex[N];
                // Bins below the low-frequency position are set to zero, so the rebuilt signal has
                // none of those frequencies.
                int iFreqPosition = CAudio.GetLowFreqPosition(N);
                for (int i = 0; i < N; i++) {
                    if (i < iFreqPosition)
                        aSpectrum[i] = new Complex(0, 0);
                    else
                        aSpectrum[i] = new Complex(afBuff[i], 0);
                }

                // Inverse FFT
                CFft mFFT = new CFft(N, 0, 0);
                Complex[] aSignal = mFFT.ifft(aSpectrum);

                afBuff = new float[N];     // CAudio.afSpecrtumIn stays the spectrum
                for (int i = 0; i < N; i++) {
                    // Each real part is multiplied by 32768, and the imaginary parts are dropped.
                    afBuff[i] = aSignal[i].re * 32768f;
                }
            }

            boolean bFullScale = false;
            float fMax=0;
            float fMin=0;
            N = afBuff.length;
            // A single pass finds the minimum and maximum, seeded from the first sample so that
            // signals with only negative values are measured correctly.
            for(int i=0;i<N;i++){
                float f = afBuff[i];
                if(i==0){
                    fMax = f;
                    fMin = f;
                }
                else {
                    if (f > fMax) {
                        fMax = f;
                    }
                    if (f < fMin) {
                        fMin = f;
                    }
                }
            }

            // Example: a minimum of -150 and a maximum of 300 give a span of 450, which is above
            // 400, so bFullScale is true; a span of 350 leaves it false with the range of +200 to
            // -200.
            if(fMax - fMin > iSCALE_OSC){
                bFullScale = true;
            }
            amChart[2].setMode(bFullScale, false, iSCALE_OSC/2, -iSCALE_OSC/2);
        }

        List<Line> lines6 = new ArrayList<>();
        // Type 2 takes a window of width/8 samples starting one eighth of the way into the buffer.
        Line line6 = new Line(GetValues(afBuff, 2)).setColor(ChartUtils.COLOR_GREEN);
        lines6.add(line6);
        LineChartData data6 = new LineChartData(lines6);

        Axis axisX2 = new Axis().setHasLines(true)
                .setName(context.getString(R.string.text_detector_ms))
                .setTextColor(ChartUtils.COLOR_VIOLET);  //X axis
        Axis axisY2 = new Axis().setHasLines(true).setMaxLabelChars(5)
                .setTextColor(ChartUtils.COLOR_BLUE);  //Y axis

        data6.setAxisXBottom(axisX2);
        data6.setAxisYLeft(axisY2);

        amChart[2].setLineChartData(data6);

        ////////////////////////////////////////////////////////////////////////////////////////////
        if(CAudio.iOverload == CAudio.OVERLOAD_SIGNAL) {
            mTextViewOverloadUS.setBackgroundColor(Color.RED);
            mTextViewOverloadUS.setText(R.string.text_jammer_overload);
        }
        else
        {
            mTextViewOverloadUS.setBackgroundColor(Color.WHITE);
            mTextViewOverloadUS.setText("");
        }

        // CYCLE count signal
        if(bFlash){
            mTextViewCycleUS.setBackgroundColor(Color.GREEN);
        }
        else {
            mTextViewCycleUS.setBackgroundColor(Color.WHITE);
        }
        bFlash=!bFlash;
        Log.i(TAG, "Update: ");
    }
/////////////////////////////////////////////////////////////////////////////
    private List<PointValue> GetValues(float[] fBuffIn, int iType){
        // Stays null unless the view width, sample rate and buffer length are all nonzero and the
        // buffer is non-null, so callers must accept a null list.
        List<PointValue> values=null;

        if(iScreenWidth!=0) if(fBuffIn!=null) if(CAudio.iInSampleRate!=0) if(fBuffIn.length!=0) {
            int iStart=0;
            int iFinish=fBuffIn.length;
            int iScale=1;
            int iInterval=1;

            switch (iType){
                case 0:
                case 1:
                    iFinish=fBuffIn.length;
                    if(CAudio.bFULL_RANGE) { //ALL RANGE
                        iInterval = 1;
                    }
                    else {
                        iStart = CAudio.GetLowFreqPosition(iFinish);
                        // Decimation step that gives about width/2 points; for example, length
                        // 1024, start 224 and width 800 give 2*800/800 = 2.
                        iInterval = 2 * (iFinish - iStart) / iScreenWidth;
                    }
                    break;
                case 2:
                    iStart=fBuffIn.length/8; // start at 1/8 of the buffer
                    // The window length is one eighth of the view width, cut off at the buffer
                    // end; for example, length 1024 and width 800 give samples 128 to 227.
                    iFinish=iStart+iScreenWidth/8;
                    if(iFinish>fBuffIn.length) iFinish=fBuffIn.length;
                    if(CAudio.bFULL_RANGE) { //ALL RANGE
                        iScale = 1;
                    }
                    else {
                        // Outside full range, the time values on the x axis are doubled.
                        iScale = 2;
                    }
                    break;
            }

            if(fBuffIn.length>0) {
                float f;
                float fMax =0;
                values = new ArrayList<>();

                int iCnt = 0;
                // Integer division above gives 0 when the band is narrower than half the width; 1
                // is used instead, so every sample is drawn.
                if(iInterval==0)iInterval=1;
                for (int i = iStart; i < iFinish; i++) {
                    f = fBuffIn[i];
                    // Peak hold: each group of iInterval samples restarts at its first sample and
                    // keeps the largest value, so narrow peaks survive decimation.
                    if(iCnt==0 || f>fMax) fMax = f;
                    iCnt++;
                    // A point is emitted at the last index of each full group; trailing samples
                    // that do not fill a group are dropped.
                    if(iCnt==iInterval) {
                        iCnt=0;
                        if(iType>=2){
                            // Time axis: with iScale 1, a sample 48 places past the start at a
                            // rate of 48000 gives an x value of 1.
                            values.add(new PointValue((float) iScale*1000*(i-iStart) / (float) CAudio.iInSampleRate, fMax));
                        }
                        else {
                            // Frequency axis: with i 512, length 1024 and rate 48000, the x value
                            // is 512*48000/2048000 = 12.
                            values.add(new PointValue((float) i*CAudio.iInSampleRate / ((float) fBuffIn.length * 2000), fMax));
                        }
                    }
                }
            }
        }
        return values;
    }
/////////////////////////////////////////////////////////////////////////////
}
