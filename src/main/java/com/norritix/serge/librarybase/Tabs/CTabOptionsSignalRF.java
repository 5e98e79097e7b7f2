/*
 * Shows the radio-signal options tab and keeps its controls in step with parameters received from
 * the device. When a "MainActivity.DATA_READY" local broadcast arrives while the tab is shown,
 * Update copies entries 5, 6, 9 and 10 of CBluetooth.aRxParam into the controls. User changes go
 * back through CBluetooth.SetTxParam under the same indexes. Spinner changes are sent only after
 * the first Update, so the initial selections are not sent before any device values have been
 * shown.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CBluetooth;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.R;

public class CTabOptionsSignalRF extends Fragment {
    private static final String TAG = "TAB_OPTIONS_SIGNAL";
    private Context context = null;
    /**
     * Stays false from onCreateView until the first Update and gates the spinner listeners. After
     * that it stays true for the life of the view.
     */
    boolean bFirstUpdate;                       //первое обновление

    private Spinner mSpinnerAtt;
    private Spinner mSpinnerSpeed;
    private RadioButton mRadioDelay0;
    private RadioButton mRadioDelay1;
    private CheckBox mCheckGps;
    private CheckBox mCheckMag;

    //получение и обработка бродкаста
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered only for this action, so the check just confirms the
            // intent.
            if (intent.getAction().equals("MainActivity.DATA_READY")) {//пришли данные из сервиса
                // isMenuVisible is used as the test that this tab is the current page, so tabs in
                // the background do not rewrite their controls.
                if (isMenuVisible()) {//я на экране
                    Log.i(TAG, "++++++++++++++++++++++++++++++++++++++++++++++++++++++isVisible");
                    Update();//обновить параметры
                }
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Paired with the registration in onResume, so the receiver is active only while the
        // fragment is resumed.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mBroadcastReceiver); // Отпишемся от получения Local брoадкастов
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
        LocalBroadcastManager.getInstance(context).registerReceiver(mBroadcastReceiver, new IntentFilter("MainActivity.DATA_READY")); // Подпишемся к получению Local брoадкастов
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        bFirstUpdate = false;

        // Kept in a field because the listeners and the receiver registration use it later.
        // onResume comes after onCreateView, so it is set by then.
        context = getActivity();//получение контекста активности родителя
        final View view = inflater.inflate(R.layout.tab_options_signal_rf, container, false);

        mSpinnerAtt = (Spinner) view.findViewById(R.id.spinnerAtt);
        mSpinnerAtt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Drops selection events that arrive before any device data has been shown, so a
                // default spinner position is not pushed to the device.
                if(bFirstUpdate) {
                    // Sends the spinner position itself, not a value looked up from it, as
                    // parameter 5. Update reads the same index back with setSelection.
                    CBluetooth.SetTxParam(context, 5, mSpinnerAtt.getSelectedItemPosition(), true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mSpinnerSpeed = (Spinner) view.findViewById(R.id.spinnerSpeed);
        mSpinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(bFirstUpdate) {
                    CBluetooth.SetTxParam(context, 6, mSpinnerSpeed.getSelectedItemPosition(), true);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mRadioDelay0 = (RadioButton) view.findViewById(R.id.radioDelay0);
        mRadioDelay0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two radio buttons write the same parameter 10, as 0 for the first and 1 for
                // the second. Update treats any value above 0 as the second button.
                CBluetooth.SetTxParam(context, 10, mRadioDelay0.isChecked() ? 0 : 1, true);
            }
        });

        mRadioDelay1 = (RadioButton) view.findViewById(R.id.radioDelay1);
        mRadioDelay1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CBluetooth.SetTxParam(context, 10, mRadioDelay1.isChecked() ? 1 : 0, true);
            }
        });

        mCheckGps = (CheckBox) view.findViewById(R.id.checkGPS);
        mCheckGps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checkboxes send the whole combined byte, so a click on one keeps the
                // current state of the other.
                CBluetooth.SetTxParam(context, 9, GetPosMethodByte(), true);
            }
        });

        mCheckMag = (CheckBox) view.findViewById(R.id.checkMag);
        mCheckMag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CBluetooth.SetTxParam(context, 9, GetPosMethodByte(), true);
            }
        });

        //сброс
        Button buttonReset = (Button) view.findViewById(R.id.buttonReset);
        buttonReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Uses the three-argument SetTxParam overload, unlike the other controls, which
                // pass a fourth true argument.
                CBluetooth.SetTxParam(context, 14, 2);
            }
        });

        //по умолчанию
        Button buttonDefault = (Button) view.findViewById(R.id.buttonDefault);
        buttonDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //display a modal dialog box
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper( context, R.style.AlertDialogCustom ));
                builder.setTitle(context.getString(R.string.text_warning))
                        .setMessage(context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                            // Sends parameter 14 with value 12, the same parameter the reset
                            // button sends with 2.
                            public void onClick(DialogInterface dialog, int whichButton) {
                                //настройки по умолчанию
                                CBluetooth.SetTxParam(context, 14, 12);
                            }
                        })
                        .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Pressing No does not just close the dialog; it also calls
                                // CGlobal.ToggleDebugMode.
                                CGlobal.ToggleDebugMode(context);
                            }
                        })
                        .show();
            }
        });

        CGlobal.HelpButtons(context, view,  "help_info_options_rf_button");//кнопки справки по кнопкам

        return view;
    }

    /**
     * Builds parameter 9 from the checkboxes: GPS sets bit 0x04 and Mag sets bit 0x02. For
     * example, both checked gives 4 | 2 = 6, and only Mag gives 2. Update decodes the same two
     * bits.
     */
    private int GetPosMethodByte(){
        //собираем байт состояния
        int res = 0;
        res |= (mCheckGps.isChecked()      ? 4 : 0);
        res |= (mCheckMag.isChecked()      ? 2 : 0);
        return res;
    }

    /**
     * Sets bFirstUpdate before the lock check, so spinner sending is enabled even when this call
     * only uses up a lock.
     */
    public void Update(){
        bFirstUpdate = true;
        // While CBluetooth.iCntUpdateLock is above zero, each call decrements it by one and leaves
        // the controls alone. For example, with a count of 2, the next two broadcasts are skipped
        // and the third one refreshes the controls.
        if(CBluetooth.iCntUpdateLock > 0){
            CBluetooth.iCntUpdateLock--;
        }
        else {
            mSpinnerAtt.setSelection(CBluetooth.aRxParam[5]);
            mSpinnerSpeed.setSelection(CBluetooth.aRxParam[6]);

            if(CBluetooth.aRxParam[10] > 0) {
                mRadioDelay0.setChecked(false);
                mRadioDelay1.setChecked(true);
            }else {
                mRadioDelay0.setChecked(true);
                mRadioDelay1.setChecked(false);
            }

            // The bit tests match GetPosMethodByte: 0x04 sets the GPS box and 0x02 sets the Mag
            // box. Other bits of the byte are ignored.
            if((CBluetooth.aRxParam[9] & 0x04) >  0){
                mCheckGps.setChecked(true);
            }
            else{
                mCheckGps.setChecked(false);
            }

            if((CBluetooth.aRxParam[9] & 0x02) >  0){
                mCheckMag.setChecked(true);
            }
            else{
                mCheckMag.setChecked(false);
            }

            Log.i(TAG, "Update: " + bFirstUpdate);
        }
    }
}
