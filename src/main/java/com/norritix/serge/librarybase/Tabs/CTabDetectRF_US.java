/*
 * Shows live detector readings on a tab: up to four RF level bars, one US level bar, battery,
 * alarm, overload and cycle indicators. A local broadcast receiver is registered in onResume and
 * removed in onPause, so Update runs only while the fragment is resumed. Each Update call reads
 * shared static state from CBluetooth, HeavyService and CAudio and redraws every chart and label.
 * Update also flips a blink flag on each call and counts calls while an auto-calibration started
 * by the Auto button is pending. onCreateView must run first, because it sets the context and
 * every view field that Update uses.
 */
package com.norritix.serge.librarybase.Tabs;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.model.Column;
import com.norritix.serge.chartlibrary.model.ColumnChartData;
import com.norritix.serge.chartlibrary.model.SubcolumnValue;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CBluetooth;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabDetectRF_US extends Fragment {
    private Context context = null;

    private ColumnChartView mChartRF0;
    private ColumnChartView mChartRF1;
    private ColumnChartView mChartRF2;
    private ColumnChartView mChartRF3;
    private ColumnChartView mChartUS;
    private TextView mTextViewCycleRF;
    private TextView mTextViewAlarmRF;
    private TextView mTextViewCycleUS;
    private TextView mTextViewBatt;
    private TextView mTextViewOverloadRF;
    private TextView mTextViewOverloadUS;
    private TextView mTextViewAlarmUS;
    private LinearLayout mLinearLayoutRF2;
    private LinearLayout mLinearLayoutRF3;

    /**
     * Reacts only to the DATA_READY action, and skips the redraw while isMenuVisible is false, so
     * a tab page that is not the current one does no chart work.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("MainActivity.DATA_READY") && isMenuVisible()) {
                Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++isVisible");
                Update();
            }
        }
    };

    /**
     * iCntAuto is -1 when no auto-calibration is pending; otherwise it counts the Update calls
     * since the Auto button was accepted.
     */
    int iCntTest = 0;
    int iCntAuto = -1;
    /**
     * Toggled at the end of each Update, so every indicator driven by it alternates between two
     * states on successive data events.
     */
    boolean bFlash = false;

    private static final String TAG = "TAB_DETECT";
    /**
     * Passed to setMode for all five charts, so every bar is drawn against the same top value.
     */
    private static final int TOP_VALUE = 100;
    ProgressDialog mProgress = null;

    @Override
    public void onPause()
    {
        super.onPause();
        Log.i(TAG,"onPause");
        // Pairs with the registration in onResume; after this no DATA_READY event reaches Update
        // until the fragment resumes again.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        mProgress.dismiss();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(TAG,"onResume");
        LocalBroadcastManager.getInstance(context).registerReceiver(
                (mBroadcastReceiver),new IntentFilter("MainActivity.DATA_READY")
        );
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Log.i(TAG,"onCreateView");
        // Kept in a field because the listeners, onResume, onPause and Update all use it after
        // this method returns.
        context = getActivity();

        View v = inflater.inflate(R.layout.tab_detect_rf_us, parent, false);

        mProgress = new ProgressDialog(context);
        mProgress.setMessage(context.getString(R.string.text_jammer_autocalibration_in_progress));

        Button buttonAuto = (Button) v.findViewById(R.id.buttonAuto);
        buttonAuto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog is shown and the counter armed only when SetTxParam reports success;
                // a failed send leaves iCntAuto at -1, so Update never dismisses anything.
                if(CBluetooth.SetTxParam(context, 14 ,1)) {
                    mProgress.show();
                    iCntAuto = 0;
                }
            }
        });

        final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkVibration);
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference is stored as an int, not a boolean: any value above zero counts as
        // checked, and the click handler below writes only 1 or 0.
        checkBox.setChecked(sharedPreferences.getInt("VIBRATION",0) > 0);
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putInt("VIBRATION", checkBox.isChecked() ? 1 : 0);
                editor.apply();
            }
        });

        mTextViewCycleRF = (TextView) v.findViewById(R.id.textViewCycleRF);

        mChartRF0 = (ColumnChartView) v.findViewById(R.id.chartRF0);
        mChartRF0.setMode(false, true, TOP_VALUE, 0);
        mChartRF1 = (ColumnChartView) v.findViewById(R.id.chartRF1);
        mChartRF1.setMode(false, true, TOP_VALUE, 0);
        mChartRF2 = (ColumnChartView) v.findViewById(R.id.chartRF2);
        mChartRF2.setMode(false, true, TOP_VALUE, 0);
        mChartRF3 = (ColumnChartView) v.findViewById(R.id.chartRF3);
        mChartRF3.setMode(false, true, TOP_VALUE, 0);
        mLinearLayoutRF2 = (LinearLayout) v.findViewById(R.id.layoutRF2);
        mLinearLayoutRF3 = (LinearLayout) v.findViewById(R.id.layoutRF3);
        mTextViewAlarmRF = (TextView) v.findViewById(R.id.textViewAlarmRF);
        mTextViewCycleUS = (TextView) v.findViewById(R.id.textViewCycleUS);
        mChartUS = (ColumnChartView) v.findViewById(R.id.chartUS);
        mChartUS.setMode(false, true, TOP_VALUE, 0);
        mTextViewOverloadRF = (TextView) v.findViewById(R.id.textViewOverloadRF);
        mTextViewBatt = (TextView) v.findViewById(R.id.textViewBatt);
        mTextViewOverloadUS = (TextView) v.findViewById(R.id.textViewOverloadUS);
        mTextViewAlarmUS = (TextView) v.findViewById(R.id.textViewAlarmUS);

        Button buttonStop = (Button) v.findViewById(R.id.buttonStop);
        buttonStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stopping is delivered as an action on a startService intent; HeavyService has to
                // handle ACTION_STOP_SERVICE itself.
                context.startService(new Intent(context, HeavyService.class).setAction("ACTION_STOP_SERVICE"));
            }
        });

        CGlobal.HelpButtons(context, v, "help_info_detector_button");

        return v;
    }

    /**
     * Rebuilds every chart from scratch with a fresh ColumnChartData holding one column and one
     * labelled subcolumn. Nothing from the previous call is reused except bFlash and iCntAuto.
     */
    public void Update() {
        // Counts CBluetooth.iCntUpdateLock down by one per data event and stops at zero.
        if(CBluetooth.iCntUpdateLock > 0) CBluetooth.iCntUpdateLock--;

        List<Column> columns = new ArrayList<>();
        List<SubcolumnValue> values = new ArrayList<>();
        values.add(new SubcolumnValue(CBluetooth.aRxParam[15], ChartUtils.Color(context,R.color.scale)));
        Column column = new Column(values);
        column.setHasLabels(true);
        columns.add(column);
        mChartRF0.setColumnChartData(new ColumnChartData(columns));

        List<Column> columnsRF1 = new ArrayList<>();
        List<SubcolumnValue> valuesRF1 = new ArrayList<>();
        valuesRF1.add(new SubcolumnValue(CBluetooth.aRxParam[16], ChartUtils.Color(context, R.color.scale)));
        Column columnRF1 = new Column(valuesRF1);
        columnRF1.setHasLabels(true);
        columnsRF1.add(columnRF1);
        mChartRF1.setColumnChartData(new ColumnChartData(columnsRF1));

        // Bits of aRxParam[9] decide which optional RF bars exist: bit value 4 shows RF2 and bit
        // value 2 shows RF3. For example, 6 shows both, 4 shows only RF2, and 0 hides both layouts
        // with GONE so they take no space.
        if((CBluetooth.aRxParam[9] & 4) > 0) {
            List<Column> columnsRF2 = new ArrayList<>();
            List<SubcolumnValue> valuesRF2 = new ArrayList<>();
            valuesRF2.add(new SubcolumnValue(CBluetooth.aRxParam[17], ChartUtils.Color(context, R.color.scale)));
            Column columnRF2 = new Column(valuesRF2);
            columnRF2.setHasLabels(true);
            columnsRF2.add(columnRF2);
            mChartRF2.setColumnChartData(new ColumnChartData(columnsRF2));
            mLinearLayoutRF2.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutRF2.setVisibility(View.GONE);
        }

        if((CBluetooth.aRxParam[9] & 2) > 0) {
            List<Column> columnsRF3 = new ArrayList<>();
            List<SubcolumnValue> valuesRF3 = new ArrayList<>();
            valuesRF3.add(new SubcolumnValue(CBluetooth.aRxParam[32], ChartUtils.Color(context, R.color.scale)));
            Column columnRF3 = new Column(valuesRF3);
            columnRF3.setHasLabels(true);
            columnsRF3.add(columnRF3);
            mChartRF3.setColumnChartData(new ColumnChartData(columnsRF3));
            mLinearLayoutRF3.setVisibility(View.VISIBLE);
        } else {
            mLinearLayoutRF3.setVisibility(View.GONE);
        }

        List<Column> columnsUS = new ArrayList<>();
        List<SubcolumnValue> valuesUS = new ArrayList<>();
        // The US bar takes its value from HeavyService.iLevel, not from aRxParam.
        valuesUS.add(new SubcolumnValue(HeavyService.iLevel, ChartUtils.Color(context,R.color.scale)));
        Column columnUS = new Column(valuesUS);
        columnUS.setHasLabels(true);
        columnsUS.add(columnUS);
        mChartUS.setColumnChartData(new ColumnChartData(columnsUS));

        // sTmp is reused: it first builds the battery text, then is overwritten with whatever the
        // RF alarm label should show.
        String sTmp = "";
        if(CBluetooth.iResult == 1) {
            sTmp = context.getString(R.string.text_jammer_batt) + " ";
            int iBatt =  CBluetooth.aRxParam[35];
            // Scales a 0..255 reading to a percentage with integer division. For example, 128
            // gives 12800 / 255 = 50, and 255 gives 100.
            sTmp += (String.valueOf(iBatt * 100 / 255)) + "%";

            mTextViewBatt.setText(sTmp);

            // With a result of 1, the RF cycle label turns green only on flash calls with no
            // errors. If there are errors, it keeps the white set on the previous call, so a
            // steady white means errors.
            if(bFlash){
                if(CBluetooth.iCntError == 0) mTextViewCycleRF.setBackgroundColor(Color.GREEN);
            } else mTextViewCycleRF.setBackgroundColor(Color.WHITE);

            // aRxParam[18] takes priority over the connection alarm, so the lost-connection text
            // shows only when that value is zero or below.
            if(CBluetooth.aRxParam[18] > 0) {
                mTextViewAlarmRF.setBackgroundColor(Color.RED);
                sTmp = context.getString(R.string.text_jammer_alarm);
            }
            else if((HeavyService.iAlarm & HeavyService.CONNECTION_ALARM_MASK) > 0 ) {
                mTextViewAlarmRF.setBackgroundColor(Color.RED);
                sTmp = context.getString(R.string.text_jammer_lost_connection);
            }
            else {
                sTmp = "";
                mTextViewAlarmRF.setBackgroundColor(Color.WHITE);
            }
        }
        else {
            mTextViewBatt.setText("");
            mTextViewCycleRF.setBackgroundColor(Color.WHITE);

            if ((HeavyService.iAlarm & HeavyService.CONNECTION_ALARM_MASK) > 0) {
                mTextViewAlarmRF.setBackgroundColor(Color.RED);
                sTmp = context.getString(R.string.text_jammer_lost_connection);
            } else {
                sTmp = "";
                mTextViewAlarmRF.setBackgroundColor(Color.WHITE);
                if(bFlash) sTmp = context.getString(R.string.text_jammer_search);
            }
        }
        mTextViewAlarmRF.setText(sTmp);

        if((HeavyService.iAlarm & HeavyService.US_ALARM_MASK) > 0 ) {
            mTextViewAlarmUS.setBackgroundColor(Color.RED);
            mTextViewAlarmUS.setText(context.getString(R.string.text_jammer_alarm));
        }
        else {
            mTextViewAlarmUS.setBackgroundColor(Color.WHITE);
            mTextViewAlarmUS.setText("");
        }

        // The two low bits of aRxParam[29] pick the RF overload text: bit value 1 wins and shows
        // overload, and bit value 2 alone shows overlap. For example, 3 shows overload and 2 shows
        // overlap.
        if((CBluetooth.aRxParam[29] & 3) > 0) {
            mTextViewOverloadRF.setBackgroundColor(Color.RED);
            if((CBluetooth.aRxParam[29] & 1) > 0) {
                mTextViewOverloadRF.setText(R.string.text_jammer_overload);
            }
            else {
                mTextViewOverloadRF.setText(R.string.text_jammer_overlap);
            }
        }
        else {
            mTextViewOverloadRF.setBackgroundColor(Color.WHITE);
            mTextViewOverloadRF.setText("");
        }

        if(CAudio.iOverload == CAudio.OVERLOAD_SIGNAL) {
            mTextViewOverloadUS.setBackgroundColor(Color.RED);
            mTextViewOverloadUS.setText(R.string.text_jammer_overload);
        }
        else {
            mTextViewOverloadUS.setBackgroundColor(Color.WHITE);
            mTextViewOverloadUS.setText("");
        }

        if(bFlash) mTextViewCycleUS.setBackgroundColor(Color.GREEN);
        else mTextViewCycleUS.setBackgroundColor(Color.WHITE);

        // Flipped after all indicators are drawn, so this call used the old value and the next
        // call uses the opposite one.
        bFlash = !bFlash;

        // Trace after a successful Auto click: the counter goes 1, 2, 3, 4 with no check. From the
        // fifth call on, the dialog closes as soon as aRxParam[31] equals 3. Otherwise it closes
        // on the 51st call, when the counter reaches 51 and passes 50.
        if(iCntAuto != -1) {
            Log.i(TAG,"++++++++++++++++++++++++++++++++++++++++++++++++++ iCntAuto: " + iCntAuto);
            iCntAuto++;
            if(iCntAuto > 4) {
                if((CBluetooth.aRxParam[31] == 3) || (iCntAuto > 50)){
                    mProgress.dismiss();
                    iCntAuto = -1;
                }
            }
        }

        // When CBluetooth reports more than 100 in iCurrentBufSize, sends parameter 15 with value
        // 0 through the two-argument SetTxParam, unlike the context-taking call used by the Auto
        // button.
        if(CBluetooth.iCurrentBufSize > 100) {
            CBluetooth.SetTxParam(15, 0);
        }
    }
}
