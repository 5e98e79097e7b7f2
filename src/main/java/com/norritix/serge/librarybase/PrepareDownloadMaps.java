/*
 * Builds static-map request URLs and matching local JPEG file names for one page of GPS points
 * kept in the default SharedPreferences, for the OpenStreetMap, Yandex or Google static-map
 * services chosen by a stored provider number. FillGoogleStringList is the entry point: it reloads
 * the settings and, depending on two stored flags, fills route images in mUrlFilePath and
 * single-point close-ups in mUrlFilePoint. Route URLs come from GetGoogleString, which samples
 * evenly spaced points as numbered markers and records their point indices in aiIndex.
 * GetGoogleArrayPoint then reads aiIndex, so aiIndex and iIndex_max must be filled before it runs.
 * Every stored key adds the page offset (page+1)*1000 to a point or file index.
 */
package com.norritix.serge.librarybase;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Each FillGoogleStringList call overwrites the fields the private builders share, so the results
 * for one page are replaced when the next page is prepared.
 */
public class PrepareDownloadMaps {

    public PrepareDownloadMaps(Context context) {
        this.context = context;
    }

    /**
     * Returns 1 when at least one URL set was built and 0 otherwise, for example when the page has
     * no points or both flags are off. Page 0 reads POINTS_ON_PAGE1000 and its points as
     * LATITUDE_POINT1000, LATITUDE_POINT1001 and so on.
     */
    public int FillGoogleStringList(int iPage) {
        int iRC = 0;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        this.iPage = iPage;

        // Cleared first so the return value reflects only this call.
        mUrlFilePath = null;
        mUrlFilePoint = null;

        mPolylineEncoder = new PolylineEncoder();
        iProvider = sharedPref.getInt("DATA_PROVIDER_NUMBER", context.getResources().getInteger(R.integer.DATA_PROVIDER_NUMBER_DEFAULT));

        String sPointPage = String.valueOf((iPage +1) * 1000);
        iPointMax = sharedPref.getInt("POINTS_ON_PAGE" + sPointPage,0);
        asMarkerGPS = this.context.getResources().getStringArray(R.array.sMarkerGPS);
        iMarkerGPS_max = asMarkerGPS.length;
        // One slot per marker label; GetGoogleString writes into it the stored point index behind
        // each marker.
        aiIndex = new int[iMarkerGPS_max];

        iFilePoint_max = sharedPref.getInt("FILE_POINT_NUMBER", context.getResources().getInteger(R.integer.FILE_POINT_NUMBER_DEFAULT));

        boolean bCheckEmail8 = sharedPref.getBoolean("CHECK_EMAIL8", false);
        boolean bCheckEmail9 = sharedPref.getBoolean("CHECK_EMAIL9", false);

        if (iPointMax > 0) {
            // With two or more points the route is split into length-limited URLs before any point
            // images are made.
            if (iPointMax > 1) { //normalny tryb
                if (bCheckEmail8) {
                    GetGoogleArrayPath();
                    // Route images take one place from the point-image budget.
                    iFilePoint_max--;
                }
                if (bCheckEmail9) {
                    // Without route building aiIndex would be empty, so this call runs only to
                    // fill aiIndex and iIndex_max; its URL is discarded.
                    if (!bCheckEmail8)
                        GetGoogleString(0, iMarkerGPS_max); //индексы точек, как для карты пути
                    GetGoogleArrayPoint(1);
                }
            }
            else {
                // A single point needs no sampling: marker 0 is point 0, and the Google point
                // image is requested at scale 2 instead of 1.
                aiIndex[0] = 0;
                iIndex_max = 1;
                if (bCheckEmail9)
                    GetGoogleArrayPoint(2);
            }
        }

        if (mUrlFilePath!=null || mUrlFilePoint!=null)
            iRC = 1;
        return iRC;
    }

