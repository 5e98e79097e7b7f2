/*
 * Edits the app's signal and audio options, which are kept as integers in the default
 * SharedPreferences. Two marker keys, "JAMMER_DETECTOR" and "JAMMER_US_DETECTOR_BLUETOOTH", decide
 * which layout is inflated and which fields exist. Guarded code has to skip the same fields under
 * the same checks. onCreateView calls Default(false), which writes defaults on first run, and then
 * Update loads the controls. SaveAll writes everything back on onPause and when the tab loses menu
 * visibility, and it tells HeavyService to restart its foreground timer or its audio when the
 * matching values change.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.R;

public class CTabOptionsSignalUS extends Fragment {
    private final String TAG = "TAB_OPTIONS_SIGNAL_US";
    /**
     * Set at the end of onCreateView so that setMenuVisibility does not call SaveAll before the
     * views have been found.
     */
    private boolean bCreated = false;        //создан или нет

    private CheckBox mCheckBoxVibration;
    private CheckBox mCheckBoxBackground;
    private CheckBox mCheckBoxKeepAwake;
    private Spinner  mSpinnerForegroundSpeed;
    private Spinner  mSpinnerBackgroundSpeed;
    private Spinner  mSpinnerSensitivity;
    private Spinner  mSpinnerSampleRate;
    private Spinner  mSpinnerFftSize;
    private EditText mEditTextFreq;
    private Spinner  mSpinnerSource;

    private Context context;

    //запись всех полей в настройки
    private void SaveAll(){
        // Each spinner stores its position. The two speed spinners also store the millisecond
        // value at that position in an integer resource array. The restart intents depend on the
        // boolean that CGlobal.SaveParam returns.
        int i;
        SharedPreferences prefSave = PreferenceManager.getDefaultSharedPreferences(context);

        //запись в настройки
        if (!prefSave.contains("JAMMER_US_DETECTOR_BLUETOOTH")){
            // The checkbox is not looked up in the Bluetooth layout variant, so its field is read
            // only under the same check as in onCreateView.
            CGlobal.SaveParam(context, "VIBRATION", (mCheckBoxVibration.isChecked()) ? 1 : 0);
        }
        CGlobal.SaveParam(context, "BACKGROUND", (mCheckBoxBackground.isChecked()) ? 1 : 0);
        CGlobal.SaveParam(context, "KEEP_AWAKE", (mCheckBoxKeepAwake.isChecked()) ? 1 : 0);

        i = mSpinnerForegroundSpeed.getSelectedItemPosition();
        CGlobal.SaveParam(context, "FOREGROUND_SPEED", i);
        int asFSItems[] = getResources().getIntArray(R.array.integer_foreground_speed);
        // HeavyService is asked to restart its foreground timer only when SaveParam reports that
        // the millisecond value changed.
        if(CGlobal.SaveParam(context, "FOREGROUND_SPEED_MSEC", asFSItems[i])){//изменились данные
            //ACTION_RESTART_TIMER_FOREGROUND
            Intent intent = new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND");
            context.startService(intent);
        }

        i = mSpinnerBackgroundSpeed.getSelectedItemPosition();
        CGlobal.SaveParam(context, "BACKGROUND_SPEED", i);
        // The Bluetooth variant maps the same background spinner positions through a different
        // array, so the same position can store a different millisecond value.
        if(prefSave.contains("JAMMER_US_DETECTOR_BLUETOOTH")){
                asFSItems = getResources().getIntArray(R.array.integer_background_speed2);
        }
        else{
            asFSItems = getResources().getIntArray(R.array.integer_background_speed);
        }
        CGlobal.SaveParam(context, "BACKGROUND_SPEED_MSEC", asFSItems[i]);

        if (!prefSave.contains("JAMMER_DETECTOR")){
            // bRestart collects the SaveParam results for the audio settings, so one restart
            // covers any number of changed fields.
            boolean bRestart = false;
            boolean bError = false;

            //чувствительность
            bRestart |= CGlobal.SaveParam(context, "SENSITIVITY", mSpinnerSensitivity.getSelectedItemPosition());
            //формат
            bRestart |= CGlobal.SaveParam(context, "SAMPLE_RATE", mSpinnerSampleRate.getSelectedItemPosition());
            //fft
            bRestart |= CGlobal.SaveParam(context, "FFT_SIZE", mSpinnerFftSize.getSelectedItemPosition());

            // The typed frequency is clamped to the range from CAudio.iMIN_FREQ to 21550 before
            // saving. For example, typing 30000 saves 21550 and sets bError.
            int iFreq = CGlobal.ParseToInt(mEditTextFreq.getText().toString());
            if(iFreq < CAudio.iMIN_FREQ){
                iFreq = CAudio.iMIN_FREQ;
                bError = true;
            }
            if(iFreq > 21550){
                iFreq = 21550;
                bError = true;
            }
            //частота
            bRestart |= CGlobal.SaveParam(context, "LOW_FREQ", iFreq);
            //источник
            bRestart |= CGlobal.SaveParam(context, "SOURCE", mSpinnerSource.getSelectedItemPosition());
            //перестартуем аудио
            if(bRestart){
                Intent intent = new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO");
                context.startService(intent);
            }

            // Runs after LOW_FREQ has been saved, so Update puts the clamped value back in the
            // text field before the warning is shown.
            if(bError){
                Update();
                CGlobal.MessageBox(context, R.string.text_warning, R.string.text_audio_wrong);
            }
        }
    }

    //из памяти
    private void Update(){
        // Copies stored values into the controls. It reads the same keys, with the same marker-key
        // guards, that SaveAll and Default write.
        SharedPreferences prefRead = PreferenceManager.getDefaultSharedPreferences(context);

        if(!prefRead.contains("JAMMER_US_DETECTOR_BLUETOOTH")) {
            mCheckBoxVibration.setChecked(prefRead.getInt("VIBRATION", 0) > 0);
        }
        boolean b;
        mCheckBoxBackground.setChecked((b = prefRead.getInt("BACKGROUND", 0) > 0));
        mSpinnerForegroundSpeed.setSelection(prefRead.getInt("FOREGROUND_SPEED", 0));
        mSpinnerBackgroundSpeed.setSelection(prefRead.getInt("BACKGROUND_SPEED", 0));

        // The background speed can be edited only while background mode is on. SetBackgroundMode
        // applies the same rule on click.
        mSpinnerBackgroundSpeed.setEnabled(b);

        mCheckBoxKeepAwake.setChecked((b=prefRead.getInt("KEEP_AWAKE", 0) > 0));
        // Reloading also applies the stored keep-awake state to the activity, not only to the
        // checkbox.
        CGlobal.KeepAwake(getActivity(), b);

        if (!prefRead.contains("JAMMER_DETECTOR")){
            mSpinnerSensitivity.setSelection(prefRead.getInt("SENSITIVITY", CAudio.iSENSITIVITY_DEFAULT));
            mSpinnerSampleRate.setSelection(prefRead.getInt("SAMPLE_RATE", 0));
            mSpinnerFftSize.setSelection(prefRead.getInt("FFT_SIZE", 0));
            mEditTextFreq.setText(String.valueOf(prefRead.getInt("LOW_FREQ", CAudio.iLOW_FREQ_DEFAULT)));
            mSpinnerSource.setSelection(prefRead.getInt("SOURCE", 0));
        }
    }

    //по умолчанию и обновление из памяти
    private void Default(boolean bForce){
        // Writes the full default set when VIBRATION is missing, which acts as the first-run test,
        // or when bForce is true. It then always calls Update, so one call both sets up the
        // preferences and fills the controls.
        SharedPreferences prefDefault = PreferenceManager.getDefaultSharedPreferences(context);

        if(!prefDefault.contains("VIBRATION") || bForce){
            SharedPreferences.Editor editor = prefDefault.edit();

            // Vibration defaults to 1 when either marker key is present and to 0 otherwise.
            int iSelectPos;
            //запись настроечных параметров по умолчанию
            editor.putInt("VIBRATION", (prefDefault.contains("JAMMER_DETECTOR")) || (prefDefault.contains("JAMMER_US_DETECTOR_BLUETOOTH")) ? 1 : 0);
            editor.putInt("BACKGROUND", 0);
            editor.putInt("KEEP_AWAKE", 0);

            iSelectPos = 0;
            editor.putInt("FOREGROUND_SPEED", iSelectPos);//позиция
            int asFSItems[] = getResources().getIntArray(R.array.integer_foreground_speed);
            editor.putInt("FOREGROUND_SPEED_MSEC", asFSItems[iSelectPos]);//значение в мсек

            // The background speed defaults to position 2. Its millisecond value comes from the
            // same array choice that SaveAll uses.
            iSelectPos = 2;
            editor.putInt("BACKGROUND_SPEED", iSelectPos);//позиция

            if(prefDefault.contains("JAMMER_US_DETECTOR_BLUETOOTH")){
                asFSItems = getResources().getIntArray(R.array.integer_background_speed2);
            }
            else{
                asFSItems = getResources().getIntArray(R.array.integer_background_speed);
            }
            editor.putInt("BACKGROUND_SPEED_MSEC", asFSItems[iSelectPos]);//значение в мсек

            if (!prefDefault.contains("JAMMER_DETECTOR")){
                editor.putInt("SENSITIVITY", CAudio.iSENSITIVITY_DEFAULT);
                editor.putInt("SAMPLE_RATE", 0);
                editor.putInt("FFT_SIZE", 1);
                editor.putInt("LOW_FREQ", CAudio.iLOW_FREQ_DEFAULT);
                editor.putInt("SOURCE", 1);
            }

            // After the defaults are applied, both the foreground timer and the audio are
            // restarted whether or not any value changed.
            editor.apply();

            //ACTION_RESTART_TIMER_FOREGROUND
            Intent intent = new Intent(context, HeavyService.class).setAction("ACTION_RESTART_TIMER_FOREGROUND");
            context.startService(intent);
            //перестартуем аудио
            //ACTION_RESTART_AUDIO
            intent = new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO");
            context.startService(intent);

        }

        Update();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // Saves on every pause in addition to the save when the tab is hidden.
        SaveAll();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // Taken from the activity here and used by every method, so nothing may run before
        // onCreateView.
        context = getActivity();

        int resId;
        SharedPreferences prefDefault = PreferenceManager.getDefaultSharedPreferences(context);

        // The checks run in sequence, so when both marker keys are present the Bluetooth layout
        // wins.
        resId = R.layout.tab_options_signal_us;
        //override for detector
        if(prefDefault.contains("JAMMER_DETECTOR")){
            resId = R.layout.tab_options_signal_jammer;
        }
        if(prefDefault.contains("JAMMER_US_DETECTOR_BLUETOOTH")){
            resId = R.layout.tab_options_signal_us2;
        }
        View view = inflater.inflate(resId, container, false);

        // In the Bluetooth layout mCheckBoxVibration stays null. Every later use is guarded by the
        // same key check.
        if(!prefDefault.contains("JAMMER_US_DETECTOR_BLUETOOTH")){
            mCheckBoxVibration = (CheckBox) view.findViewById(R.id.checkVibration);
        }
        mCheckBoxBackground = (CheckBox) view.findViewById(R.id.checkBackground);
        mCheckBoxBackground.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // The background flag is saved at once, not only in SaveAll, and then the service
                // is switched.
                CGlobal.SaveParam(context, "BACKGROUND", (mCheckBoxBackground.isChecked()) ? 1 : 0);
                SetBackgroundMode();
            }
        });

        mCheckBoxKeepAwake = (CheckBox) view.findViewById(R.id.checkKeepAwake);
        mCheckBoxKeepAwake.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Applies keep-awake at once; the value itself is saved later by SaveAll.
                CGlobal.KeepAwake(getActivity(), mCheckBoxKeepAwake.isChecked());
            }
        });

        mSpinnerForegroundSpeed = (Spinner) view.findViewById(R.id.spinnerForegroundSpeed);
        // Update sets the same selection again through Default at the end of this method.
        mSpinnerForegroundSpeed.setSelection(prefDefault.getInt("FOREGROUND_SPEED", 0));

        mSpinnerBackgroundSpeed = (Spinner) view.findViewById(R.id.spinnerBackgroundSpeed);

        // The audio controls exist only outside the jammer layout. SaveAll, Update and Default
        // skip these keys under the same check.
        if (!prefDefault.contains("JAMMER_DETECTOR")){
            mSpinnerSensitivity = (Spinner) view.findViewById(R.id.spinnerSensitivity);
            mSpinnerSampleRate = (Spinner) view.findViewById(R.id.spinnerSampleRate);
            mEditTextFreq = (EditText) view.findViewById(R.id.editTextFreq);

            mSpinnerSampleRate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Checks a newly selected sample rate by opening a CAudio recorder with that
                    // rate and the chosen source, then closing it at once. On CAudio.ERROR, Update
                    // restores the stored position and a message is shown.
                    int asSRItems[] = context.getResources().getIntArray(R.array.integer_sample_rate);
                    int iSR = asSRItems[mSpinnerSampleRate.getSelectedItemPosition()];
                    CAudio audio = new CAudio(context, iSR, CAudio.aiSOURCE[mSpinnerSource.getSelectedItemPosition()]);
                    audio.closeRecorder();
                    if(audio.iResult == CAudio.ERROR){
                        CGlobal.MessageBox(context, R.string.text_error,  R.string.text_detector_error_sample_rate);
                        Update();
                    }

                    }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mSpinnerFftSize = (Spinner) view.findViewById(R.id.spinnerFftSize);
            mSpinnerSource = (Spinner) view.findViewById(R.id.spinnerSource);
        }

        //по умолчанию
        Button buttonDefault = (Button)view.findViewById(R.id.buttonDefault);
        buttonDefault.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //display a modal dialog box
                AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom ));

                // Use the Builder class for convenient dialog construction
                builder.setTitle(context.getString(R.string.text_warning))
                        .setMessage(context.getString(R.string.text_default_dialog_body))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Forces the defaults to be rewritten, then applies the resulting
                                // background state to the service and to the speed spinner.
                                Default(true);
                                //установить положение ползунка в зависимосте от режима фона или нет
                                SetBackgroundMode();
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

        CGlobal.HelpButtons(context, view,  "help_info_options_button");//кнопки справки по кнопкам

        // Writes defaults only on first run, then loads all controls from preferences.
        Default(false);
        bCreated = true;
        return view;
    }

    /**
     * Sends the checkbox state to HeavyService as ACTION_BACKGROUND_ON or ACTION_BACKGROUND_OFF,
     * and enables the background speed spinner only while the box is checked.
     */
    private void SetBackgroundMode(){
        //команда сервису на включение/выключение фонового режима
        Intent intent = new Intent(context, HeavyService.class).setAction(mCheckBoxBackground.isChecked() ? "ACTION_BACKGROUND_ON" : "ACTION_BACKGROUND_OFF");
        context.startService(intent);
        mSpinnerBackgroundSpeed.setEnabled(mCheckBoxBackground.isChecked());
    }


    @Override
    public void setMenuVisibility(boolean menuVisible) {
        //действие при потере активности
        if (!menuVisible) {
            // Saves when the tab becomes hidden, but only after onCreateView has finished, because
            // SaveAll reads the views.
            if(bCreated) {
                SaveAll();
            }
        }

        super.setMenuVisibility(menuVisible);
    }

}
