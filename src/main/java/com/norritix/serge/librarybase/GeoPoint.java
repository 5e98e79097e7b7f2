package com.norritix.serge.librarybase;

// A point of the track in degrees (PrepareDownloadMaps, PolylineEncoder).
public class GeoPoint {
    public final float fLatitude, fLongitude;

    public GeoPoint(float fLatitude, float fLongitude) {
        this.fLatitude = fLatitude;
        this.fLongitude = fLongitude;
    }
}
