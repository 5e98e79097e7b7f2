package com.norritix.serge.chartlibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import lecho.lib.hellocharts.model.ColumnChartData;

// Thin subclass of hellocharts' ColumnChartView plus the fork's setMode (fixed vertical range, gauge).
public class ColumnChartView extends lecho.lib.hellocharts.view.ColumnChartView
{
    private boolean bKeepRange;
    private int iTop, iBottom;

    public ColumnChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    // auto: hellocharts fits the data, else the vertical range stays [bottom, top]; fixed: no touch (gauges)
    public void setMode(boolean auto, boolean fixed, int top, int bottom)
    {
        bKeepRange = !auto;
        iTop = top;
        iBottom = bottom;
        if (fixed) setInteractive(false);
        setViewportCalculationEnabled(auto);
        if (bKeepRange) LineChartView.KeepRange(this, iTop, iBottom);
    }

    @Override
    public void setColumnChartData(ColumnChartData data)
    {
        if (bKeepRange) setViewportCalculationEnabled(true);
        super.setColumnChartData(data);
        if (bKeepRange)
        {
            LineChartView.KeepRange(this, iTop, iBottom);
            setViewportCalculationEnabled(false);
        }
    }
}
