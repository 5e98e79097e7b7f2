/*
 * Fragment tab that shows one sensor's data on two line charts and status texts, refreshed by a
 * periodic timer only while the tab is both resumed and the selected page. onCreateView inflates
 * the tab_signal2 layout, sets both chart modes and builds a CSensor for sensor 5 with four series
 * colors. Each timer tick then hands the charts and two text views to CSensor.Update.
 * setMenuVisibility records selection in bVisible, and ChangeTimer combines that flag with the
 * lifecycle, so a tab that is resumed but not shown does not tick.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CSensor;
import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.R;

public class CTabSignal4 extends Fragment{

    private static final String TAG = "TAB_SIGNAL4";

    /**
     * SENSOR, ARRAY_NUM and FFT_SIZE are used only as CSensor constructor arguments.
     */
    private static final int SENSOR = 5;

    private static final int FFT_SIZE = 256;
    private static final int ARRAY_NUM = 4;

    private LineChartView mChartRF_SA, mChartRF_OSC;

    private TextView mTextViewCycleRF, mTextViewOverloadRF, mTextViewAlarmRF;

    CTimer mTimer = null;
    int iCntTest = 0;

    /**
     * Starts false, and ChangeTimer refuses to start while it is false, so nothing ticks before
     * the tab is first selected.
     */
    boolean bVisible = false;
    CSensor mSensor = null;

    private Context context;

    /**
     * Stopping here, not in onStop, halts updates as soon as the fragment leaves the foreground;
     * onResume restarts them if the tab is still selected.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        ChangeTimer(false);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        ChangeTimer(true);
    }


    /**
     * The sensor is created after the charts and text views it will draw into, so a non-null
     * mSensor means those views are already set.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        context = getActivity();

        View v = inflater.inflate(R.layout.tab_signal2, parent, false);


        mTextViewCycleRF             = (TextView) v.findViewById(R.id.textViewCycleRF);
        mTextViewOverloadRF          = (TextView) v.findViewById(R.id.textViewOverloadRF);
        mTextViewAlarmRF             = (TextView) v.findViewById(R.id.textViewAlarmRF);

        mChartRF_OSC = (LineChartView) v.findViewById(R.id.chartRF_OSC);
        mChartRF_OSC.setMode(false,false, 10, -5);
        mChartRF_SA = (LineChartView) v.findViewById(R.id.chartRF_SA);
        mChartRF_SA.setMode(false,false, 1, 0);


        mSensor = new CSensor(context, SENSOR, ARRAY_NUM, FFT_SIZE, new int[]{ChartUtils.COLOR_RED1, ChartUtils.COLOR_RED2, ChartUtils.COLOR_RED3, ChartUtils.COLOR_GREEN});

        return v;
    }


    // Работает как onResume когда вкладка активирована (выбрана)
    @Override
    public void setMenuVisibility(boolean visible) {
        // The flag is written before ChangeTimer runs because ChangeTimer reads it.
        bVisible = visible;
        ChangeTimer(visible);
        super.setMenuVisibility(visible);
    }



    /**
     * Starts only when start_stop and bVisible are both true, otherwise stops. An existing timer
     * is reused and started again, while stopping discards it so the next start builds a new one;
     * a selected tab going through onPause then onResume therefore gets a fresh timer.
     */
    private void ChangeTimer(boolean start_stop){

        if (start_stop && bVisible) {
            if (mTimer == null) mTimer = new CTimer(1000, 0) {
                @Override
                public void onTimeOut() { }

                @Override
                public void onTick() {
                    Log.i(TAG, "onTick: " + iCntTest++);

                    // The null check skips ticks that arrive before onCreateView has built the
                    // sensor.
                    if (mSensor != null) mSensor.Update(mChartRF_OSC, mChartRF_SA, mTextViewCycleRF, mTextViewAlarmRF);
                }
            };
            mTimer.startTimer();
            // iResult is set to 3 after every start.
            if (mSensor != null) mSensor.iResult = 3;
        }
        else
        if (mTimer != null) {
            mTimer.stopTimer();
            mTimer = null;
        }

    }

}