    /**
     * Builds one route URL with count markers starting at marker number start. It also writes
     * aiIndex and iIndex_max for each marker, and sets bDone once a sample passes the last point,
     * which stops the loop in GetGoogleArrayPath.
     */
    private String GetGoogleString(int m_point_start, int m_point) {
        String sRes;
        float fLatitude, fLongitude;
        int i,k,m,nMarkers=0;
        // The bounding box starts inverted so the first marker sets both ends; only the OSM branch
        // updates it, for centring and zoom.
        float m_latt_latt_min=180, m_latt_latt_max=-180, m_latt_long_min=180, m_latt_long_max=-180;

        //для формирования массива точек и массива их латитуды и долготы
        ArrayList<GeoPoint> gpCollection = new ArrayList<>();

        // Spreads the marker labels over the whole page. Example: 101 points and 26 labels give
        // fRatio 100/25 = 4, so markers 0, 1, 2 map to points 0, 4, 8; with fewer points than
        // labels the step stays 1.
        float fRatio = (float)(iPointMax-1)/(iMarkerGPS_max-1);
        if (fRatio < 1.f)
            fRatio = 1.f;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        float f = m_point_start * fRatio;
        switch (iProvider) {
            case 1: //OSM
                k = 1280;
                sRes = "http://staticmap.openstreetmap.de/staticmap.php?size=" + String.valueOf(k) + "x" + String.valueOf(k);
                m = m_point_start; //получение номера первого маркера
                for (i = m_point_start; i < m_point_start + m_point; i++) {
                    int  nPointIndex = (int) f;
                    if (nPointIndex < iPointMax) {
                        aiIndex[m] = nPointIndex; iIndex_max = m+1;
                        String sPointGPS = String.valueOf((iPage+1) * 1000 + nPointIndex);
                        fLatitude = sharedPref.getFloat("LATITUDE_POINT"+sPointGPS, 0);
                        fLongitude = sharedPref.getFloat("LONGITUDE_POINT"+sPointGPS, 0);
                        if (nMarkers==0) //номер первого маркера
                            sRes += "&markers=" + String.valueOf(fLatitude) + "," + String.valueOf(fLongitude);
                        else
                            sRes += "|" + String.valueOf(fLatitude) + "," + String.valueOf(fLongitude);
                        if (fLatitude>m_latt_latt_max) m_latt_latt_max=fLatitude;
                        if (fLongitude>m_latt_long_max) m_latt_long_max=fLongitude;
                        if (fLatitude<m_latt_latt_min) m_latt_latt_min=fLatitude;
                        if (fLongitude<m_latt_long_min) m_latt_long_min=fLongitude;

                        nMarkers++;
                        // Marker numbers stop at the last label, so further markers reuse its
                        // aiIndex slot and its label.
                        m++; if (m >= iMarkerGPS_max) m=iMarkerGPS_max-1;
                    }
                    else {
                        // The sample lies past the page end: no marker is added, and the caller
                        // stops growing routes.
                        bDone=true;
                        Log.i(TAG, "m_nPointMax " + String.valueOf(nPointIndex));
                    }
                    f+=fRatio;
                }
                break;
            case 2: //YANDEX
                k = 650;
                sRes = "http://static-maps.yandex.ru/1.x/?lang=en-US&l=map&size=" + String.valueOf(k) + ",450";
                m = m_point_start; //получение номера первого маркера
                for (i = m_point_start; i < m_point_start + m_point; i++) {
                    int  nPointIndex = (int) f;
                    if (nPointIndex < iPointMax) {
                        aiIndex[m] = nPointIndex; iIndex_max = m+1;
                        String sPointGPS = String.valueOf((iPage+1) * 1000 + nPointIndex);
                        fLatitude = sharedPref.getFloat("LATITUDE_POINT"+sPointGPS, 0);
                        fLongitude = sharedPref.getFloat("LONGITUDE_POINT"+sPointGPS, 0);
                        if (nMarkers>0)
                            sRes += "~";
                        else
                            sRes += "&pt=";
                        // Yandex takes longitude first; markers after the first get their marker
                        // number appended to the style name.
                        sRes += String.valueOf(fLongitude) + "," + String.valueOf(fLatitude) + ",pm2dgm";
                        if (m>0)
                            sRes += String.valueOf(m);

                        nMarkers++;
                        m++; if (m >= iMarkerGPS_max) m=iMarkerGPS_max-1;
                    }
                    else {
                        bDone=true;
                        Log.i(TAG, "m_nPointMax " + String.valueOf(nPointIndex));
                    }
                    f+=fRatio;
                }
                break;
            default: //GOOGLE
            {
                k = 640;
                sRes = "http://maps.googleapis.com/maps/api/staticmap?size=" + String.valueOf(k) + "x" + String.valueOf(k) + "&scale=2&format=jpg";
                m = m_point_start; //получение номера первого маркера
                for (i = m_point_start; i < m_point_start + m_point; i++) {
                    int  nPointIndex = (int) f;
                    if (nPointIndex < iPointMax) {
                        aiIndex[m] = nPointIndex; iIndex_max = m+1;
                        String sPointGPS = String.valueOf((iPage+1) * 1000 + nPointIndex);
                        fLatitude = sharedPref.getFloat("LATITUDE_POINT"+sPointGPS, 0);
                        fLongitude = sharedPref.getFloat("LONGITUDE_POINT"+sPointGPS, 0);

                        // Uses m before it is incremented, so each marker's label matches its
                        // aiIndex slot.
                        sRes += "&markers=color:green|label:" + asMarkerGPS[m]+"|";
                        sRes += String.valueOf(fLatitude) + "," + String.valueOf(fLongitude);

                        m++; if (m >= iMarkerGPS_max) m=iMarkerGPS_max-1;
                    }
                    else {
                        bDone=true;
                        Log.i(TAG, "m_nPointMax " + String.valueOf(nPointIndex));
                    }
                    f+=fRatio;
                }
                sRes += "&path=color:0xff0000ff|weight:2|enc:";

                // The line follows every stored point from the first sample to the end of the
                // sampled range, not just the markers: with fRatio 4, start 0 and count 3 it
                // encodes points 0 to 11.
                float ftStart = m_point_start * fRatio;
                float ftFinis = (m_point_start + m_point) * fRatio;
                for (i = (int) ftStart; i < (int) ftFinis; i++) {
                    if (i < iPointMax) {
                        String sPointGPS = String.valueOf((iPage + 1) * 1000 + i);
                        fLatitude = sharedPref.getFloat("LATITUDE_POINT" + sPointGPS, 0);
                        fLongitude = sharedPref.getFloat("LONGITUDE_POINT" + sPointGPS, 0);
                        gpCollection.add(new GeoPoint(fLatitude, fLongitude));
                    }
                }
                sRes += (mPolylineEncoder.encode(gpCollection, 10));
                break;
            }
        }

        switch (iProvider) {
            case 1: //OSM - определяем масштабирование
                Location loc1=new Location(""); Location loc2=new Location("");
                loc1.setLatitude(m_latt_latt_min); loc1.setLongitude(m_latt_long_min);
                loc2.setLatitude(m_latt_latt_max); loc2.setLongitude(m_latt_long_max);
                // Zoom drops by one per doubling of the box diagonal in km: 10 km gives floor(log2
                // 10) = 3 and zoom 12. A diagonal under 2 km, including 0 where the log is
                // negative infinity, clamps to 0 and gives zoom 15; a level of 15 or more gives
                // zoom 5.
                float d = loc1.distanceTo(loc2) / 1000F; //m to km
                int zlevel = (int) (Math.log( d ) / Math.log( 2 ));
                if (zlevel<0) zlevel=0;
                if (zlevel < 15)
                    k = 15 - zlevel;
                else
                    k = 5;
                // The map is centred on the midpoint of the markers' bounding box.
                sRes += "&center=" +
                        String.valueOf((m_latt_latt_max + m_latt_latt_min)/2) + "," +
                        String.valueOf((m_latt_long_max + m_latt_long_min)/2) + "&zoom=" + String.valueOf(k);
                break;
            case 2: //YANDEX - nothing to do
                break;
        }
        return sRes;
    }

