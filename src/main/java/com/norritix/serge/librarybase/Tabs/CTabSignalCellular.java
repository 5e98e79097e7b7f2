/*
 * Diagnostic tab that prints telephony details into numbered text views, refreshed on each timer
 * tick while the tab is resumed and selected. onCreateView looks up twenty views whose ids are
 * named text0 to text19 and obtains the TelephonyManager. On each tick, Update registers the inner
 * listener, writes operator and phone-type fields, and toggles a flashing indicator. The
 * listener's callbacks fill the signal-strength and service-state slots whenever the system
 * reports a change. ChangeTimer unregisters the listener when it stops the timer.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.CellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norritix.serge.librarybase.CTimer;
import com.norritix.serge.librarybase.R;

import java.util.List;

public class CTabSignalCellular extends Fragment{

    private static final String TAG = "TAB_SIGNAL_US";

    CTimer mTimer = null;
    int iCntTest = 0;

    private Context context;

    private TextView[] amText;
    private TextView mTextViewCycle;
    private TelephonyManager mTelephonyManager;
    private CPhoneStateListener mPhoneStateListener;


    /**
     * bFlash flips on every Update, so the cycle indicator alternates: starting false, the first
     * tick paints it white, the second green, and so on.
     */
    boolean bFlash = false;
    /**
     * Set only by setMenuVisibility; ChangeTimer never starts the timer while it is false.
     */
    boolean bVisible = false;

    /**
     * Pausing stops the timer, and ChangeTimer's stop branch also unregisters the phone state
     * listener.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        ChangeTimer(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");

        ChangeTimer(true);
    }


    /**
     * Update and ChangeTimer's stop branch use mTelephonyManager, mPhoneStateListener and amText
     * without null checks, so they rely on this method having run.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView");

        context = getActivity();

        View v = inflater.inflate(R.layout.tab_signal_cellular, parent, false);

        mTextViewCycle             = (TextView) v.findViewById(R.id.textViewCycle);

        amText = new TextView[20];
        for (int i = 0; i < amText.length; i++)
        {
            // Ids are resolved by name at run time, so view slot i must have an id named text
            // followed by i in the layout, for i from 0 to 19.
            int viewId = context.getResources().getIdentifier("text" + String.valueOf(i), "id", context.getPackageName());
            amText[i] = (TextView) v.findViewById(viewId);
        }
        // One listener instance is kept so the same object can be registered on ticks and
        // unregistered on stop.
        mPhoneStateListener = new CPhoneStateListener();
        mTelephonyManager= (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);


        return v;
    }


    // Работает как onResume когда вкладка активирована (выбрана)
    @Override
    public void setMenuVisibility(boolean visible) {
        // The flag is stored before ChangeTimer runs because ChangeTimer reads it.
        bVisible = visible;
        ChangeTimer(visible);
        super.setMenuVisibility(visible);
    }


    /**
     * Registration repeats on every tick, which restores the listener after ChangeTimer cleared
     * it; it happens only on API levels above Jelly Bean (16), while the direct reads below run on
     * all levels.
     */
    private void Update(){

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN)
        {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
        }
        amText[0].setText("0-getNetworkOperatorName: " + mTelephonyManager.getNetworkOperatorName());
        amText[1].setText("1-getNetworkOperator: " + mTelephonyManager.getNetworkOperator());
        // getNetworkType and getPhoneType are printed as raw integer codes, not as names.
        amText[2].setText("2-getNetworkType: " + mTelephonyManager.getNetworkType());
        amText[3].setText("3-getNetworkCountryIso: " + mTelephonyManager.getNetworkCountryIso());

        amText[6].setText("6-getPhoneType: " + mTelephonyManager.getPhoneType());

        // The background color is chosen from the current bFlash value and bFlash is then
        // inverted, so consecutive ticks show different colors.
        if (bFlash) mTextViewCycle.setBackgroundColor(Color.GREEN); else mTextViewCycle.setBackgroundColor(Color.WHITE);
        bFlash = !bFlash;
    }



    /**
     * Starts only when start_stop and bVisible are both true and otherwise tears down. An existing
     * timer is started again rather than replaced. Stopping drops the timer so the next start
     * builds a new one, and clears the listener registration so callbacks stop writing to the
     * views.
     */
    private void ChangeTimer(boolean start_stop){

        if (start_stop && bVisible) {
            if (mTimer == null) mTimer = new CTimer(1000, 0) {
                @Override
                public void onTimeOut() { }

                @Override
                public void onTick() {
                    Log.i(TAG, "onTick: " + iCntTest++);

                    // Update runs on every tick, so the listener is re-registered about once per
                    // tick while the tab is active.
                    Update();
                }
            };
            mTimer.startTimer();
        }
        else
        if (mTimer != null) {
            mTimer.stopTimer();
            mTimer = null;
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);   // the next tick listens again
        }

    }



    /**
     * Each callback writes only its own fixed slots of amText: signal-strength values go to slots
     * 7 to 15 and the service state to slot 16.
     */
    private class CPhoneStateListener extends PhoneStateListener {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            amText[7].setText("7-getGsmSignalStrength: " + signalStrength.getGsmSignalStrength());
            amText[8].setText("8-getCdmaDbm: " + signalStrength.getCdmaDbm());
            amText[9].setText("9-getCdmaEcio: " + signalStrength.getCdmaEcio());
            amText[10].setText("10-getEvdoDbm: " + signalStrength.getEvdoDbm());
            amText[11].setText("11-getEvdoEcio: " + signalStrength.getEvdoEcio());
            amText[12].setText("12-getGsmBitErrorRate: " + signalStrength.getGsmBitErrorRate());
            amText[13].setText("13-getEvdoSnr: " + signalStrength.getEvdoSnr());

            amText[14].setText("14-isGsm: " + signalStrength.isGsm());

            // getLevel exists only from API 23 (M), so slot 15 keeps its layout text on older
            // devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                amText[15].setText("15-getLevel: " + signalStrength.getLevel());
            }
            super.onSignalStrengthsChanged(signalStrength);
        }

        /**
         * Cell info is only logged, one line per entry, and a null list is skipped.
         */
        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo)
        {
            Log.i(TAG, "onCellInfoChanged(List<CellInfo> cellInfo) ");
            super.onCellInfoChanged(cellInfo);

            if (cellInfo != null)
            {
                for (CellInfo c : cellInfo)
                {
                    Log.i("CellListener", " c = " + c);
                }
            }
        }

        /**
         * The four known states are mapped to their constant names and any other value to Unknown,
         * so every call rewrites slot 16.
         */
        @Override
        public void onServiceStateChanged(ServiceState serviceState)
        {
            String phonestate;
            switch(serviceState.getState())
            {
                case ServiceState.STATE_IN_SERVICE:
                    phonestate = "STATE_IN_SERVICE";
                    break;
                case ServiceState.STATE_OUT_OF_SERVICE:
                    phonestate = "STATE_OUT_OF_SERVICE";
                    break;
                case ServiceState.STATE_EMERGENCY_ONLY:
                    phonestate = "STATE_EMERGENCY_ONLY";
                    break;
                case ServiceState.STATE_POWER_OFF:
                    phonestate = "STATE_POWER_OFF";
                    break;
                default:
                    phonestate = "Unknown";
                    break;
            }
            amText[16].setText("16-serviceState.getState(): " + phonestate);


            super.onServiceStateChanged(serviceState);
        }
    }
}
