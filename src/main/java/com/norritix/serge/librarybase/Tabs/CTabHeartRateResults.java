/*
 * Shows heart rate analysis results. There is one block per result index, from 0 to
 * CHeartRate.RESULT_ARRAYS-1, and each block holds a line chart of per-pulse values, a column
 * histogram and a summary text line. onCreateView binds each block's views by building resource id
 * names from the index, and sets a name and a unit string for each index. The Calc button
 * recomputes CHeartRate's static results and calls Update. Update, which also runs when this page
 * becomes visible, picks the blocks to show from preferences and calls Draw0 for each one. Draw0
 * reads CHeartRate's static arrays through GetValues, GetStatValues and GetAxisStatValues.
 */
package com.norritix.serge.librarybase.Tabs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norritix.serge.chartlibrary.gesture.ZoomType;
import com.norritix.serge.chartlibrary.model.Axis;
import com.norritix.serge.chartlibrary.model.AxisValue;
import com.norritix.serge.chartlibrary.model.Column;
import com.norritix.serge.chartlibrary.model.ColumnChartData;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.model.SubcolumnValue;
import com.norritix.serge.chartlibrary.util.ChartUtils;
import com.norritix.serge.chartlibrary.view.ColumnChartView;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.librarybase.CGlobal;
import com.norritix.serge.librarybase.CHeartRate;
import com.norritix.serge.librarybase.R;

import java.util.ArrayList;
import java.util.List;

