/*
 * Wraps the hellocharts line, built from this package's point values; the color, stroke and fill
 * setters return this type, so chained styling keeps this package's Line.
 */
package com.norritix.serge.chartlibrary.model;

import java.util.List;

// Thin subclass of hellocharts' Line; chained setters return this package's Line.
public class Line extends lecho.lib.hellocharts.model.Line
{
    @SuppressWarnings("unchecked")
    public Line(List<PointValue> values) { super((List<lecho.lib.hellocharts.model.PointValue>) (List<?>) values); }

    @Override public Line setColor(int color) { super.setColor(color); return this; }
    @Override public Line setStrokeWidth(int width) { super.setStrokeWidth(width); return this; }
    @Override public Line setFilled(boolean filled) { super.setFilled(filled); return this; }
}
