package com.norritix.serge.chartlibrary.view;

import android.content.Context;
import android.util.AttributeSet;

import com.norritix.serge.chartlibrary.gesture.ZoomType;
import com.norritix.serge.chartlibrary.listener.LineChartOnValueSelectListener;
import com.norritix.serge.chartlibrary.listener.ViewportChangeListener;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.model.Viewport;

import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.view.AbstractChartView;

// Thin subclass of hellocharts' LineChartView plus the fork's setMode (fixed vertical range, gauge, waterfall).
public class LineChartView extends lecho.lib.hellocharts.view.LineChartView
{
    // Defaults (auto range, no waterfall) also hold while hellocharts' constructor sets its dummy data
    private boolean bKeepRange, bWaterfall;
    private int iTop, iBottom, iDepth;
    private List<List<Line>> aHistory = new ArrayList<>();

    public LineChartView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setMode(boolean auto, boolean fixed, int top, int bottom) { setMode(auto, fixed, top, bottom, false, 0); }

    // auto: hellocharts fits the data, else the vertical range stays [bottom, top]; fixed: no touch (gauges);
    // waterfall: the last depth data sets stay drawn, the older ones paler
    public void setMode(boolean auto, boolean fixed, int top, int bottom, boolean waterfall, int depth)
    {
        bKeepRange = !auto;
        iTop = top;
        iBottom = bottom;
        if (fixed) setInteractive(false);
        bWaterfall = waterfall;
        iDepth = depth;
        if (!waterfall) aHistory.clear();
        setViewportCalculationEnabled(auto);
        if (bKeepRange) KeepRange(this, iTop, iBottom);
    }

    @Override
    public void setLineChartData(LineChartData data)
    {
        if (bWaterfall && data != null) data.setLines(Waterfall(data.getLines()));
        if (bKeepRange) setViewportCalculationEnabled(true);  // hellocharts computes the horizontal range
        super.setLineChartData(data);
        if (bKeepRange)
        {
            KeepRange(this, iTop, iBottom);
            setViewportCalculationEnabled(false);
        }
    }

    // Adds the new lines on top of the last iDepth-1 sets; a set aged a steps keeps (depth-a)/depth of its alpha
    private List<Line> Waterfall(List<Line> lines)
    {
        aHistory.add(new ArrayList<>(lines));
        while (aHistory.size() > Math.max(iDepth, 1)) aHistory.remove(0);
        List<Line> all = new ArrayList<>();
        int n = aHistory.size();
        for (int i = 0; i < n; i++)
        {
            int a = n - 1 - i;
            if (a > 0) for (Line line : aHistory.get(i))
            {
                int c = line.getColor();
                line.setColor((c & 0xFFFFFF) | (((c >>> 24) * (iDepth - a) / (iDepth - a + 1)) << 24));
                line.setAreaTransparency(line.getAreaTransparency() * (iDepth - a) / (iDepth - a + 1));
            }
            all.addAll(aHistory.get(i));
        }
        return all;
    }

    // Sets the vertical range [bottom, top] over the horizontal range hellocharts computed
    static void KeepRange(AbstractChartView chart, int top, int bottom)
    {
        lecho.lib.hellocharts.model.Viewport v = new lecho.lib.hellocharts.model.Viewport(chart.getMaximumViewport());
        v.top = top;
        v.bottom = bottom;
        chart.setMaximumViewport(v);
        chart.setCurrentViewport(v);
    }

    public void setZoomType(ZoomType zoomType) { super.setZoomType(lecho.lib.hellocharts.gesture.ZoomType.valueOf(zoomType.name())); }

    // hellocharts calls the caller's listener with this package's Viewport
    public void setViewportChangeListener(final ViewportChangeListener listener)
    {
        super.setViewportChangeListener(listener == null ? null : v -> listener.onViewportChanged(new Viewport(v)));
    }

    public void setOnValueTouchListener(final LineChartOnValueSelectListener listener)
    {
        super.setOnValueTouchListener(new lecho.lib.hellocharts.listener.LineChartOnValueSelectListener()
        {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, lecho.lib.hellocharts.model.PointValue value)
            {
                listener.onValueSelected(lineIndex, pointIndex,
                        value instanceof PointValue ? (PointValue) value : new PointValue(value.getX(), value.getY()));
            }

            @Override
            public void onValueDeselected() { listener.onValueDeselected(); }
        });
    }
}
