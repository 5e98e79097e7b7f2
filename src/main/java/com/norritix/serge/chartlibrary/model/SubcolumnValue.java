/*
 * Wraps the hellocharts subcolumn value, a bar value with its color; setLabel returns this type
 * for chaining.
 */
package com.norritix.serge.chartlibrary.model;

// Thin subclass of hellocharts' SubcolumnValue.
public class SubcolumnValue extends lecho.lib.hellocharts.model.SubcolumnValue
{
    public SubcolumnValue(float value, int color) { super(value, color); }

    @Override public SubcolumnValue setLabel(String label) { super.setLabel(label); return this; }
}
