/*
 * Wraps the hellocharts axis so callers build axes from this package's AxisValue list and keep
 * this package's Axis type through chained setters.
 */
package com.norritix.serge.chartlibrary.model;

import java.util.List;

// Thin subclass of hellocharts' Axis; chained setters return this package's Axis.
public class Axis extends lecho.lib.hellocharts.model.Axis
{
    public Axis() { super(); }

    /**
     * The double cast through List<?> hands the caller's own list object to the parent, re-typed
     * rather than copied, which holds because every AxisValue is a hellocharts value.
     */
    @SuppressWarnings("unchecked")
    public Axis(List<AxisValue> values) { super((List<lecho.lib.hellocharts.model.AxisValue>) (List<?>) values); }

    @Override public Axis setName(String name) { super.setName(name); return this; }
    @Override public Axis setHasLines(boolean hasLines) { super.setHasLines(hasLines); return this; }
    @Override public Axis setTextColor(int color) { super.setTextColor(color); return this; }
    @Override public Axis setMaxLabelChars(int chars) { super.setMaxLabelChars(chars); return this; }
    @Override public Axis setHasTiltedLabels(boolean tilted) { super.setHasTiltedLabels(tilted); return this; }
}
