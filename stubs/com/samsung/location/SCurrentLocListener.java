// Stands in for com.samsung.location.SCurrentLocListener of Samsung's location service (not served).
package com.samsung.location;

import android.location.Location;

public interface SCurrentLocListener
{
    void onCurrentLocation(Location location);
}
