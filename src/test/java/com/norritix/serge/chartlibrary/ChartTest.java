/*
 * Robolectric tests of the chart library's views. Data builds one red line of ten points rising
 * evenly from 0 to fMax. The tests check how LineChartView sets its viewports under setMode, how
 * its waterfall mode stacks successive data sets, and whether a ViewportChangeListener set on
 * PreviewLineChartView hears viewport changes.
 */
package com.norritix.serge.chartlibrary;

import android.content.Context;

import com.norritix.serge.chartlibrary.listener.ViewportChangeListener;
import com.norritix.serge.chartlibrary.model.Line;
import com.norritix.serge.chartlibrary.model.LineChartData;
import com.norritix.serge.chartlibrary.model.PointValue;
import com.norritix.serge.chartlibrary.model.Viewport;
import com.norritix.serge.chartlibrary.view.LineChartView;
import com.norritix.serge.chartlibrary.view.PreviewLineChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ChartTest
{
    private final Context context = RuntimeEnvironment.getApplication();

    private static LineChartData Data(float fMax)
    {
        List<PointValue> values = new ArrayList<>();
        // x runs from 0 to 9 and y = fMax * i / 9, so the last point has y = fMax: Data(500) ends
        // at 500.
        for (int i = 0; i < 10; i++) values.add(new PointValue(i, fMax * i / 9));
        List<Line> lines = new ArrayList<>();
        lines.add(new Line(values).setColor(0xFFFF0000).setStrokeWidth(2));
        return new LineChartData(lines);
    }

    @Test
    public void fixedRangeStaysAndAutoFitsTheData()
    {
        LineChartView chart = new LineChartView(context, null);
        // With the first flag false, the given range holds: top 90 and bottom -90 stay even though
        // the data reach 500.
        chart.setMode(false, false, 90, -90);
        chart.setLineChartData(Data(500));
        assertEquals(90, chart.getCurrentViewport().top, 0);
        assertEquals(-90, chart.getMaximumViewport().bottom, 0);
        // The x range still follows the data, from 0 to 9.
        assertEquals(9, chart.getMaximumViewport().right, 0);
        // With the first flag true, the vertical range fits the data instead, from 0 to 500.
        chart.setMode(true, false, 90, -90);
        chart.setLineChartData(Data(500));
        assertEquals(500, chart.getMaximumViewport().top, 0);
        assertEquals(0, chart.getMaximumViewport().bottom, 0);
    }

    @Test
    public void waterfallKeepsTheLastDepthSetsOlderPaler()
    {
        LineChartView chart = new LineChartView(context, null);
        // Waterfall on, with depth 4.
        chart.setMode(false, false, 100, 0, true, 4);
        // Seven sets for i = 0 to 6; only the last four remain, and the newest is Data(60).
        for (int i = 0; i < 7; i++) chart.setLineChartData(Data(10 * i));
        // The lines come back as hellocharts model types.
        List<lecho.lib.hellocharts.model.Line> lines = chart.getLineChartData().getLines();
        assertEquals(4, lines.size());
        assertEquals(60, lines.get(3).getValues().get(9).getY(), 0);   // newest on top
        // The newest line is fully opaque (alpha 0xFF), and the oldest line has a smaller alpha
        // than a newer one.
        assertEquals(0xFF, lines.get(3).getColor() >>> 24);
        assertTrue((lines.get(0).getColor() >>> 24) < (lines.get(2).getColor() >>> 24));
    }

    @Test
    public void listenerSetHereHearsHellochartsViewport()
    {
        PreviewLineChartView chart = new PreviewLineChartView(context, null);
        chart.setLineChartData(Data(50));
        // A one-element array, so the anonymous listener can store the viewport it received.
        final Viewport[] seen = new Viewport[1];
        chart.setViewportChangeListener(new ViewportChangeListener()
        {
            @Override
            public void onViewportChanged(Viewport newViewport) { seen[0] = newViewport; }
        });
        // A copy of the maximum viewport, narrowed to x from 2 to 5.
        Viewport v = new Viewport(chart.getMaximumViewport());
        v.left = 2;
        v.right = 5;
        chart.setCurrentViewport(v);
        // No looper is idled, so the listener must fire within setCurrentViewport and carry the
        // new bounds.
        assertNotNull(seen[0]);
        assertEquals(2, seen[0].left, 0);
        assertEquals(5, seen[0].right, 0);
    }
}
