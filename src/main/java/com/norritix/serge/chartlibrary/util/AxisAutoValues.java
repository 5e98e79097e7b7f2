package com.norritix.serge.chartlibrary.util;

/**
 * Holds the result of an automatic axis value calculation.
 */
public class AxisAutoValues
{
    // The calculated text values, are only the text values.
    public float[] values = new float[0];
    // Number of calculated values.
    public int valuesNumber;
    // The number of decimals in text values.
    public int decimals; 
}