public class CTabHeartRateResults extends Fragment
        {
        private TextView mTextName;
        /**
         * These parallel arrays are indexed by result number and are created in onCreateView, so
         * Update and Draw0 need onCreateView to have run first.
         */
        private LineChartView amChart[];
        private ColumnChartView amChartStat[];
        private Context context;
        private TextView amTextName[];
        private TextView amText[];
        private LinearLayout amLinearLayout[];
        /**
         * aiUnitID also controls scaling: an index whose unit is R.string.text_ms has its values,
         * labels and statistics multiplied by 1000.
         */
        private int aiNameID[];
        private int aiUnitID[];
        /**
         * The colors are resolved once in onCreateView. iLineWidth is set by Update from
         * preferences just before Draw0 reads it.
         */
        private int iColorLine, iColorAxisLineX, iColorAxisLineY, iColorAxisColumnX, iColorColumn, iColorColumnAdd,
                iLineWidth;
        private final static String     TAG="TAB_HEART_RATE_RESULT";

        @Override
        public void onPause()
                {
                super.onPause();
                Log.i(TAG, "onPause");
                }

        @Override
        public void onResume()
                {
                super.onResume();
                Log.i(TAG, "onResume");
                }

        
@Nullable
@Override
public View onCreateView (LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
        {
        Log.i(TAG, "onCreateView");
        // The activity is kept as context so that Update and Draw0 can use it later, including
        // from the button click.
        context=getActivity();
        View view=inflater.inflate (R.layout.tab_heart_rate_results, parent, false);
        int i, iId;
 
        mTextName=(TextView) view.findViewById(R.id.textName);
        amLinearLayout=new LinearLayout[CHeartRate.RESULT_ARRAYS];
        amTextName=new TextView[CHeartRate.RESULT_ARRAYS];
        amText=new TextView[CHeartRate.RESULT_ARRAYS];
        amChart=new LineChartView[CHeartRate.RESULT_ARRAYS];
        amChartStat=new ColumnChartView[CHeartRate.RESULT_ARRAYS];
        aiNameID=new int[CHeartRate.RESULT_ARRAYS];
        aiUnitID=new int[CHeartRate.RESULT_ARRAYS];

        // For index i, the ids "linearLayouti", "textNamei", "texti", "charti" and "chartStati"
        // are looked up by name. getIdentifier returns 0 for an unknown name, so the layout must
        // define all five views for every index.
        for (i=0; i < CHeartRate.RESULT_ARRAYS; ++i)
                {
                iId=context.getResources().getIdentifier("linearLayout" + String.valueOf(i), "id",
                        context.getPackageName());
                amLinearLayout[i]=(LinearLayout)view.findViewById(iId);

                iId=context.getResources().getIdentifier("textName" + String.valueOf(i), "id",
                        context.getPackageName());
                amTextName[i]=(TextView)view.findViewById(iId);

                iId=context.getResources().getIdentifier("text" + String.valueOf(i), "id",
                        context.getPackageName());
                amText[i]=(TextView)view.findViewById(iId);
                 
                iId=context.getResources().getIdentifier("chart" + String.valueOf(i), "id",
                        context.getPackageName());
                amChart[i]=(LineChartView)view.findViewById(iId);
                // The per-pulse chart zooms only horizontally, and the histogram below it has zoom
                // turned off.
                amChart[i].setZoomType(ZoomType.HORIZONTAL);

                iId=context.getResources().getIdentifier("chartStat" + String.valueOf(i), "id",
                        context.getPackageName());
                amChartStat[i]=(ColumnChartView)view.findViewById(iId);
                amChartStat[i].setZoomEnabled(false);
                }

        // Initialization
        aiNameID[0]=R.string.text_pulse_period;
        aiUnitID[0]=R.string.text_bpm;

        aiNameID[1]=R.string.text_oximeter;
        aiUnitID[1]=R.string.text_percent;

        aiNameID[2]=R.string.text_heart_rate_result_si;
        aiUnitID[2]=R.string.text_ratio;

        aiNameID[3]=R.string.text_heart_rate_result_ai;
        aiUnitID[3]=R.string.text_percent;

        aiNameID[4]=R.string.text_heart_rate_result_t12;
        aiUnitID[4]=R.string.text_ms;

        aiNameID[5]=R.string.text_heart_rate_result_t12_T_ratio;
        aiUnitID[5]=R.string.text_percent;

        aiNameID[6]=R.string.text_heart_rate_result_t13;
        aiUnitID[6]=R.string.text_ms;

        aiNameID[7]=R.string.text_heart_rate_result_t13_T_ratio;
        aiUnitID[7]=R.string.text_percent;

        aiNameID[8]=R.string.text_heart_rate_result_t36;
        aiUnitID[8]=R.string.text_ms;

        aiNameID[9]=R.string.text_heart_rate_result_t36_T_ratio;
        aiUnitID[9]=R.string.text_percent;

        aiNameID[10]=R.string.text_heart_rate_result_p16_p13_ratio;
        aiUnitID[10]=R.string.text_percent;

        aiNameID[11]=R.string.text_heart_rate_result_t23;
        aiUnitID[11]=R.string.text_ms;

        aiNameID[12]=R.string.text_heart_rate_result_t35;
        aiUnitID[12]=R.string.text_ms;

        aiNameID[13]=R.string.text_heart_rate_result_t35_T_ratio;
        aiUnitID[13]=R.string.text_percent;

        aiNameID[14]=R.string.text_heart_rate_result_t15_t17_ratio;
        aiUnitID[14]=R.string.text_percent;

        Button buttonCalc=(Button)view.findViewById(R.id.buttonCalc);
        buttonCalc.setOnClickListener(new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                        {
                        // This recomputes CHeartRate's static result arrays, and Update then
                        // redraws from them.
                        CHeartRate.Calc (context, false);
                        Update();
                        }
                });

        //Colors
        iColorLine=ChartUtils.Color(context, R.color.heart_rate_line);
        iColorAxisLineX=iColorLine;
        iColorAxisLineY=ChartUtils.Color(context, R.color.heart_rate_line_axis_y);
        iColorColumn=ChartUtils.Color(context, R.color.heart_rate_column);
        iColorColumnAdd=ChartUtils.Color(context, R.color.heart_rate_column_add);
        iColorAxisColumnX=iColorColumn;
        
        CGlobal.HelpButtons(context, view, "help_info_results_button", true);
        return view;
        }


        /**
         * Draws block iIdChart. The line chart comes from aafResult, the histogram from
         * aaafStatResult, and the heading and statistics text from the name, unit and afStat
         * arrays. It assumes CHeartRate has already filled these arrays for this index.
         */
        private void Draw0(int iIdChart)
                {
                int iDecimalCounter=3;
                Axis axisLineX, axisLineY, axisColumnX;
                float fScalingFactor=1.f;
                
                String sAxisLineX=context.getString(R.string.text_heart_rate_number_pulse);
                // The line chart's Y axis is named after the unit, and the histogram's X axis name
                // puts the unit after the distribution title.
                String sAxisLineY=context.getString(aiUnitID[iIdChart]);
                String sAxisColumnX=context.getString(R.string.text_heart_rate_frequency_distribution) + ", "
                        + context.getString(aiUnitID[iIdChart]);

                axisLineX=new Axis().setHasLines(true).setName(sAxisLineX).setTextColor(iColorAxisLineX);
                axisLineY=new Axis().setHasLines(true).setMaxLabelChars(4).setName(sAxisLineY)
                        .setTextColor(iColorAxisLineY);

                List<Line> lines=new ArrayList<Line>();
                // There is a single series, stroked with the width that Update last read from
                // preferences.
                lines.add(new Line(GetValues(iIdChart)).setColor(iColorLine).setStrokeWidth(iLineWidth));
                LineChartData data=new LineChartData(lines);
                data.setAxisXBottom(axisLineX);
                data.setAxisYLeft(axisLineY);
                amChart[iIdChart].setLineChartData(data);

                // The histogram axis labels come from the bin values. When that index has no
                // statistics, both helpers return null and those nulls are passed on to the chart
                // model.
                axisColumnX=new Axis(GetAxisStatValues(iIdChart)).setName(sAxisColumnX)
                        .setTextColor(iColorAxisColumnX);

                ColumnChartData dataStat=new ColumnChartData(GetStatValues(iIdChart));
                
                dataStat.setAxisXBottom(axisColumnX);
                amChartStat[iIdChart].setColumnChartData(dataStat);

                amTextName[iIdChart].setText(context.getString(aiNameID[iIdChart]) + ", "
                        + context.getString(aiUnitID[iIdChart]));

                // The same factor as in GetValues is used, so the text matches the chart. For
                // example, a mean of 0.25 with unit ms shows as Mean=250, formatted through
                // GetSignificant with 3.
                if (aiUnitID[iIdChart] == R.string.text_ms) fScalingFactor=1000.f;
                amText[iIdChart].setText(
                        "Mean="
                        + CGlobal.GetSignificant(fScalingFactor * CHeartRate.afStatMean[iIdChart], iDecimalCounter)
                        + ";Median="
                        + CGlobal.GetSignificant(fScalingFactor * CHeartRate.afStatMeadian[iIdChart], iDecimalCounter)
                        + ";Range="
                        + CGlobal.GetSignificant(fScalingFactor * CHeartRate.afStatRange[iIdChart], iDecimalCounter)
                        + ";Deviation="
                        + CGlobal.GetSignificant(fScalingFactor * CHeartRate.afStatDeviation[iIdChart],
                                iDecimalCounter));

                return;
                }

        /**
         * Refreshes the whole tab. When both raw signal arrays exist, it shows the data name and
         * only the blocks enabled in preferences, drawing each of them. Otherwise it shows a
         * no-data message and hides every block.
         */
        private void Update()
                {
                int i, iLineWidthId;
                boolean bStatus=false;
                String sText;
                SharedPreferences preferences;

                // Data counts as present only when both the IR and the RED raw arrays are
                // non-null.
                bStatus=CHeartRate.afRawValueIR != null && CHeartRate.afRawValueRED != null;

                if (bStatus)
                        {
                        preferences=PreferenceManager.getDefaultSharedPreferences(context);
                        // LINE_WIDTH stores an index into the integer_line_width array, not a
                        // width. It defaults to 2, and a stored value outside that array's range
                        // would throw.
                        iLineWidthId=preferences.getInt("LINE_WIDTH", 2);
                        iLineWidth=context.getResources().getIntArray(R.array.integer_line_width)[iLineWidthId];

                        sText=CHeartRate.GetDataName(context);
                        // When DEBUG_MODE is positive, the CHeartRate.iErrorT5T6 value is appended
                        // to the heading.
                        if (preferences.getInt("DEBUG_MODE", 0) > 0) sText += " t5t6=" + CHeartRate.iErrorT5T6;
                        mTextName.setText(sText);

                        for (i=0; i < CHeartRate.RESULT_ARRAYS; ++i)
                                {
                                // A block appears only if its CHECK_RESULTi preference is
                                // positive. The default of 0 hides it, and hidden blocks are not
                                // redrawn.
                                if (preferences.getInt("CHECK_RESULT" + i, 0) > 0)
                                        {
                                        Draw0(i);
                                        amLinearLayout[i].setVisibility(View.VISIBLE);
                                        }
                                else amLinearLayout[i].setVisibility(View.GONE);
                                }
                        }
                else
                        {
                        // With no data, every block is hidden, so no chart reads the result
                        // arrays.
                        mTextName.setText(R.string.text_heart_rate_no_data3);

                        for (i=0; i < CHeartRate.RESULT_ARRAYS; ++i)
                                amLinearLayout[i].setVisibility(View.GONE);
                        }
                return;
                }

        @Override
        public void setMenuVisibility(boolean Visible)
                {
                if (Visible && isVisible()) Update();
                super.setMenuVisibility(Visible);
                }

        /**
         * Builds one point per pulse: x is the pulse index i and y is the result value, multiplied
         * by 1000 for ms units. For example, a value of 0.35 at index 4 becomes the point (4,
         * 350). An empty result list gives an empty line.
         */
        private List<PointValue> GetValues(int iIdChart)
                {
                List<PointValue> values=new ArrayList<PointValue>();
                int i;
                float fScalingFactor=1.f;

                if (aiUnitID[iIdChart] == R.string.text_ms) fScalingFactor=1000.f;
                for (i=0; i < CHeartRate.aafResult[iIdChart].size(); ++i)
                        values.add(new PointValue(i, fScalingFactor * CHeartRate.aafResult[iIdChart].get(i).floatValue()));

                return values;
                }

        /**
         * Row [0] of aaafStatResult[iIdChart] holds the bin values and row [1] the column heights,
         * and row [1] must be at least as long as row [0]. The method returns null when row [0] is
         * null.
         */
        private List<Column> GetStatValues(int iIdChart)
                {
                if (CHeartRate.aaafStatResult[iIdChart][0] == null) return null;
                int i;
                List<Column> columns=new ArrayList<Column>();
                int iNumColumns=CHeartRate.aaafStatResult[iIdChart][0].length;
                for (i=0; i < iNumColumns; ++i)
                        {
                        List<SubcolumnValue> values=new ArrayList<SubcolumnValue>();
                        values.add(
                                new SubcolumnValue(CHeartRate.aaafStatResult[iIdChart][1][i], i==0 || i==iNumColumns-1 ? iColorColumnAdd : iColorColumn));
                        columns.add(new Column(values).setHasLabels(true));
                        }

                return columns;
                }

        /**
         * Labels the histogram positions 0..n-1 with the bin values from row [0], using the same
         * ms scaling as the chart, and returns null when row [0] is null. For example, a bin value
         * of 0.125 with unit ms is labelled 125.
         */
        private List<AxisValue> GetAxisStatValues(int iIdChart)
                {
                if (CHeartRate.aaafStatResult[iIdChart][0] == null) return null;
                List<AxisValue> values=new ArrayList<AxisValue>();
                int i;
                float fScalingFactor=1.f;

                if (aiUnitID[iIdChart] == R.string.text_ms) fScalingFactor=1000.f;
                // AxisValue(i) uses the same index as column i in GetStatValues, so each label
                // sits under its own column.
                for (i=0; i < CHeartRate.aaafStatResult[iIdChart][0].length; ++i)
                        values.add(new AxisValue(i).setLabel(CGlobal.GetSignificant(
                                fScalingFactor * CHeartRate.aaafStatResult[iIdChart][0][i], 3)));
                return values;
                }
        }