    /**
     * Splits the page route into consecutive URLs, each grown one marker at a time until the next
     * one would reach 2000 characters or the points run out.
     */
    private void GetGoogleArrayPath() {
        String sGoogle,sGoogle2;
        List<String> gStringList = new ArrayList<>();
        int nPointCount, nPointStart;
        int m_point = 2;
        int m_point_start=0;

        bDone = false;
        while (!bDone)
        {   nPointStart = m_point_start;
            nPointCount = m_point;
            sGoogle = GetGoogleString(nPointStart, nPointCount);
            nPointCount++;
            // On exit sGoogle2 is the URL built just before the last one and holds nPointCount-2
            // markers; exiting at nPointCount 7 keeps 5 markers.
            do {
                sGoogle2 = sGoogle;
                sGoogle = GetGoogleString(nPointStart, nPointCount);
                nPointCount++;
            } while (sGoogle.length() < 2000 && !bDone);
            gStringList.add(sGoogle2);
            // Advancing by nPointCount-3 makes the next URL start at the saved one's last marker:
            // 5 markers from s end at s+4, and the next URL begins at s+4, so the route stays
            // continuous across images.
            m_point_start = m_point_start + nPointCount-3;
        }
        mUrlFilePath = new CUrlFile();
        mUrlFilePath.asUrl = new String[gStringList.size()];
        mUrlFilePath.asFile = new String[gStringList.size()];
        for (int i=0; i<gStringList.size(); i++) {
            mUrlFilePath.asUrl[i] = gStringList.get(i);
            // Page 0, third chunk gives map_path1002.jpg.
            String sFileNumber = String.valueOf((iPage+1) *1000 + i);
            mUrlFilePath.asFile[i] = "map_path" + sFileNumber + ".jpg";
            Log.i(TAG, "GOOGLE PATH " + mUrlFilePath.asUrl[i]);
            Log.i(TAG, "FILE PATH " + mUrlFilePath.asFile[i]);
        }
        // Each call writes the slots from its own start onward, so aiIndex now covers the markers
        // of all chunks.
        for (int i=0; i<iIndex_max; i++)
            Log.i(TAG, "index[i] " + String.valueOf(aiIndex[i]));
    }

