/*
 * Turns points into Google encoded polyline text: each coordinate is scaled to an integer, its
 * difference to the previous point is taken, and Encode writes that difference as printable 5-bit
 * chunks. Deltas start from zero in each call, so the first point goes out absolute.
 */
package com.norritix.serge.librarybase;

import java.util.List;

// Google encoded polyline for the static map paths; encode's int is the precision in 1e-6 degree
// (10: the standard 1e-5 degree encoding, 1: 6 digits), every point kept.
public class PolylineEncoder {
    private static final int CIRCLE_POINTS = 36;
    private static final double EARTH_RADIUS = 6371000.;

    public String encode(List<GeoPoint> points, int iPrecision) {
        StringBuilder sb = new StringBuilder();
        // Precision 10 gives factor 1e5, so latitude 12.5 becomes 1250000.
        double dFactor = 1e6 / iPrecision;
        long lLat = 0, lLon = 0;
        for (GeoPoint p : points) {
            long lLatE = Math.round(p.fLatitude * dFactor), lLonE = Math.round(p.fLongitude * dFactor);
            Encode(sb, lLatE - lLat);
            Encode(sb, lLonE - lLon);
            lLat = lLatE; lLon = lLonE;
        }
        return sb.toString();
    }

    // Closed polygon of CIRCLE_POINTS points at iRadius metres around the centre.
    public String drawCircle(GeoPoint center, int iRadius) {
        double d = iRadius / EARTH_RADIUS, lat = Math.toRadians(center.fLatitude), lon = Math.toRadians(center.fLongitude);
        StringBuilder sb = new StringBuilder();
        long lLat = 0, lLon = 0;
        // i runs to CIRCLE_POINTS inclusive, giving 37 points, so the last point repeats the first
        // and closes the ring.
        for (int i = 0; i <= CIRCLE_POINTS; i++) {
            double a = 2 * Math.PI * i / CIRCLE_POINTS;
            // Destination point on a sphere at angular distance d and bearing a; 1000 m gives d of
            // about 1.57e-4 rad.
            double lat2 = Math.asin(Math.sin(lat) * Math.cos(d) + Math.cos(lat) * Math.sin(d) * Math.cos(a));
            double lon2 = lon + Math.atan2(Math.sin(a) * Math.sin(d) * Math.cos(lat), Math.cos(d) - Math.sin(lat) * Math.sin(lat2));
            long lLatE5 = Math.round(Math.toDegrees(lat2) * 1e5), lLonE5 = Math.round(Math.toDegrees(lon2) * 1e5);
            Encode(sb, lLatE5 - lLat);
            Encode(sb, lLonE5 - lLon);
            lLat = lLatE5; lLon = lLonE5;
        }
        return sb.toString();
    }

    private static void Encode(StringBuilder sb, long lValue) {
        // Negatives are shifted and inverted so the sign sits in the lowest bit: -1 gives 1, and 1
        // gives 2.
        long v = lValue < 0 ? ~(lValue << 1) : lValue << 1;
        while (v >= 0x20) {
            // Low five bits with continuation flag 0x20, offset by 63 into printable ASCII; 17
            // becomes 34 and is written as 'a' then '@'.
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }
}
