/*
 * Wraps the hellocharts column, built from this package's subcolumn values.
 */
package com.norritix.serge.chartlibrary.model;

import java.util.List;

// Thin subclass of hellocharts' Column.
public class Column extends lecho.lib.hellocharts.model.Column
{
    /**
     * The unchecked cast passes the same list object, re-typed and not copied.
     */
    @SuppressWarnings("unchecked")
    public Column(List<SubcolumnValue> values) { super((List<lecho.lib.hellocharts.model.SubcolumnValue>) (List<?>) values); }

    @Override public Column setHasLabels(boolean hasLabels) { super.setHasLabels(hasLabels); return this; }
}
