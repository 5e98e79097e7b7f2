/*
 * Wraps the hellocharts line chart data; the constructor hands over the caller's list of lines
 * re-typed, not copied.
 */
package com.norritix.serge.chartlibrary.model;

import java.util.List;

// Thin subclass of hellocharts' LineChartData.
public class LineChartData extends lecho.lib.hellocharts.model.LineChartData
{
    @SuppressWarnings("unchecked")
    public LineChartData(List<Line> lines) { super((List<lecho.lib.hellocharts.model.Line>) (List<?>) lines); }
}
