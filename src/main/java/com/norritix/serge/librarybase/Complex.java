/*
 * Holds one complex value with float parts; abs returns its magnitude through Math.hypot.
 */
package com.norritix.serge.librarybase;

// Complex number of the FFT
public class Complex
{
    public float re;
    public float im;

    public Complex(float re, float im)
    {
        this.re = re;
        this.im = im;
    }

    public float abs()
    {
        return (float) Math.hypot(re, im);
    }
}
