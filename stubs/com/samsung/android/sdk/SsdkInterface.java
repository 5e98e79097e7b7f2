// Stands in for com.samsung.android.sdk.SsdkInterface of Samsung's Mobile SDK (not served): the interface each SDK package implements.
package com.samsung.android.sdk;

import android.content.Context;

public interface SsdkInterface
{
    int getVersionCode();

    String getVersionName();

    void initialize(Context context) throws SsdkUnsupportedException;

    boolean isFeatureEnabled(int type);
}
