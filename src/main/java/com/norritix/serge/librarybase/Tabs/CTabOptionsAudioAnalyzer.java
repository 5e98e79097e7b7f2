/*
 * Fragment settings screen for an audio analyzer that keeps its controls in step with integer
 * entries in the app's default SharedPreferences. onCreateView binds every control and wires
 * listeners that keep paired radio buttons exclusive and at least one channel checked. It then
 * calls Default(false), which writes factory values only when they are absent and always ends in
 * Update() to fill the controls from storage. SaveAll runs when the fragment pauses or its menu is
 * hidden: it clamps frequencies, enforces a minimum band width and stores every control, and if
 * anything had to be corrected it reloads the controls and shows a warning. Each save ends by
 * sending ACTION_RESTART_AUDIO to HeavyService.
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CAudio;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.HeavyService;
import com.norritix.serge.librarybase.R;

public class CTabOptionsAudioAnalyzer extends Fragment {
    private static final String TAG = "TAB_OPTIONS_ACOUSTIC";
    /**
     * Set to the hosting activity in onCreateView; SaveAll, Update and Default all read
     * preferences through it, so none of them can run before the view has been created.
     */
    private Context context;

    private Spinner mSpinnerDynamicRange;
    private Spinner mSpinnerAttenuator;
    private Spinner mSpinnerFftSize;
    private Spinner mSpinnerUpdateRate;
    private Spinner mSpinnerPulseDuration;
    private Spinner mSpinnerNormalization;
    private Spinner mSpinnerSource;
    private CheckBox mCheckBoxBand1;
    private CheckBox mCheckBoxBand2;
    private CheckBox mCheckBoxTone1;
    private CheckBox mCheckBoxTone2;
    private CheckBox mCheckBoxTone3;
    private CheckBox mCheckBoxTone4;
    private CheckBox mCheckBoxLeft;
    private CheckBox mCheckBoxRight;
    private CheckBox mCheckBoxKeepAwake;
    /**
     * SaveAll maps these eight fields as follows: 11 and 12 are band 1 start and stop, 21 and 22
     * are band 2 start and stop, and 31 to 34 are the four tones.
     */
    private EditText mEditText11;
    private EditText mEditText12;
    private EditText mEditText21;
    private EditText mEditText22;
    private EditText mEditText31;
    private EditText mEditText32;
    private EditText mEditText33;
    private EditText mEditText34;
    private RadioButton mRadioButtonBand;
    private RadioButton mRadioButtonFull;
    private RadioButton mRadioButtonLinear;
    private RadioButton mRadioButtonLog;
    /**
     * Becomes true only after onCreateView has bound every view; setMenuVisibility checks it so
     * that SaveAll never runs against unbound fields.
     */
    boolean bCreated = false;
    /**
     * Smallest gap allowed between a band's start and stop, in the same units as the stored
     * frequencies; SaveAll widens any narrower band to this width.
     */
    public static final int iMIN_FREQ_DELTA = 100;

    @Override
    public void onPause() {
        super.onPause();
        // Every pause stores the controls and restarts audio, so edits take effect as soon as the
        // user leaves the screen.
        SaveAll();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        // context must be assigned before Default(false) runs at the end of this method, because
        // Update reads preferences through it.
        context = getActivity();
        View v = inflater.inflate(R.layout.tab_options_audio_analyzer, container, false);
        mCheckBoxKeepAwake = (CheckBox) v.findViewById(R.id.checkKeepAwake);
        mCheckBoxKeepAwake.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // The keep-awake state is applied to the activity on
                                                                                          // each click, not only when settings are saved.
                                                                                          CGlobal.KeepAwake(getActivity(), mCheckBoxKeepAwake.isChecked());
                                                                                      }
                                                                                  }
        );
        mEditText11 = (EditText) v.findViewById(R.id.editText11);
        mEditText12 = (EditText) v.findViewById(R.id.editText12);
        mEditText21 = (EditText) v.findViewById(R.id.editText21);
        mEditText22 = (EditText) v.findViewById(R.id.editText22);
        mEditText31 = (EditText) v.findViewById(R.id.editText31);
        mEditText32 = (EditText) v.findViewById(R.id.editText32);
        mEditText33 = (EditText) v.findViewById(R.id.editText33);
        mEditText34 = (EditText) v.findViewById(R.id.editText34);

        mCheckBoxBand1 = (CheckBox) v.findViewById(R.id.checkBand1);
        mCheckBoxBand2 = (CheckBox) v.findViewById(R.id.checkBand2);
        mCheckBoxTone1 = (CheckBox) v.findViewById(R.id.checkTone1);
        mCheckBoxTone2 = (CheckBox) v.findViewById(R.id.checkTone2);
        mCheckBoxTone3 = (CheckBox) v.findViewById(R.id.checkTone3);
        mCheckBoxTone4 = (CheckBox) v.findViewById(R.id.checkTone4);

        mRadioButtonBand = (RadioButton) v.findViewById(R.id.radioBand);
        mRadioButtonBand.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // Clicking Band unchecks Full, and the Full listener
                                                                                          // below does the reverse, so the pair acts as one
                                                                                          // group. Normalization can be edited only in band
                                                                                          // mode. In full mode the spinner is forced to
                                                                                          // position 0; in band mode the stored
                                                                                          // NORMALIZATION_TYPE is put back.
                                                                                          mRadioButtonFull.setChecked(!mRadioButtonBand.isChecked());
                                                                                          mSpinnerNormalization.setEnabled(mRadioButtonBand.isChecked());
                                                                                          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                                                                          if (mRadioButtonFull.isChecked())
                                                                                            mSpinnerNormalization.setSelection(0);
                                                                                          else
                                                                                            mSpinnerNormalization.setSelection(sharedPreferences.getInt("NORMALIZATION_TYPE", 0));
                                                                                      }
                                                                                  }
        );
        mRadioButtonFull = (RadioButton) v.findViewById(R.id.radioFull);
        mRadioButtonFull.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // Mirrors the Band listener, so both paths leave the
                                                                                          // radios, the spinner's enabled state and its
                                                                                          // selection the same.
                                                                                          mRadioButtonBand.setChecked(!mRadioButtonFull.isChecked());
                                                                                          mSpinnerNormalization.setEnabled(mRadioButtonBand.isChecked());
                                                                                          SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                                                                                          if (mRadioButtonFull.isChecked())
                                                                                            mSpinnerNormalization.setSelection(0);
                                                                                          else
                                                                                            mSpinnerNormalization.setSelection(sharedPreferences.getInt("NORMALIZATION_TYPE", 0));
                                                                                      }
                                                                                  }
        );

        mSpinnerDynamicRange = (Spinner) v.findViewById(R.id.spinnerDynamicRange);

        mCheckBoxLeft = (CheckBox) v.findViewById(R.id.checkChannelL);
        mCheckBoxLeft.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // If this click unchecked the last checked channel,
                                                                                          // Left is checked again, so left or right always
                                                                                          // stays on. For example, with Left on and Right off,
                                                                                          // a click on Left leaves both off, so Left is
                                                                                          // re-checked.
                                                                                          if (!mCheckBoxLeft.isChecked() && !mCheckBoxRight.isChecked())
                                                                                            mCheckBoxLeft.setChecked(true);
                                                                                      }
                                                                                  }
        );
        mCheckBoxRight = (CheckBox) v.findViewById(R.id.checkChannelR);
        mCheckBoxRight.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // Applies the same rule from the right side,
                                                                                          // re-checking Right when it would have been the last
                                                                                          // channel turned off.
                                                                                          if (!mCheckBoxRight.isChecked() && !mCheckBoxLeft.isChecked())
                                                                                            mCheckBoxRight.setChecked(true);
                                                                                      }
                                                                                  }
        );
        mSpinnerAttenuator = (Spinner) v.findViewById(R.id.spinnerAttenuator);

        mSpinnerFftSize = (Spinner) v.findViewById(R.id.spinnerFftSize);

        mRadioButtonLinear = (RadioButton) v.findViewById(R.id.radioLinear);
        mRadioButtonLinear.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          // Linear and Log form an exclusive pair; checking
                                                                                          // one clears the other, and the Log listener below
                                                                                          // does the reverse.
                                                                                          mRadioButtonLog.setChecked(!mRadioButtonLinear.isChecked());
                                                                                      }
                                                                                  }
        );
        mRadioButtonLog = (RadioButton) v.findViewById(R.id.radioLog);
        mRadioButtonLog.setOnClickListener(new View.OnClickListener() {
                                                                                      @Override
                                                                                      public void onClick(View v) {
                                                                                          mRadioButtonLinear.setChecked(!mRadioButtonLog.isChecked());
                                                                                      }
                                                                                  }
        );

        mSpinnerUpdateRate = (Spinner) v.findViewById(R.id.spinnerUpdateRate);

        mSpinnerPulseDuration = (Spinner) v.findViewById(R.id.spinnerPulseDuration);

        mSpinnerNormalization = (Spinner) v.findViewById(R.id.spinnerNormalization);

        mSpinnerSource = (Spinner) v.findViewById(R.id.spinnerSource);

        Button defaultButton = (Button) v.findViewById(R.id.buttonDefault);
        defaultButton.setOnClickListener(new View.OnClickListener() {
                                             @Override
                                             public void onClick(View v) {
                                                 // Yes forces the factory values into preferences and
                                                 // reloads the controls. No leaves the settings as
                                                 // they are but calls CGlobal.ToggleDebugMode.
                                                 AlertDialog.Builder builderSingle = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom));
                                                 builderSingle.setTitle(R.string.text_warning)
                                                         .setMessage(R.string.text_default_dialog_body)
                                                         .setIcon(android.R.drawable.ic_dialog_alert)
                                                         .setPositiveButton(R.string.text_button_yes, new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 Default(true);
                                                             }
                                                         })
                                                         .setNegativeButton(R.string.text_button_no, new DialogInterface.OnClickListener() {
                                                             public void onClick(DialogInterface dialog, int which) {
                                                                 CGlobal.ToggleDebugMode(context);
                                                             }
                                                         })
                                                         .show();
                                             }
                                         }
        );

        CGlobal.HelpButtons(context, v, "help_info_settings_button");
        // Must come after every findViewById above, because Update dereferences all the control
        // fields. Without bForce it only fills in defaults when they are missing, so later
        // creations just reload the stored values.
        Default(false);
        // Set last, so that a menu-visibility change cannot trigger a save before all fields
        // exist.
        bCreated = true;
        return v;
    }

    /**
     * Copies each stored integer into its control. Flags are stored as 0/1, spinners as item
     * positions and frequencies as plain numbers, and 0 is the fallback for any missing key.
     */
    private void Update() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mCheckBoxKeepAwake.setChecked(sharedPreferences.getInt("KEEP_AWAKE", 0) > 0);
        // Reapplies the stored keep-awake state to the activity itself, not just to the checkbox.
        CGlobal.KeepAwake(getActivity(), mCheckBoxKeepAwake.isChecked());

        mEditText11.setText(String.valueOf(sharedPreferences.getInt("BAND1_START", 0)));
        mEditText12.setText(String.valueOf(sharedPreferences.getInt("BAND1_STOP", 0)));
        mEditText21.setText(String.valueOf(sharedPreferences.getInt("BAND2_START", 0)));
        mEditText22.setText(String.valueOf(sharedPreferences.getInt("BAND2_STOP", 0)));

        mEditText31.setText(String.valueOf(sharedPreferences.getInt("TONE1", 0)));
        mEditText32.setText(String.valueOf(sharedPreferences.getInt("TONE2", 0)));
        mEditText33.setText(String.valueOf(sharedPreferences.getInt("TONE3", 0)));
        mEditText34.setText(String.valueOf(sharedPreferences.getInt("TONE4", 0)));

        mCheckBoxBand1.setChecked(sharedPreferences.getInt("CHECK_BAND1", 0) > 0);
        mCheckBoxBand2.setChecked(sharedPreferences.getInt("CHECK_BAND2", 0) > 0);
        // Both radios read RADIO_BAND_FULL: 0 means Band and a value above 0 means Full, so for
        // the 0/1 values written here exactly one radio is checked. The same scheme applies to
        // RADIO_LINEAR_LOG below.
        mRadioButtonBand.setChecked(sharedPreferences.getInt("RADIO_BAND_FULL", 0) == 0);
        mRadioButtonFull.setChecked(sharedPreferences.getInt("RADIO_BAND_FULL", 0) > 0);
        mCheckBoxTone1.setChecked(sharedPreferences.getInt("CHECK_TONE1", 0) > 0);
        mCheckBoxTone2.setChecked(sharedPreferences.getInt("CHECK_TONE2", 0) > 0);
        mCheckBoxTone3.setChecked(sharedPreferences.getInt("CHECK_TONE3", 0) > 0);
        mCheckBoxTone4.setChecked(sharedPreferences.getInt("CHECK_TONE4", 0) > 0);
        mSpinnerDynamicRange.setSelection(sharedPreferences.getInt("DYNAMIC_RANGE", 0));
        mCheckBoxLeft.setChecked(sharedPreferences.getInt("CHECK_LEFT", 0) > 0);
        mCheckBoxRight.setChecked(sharedPreferences.getInt("CHECK_RIGHT", 0) > 0);
        mSpinnerAttenuator.setSelection(sharedPreferences.getInt("ATTENUATOR", 0));
        mSpinnerFftSize.setSelection(sharedPreferences.getInt("FFT_SIZE", 0));
        mRadioButtonLinear.setChecked(sharedPreferences.getInt("RADIO_LINEAR_LOG", 0) == 0);
        mRadioButtonLog.setChecked(sharedPreferences.getInt("RADIO_LINEAR_LOG", 0) > 0);
        mSpinnerUpdateRate.setSelection(sharedPreferences.getInt("UPDATE_RATE", 0));
        mSpinnerPulseDuration.setSelection(sharedPreferences.getInt("PULSE_DURATION", 0));
        // Must run after the band and full radios are set, since the choice depends on
        // mRadioButtonFull; this matches what the click listeners do.
        if (mRadioButtonFull.isChecked())
          mSpinnerNormalization.setSelection(0);
        else
          mSpinnerNormalization.setSelection(sharedPreferences.getInt("NORMALIZATION_TYPE", 0));
        mSpinnerNormalization.setEnabled(mRadioButtonBand.isChecked());
        mSpinnerSource.setSelection(sharedPreferences.getInt("SOURCE", 0));
    }

    private void SaveAll() {
        // b records whether any value had to be corrected. data holds band 1 start and stop, band
        // 2 start and stop, then tones 1 to 4, in the same order as the key writes below.
        int[] data = new int[8];
        boolean b = false;
        data[0] = CGlobal.ParseToInt(mEditText11.getText().toString());
        data[1] = CGlobal.ParseToInt(mEditText12.getText().toString());
        data[2] = CGlobal.ParseToInt(mEditText21.getText().toString());
        data[3] = CGlobal.ParseToInt(mEditText22.getText().toString());
        data[4] = CGlobal.ParseToInt(mEditText31.getText().toString());
        data[5] = CGlobal.ParseToInt(mEditText32.getText().toString());
        data[6] = CGlobal.ParseToInt(mEditText33.getText().toString());
        data[7] = CGlobal.ParseToInt(mEditText34.getText().toString());
        // Clamps each of the eight values into the range from CAudio.iMIN_FREQ to
        // CAudio.iMAX_FREQ, marking any change in b.
        for (int i = 0; i < data.length; i++) {
        	if (data[i] < CAudio.iMIN_FREQ) {
        		data[i] = CAudio.iMIN_FREQ;
      			b = true;
        	}
        	if (data[i] > CAudio.iMAX_FREQ) {
        		data[i] = CAudio.iMAX_FREQ;
      			b = true;
        	}
        }
      	// A band narrower than iMIN_FREQ_DELTA, or reversed, gets its stop moved to start plus
      	// 100. Example: start 500 and stop 550 become 500 to 600, provided 600 is within
      	// iMAX_FREQ; start 12000 and stop 500 become 12000 to 12100. If the new stop would pass
      	// iMAX_FREQ, the band is pinned to iMAX_FREQ minus 100 up to iMAX_FREQ.
      	if (data[1] - data[0]  < iMIN_FREQ_DELTA) {
      		data[1] = data[0] + iMIN_FREQ_DELTA;
        	if (data[1] > CAudio.iMAX_FREQ) {
        		data[1] = CAudio.iMAX_FREQ;
        		data[0] = CAudio.iMAX_FREQ - iMIN_FREQ_DELTA;
        	}
   			b = true;
      }
      // Applies the same widening and pinning to band 2, using data[2] and data[3].
      if (data[3] - data[2]  < iMIN_FREQ_DELTA) {
          data[3] = data[2] + iMIN_FREQ_DELTA;
          if (data[3] > CAudio.iMAX_FREQ) {
            data[3] = CAudio.iMAX_FREQ;
            data[2] = CAudio.iMAX_FREQ - iMIN_FREQ_DELTA;
          }
          b = true;
      }

        // Stores every control even when corrections were made; the frequencies written are the
        // corrected values in data, not the raw text in the fields.
        CGlobal.SaveParam(context, "CHECK_BAND1", mCheckBoxBand1.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_BAND2", mCheckBoxBand2.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_TONE1", mCheckBoxTone1.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_TONE2", mCheckBoxTone2.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_TONE3", mCheckBoxTone3.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_TONE4", mCheckBoxTone4.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "RADIO_BAND_FULL", mRadioButtonFull.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "BAND1_START", data[0]);
        CGlobal.SaveParam(context, "BAND1_STOP", data[1]);
        CGlobal.SaveParam(context, "BAND2_START", data[2]);
        CGlobal.SaveParam(context, "BAND2_STOP", data[3]);
        CGlobal.SaveParam(context, "TONE1", data[4]);
        CGlobal.SaveParam(context, "TONE2", data[5]);
        CGlobal.SaveParam(context, "TONE3", data[6]);
        CGlobal.SaveParam(context, "TONE4", data[7]);
        CGlobal.SaveParam(context, "DYNAMIC_RANGE", mSpinnerDynamicRange.getSelectedItemPosition());
        CGlobal.SaveParam(context, "ATTENUATOR", mSpinnerAttenuator.getSelectedItemPosition());
        CGlobal.SaveParam(context, "CHECK_LEFT", mCheckBoxLeft.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "CHECK_RIGHT", mCheckBoxRight.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "FFT_SIZE", mSpinnerFftSize.getSelectedItemPosition());
        CGlobal.SaveParam(context, "RADIO_LINEAR_LOG", mRadioButtonLog.isChecked() ? 1 : 0);
        CGlobal.SaveParam(context, "UPDATE_RATE", mSpinnerUpdateRate.getSelectedItemPosition());
        CGlobal.SaveParam(context, "PULSE_DURATION", mSpinnerPulseDuration.getSelectedItemPosition());
        if (mRadioButtonBand.isChecked())     // full range shows 0; the band's choice stays
            CGlobal.SaveParam(context, "NORMALIZATION_TYPE", mSpinnerNormalization.getSelectedItemPosition());
        CGlobal.SaveParam(context, "SOURCE", mSpinnerSource.getSelectedItemPosition());


        // Counts the enabled bands and tones from the stored 0/1 flags. If none is on, band 1 is
        // switched on so that at least one stays selected, and the change is reported like any
        // other correction.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        int iCount = 0;
        iCount += sharedPreferences.getInt("CHECK_BAND1", 0);
        iCount += sharedPreferences.getInt("CHECK_BAND2", 0);
        iCount += sharedPreferences.getInt("CHECK_TONE1", 0);
        iCount += sharedPreferences.getInt("CHECK_TONE2", 0);
        iCount += sharedPreferences.getInt("CHECK_TONE3", 0);
        iCount += sharedPreferences.getInt("CHECK_TONE4", 0);
        if (iCount == 0) {
            b = true;
            CGlobal.SaveParam(context, "CHECK_BAND1", 1);
        }

        if (b)
        {
        	// Reloading from storage shows the user the clamped frequencies and any forced band 1
        	// flag before the warning appears.
        	Update();
            CGlobal.MessageBox(context, R.string.text_warning, R.string.text_audio_wrong);
        }
        // Sent on every save, whether or not anything was corrected, so the audio side picks up
        // the new settings each time.
        context.startService(new Intent(context, HeavyService.class).setAction("ACTION_RESTART_AUDIO"));
    }

    /**
     * With bForce true, as from the dialog, the whole set is overwritten. With false, values are
     * written only when BAND1_START is absent, so that one key serves as the marker for every
     * other key.
     */
    private void Default(boolean bForce) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (!sharedPreferences.contains("BAND1_START") || bForce) {   // SOURCE is shared with the detector options
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("BAND1_START", 500);
            editor.putInt("BAND1_STOP", 12000);
            editor.putInt("BAND2_START", 500);
            editor.putInt("BAND2_STOP", 1000);
            editor.putInt("TONE1", 300);
            editor.putInt("TONE2", 800);
            editor.putInt("TONE3", 1000);
            editor.putInt("TONE4", 1500);
            editor.putInt("CHECK_BAND1", 1);
            editor.putInt("CHECK_BAND2", 0);
            editor.putInt("CHECK_TONE1", 0);
            editor.putInt("CHECK_TONE2", 0);
            editor.putInt("CHECK_TONE3", 0);
            editor.putInt("CHECK_TONE4", 0);
            editor.putInt("RADIO_BAND_FULL", 0);
            editor.putInt("DYNAMIC_RANGE", 1);
            editor.putInt("CHECK_LEFT", 1);
            editor.putInt("CHECK_RIGHT", 1);
            editor.putInt("ATTENUATOR", 0);
            editor.putInt("FFT_SIZE", 1);
            editor.putInt("RADIO_LINEAR_LOG", 0);
            editor.putInt("NORMALIZATION_TYPE", 1);
            editor.putInt("PULSE_DURATION", 0);
            editor.putInt("UPDATE_RATE", 1);
            editor.putInt("SOURCE", 1);
            // apply() writes to disk in the background but updates the in-memory preferences at
            // once, so the Update call below already reads the new values.
            editor.apply();
        }
        // Runs whether or not defaults were written, so every call refreshes all controls from
        // storage.
        Update();
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // setMenuVisibility can arrive before onCreateView, when the fields are still null;
        // bCreated keeps SaveAll from running until the views are bound. Hiding the menu saves the
        // settings just as pausing does.
        if (!visible && bCreated) {
            SaveAll();
        }
        super.setMenuVisibility(visible);
    }
}