    /**
     * Builds one close-up URL per selected marker, centred on its point; iPointSize is used only
     * as the Google scale.
     */
    private void GetGoogleArrayPoint(final int iPointSize) {
        String sGoogle;
        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        float fRatio = 1.f;
        // Spreads the image budget over the markers: 26 markers and 6 files give fRatio 25/5 = 5,
        // picking markers 0, 5, 10, 15, 20, 25. With more files than markers, one image per marker
        // is made. When iFilePoint_max is 1 or less, fRatio stays 1 and point_max becomes
        // iFilePoint_max, so 1 gives only marker 0.
        if (iFilePoint_max>1)
            fRatio = (float)(iIndex_max-1)/(iFilePoint_max-1); //откуда берем точки
        int point_max=iIndex_max;
        if (fRatio<1.f) {
            fRatio=1.f; //сколько точек
        } else {
            point_max=iFilePoint_max;
        }
        CreateArrayUrlFilePoint(point_max);
        float i=0.f;
        Log.i(TAG, "index_max="+String.valueOf(iIndex_max));
        for (int n=0; n<point_max; n++) {
            int m = (int) i;
            // Skipped slots stay null in both arrays.
            if (m<iIndex_max) {
                String sPointGPS = String.valueOf((iPage + 1) * 1000 + aiIndex[m]);
                float fLatitude = sharedPref.getFloat("LATITUDE_POINT" + sPointGPS, 0);
                float fLongitude = sharedPref.getFloat("LONGITUDE_POINT" + sPointGPS, 0);
                // A missing accuracy key reads as 0.
                float fAccuracy = sharedPref.getFloat("ACCURACY_MIN_POINT" + sPointGPS, 0);
                int iSize;
                switch (iProvider) {
                    case 1:
                        iSize = 1280;
                        sGoogle = "http://staticmap.openstreetmap.de/staticmap.php?size=" + String.valueOf(iSize) + "x" + String.valueOf(iSize);
                        sGoogle += "&center=" + String.valueOf(fLatitude) + "," + String.valueOf(fLongitude) + "&zoom=16"
                                       + "&markers=" + String.valueOf(fLatitude) + ","
                                       + String.valueOf(fLongitude);
                        break;
                    case 2:
                        iSize = 650;
                        sGoogle = "http://static-maps.yandex.ru/1.x/?lang=en-US&l=map&size=" + String.valueOf(iSize) + ",450&z=17";
                        sGoogle += "&pt=" + String.valueOf(fLongitude) + "," + String.valueOf(fLatitude) + ",pm2dgm";
                        // Same numbered style as in the route image, so a close-up matches its
                        // marker there.
                        if (m>0)
                            sGoogle += String.valueOf(m);
                        break;
                    default:
                        iSize = 640;
                        sGoogle = "http://maps.googleapis.com/maps/api/staticmap?size=" + String.valueOf(iSize) + "x" + String.valueOf(iSize) + "&scale=" + String.valueOf(iPointSize) + "&format=jpg";
                        sGoogle += "&center=" + String.valueOf(fLatitude) + "," + String.valueOf(fLongitude) + "&zoom=15"
                                       + "&markers=color:green|label:" + asMarkerGPS[m] + "|"
                                       + String.valueOf(fLatitude) + "," + String.valueOf(fLongitude)
                                       + "&path=color:0xff0000ff|weight:1|enc:";
                        // The path part is the encoder's circle around the point, sized from the
                        // stored accuracy truncated to int.
                        sGoogle += mPolylineEncoder.drawCircle(new GeoPoint(fLatitude, fLongitude), (int) fAccuracy);
                        break;
                }
                mUrlFilePoint.asUrl[n] = sGoogle;
                // The file number is the image slot, not the marker: page 0, slot 0 gives
                // map_point1000.jpg.
                String sFileNumber = String.valueOf((iPage + 1) * 1000 + n);
                mUrlFilePoint.asFile[n] = "map_point" + sFileNumber + ".jpg";
                Log.i(TAG, "GOOGLE POINT " + mUrlFilePoint.asUrl[n]);
                Log.i(TAG, "FILE POINT " + mUrlFilePoint.asFile[n]);
            }
            else
                Log.i(TAG, "over index_max " + String.valueOf(m));
            i+=fRatio;
        }
    }

