package com.norritix.serge.chartlibrary.model;

// Thin subclass of hellocharts' PointValue.
public class PointValue extends lecho.lib.hellocharts.model.PointValue
{
    public PointValue(float x, float y) { super(x, y); }
}
