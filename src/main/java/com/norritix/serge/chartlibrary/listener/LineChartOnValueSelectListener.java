package com.norritix.serge.chartlibrary.listener;

import com.norritix.serge.chartlibrary.model.PointValue;

// Twin of hellocharts' LineChartOnValueSelectListener; LineChartView adapts hellocharts' calls to it.
public interface LineChartOnValueSelectListener
{
    void onValueSelected(int lineIndex, int pointIndex, PointValue value);

    void onValueDeselected();
}
