/*
 * Wraps the hellocharts axis value; setLabel returns this type, so label chains stay typed.
 */
package com.norritix.serge.chartlibrary.model;

// Thin subclass of hellocharts' AxisValue.
public class AxisValue extends lecho.lib.hellocharts.model.AxisValue
{
    public AxisValue(float value) { super(value); }

    @Override public AxisValue setLabel(String label) { super.setLabel(label); return this; }
}
