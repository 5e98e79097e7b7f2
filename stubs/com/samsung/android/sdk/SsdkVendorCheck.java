// Stands in for com.samsung.android.sdk.SsdkVendorCheck of Samsung's Mobile SDK (not served): tests the device maker.
package com.samsung.android.sdk;

import android.os.Build;

import java.util.Locale;

public class SsdkVendorCheck
{
    public static boolean isSamsungDevice()
    {
        return Build.MANUFACTURER != null && Build.MANUFACTURER.toLowerCase(Locale.ROOT).contains("samsung");
    }
}
