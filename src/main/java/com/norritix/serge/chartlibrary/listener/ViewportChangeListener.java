package com.norritix.serge.chartlibrary.listener;

import com.norritix.serge.chartlibrary.model.Viewport;

// Twin of hellocharts' ViewportChangeListener; LineChartView adapts hellocharts' calls to it.
public interface ViewportChangeListener
{
    void onViewportChanged(Viewport newViewport);
}
