// Stands in for com.samsung.location.SLocationManager (Samsung's "sec_location" service, not served): single fixes from Android's LocationManager.
package com.samsung.location;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.SparseArray;

public class SLocationManager
{
    private final LocationManager mLocationManager;
    private final SparseArray<LocationListener> amRequests = new SparseArray<>();
    private int iNextId = 0;

    public SLocationManager(Context context)
    {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public boolean checkPassiveLocation()
    {
        return mLocationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER);
    }

    // One fix for the listener; returns the request id, or -1 when no provider or no permission
    public int requestCurrentLocation(final SCurrentLocListener listener)
    {
        final int id = iNextId++;
        LocationListener l = new LocationListener()
        {
            @Override public void onLocationChanged(Location location)
            {
                amRequests.remove(id);
                listener.onCurrentLocation(location);
            }
            @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
            @Override public void onProviderEnabled(String provider) { }
            @Override public void onProviderDisabled(String provider) { }
        };
        try
        {
            mLocationManager.requestSingleUpdate(new Criteria(), l, Looper.getMainLooper());
        }
        catch (RuntimeException e)
        {
            return -1;
        }
        amRequests.put(id, l);
        return id;
    }

    public void removeCurrentLocation(int id, SCurrentLocListener listener)
    {
        LocationListener l = amRequests.get(id);
        if (l == null) return;
        mLocationManager.removeUpdates(l);
        amRequests.remove(id);
    }
}
