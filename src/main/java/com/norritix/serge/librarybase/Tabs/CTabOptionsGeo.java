/*
 * Shows the geographic options tab and keeps its widgets in step with the shared settings object
 * CGlobal.mSettings.out. onCreateView inflates the layout, finds each widget and gives it a
 * handler. Each handler writes its one field and calls Update(3), which saves through
 * CGlobal.SaveSettings without reloading the widgets. onCreateView and onResume call Update(0),
 * which copies the stored values back into every widget. Update reads the widget fields, so it
 * must not run before onCreateView has set them.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.R;

public class CTabOptionsGeo extends Fragment {
    private static final String TAG = "TAB_OPTIONS_GEO";

    /**
     * Set to the hosting activity in onCreateView; the handlers and Update use it for saving and
     * resource lookups.
     */
    private Context context;
    private CheckBox mCheckOnlyWiFi;
    /**
     * Eleven e-mail option boxes; entry i mirrors abChecksEmail[i], so that settings array needs
     * at least eleven entries.
     */
    private CheckBox[] amCheckEmail;
    private Spinner mSpinnerFilePoint;
    private Spinner mSpinnerDataProvider;
    private RadioButton mRadioKm;
    private RadioButton mRadioMi;

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Reloads the widgets without saving, because bOnliWifi is also written by
        // CTabOptionsSensor while this tab is hidden.
        Update(0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        context = getActivity();

        View v = inflater.inflate(R.layout.tab_options_geo, container, false);

        mCheckOnlyWiFi = (CheckBox) v.findViewById(R.id.checkOnlyWifi);
        mCheckOnlyWiFi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CGlobal.mSettings.out.bOnliWifi = mCheckOnlyWiFi.isChecked();
                // Mode 3 saves at once but skips the reload, since the widget already shows the
                // new value.
                Update(3);
            }
        });

        amCheckEmail = new CheckBox[11];
        for (int i = 0; i < amCheckEmail.length; i++) {
            // The ids are looked up by name, so the layout must define checkEmail0 through
            // checkEmail10; a missing name yields id 0, findViewById returns null and the next
            // line throws.
            int emailCheckId = context.getResources().getIdentifier("checkEmail" + String.valueOf(i), "id", context.getPackageName());
            amCheckEmail[i] = (CheckBox) v.findViewById(emailCheckId);
            // A final copy of i gives each anonymous listener its own index.
            final int finalI = i;
            amCheckEmail[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CGlobal.mSettings.out.abChecksEmail[finalI] = amCheckEmail[finalI].isChecked();
                    Update(3);
                }
            });
        }

        Button mButtonDefault = (Button) v.findViewById(R.id.buttonDefault);
        mButtonDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CGlobal.ResetDefault_(context, context.getString(R.string.text_default_dialog_title));
            }
        });

        mSpinnerFilePoint = (Spinner) v.findViewById(R.id.file_point);
        CGlobal.CreateSpinner(context, mSpinnerFilePoint, R.array.file_point);
        mSpinnerFilePoint.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The selected position is stored directly as the index into R.array.file_point.
                CGlobal.mSettings.out.iFilePoint = mSpinnerFilePoint.getSelectedItemPosition();
                Update(3);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mSpinnerDataProvider = (Spinner) v.findViewById(R.id.data_provider);
        mSpinnerDataProvider.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                CGlobal.mSettings.out.iDataProvider = mSpinnerDataProvider.getSelectedItemPosition();
                Update(3);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mRadioKm = (RadioButton) v.findViewById(R.id.radio_km);
        mRadioMi = (RadioButton) v.findViewById(R.id.radio_mi);
        mRadioKm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking a radio button checks it, so clicking Km stores 0 and clicking Mi
                // stores 1.
                CGlobal.mSettings.out.iKmMi = mRadioKm.isChecked() ? 0 : 1;
                Update(3);
            }
        });
        mRadioMi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CGlobal.mSettings.out.iKmMi = mRadioMi.isChecked() ? 1 : 0;
                Update(3);
            }
        });

        CGlobal.HelpButtons(context, v, "help_info_options_button");

        // Fills the widgets before the view is returned; mode 0 only reloads and saves nothing.
        Update(0);
        return v;
    }

    // Bit 0 saves the settings; bit 1 skips refreshing the views from the settings.
    private void Update(int iMode) {
        if ((iMode & 1) > 0) {
            CGlobal.SaveSettings(context);
        }
        // True for modes 0 and 1, false for the handlers' mode 3.
        if ((iMode & 2) <= 0) {
            for (int i = 0; i < amCheckEmail.length; i++) {
                boolean b = CGlobal.mSettings.out.abChecksEmail[i];
                amCheckEmail[i].setChecked(b);
                Log.i(TAG, "abChecksEmail=" + String.valueOf(b) + "," + String.valueOf(amCheckEmail[i].isChecked()));
            }
            // A changed spinner selection can later fire its listener, which stores the same
            // position and saves again.
            mSpinnerFilePoint.setSelection(CGlobal.mSettings.out.iFilePoint);
            mSpinnerDataProvider.setSelection(CGlobal.mSettings.out.iDataProvider);
            // Any positive value shows miles; 0 or a negative value shows kilometres.
            if (CGlobal.mSettings.out.iKmMi > 0) {
                mRadioKm.setChecked(false);
                mRadioMi.setChecked(true);
            } else {
                mRadioKm.setChecked(true);
                mRadioMi.setChecked(false);
            }
            mCheckOnlyWiFi.setChecked(CGlobal.mSettings.out.bOnliWifi);
        }
    }
}
