/*
 * Shows the sensor options tab and keeps its widgets in step with the shared
 * CGlobal.mSettings.out. Besides fixed boxes for Wi-Fi, four sensor groups, manual mode and a diff
 * flag, onCreateView builds one row per sensor from the CSensor tables. Each row has a check box
 * and a button that opens a per-sensor rounding dialog (Set). Clicking a group or manual box goes
 * through SetGroupChecks, which lets CSensor recompute group state, then saves and reloads every
 * widget. The other controls save through Update(3) without a reload. Update reads all widget
 * fields, so onCreateView must run before it.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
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
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CSensor;
import com.norritix.serge.librarybase.R;

public class CTabOptionsSensor extends Fragment {
    private static final String TAG = "TAB_OPTIONS_SENSOR";

    /**
     * Set to the hosting activity in onCreateView; Set, SetGroupChecks and Update need it for
     * building views and saving.
     */
    private Context context;

    private CheckBox mCheckOnlyWiFi;
    private CheckBox mCheckWeather;
    private CheckBox mCheckLocation;
    private CheckBox mCheckMotion;
    private CheckBox mCheckMagnetic;
    private CheckBox mCheckManual;
    private CheckBox mCheckDiff;

    /**
     * Always 23 boxes; Update walks all of them, so each entry is created even when its sensor
     * gets no row.
     */
    private CheckBox[] amChecksSensor;

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Recomputes the group state and saves before the plain reload, because the shared
        // settings may have changed while the tab was hidden.
        SetGroupChecks();
        Update(0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        context = getActivity();

        final View v = inflater.inflate(R.layout.tab_options_sensor, container, false);

        mCheckOnlyWiFi = (CheckBox) v.findViewById(R.id.checkOnlyWifi);
        mCheckOnlyWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bOnliWifi = mCheckOnlyWiFi.isChecked();
                Update(3);
            }
        });
        mCheckWeather = (CheckBox) v.findViewById(R.id.check0);
        mCheckWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bCheckWeather = mCheckWeather.isChecked();
                // Choosing a group by hand leaves manual mode, so the reload after SetGroupChecks
                // disables every single-sensor box.
                CGlobal.mSettings.out.bCheckManual = false;
                SetGroupChecks();
            }
        });
        mCheckLocation = (CheckBox) v.findViewById(R.id.check1);
        mCheckLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bCheckLocation = mCheckLocation.isChecked();
                CGlobal.mSettings.out.bCheckManual = false;
                SetGroupChecks();
            }
        });
        mCheckMotion = (CheckBox) v.findViewById(R.id.check2);
        mCheckMotion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bCheckMotion = mCheckMotion.isChecked();
                CGlobal.mSettings.out.bCheckManual = false;
                SetGroupChecks();
            }
        });
        mCheckMagnetic = (CheckBox) v.findViewById(R.id.check3);
        mCheckMagnetic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bCheckMagnetic = mCheckMagnetic.isChecked();
                CGlobal.mSettings.out.bCheckManual = false;
                SetGroupChecks();
            }
        });
        mCheckManual = (CheckBox) v.findViewById(R.id.check4);
        mCheckManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The manual box keeps its own value; when it becomes checked, the reload enables
                // the boxes of available sensors.
                CGlobal.mSettings.out.bCheckManual = mCheckManual.isChecked();
                SetGroupChecks();
            }
        });
        LinearLayout linearLayout = (LinearLayout) v.findViewById(R.id.layout0);
        // Height and width wrap content with weight 1; applied to an empty layout, this spacer
        // takes the spare width and pushes each row's button to the right edge.
        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        amChecksSensor = new CheckBox[23];
        // Sensors 0 to 21 go into layout0; index 22 is placed in layout1 by the next loop. All
        // four CSensor and settings arrays used here need at least 23 entries.
        for (int i = 0; i < 22; i++) {
            final Button button = new Button(context);
            button.setText(context.getString(R.string.text_tab2_sensor3));
            // Created before the wanted test so that Update never finds a null entry, even for
            // sensors with no row.
            amChecksSensor[i] = new CheckBox(context);
            amChecksSensor[i].setText(CSensor.asAllSensors[i]);
            // Only wanted sensors get a row and listeners; the others' boxes stay detached from
            // the layout.
            if (CSensor.abAllSensorsWanted[i]) {
                LinearLayout linearLayoutH = new LinearLayout(context);
                linearLayoutH.addView(amChecksSensor[i]);
                linearLayoutH.addView(new LinearLayout(context), lp1);
                linearLayoutH.addView(button);
                linearLayout.addView(linearLayoutH);
                // A final copy of i lets both listeners of this row refer to the same sensor
                // index.
                final int finalI = i;
                amChecksSensor[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CGlobal.mSettings.out.abChecksSensor[finalI] = amChecksSensor[finalI].isChecked();
                        // Mode 3 saves without a reload, so the group boxes are not recomputed
                        // after a single sensor changes.
                        Update(3);
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Set(finalI);
                    }
                });
            }
        }
        linearLayout = (LinearLayout) v.findViewById(R.id.layout1);
        // Runs once, for index 22, with the same row building as above, but into the second
        // container.
        for (int i = 22; i < 23; i++) {
            amChecksSensor[i] = new CheckBox(context);
            amChecksSensor[i].setText(CSensor.asAllSensors[i]);
            final Button button = new Button(context);
            button.setText(context.getString(R.string.text_tab2_sensor3));
            if (CSensor.abAllSensorsWanted[i]) {
                LinearLayout linearLayoutH = new LinearLayout(context);
                linearLayoutH.addView(amChecksSensor[i]);
                linearLayoutH.addView(new LinearLayout(context), lp1);
                linearLayoutH.addView(button);
                linearLayout.addView(linearLayoutH);
                final int finalI = i;
                amChecksSensor[i].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CGlobal.mSettings.out.abChecksSensor[finalI] = amChecksSensor[finalI].isChecked();
                        Update(3);
                    }
                });
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Set(finalI);
                    }
                });
            }
        }

        mCheckDiff = (CheckBox) v.findViewById(R.id.check5);
        mCheckDiff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bCheckDiff = mCheckDiff.isChecked();
                Update(3);
            }
        });

        Button mButtonDefault = (Button) v.findViewById(R.id.buttonDefault);
        mButtonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CGlobal.ResetDefault_(context, context.getString(R.string.text_default_dialog_title));
            }
        });

        CGlobal.HelpButtons(context, v, "help_info_options_button");
        Update(0);
        return v;
    }

    private void Set(final int type) {
        // The frame is given to the builder first and filled later, once the dialog's inflater
        // exists.
        final FrameLayout v = new FrameLayout(context);

        // Built on a themed wrapper so the dialog and the views inflated into it use
        // R.style.AlertDialogCustom.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogCustom))
                .setView(v)
                .setTitle(CSensor.asAllSensors[type] + " settings:")
                .setPositiveButton(R.string.text_button_ok, new DialogInterface.OnClickListener() {
                    // Has no action; pressing OK only closes the dialog, since every spinner
                    // change has already been saved.
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // This dialog is created only for its inflater; builder.show() later builds and shows a
        // new dialog that holds the same frame.
        AlertDialog alertDialog = builder.create();
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        layoutInflater.inflate(R.layout.set_sensor, v);

        final Spinner spinner = (Spinner) v.findViewById(R.id.spinner0);
        CGlobal.CreateSpinner(context, spinner, R.array.set_round);
        // The stored rounding index is selected before the listener is attached, so this call does
        // not save on its own.
        spinner.setSelection(CGlobal.mSettings.out.aiRoundSensor[type]);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Stores the position in R.array.set_round as the rounding index for this one
                // sensor, then saves.
                CGlobal.mSettings.out.aiRoundSensor[type] = spinner.getSelectedItemPosition();
                Update(3);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // Uses a different help key from the tab, so the dialog gets its own help text.
        CGlobal.HelpButtons(context, v, "help_info_add_options_button");
        builder.show();
    }

    private void SetGroupChecks() {
        // Hands the out settings and the in-side manual flag to CSensor.SetGroupChecks, then saves
        // and reloads so that the widgets show whatever it changed.
        CSensor.SetGroupChecks(CGlobal.mSettings.out, CGlobal.mSettings.in.bCheckManual);
        Update(1);
    }

    // Bit 0 saves the settings; bit 1 skips refreshing the views from the settings.
    private void Update(int iMode) {
        if ((iMode & 1) > 0) {
            CGlobal.SaveSettings(context);
        }
        if ((iMode & 2) <= 0) {
            mCheckWeather.setChecked(CGlobal.mSettings.out.bCheckWeather);
            mCheckLocation.setChecked(CGlobal.mSettings.out.bCheckLocation);
            mCheckMotion.setChecked(CGlobal.mSettings.out.bCheckMotion);
            mCheckMagnetic.setChecked(CGlobal.mSettings.out.bCheckMagnetic);
            mCheckManual.setChecked(CGlobal.mSettings.out.bCheckManual);
            mCheckDiff.setChecked(CGlobal.mSettings.out.bCheckDiff);

            for (int i = 0; i < amChecksSensor.length; i++) {
                // A box is shown checked only if its sensor is available and selected; for
                // example, an available, selected sensor shows checked but disabled while manual
                // mode is off.
                amChecksSensor[i].setChecked(CSensor.abAvailableSensors[i] && CGlobal.mSettings.out.abChecksSensor[i]);
                // Single-sensor boxes can be changed only in manual mode, and never for an
                // unavailable sensor.
                amChecksSensor[i].setEnabled(CGlobal.mSettings.out.bCheckManual
                        && CSensor.abAvailableSensors[i]);
            }
            mCheckOnlyWiFi.setChecked(CGlobal.mSettings.out.bOnliWifi);
        }
    }
}
