package com.norritix.serge.chartlibrary.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

// Thin subclass of hellocharts' ChartUtils (COLOR_BLUE, COLOR_VIOLET, COLOR_GREEN, COLOR_ORANGE, COLOR_RED inherited).
public abstract class ChartUtils extends lecho.lib.hellocharts.util.ChartUtils
{
    // Three reds of decreasing strength
    public static final int COLOR_RED1 = 0xFFFF0000;
    public static final int COLOR_RED2 = 0xFFFF6060;
    public static final int COLOR_RED3 = 0xFFFFA8A8;

    public static int Color(Context context, int colorRes) { return ContextCompat.getColor(context, colorRes); }
}