    /**
     * Sizes both arrays of the point result to the number of images planned.
     */
    private void CreateArrayUrlFilePoint(int iArrayMax) {
        mUrlFilePoint = new CUrlFile();
        mUrlFilePoint.asUrl = new String[iArrayMax];
        mUrlFilePoint.asFile = new String[iArrayMax];
    }

    private final Context context; //контекст пользователя
    /**
     * Recreated on every FillGoogleStringList call.
     */
    private PolylineEncoder mPolylineEncoder;

    private String[] asMarkerGPS;
    /**
     * Number of marker labels; it caps the markers per route image and sizes aiIndex.
     */
    private int iMarkerGPS_max;

    private int iPage, iPointMax; //страница, число GPS-точек на странице
    private int iFilePoint_max; //число файлов GPS-точек
    /**
     * Results read elsewhere in the package; null means that kind of image was not requested or
     * could not be built.
     */
    CUrlFile mUrlFilePath, mUrlFilePoint; //массив точек

    private int[] aiIndex; //массив индексов точек для прорисовки
    /**
     * Count of filled aiIndex slots, set to the last marker number plus one.
     */
    private int iIndex_max; //массив индексов точек

    /**
     * 1 selects OpenStreetMap, 2 Yandex, and any other value Google.
     */
    private int iProvider = 0;

    /**
     * Set by GetGoogleString when sampling passes the page's last point; reset only by
     * GetGoogleArrayPath.
     */
    private boolean bDone;

    private static final String TAG = "PREPARE_DOWNLOAD";
}
