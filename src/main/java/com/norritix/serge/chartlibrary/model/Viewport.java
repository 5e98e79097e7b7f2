package com.norritix.serge.chartlibrary.model;

// Thin subclass of hellocharts' Viewport (public left/top/right/bottom inherited).
public class Viewport extends lecho.lib.hellocharts.model.Viewport
{
    public Viewport(lecho.lib.hellocharts.model.Viewport v) { super(v); }
}
