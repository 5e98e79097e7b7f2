/*
 * Wraps the hellocharts column chart data; the constructor hands over the caller's column list
 * re-typed, not copied.
 */
package com.norritix.serge.chartlibrary.model;

import java.util.List;

// Thin subclass of hellocharts' ColumnChartData.
public class ColumnChartData extends lecho.lib.hellocharts.model.ColumnChartData
{
    @SuppressWarnings("unchecked")
    public ColumnChartData(List<Column> columns) { super((List<lecho.lib.hellocharts.model.Column>) (List<?>) columns); }
}
