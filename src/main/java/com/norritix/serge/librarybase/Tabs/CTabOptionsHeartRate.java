/*
 * A settings page of eight spinners and nineteen check boxes, each bound to one preference key by
 * its index in the arrays below. Widgets are found by built ids such as "spinner3" and "check12",
 * filled, and given listeners that write through CGlobal.SaveParam. Update then copies the stored
 * values back into them, once on creation and again each time the page is shown.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.R;

// Heart-rate options: the keys CHeartRate, CTabHeartRate and CTabHeartRateResults read, each saved on change
// (0/1 for the checks, positions for the spinners), shown with the readers' own defaults while unsaved
public class CTabOptionsHeartRate extends Fragment {
    private static final String TAG = "TAB_OPTIONS_HEART_RATE";
    // spinner0..7 of the layout: key, values, the reader's default position
    private static final String[] asSPINNER_KEY = {"SOURCE_SENSOR", "HEART_RATE_TIME", "DIFF_FACTOR1", "DIFF_FACTOR2",
            "DIFF_FACTOR3", "LINE_WIDTH", "HEIGHT", "COLUMN_NUMBER"};
    /**
     * Parallel to asSPINNER_KEY and aiSPINNER_DEFAULT: index i of all three describes spinner i,
     * and the three diff factors share one list. The loop is sized by asSPINNER_KEY, so a shorter
     * array here throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] aiSPINNER_ARRAY = {R.array.entries_source_sensor, R.array.integer_heart_rate_time,
            R.array.integer_diff_factor, R.array.integer_diff_factor, R.array.integer_diff_factor, R.array.integer_line_width,
            R.array.integer_body_height, R.array.integer_column_number};
    /**
     * These are list positions, not values: LINE_WIDTH's 2 selects the third entry of
     * integer_line_width. Reordering an array changes what stored settings mean.
     */
    private static final int[] aiSPINNER_DEFAULT = {0, 0, 0, 0, 0, 2, 0, 1};
    // check0..18 of the layout: the chart lines, then the results
    private static final String[] asCHECK_KEY = {"CHECK_ORIGINAL", "CHECK_DIFF_FACTOR1", "CHECK_DIFF_FACTOR2",
            "CHECK_DIFF_FACTOR3", "CHECK_RESULT0", "CHECK_RESULT1", "CHECK_RESULT2", "CHECK_RESULT3", "CHECK_RESULT4",
            "CHECK_RESULT5", "CHECK_RESULT6", "CHECK_RESULT7", "CHECK_RESULT8", "CHECK_RESULT9", "CHECK_RESULT10",
            "CHECK_RESULT11", "CHECK_RESULT12", "CHECK_RESULT13", "CHECK_RESULT14"};
    /**
     * Set in onCreateView; the listeners and Update use it.
     */
    private Context context;
    private Spinner[] amSpinner;
    private CheckBox[] amCheckBox;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView");
        context = getActivity();
        View v = inflater.inflate(R.layout.tab_options_heart_rate, container, false);

        amSpinner = new Spinner[asSPINNER_KEY.length];
        for (int i = 0; i < amSpinner.length; i++) {
            // The id is looked up by name at run time. If the layout lacks "spinner" + i,
            // getIdentifier gives 0, findViewById gives null, and setting the listener throws
            // NullPointerException.
            amSpinner[i] = (Spinner) v.findViewById(getResources().getIdentifier("spinner" + i, "id", context.getPackageName()));
            // Entries are read as strings, so integer and string arrays both give labels. The
            // TypedArray is recycled once copied.
            TypedArray array = getResources().obtainTypedArray(aiSPINNER_ARRAY[i]);
            String[] asItems = new String[array.length()];
            for (int j = 0; j < asItems.length; j++) asItems[j] = array.getString(j);
            array.recycle();
            CGlobal.CreateSpinner(context, amSpinner[i], asItems);
            final String sKey = asSPINNER_KEY[i];
            amSpinner[i].setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Only the position is stored, not the item's value. Selections made by
                    // Update's setSelection can also arrive here and write the same position back.
                    CGlobal.SaveParam(context, sKey, position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        amCheckBox = new CheckBox[asCHECK_KEY.length];
        for (int i = 0; i < amCheckBox.length; i++) {
            amCheckBox[i] = (CheckBox) v.findViewById(getResources().getIdentifier("check" + i, "id", context.getPackageName()));
            final int index = i;
            // A click listener rather than a checked-change listener, so Update's setChecked saves
            // nothing and only user taps are stored.
            amCheckBox[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // 1 or 0, which Update reads back as checked when greater than 0.
                    CGlobal.SaveParam(context, asCHECK_KEY[index], amCheckBox[index].isChecked() ? 1 : 0);
                }
            });
        }

        // Runs after every listener is installed, so spinner selections it makes may be saved
        // again.
        Update();
        return v;
    }

    private void Update() {
        // Reads with getInt, so a key stored under another type would throw ClassCastException.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < amSpinner.length; i++)
            amSpinner[i].setSelection(sharedPreferences.getInt(asSPINNER_KEY[i], aiSPINNER_DEFAULT[i]));
        // A key never saved reads 0 and leaves its box unchecked.
        for (int i = 0; i < amCheckBox.length; i++)
            amCheckBox[i].setChecked(sharedPreferences.getInt(asCHECK_KEY[i], 0) > 0);
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // The pager calls this before the view exists, when amSpinner is still null; isVisible
        // guards that. The widgets then refresh from storage each time the page becomes the shown
        // one.
        if (visible && isVisible()) Update();
    }
}
