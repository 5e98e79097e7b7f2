/*
 * Calls onTick at fixed points on the uptime clock, start + delay + n × period. Each tick is
 * scheduled from the previous target time, not from the current time, so late ticks do not push
 * later ones back. The timeout is checked only when a tick comes due. With period 1000, delay 500
 * and timeout 3000, ticks fall at 500, 1500 and 2500, and the one due at 3500 calls onTimeOut
 * instead.
 */
package com.norritix.serge.librarybase;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

// Periodic timer on the main thread (its ticks touch views), ticking at start + delay + n x period;
// onTimeOut once the timeout (from start) has run.
public abstract class CTimer
{
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final int iPeriod;
    private final int iDelay;
    private final int iTimeout;
    private long lStart;
    private long lNext;
    private boolean bRunning = false;

    public CTimer(int period)
    {
        this(period, 0, 0);
    }

    public CTimer(int period, int delay)
    {
        this(period, delay, 0);
    }

    public CTimer(int period, int delay, int timeout)
    {
        iPeriod = period;
        iDelay = delay;
        iTimeout = timeout;
    }

    public abstract void onTick();

    public abstract void onTimeOut();

    private final Runnable mTick = new Runnable()
    {
        @Override
        public void run()
        {
            if (!bRunning) return;
            // A timeout of 0 or less disables this check.
            if (iTimeout > 0 && SystemClock.uptimeMillis() - lStart >= iTimeout)
            {
                bRunning = false;
                onTimeOut();
                return;
            }
            onTick();
            // Advances from the previous target time, not from now, so the schedule does not
            // drift.
            lNext += iPeriod;
            // onTick may have called stopTimer; without this check the tick would be posted again.
            if (bRunning) mHandler.postAtTime(this, lNext);
        }
    };

    public void startTimer()
    {
        // Clears any pending tick, so a restart never leaves two ticks scheduled.
        stopTimer();
        bRunning = true;
        lStart = SystemClock.uptimeMillis();
        lNext = lStart + iDelay;
        mHandler.postAtTime(mTick, lNext);
    }

    public void stopTimer()
    {
        bRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
