/*
 * Shows three live charts of audio data and two status indicators, refreshed by a timer rather
 * than by broadcasts. The timer runs only while the fragment is resumed and has been marked
 * visible through setMenuVisibility. Each tick calls Update, which rebuilds the waterfall and
 * oscilloscope chart data from static arrays in CAudio and refreshes the overload and cycle
 * indicators. UpdateDemo1 and UpdateDemo2 fill the same charts from a generated test signal and
 * from an FFT round trip instead of live data. The methods share the chart views found in
 * onCreateView, the timer and the bFlash toggle.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.Complex;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabSignalSonar extends Fragment {

    private final static String TAG = "TAB_SIGNAL_SONAR";

    private Context context;
    private LineChartView mChartUS_SA;
    private LineChartView mChartUS_WATERFALL;
    private LineChartView mChartUS_OSC;

    private TextView mTextViewCycleUS;
    private TextView mTextViewOverloadUS;
    private TextView mTextViewAlarmUS;

    /**
     * Passed once, together with 0, to the waterfall chart's setMode in onCreateView.
     */
    private final int iSCALE = 1000;

    /**
     * Created lazily by ChangeTimer and set back to null when stopped, so each restart builds a
     * new timer.
     */
    CTimer mTimer = null;
    /**
     * Incremented on every timer tick, just before Update runs.
     */
    int iCntTest = 0;
    /**
     * Flipped at the end of every update, so the cycle indicator alternates between green and
     * white on successive updates.
     */
    boolean bFlash = false;
    /**
     * Holds the last value given to setMenuVisibility; ChangeTimer will not start the timer while
     * it is false, so onResume alone does not start updates on a hidden tab.
     */
    boolean bVisible = false;

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Stopping here also discards the timer, so no ticks touch the views while the fragment is
        // paused.
        ChangeTimer(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Starts ticking only if bVisible was already set to true by setMenuVisibility.
        ChangeTimer(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        context = getActivity();
        // Inflates the same layout as the other signal tab, so the chart and indicator ids below
        // are shared with it.
        View v = inflater.inflate(R.layout.tab_signal_us, container, false);

        mChartUS_SA = (LineChartView) v.findViewById(R.id.chartUS_SA);
        mChartUS_WATERFALL = (LineChartView) v.findViewById(R.id.chartUS_WATERFALL);
        mChartUS_OSC = (LineChartView) v.findViewById(R.id.chartUS_OSC);

        // Only the waterfall chart gets a setMode call here; the spectrum and oscilloscope charts
        // keep whatever mode they start with.
        mChartUS_WATERFALL.setMode(false, false, iSCALE, 0, true, 4);

        mTextViewCycleUS = (TextView) v.findViewById(R.id.textViewCycleUS);
        mTextViewOverloadUS = (TextView) v.findViewById(R.id.textViewOverloadUS);
        mTextViewAlarmUS = (TextView) v.findViewById(R.id.textViewAlarmUS);

        CGlobal.HelpButtons(context, v, "help_info_signal_button");
        return v;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        // Must be stored before ChangeTimer runs, because ChangeTimer reads it to decide whether
        // to start.
        bVisible = menuVisible;
        ChangeTimer(menuVisible);
        super.setMenuVisibility(menuVisible);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void Update(){
        /////////////////////////////////////////// S.A. ///////////////////////////////////////////
        List<Line> lines = new ArrayList<>();
        // No points are added to this list, so every tick gives the spectrum chart a line with no
        // data.
        List<PointValue> values = new ArrayList<>();

        Line line = new Line(values);
        line.setColor(ChartUtils.COLOR_ORANGE);
        line.setFilled(true);
        lines.add(line);
        LineChartData data = new LineChartData(lines);
        Axis axisX;
        axisX = new Axis().setHasLines(true);
        data.setAxisXBottom(axisX);
        mChartUS_SA.setLineChartData(data);

        /////////////////////////////////////////// WATERFALL ///////////////////////////////////////////
        List<Line> lines3 = new ArrayList<>();
        List<PointValue> values1 = new ArrayList<>();
        // Null until a spectrum has been produced; the waterfall then gets an empty line instead
        // of failing.
        if (CAudio.afSpecrtumOut != null) {
            for (int i = 0; i < CAudio.afSpecrtumOut.length; i++) {
                // The x value is the bin index and the y value is the raw spectrum value, with no
                // scaling.
                values1.add(new PointValue(i, CAudio.afSpecrtumOut[i]));
            }
        }

        Line line3 = new Line(values1);
        line3.setColor(ChartUtils.COLOR_BLUE);
        line3.setFilled(true);
        lines3.add(line3);
        LineChartData data3 = new LineChartData(lines3);

        axisX = new Axis().setHasLines(true);

        data3.setAxisXBottom(axisX);

        mChartUS_WATERFALL.setLineChartData(data3);

        /////////////////////////////////////////// OSC ///////////////////////////////////////////
        List<Line> lines6 = new ArrayList<>();
        List<PointValue> values2 = new ArrayList<>();
        // Only the array reference is checked; the loop reads iFFT_SIZE entries, so afOscIn must
        // hold at least that many samples or the read throws.
        if (CAudio.afOscIn != null) {
            for (int i = 0; i < CAudio.iFFT_SIZE; i++) {
                values2.add(new PointValue(i, CAudio.afOscIn[i]));
            }
        }

        Line line6 = new Line(values2);
        line6.setColor(ChartUtils.COLOR_GREEN);
        lines6.add(line6);
        LineChartData data6 = new LineChartData(lines6);

        Axis axisX2 = new Axis();  //X axis
        Axis axisY2 = new Axis().setHasLines(true);  //Y axis
        axisX2.setName("Axis X");
        axisY2.setName("Axis Y");
        data6.setAxisXBottom(axisX2);
        data6.setAxisYLeft(axisY2);

        mChartUS_OSC.setLineChartData(data6);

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
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void ChangeTimer(boolean start_stop) {
        // Starting needs both the request and visibility; any other combination stops and drops
        // the timer, so hiding the tab stops updates even while the fragment is resumed.
        if (start_stop && bVisible) {
            if (mTimer == null) {
                // The values 250 and 0 are passed to CTimer unchanged; onTick drives the redraws
                // and onTimeOut does nothing.
                mTimer = new CTimer(250, 0) {
                    @Override
                    public void onTick() {
                        iCntTest++;
                        Update();
                    }
                    @Override
                    public void onTimeOut() {

                    }
                };
            }
            // If a timer already exists, startTimer is called on it again instead of creating a
            // second one, so repeated resume and visibility calls share a single timer.
            mTimer.startTimer();
        } else {
            if (mTimer != null) {
                mTimer.stopTimer();
                // Setting the field to null makes the next start build a fresh timer.
                mTimer = null;
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void UpdateDemo1() {
        // Builds a generated 1024-sample test signal from these two frequency values and charts it
        // alongside its FFT magnitude, without any live audio.
        float fModFreq = 30.67f;
        float fFreqHz = 750;
        int N = 1024;
        float[] fBuffer = CFft.DemoSignal(N, fModFreq, fFreqHz);

        // The FFT object is sized to the same N as the demo buffer.
        CFft mFFT = new CFft(N);

        /////////////////////////////////////////// S.A. ///////////////////////////////////////////
        List<Line> lines4 = new ArrayList<>();
        List<PointValue> values4 = new ArrayList<>();
        // The arguments false and 0 are passed to fftMagnitude unchanged; a null result leaves the
        // spectrum line empty.
        float[] fBufferMagnitude = mFFT.fftMagnitude(fBuffer, false, 0);
        if (fBufferMagnitude != null) {
            for (int i = 0; i < fBufferMagnitude.length; i++) {
                values4.add(new PointValue(i, fBufferMagnitude[i]));
            }
        }

        Line line4 = new Line(values4);
        line4.setColor(ChartUtils.COLOR_RED);
        line4.setFilled(true);

        lines4.add(line4);
        LineChartData data4 = new LineChartData(lines4);
        Axis axisX = new Axis().setHasLines(true);
        Axis axisY = new Axis().setHasLines(true);

        data4.setAxisXBottom(axisX);
        data4.setAxisYLeft(axisY);
        mChartUS_SA.setLineChartData(data4);

        /////////////////////////////////////////// WATERFALL ///////////////////////////////////////////
        if (fBufferMagnitude != null) {
            List<Line> lines6 = new ArrayList<>();
            List<PointValue> values6 = new ArrayList<>();
            for (int i = 0; i < fBufferMagnitude.length; i++) {
                values6.add(new PointValue(i, fBufferMagnitude[i]));
            }

            Line line6 = new Line(values6);
            line6.setColor(ChartUtils.COLOR_BLUE);
            line6.setFilled(true);
            lines6.add(line6);
            LineChartData data6 = new LineChartData(lines6);

            Axis axisX2 = new Axis();  //X axis
            Axis axisY2 = new Axis();  //Y axis

            data6.setAxisXBottom(axisX2);
            data6.setAxisYLeft(axisY2);
            mChartUS_WATERFALL.setLineChartData(data6);
        }

        /////////////////////////////////////////// OSC ///////////////////////////////////////////
        List<Line> lines3 = new ArrayList<>();
        List<PointValue> values3 = new ArrayList<>();

        // The time-domain test signal itself goes to the oscilloscope chart, one point per sample.
        if (fBuffer != null) {
            for (int i = 0; i < fBuffer.length; i++) {
                values3.add(new PointValue(i, fBuffer[i]));
            }
        }

        Line line3 = new Line(values3);
        line3.setColor(ChartUtils.COLOR_GREEN);

        lines3.add(line3);
        LineChartData data3 = new LineChartData(lines3);

        axisX = new Axis().setHasLines(true);
        axisY = new Axis().setHasLines(true);
        data3.setAxisXBottom(axisX);
        data3.setAxisYLeft(axisY);
        mChartUS_OSC.setLineChartData(data3);

        // CYCLE count signal
        if(bFlash){
            mTextViewCycleUS.setBackgroundColor(Color.GREEN);
        }
        else {
            mTextViewCycleUS.setBackgroundColor(Color.WHITE);
        }
        bFlash=!bFlash;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////
    private void UpdateDemo2() {
        // Runs an FFT round trip: a spectrum with a flat band is inverse-transformed, then
        // transformed forward again, and the recovered magnitudes are shown on the spectrum chart.
        int N = 1024;
        Complex[] x = new Complex[N];

        /////////////////////////////////////////// WATERFALL ///////////////////////////////////////////
        List<Line> lines = new ArrayList<>();
        List<PointValue> values = new ArrayList<>();

        // The waterfall still shows the live CAudio spectrum in this demo, and unlike the other
        // charts it is given no axes.
        if (CAudio.afSpecrtumOut != null) {
            for (int i = 0; i < CAudio.afSpecrtumOut.length; i++) {
                values.add(new PointValue(i, CAudio.afSpecrtumOut[i]));
            }
        }

        Line line = new Line(values);
        line.setColor(ChartUtils.COLOR_BLUE);
        line.setFilled(true);
        lines.add(line);
        LineChartData data = new LineChartData(lines);

        mChartUS_WATERFALL.setLineChartData(data);

        /////////////////////////////////////////// OSC ///////////////////////////////////////////
        for (int i = 0; i < N; i++) {
            x[i] = new Complex(0, 0);
        }
        for (int i = 10; i < 50; i++) {
            x[i] = new Complex(100, 0);
        }

        // Inverse FFT
        CFft mFFT = new CFft(N, 0, 0);

        Complex[] m = mFFT.ifft(x);

        List<Line> lines6 = new ArrayList<>();
        List<PointValue> values6 = new ArrayList<>();
        // The oscilloscope chart plots the real parts of x, which is the band itself and not its
        // inverse transform; the values are read here, before x is overwritten below.
        for (int i = 0; i < x.length; i++) {
            values6.add(new PointValue(i, x[i].re));
        }

        Line line6 = new Line(values6);
        line6.setColor(ChartUtils.COLOR_GREEN);
        lines6.add(line6);
        LineChartData data6 = new LineChartData(lines6);

        Axis axisX2 = new Axis();  //X axis
        Axis axisY2 = new Axis().setHasLines(true);  //Y axis

        data6.setAxisYLeft(axisY2);
        data6.setAxisXBottom(axisX2);

        mChartUS_OSC.setLineChartData(data6);

        // Chart data of the inverse FFT result (built but not shown)
        List<Line> lines5 = new ArrayList<>();
        List<PointValue> values5 = new ArrayList<>();
        if (m != null) {
            for (int i = 0; i < m.length; i++) {
                values5.add(new PointValue(i, m[i].re));
            }
        }

        Line line5 = new Line(values5);
        line5.setColor(ChartUtils.COLOR_GREEN);
        lines5.add(line5);
        LineChartData data5 = new LineChartData(lines5);

        Axis axisX5 = new Axis();  //X axis
        Axis axisY5 = new Axis().setHasLines(true);  //Y axis

        data5.setAxisYLeft(axisY5);
        data5.setAxisXBottom(axisX5);

        List<Line> lines7 = new ArrayList<>();
        List<PointValue> values7 = new ArrayList<>();

        // Reuses x to hold only the real part of each inverse-transform sample, dropping the
        // imaginary part; this loop reads m without the null check used above and needs N
        // elements.
        for (int i = 0; i < N; i++) {
            x[i] = new Complex(m[i].re, 0);
        }

        CFft mFFT1 = new CFft(N, 0, 0);
        // The forward transform of that real signal is plotted as magnitudes on the spectrum chart
        // in red.
        m = mFFT1.fft(x);

        if (m != null) {
            for (int i = 0; i < m.length; i++) {
                values7.add(new PointValue(i, m[i].abs()));
            }
        }


        Line line7 = new Line(values7);
        line7.setColor(ChartUtils.COLOR_RED);
        line7.setFilled(true);

        lines7.add(line7);
        LineChartData data7 = new LineChartData(lines7);

        mChartUS_SA.setLineChartData(data7);

        // CYCLE count signal
        if(bFlash){
            mTextViewCycleUS.setBackgroundColor(Color.GREEN);
        }
        else {
            mTextViewCycleUS.setBackgroundColor(Color.WHITE);
        }
        bFlash=!bFlash;
    }


}
