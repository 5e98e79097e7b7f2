/*
 * Shows two live charts and their status labels: an RF spectrum taken from CBluetooth.aiSpectrum,
 * drawn over fixed coloured band backgrounds with a flagged-pattern overlay, and an ultrasound
 * spectrum from CAudio.afSpecrtumIn reduced to fit the screen width. onCreateView inflates the
 * layout, caches the views and records the root width after the first layout pass. onResume
 * registers a local receiver for "MainActivity.DATA_READY" and onPause removes it. Each such
 * broadcast, while the fragment's menu is visible, runs Update, which rebuilds both charts from
 * the static fields of CBluetooth and CAudio and refreshes the labels and the optional debug text.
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
import android.widget.TextView;

import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CBluetooth;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabSignalRF_US extends Fragment {

    private static final String TAG = "TAB_SIGNAL";
    private Context context;
    private TextView mTextViewCycleRF;
    private TextView mTextViewOverloadRF;
    private TextView mTextViewAlarmRF;
    private LineChartView mChartRF_SA;
    private final int iSCALE = 100;    // ultrasound scale
    /**
     * Matches the height of the RF band backgrounds (128) and sits just above the largest
     * amplitude the 0x7f mask can yield (127).
     */
    private final int iSCALE_RF = 128;
    private TextView mTextViewCycleUS;
    private TextView mTextViewOverloadUS;
    private TextView mTextViewAlarmUS;
    private LineChartView mChartUS;
    private TextView mTextViewDebug;
    /**
     * Flipped at the end of every Update, so the cycle labels turn green on every second data
     * batch and blink as a heartbeat.
     */
    boolean bFlash=false;
    /**
     * Root view width in pixels, set once after the first layout; while it is 0, GetValues returns
     * null.
     */
    private int iScreenWidth=0;

    @Nullable
    @Override
    public View onCreateView ( final LayoutInflater inflater, final ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        Log.i(TAG, "onCreateView");
        context=getActivity();
        final View v = inflater.inflate(R.layout.tab_signal_rf_us, container, false);

        // The listener removes itself on its first call, so the width is read only once; getWidth
        // returns 0 before layout, which is why it isn't read directly here.
        ViewTreeObserver vto = v.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16; older devices need the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                iScreenWidth=v.getWidth();
            }
        });

            // RF part
        mTextViewCycleRF = (TextView) v.findViewById(R.id.textViewCycleRF);
        mTextViewOverloadRF = (TextView) v.findViewById(R.id.textViewOverloadRF);
        mTextViewAlarmRF = (TextView) v.findViewById(R.id.textViewAlarmRF);
        mTextViewDebug = (TextView) v.findViewById(R.id.textViewDebug);
        mChartRF_SA = (LineChartView) v.findViewById(R.id.chartRF_SA);

        // The RF chart is set up with iSCALE_RF, the same value used for the band background
        // heights in Update.
        mChartRF_SA.setMode(false,false,iSCALE_RF,0);

           // Ultrasound part
        mTextViewCycleUS = (TextView) v.findViewById(R.id.textViewCycleUS);
        mTextViewOverloadUS = (TextView) v.findViewById(R.id.textViewOverloadUS);
        mTextViewAlarmUS = (TextView) v.findViewById(R.id.textViewAlarmUS);
        mChartUS = (LineChartView) v.findViewById(R.id.chartUS);
        mChartUS.setMode(false,false,iSCALE,0);

        CGlobal.HelpButtons(context,v,"help_info_signal_button");

        return v;
    }

    /**
     * Only redraws when isMenuVisible is true, so a fragment whose menu is hidden skips the chart
     * work for each broadcast.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("MainActivity.DATA_READY")) {
                if(isMenuVisible()) {
                    Log.i( TAG,"++++++++++++++++++++++++++++++++++++++++++++++++++++++isVisible");
                    Update();
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Paired with the registration in onResume so a paused fragment gets no updates; context
        // is set in onCreateView, which runs before either call.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver,
                new IntentFilter("MainActivity.DATA_READY"));
    }

    /**
     * Rebuilds the RF chart, then the ultrasound chart, then the status labels, flips bFlash, and
     * last fills or hides the debug text from the shared parameter array.
     */
    public void Update() {

        List<Line> lines = new ArrayList<Line>();
        Line line;
       // SA PART
                            //*** DATA
        List<PointValue> values = new ArrayList<PointValue>();
        int i;
        // Each spectrum byte carries its amplitude in the low 7 bits and a flag in the top bit;
        // here the flag is masked off, so 0x85 plots as 5.
        if(CBluetooth.aiSpectrum!=null) {
            for (i = 0; i < CBluetooth.aiSpectrum.length; i++) {
                values.add(new PointValue(i, CBluetooth.aiSpectrum[i] & 0x7f));
            }
        }
        line = new Line(values);
        line.setColor(ChartUtils.COLOR_BLUE);
        line.setFilled(true);
        lines.add(line);
                            //*** BACKGROUND COLORS
        List<PointValue> values1 = new ArrayList<PointValue>();
        // Four filled bands at height 128 cover x 0–35, 36–111, 112–121 and 122–128, each in its
        // own colour resource.
        for (i = 0; i < 36; i++) {
            values1.add(new PointValue( i,128));
        }
        line = new Line(values1)
                .setColor(ChartUtils.Color(context,R.color.gsm900_bkg))
                .setFilled(true);
        lines.add(line);
        List<PointValue> values2 = new ArrayList<PointValue>();
        for (i = 36; i < 112; i++) {
            values2.add(new PointValue( i,128));
        }
        line = new Line(values2)
                .setColor(ChartUtils.Color(context,R.color.gsm1800_bkg))
                .setFilled(true);
        lines.add(line);
        List<PointValue> values3 = new ArrayList<PointValue>();
        for (i = 112; i < 122; i++) {
            values3.add(new PointValue( i,128));
        }
        line = new Line(values3)
                .setColor(ChartUtils.Color(context,R.color.gps_bkg))
                .setFilled(true);
        lines.add(line);
        List<PointValue> values4 = new ArrayList<PointValue>();
        for (i = 122; i < 129; i++) {
            values4.add(new PointValue( i,128));
        }
        line = new Line(values4)
                .setColor(ChartUtils.Color(context,R.color.mag_bkg))
                .setFilled(true);
        lines.add(line);
                                //***  Pattern
        if(CBluetooth.aiSpectrum!=null&&CBluetooth.aiSpectrum.length>=112) {
            List<PointValue> values8 = new ArrayList<PointValue>();
            for (i = 0; i < 112; i++) {
                if ((CBluetooth.aiSpectrum[i] & 0x80) > 0) {
                    values8.add(new PointValue(i, CBluetooth.aiSpectrum[i] & 0x7f));
                } else {
                    values8.add(new PointValue(i, 0));
                }
            }

            line = new Line(values8)
                    .setColor(ChartUtils.Color(context,R.color.gsm_pattern))
                    .setFilled(true);
            lines.add(line);
        }

        LineChartData data = new LineChartData(lines);

        mChartRF_SA.setLineChartData(data);

        // Ultrasound part
        float afSpectrum[];
        afSpectrum = CAudio.afSpecrtumIn;

        lines = new ArrayList<Line>();
        // Mode 0 gives x values in kHz, which is why the axis below is labelled with text_khz.
        line = new Line(GetValues(afSpectrum,0))
                .setColor(ChartUtils.COLOR_RED)
                .setFilled(true);
        lines.add(line);

        LineChartData data1 = new LineChartData(lines);
        Axis axisX = new Axis().setHasLines(true).setName(context.getString(R.string.text_khz)).setTextColor(ChartUtils.COLOR_VIOLET);
        data1.setAxisXBottom(axisX);

        mChartUS.setLineChartData(data1);

        // Only an iResult of 1 gets the connected display; the RF cycle label goes green on
        // flash-on updates only when iCntError is 0 and is reset to white on the next update.
        if(CBluetooth.iResult==1) {

            mTextViewAlarmRF.setText("");
            if (bFlash) {
                if (CBluetooth.iCntError == 0) {
                    mTextViewCycleRF.setBackgroundColor(Color.GREEN);
                }
            } else {
                mTextViewCycleRF.setBackgroundColor(Color.WHITE);
            }

            // Bits 0 and 1 of byte 29 both raise the red label; bit 0 takes priority, so 0x3 shows
            // the overload text and 0x2 the overlap text.
            if((CBluetooth.aRxParam[29] & 0x3) > 0) {   //**********  overload
                mTextViewOverloadRF.setBackgroundColor(Color.RED);
                if ((CBluetooth.aRxParam[29] & 0x1) > 0) {
                    mTextViewOverloadRF.setText(R.string.text_jammer_overload);
                } else {
                    mTextViewOverloadRF.setText(R.string.text_jammer_overlap);
                }
            }else{
                mTextViewOverloadRF.setBackgroundColor(Color.WHITE);
                mTextViewOverloadRF.setText("");
            }
        }else{
            mTextViewCycleRF.setBackgroundColor(Color.WHITE);
            mTextViewAlarmRF.setText(R.string.text_jammer_no_connection);
        }

        if(CAudio.iOverload==CAudio.OVERLOAD_SIGNAL) {  //************ ultrasound overload
            mTextViewOverloadUS.setBackgroundColor(Color.RED);
            mTextViewOverloadUS.setText(R.string.text_jammer_overload);
        }else{
            mTextViewOverloadUS.setBackgroundColor(Color.WHITE);
            mTextViewOverloadUS.setText("");
        }

        // Unlike the RF label, this blinks on every second update regardless of connection or
        // error count.
        if(bFlash) {
            mTextViewCycleUS.setBackgroundColor(Color.GREEN);
        }else{
            mTextViewCycleUS.setBackgroundColor(Color.WHITE);
        }

        bFlash=!bFlash;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A positive DEBUG_MODE preference shows the raw device parameters; otherwise the debug
        // view is removed from the layout.
        int iDebugMode = pref.getInt("DEBUG_MODE",0);
        int d,max,min;
        if(iDebugMode>0) {
            mTextViewDebug.setVisibility(View.VISIBLE);
            String sDebug="";
            // Two-byte values are assembled low byte first: bytes 0x34 and 0x12 give 0x1234, i.e.
            // 4660.
            d= CBluetooth.aRxParam[19]+(CBluetooth.aRxParam[20]<<8);
            sDebug=sDebug+"Cycle="+String.valueOf(d);
            d=CBluetooth.aRxParam[5];
            sDebug=sDebug+" Gain="+String.valueOf(d);
            sDebug=sDebug+" Method="+String.valueOf(CBluetooth.aRxParam[9]);
            sDebug=sDebug+" Batt="+String.valueOf(CBluetooth.aRxParam[35]);
            sDebug=sDebug+" Speed="+String.valueOf(CBluetooth.aRxParam[6]);
            sDebug=sDebug+" Delay="+String.valueOf(CBluetooth.aRxParam[10]);
            // max and min are kept for the ratio printed as d below.
            max=d= CBluetooth.aRxParam[21]+(CBluetooth.aRxParam[22]<<8);
            sDebug=sDebug+"\nG900: max="+String.valueOf(d);
            min=d= CBluetooth.aRxParam[23]+(CBluetooth.aRxParam[24]<<8);
            sDebug=sDebug+" min="+String.valueOf(d);
            d=CBluetooth.aRxParam[11]+(CBluetooth.aRxParam[12]<<8);
            sDebug=sDebug+" av="+String.valueOf(d);
            d=CBluetooth.aRxParam[33];
            sDebug=sDebug+"\nsize="+String.valueOf(d);
            d=CBluetooth.aRxParam[34];
            sDebug=sDebug+" speed_size="+String.valueOf(d);
            // Integer division guarded against min 0; for example max 900 and min 300 give 3, and
            // max 250 with min 300 gives 0.
            if(min>0) {
                d = max / min;
            } else{
                d=0;
            }
            sDebug=sDebug+" d="+String.valueOf(d);
            max=d= CBluetooth.aRxParam[25]+(CBluetooth.aRxParam[26]<<8);
            sDebug=sDebug+"\nG1800: max="+String.valueOf(d);
            min=d= CBluetooth.aRxParam[27]+(CBluetooth.aRxParam[28]<<8);
            sDebug=sDebug+" min="+String.valueOf(d);
            d=CBluetooth.aRxParam[38]+(CBluetooth.aRxParam[39]<<8);
            sDebug=sDebug+" av="+String.valueOf(d);
            d=CBluetooth.aRxParam[36];
            sDebug=sDebug+"\nsize="+String.valueOf(d);
            d=CBluetooth.aRxParam[37];
            sDebug=sDebug+" speed_size="+String.valueOf(d);
            if(min>0) {
                d = max / min;
            } else{
                d=0;
            }
            sDebug=sDebug+" d="+String.valueOf(d);
            mTextViewDebug.setText(sDebug);

        }else{
            mTextViewDebug.setVisibility(View.GONE);
        }
        // Whenever the current buffer size is under 100, transmit parameter 15 is set to 3 on
        // every update.
        if (CBluetooth.iCurrentBufSize < 100) {
            CBluetooth.SetTxParam(15,3);
        }

        Log.i(TAG, "Update");
    }

    /**
     * Reduces the spectrum array to chart points, taking the peak of each group of samples;
     * returns null when the width is unknown, the array is null or empty, or the sample rate is 0.
     */
    private List<PointValue> GetValues(float afSpectrum[],int iMode) {
        List<PointValue> values=null;
        if(iScreenWidth==0||afSpectrum==null||CAudio.iInSampleRate==0||afSpectrum.length==0) {
            return values;
        }
        float axisX;
        int p;
        float fMaxValue;
        int iXCnt;
        int len = afSpectrum.length;
        int iFrom = 0;
        int iTo = len;
        int m=1;
        int n=1;
        switch(iMode) {
            case 0:
            case 1:
                // Outside full range the plot starts at the low-frequency bin and the group size
                // is (len - iFrom) * 2 / width, for example len 1024, iFrom 256 and width 540 give
                // 1536 / 540 = 2.
                if (!CAudio.bFULL_RANGE) {
                    iFrom = CAudio.GetLowFreqPosition(len);
                    n = (len - iFrom) * 2 / iScreenWidth;
                } else {
                    n = 1;
                }
                break;
            case 2:
                // Mode 2 takes a window of width/8 samples starting at len/8, clipped to the array
                // end, with no grouping; m doubles the x scale when not in full range.
                iFrom = len/8;
                iTo = iFrom+ iScreenWidth/8;
                if(iTo> len) {
                    iTo= len;
                }
                n=1;
                if (!CAudio.bFULL_RANGE) {
                    m=2;
                } else {
                    m = 1;
                }
                break;
        }

        if (len > 0) {
            // The group size is 0 when there are fewer samples than half the width; since iXCnt is
            // already 1 after its first increment, it would never equal 0 and no point would be
            // emitted, so n is forced to 1.
            if(n==0) {
                n=1;
            }
            fMaxValue=0;
            iXCnt=0;
            values = new ArrayList<PointValue>();
            // keep the peak value of every group of n samples
            for (p = iFrom; p < iTo; p++) {
                if(iXCnt==0||afSpectrum[p]>fMaxValue) {
                    fMaxValue=afSpectrum[p];
                }
                iXCnt++;
                // A point is emitted at the group's last sample p; a trailing group shorter than n
                // is dropped.
                if(iXCnt==n) {
                    iXCnt=0;
                    if (iMode >= 2) {   // time domain
                        // Offset times 1000 times m over the sample rate: at 44100 Hz with m 1, an
                        // offset of 441 samples gives 10.
                        axisX = (float) (m*1000)*(p-iFrom) / CAudio.iInSampleRate;
                    } else { // frequency domain
                        // len bins span 0 to half the sample rate, so bin p maps to p * rate / (2
                        // * len) Hz, divided by 1000 for kHz; at 96000 Hz with len 1024, bin 512
                        // gives 24.
                        axisX = (float) (p) * CAudio.iInSampleRate / (2000 * len);
                    }
                    values.add(new PointValue(axisX, fMaxValue));
                }
            }
        }

        return  values;
    }


}
