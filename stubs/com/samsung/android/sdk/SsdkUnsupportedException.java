// Stands in for com.samsung.android.sdk.SsdkUnsupportedException of Samsung's Mobile SDK (not served).
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception
{
    // type: 0 vendor not supported, 1 device not supported
    public SsdkUnsupportedException(String message, int type)
    {
        super(message + " (" + type + ")");
    }
}
