package com.norritix.serge.librarybase;

// Radix-2 FFT of n points (n a power of two).
// iWindow: 0 rectangular, 1 Hann; iShift: unused (0 at every caller).
public class CFft
{
    private final int n;
    private final int iWindow;

    public CFft(int n)
    {
        this(n, 0, 0);
    }

    public CFft(int n, int iWindow)
    {
        this(n, iWindow, 0);
    }

    public CFft(int n, int iWindow, int iShift)
    {
        this.n = n;
        this.iWindow = iWindow;
    }

    public Complex[] fft(Complex[] x)
    {
        Complex[] y = new Complex[n];
        int bits = Integer.numberOfTrailingZeros(n);
        for (int i = 0; i < n; i++)
        {
            int j = bits == 0 ? 0 : Integer.reverse(i) >>> (32 - bits);
            y[j] = new Complex(x[i].re, x[i].im);
        }
        for (int len = 2; len <= n; len <<= 1)
        {
            double ang = -2 * Math.PI / len;
            for (int i = 0; i < n; i += len)
            {
                for (int k = 0; k < len / 2; k++)
                {
                    float wr = (float) Math.cos(ang * k), wi = (float) Math.sin(ang * k);
                    Complex a = y[i + k], b = y[i + k + len / 2];
                    float tr = b.re * wr - b.im * wi, ti = b.re * wi + b.im * wr;
                    y[i + k + len / 2] = new Complex(a.re - tr, a.im - ti);
                    y[i + k] = new Complex(a.re + tr, a.im + ti);
                }
            }
        }
        return y;
    }

    public Complex[] ifft(Complex[] x)
    {
        Complex[] c = new Complex[n];
        for (int i = 0; i < n; i++) c[i] = new Complex(x[i].re, -x[i].im);
        Complex[] y = fft(c);
        for (int i = 0; i < n; i++) y[i] = new Complex(y[i].re / n, -y[i].im / n);
        return y;
    }

    // Amplitude of each of the n/2 bins (a sine of amplitude A gives A in its bin);
    // bDB: in dB of 16-bit full scale (32768 = 0 dB, floor -200 dB); bins below iLowBin are 0 (floor in dB).
    public float[] fftMagnitude(float[] x, boolean bDB, int iLowBin)
    {
        Complex[] c = new Complex[n];
        float fGain = 0;
        for (int i = 0; i < n; i++)
        {
            float w = iWindow == 1 ? (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / n)) : 1;
            fGain += w;
            c[i] = new Complex(i < x.length ? x[i] * w : 0, 0);
        }
        Complex[] y = fft(c);
        float[] afResult = new float[n / 2];
        for (int i = 0; i < n / 2; i++)
        {
            float a = i < iLowBin ? 0 : y[i].abs() * (i == 0 ? 1 : 2) / fGain;
            afResult[i] = bDB ? (float) Math.max(-200, 20 * Math.log10(a / 32768)) : a;
        }
        return afResult;
    }

    // n samples at the output sample rate: a tone of fFreqHz, amplitude-modulated at fModFreq Hz
    public static float[] DemoSignal(int n, float fModFreq, float fFreqHz)
    {
        float[] afSignal = new float[n];
        for (int i = 0; i < n; i++)
        {
            double t = (double) i / CAudio.iOUT_SAMPLE_RATE_DEFAULT;
            afSignal[i] = (float) ((1 + 0.5 * Math.sin(2 * Math.PI * fModFreq * t)) * Math.sin(2 * Math.PI * fFreqHz * t));
        }
        return afSignal;
    }
}
