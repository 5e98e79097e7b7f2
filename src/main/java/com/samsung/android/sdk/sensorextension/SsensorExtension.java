/*
 * Decides which extension features the device offers and prepares the UV native code before
 * SsensorManager is built. initialize() checks the context and the vendor, then probes the
 * platform SensorManager once for the UV raw type and the two heart-rate raw types. It stores what
 * it finds in flags, which isFeatureEnabled() reads by feature type 1 to 3. When the UV sensor is
 * present, it copies two bundled libraries from the class's resources into the app cache
 * directory, loads them with System.load, and records in a static flag whether the second one
 * linked. initialize() must succeed before isFeatureEnabled() is called, and SsensorManager's
 * constructor depends on both.
 */
package com.samsung.android.sdk.sensorextension;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import com.samsung.android.sdk.SsdkInterface;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.SsdkVendorCheck;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SsensorExtension implements SsdkInterface {

    public final static int TYPE_ULTRA_VIOLET = 1;

    /**
     * Upper bound of the valid feature types; with TYPE_ULTRA_VIOLET (1) as the lower bound,
     * isFeatureEnabled() and SsensorManager accept only 1 to 3.
     */
    static final int MAX_FEATURE_TYPE = 3;
    private static final String TAG = "SensorExtension";

    private static final String VENDOR_MAXIM = "Maxim";

    private static final int VERSION_CODE = 11;
    private static final String VERSION_NAME = VersionNames.VERSION_1_1_6;
    /**
     * Feature ids 2 and 3, which isFeatureEnabled() maps to hrmSupported and hrmRawSupported.
     */
    private static final int TYPE_HRM = 2;
    private static final int TYPE_HRM_RAW = 3;

    private SensorManager sensorManager;
    private Context context;

    private boolean initialized = false;
    /**
     * Set once probing finishes, so later probeSensors() calls return early and detection runs
     * once per instance.
     */
    private boolean sensorsProbed = false;
    private boolean uvSensorPresent = false;
    private boolean hrmSupported = false;
    private boolean hrmRawSupported = false;
    private boolean maximVendor = false;

    private boolean sensorDataReady = false;

    /**
     * Static, so every instance shares these values: the paths and jniLoaded reflect the latest
     * initialize() that found a UV sensor and a cache directory.
     */
    private static String uvAppCachePath = "";
    private static String uvJniPath = "";
    private static boolean jniLoaded = false;

    /**
     * Asks for the default sensor of each of the three raw types, and a null answer leaves that
     * type's flag false. It throws NullPointerException when context or sensorManager is unset;
     * initialize() catches this, and sensorsProbed then stays false.
     */
    private void probeSensors() throws NullPointerException {
        if (null == context || null == sensorManager) {
            throw new NullPointerException(TAG + " : Context is null.");
        }

        if (sensorsProbed) {
            return;
        }

        Sensor sensor = sensorManager.getDefaultSensor(Ssensor.TYPE_UV_RAW);

        if (sensor != null) {
            uvSensorPresent = true;

            // The vendor match ignores case and accepts a substring, so any vendor string that
            // contains the constant in any case sets maximVendor.
            if (sensor.getVendor().toLowerCase().contains(VENDOR_MAXIM.toLowerCase())) {
                maximVendor = true;
            }
        }

        Sensor hrm = sensorManager.getDefaultSensor(Ssensor.TYPE_HRM_IR_RAW);
        Sensor hrmRaw = sensorManager.getDefaultSensor(Ssensor.TYPE_HRM_RED_RAW);

        if (hrm != null) {
            hrmSupported = true;
        }

        if (hrmRaw != null) {
            hrmRawSupported = true;
        }

        sensorsProbed = true;
    }

    boolean isInitialized() {
        return initialized;
    }

    public boolean getJNIloaded() {
        return jniLoaded;
    }

    public String getUvAppCachePath() {
        return uvAppCachePath;
    }

    @Override
    public int getVersionCode() {
        return VERSION_CODE;
    }

    @Override
    public String getVersionName() {
        return VERSION_NAME;
    }

    @Override
    public void initialize(Context context) throws SsdkUnsupportedException {
        // A second call on an instance that initialized successfully throws. After a failure that
        // reset initialized to false, the method may be called again.
        if (initialized) {
            throw new IllegalStateException(TAG + " : Already initialized.");
        }

        if (null == context) {
            throw new IllegalArgumentException(TAG + " : Context is null.");
        }
        try {
            // A context that cannot supply the service is reported to the caller as an invalid
            // argument.
            sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        }
        catch(IllegalStateException e) {
            throw new IllegalArgumentException(TAG +" : passed context is Invalid.");
        }

        if (!SsdkVendorCheck.isSamsungDevice()) {
            throw new SsdkUnsupportedException(Build.BRAND + " is not supported.", 0);
        }

        if (this.getVersionCode() < 11){
            throw new SsdkUnsupportedException("This device is not supported.", 1);
        }


        initialized = false;
        this.context = context;

        try {
            probeSensors();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // If probing threw, initialized stays false here, and the isFeatureEnabled() call below
        // throws IllegalStateException.
        if (sensorsProbed == true) {
            initialized = true;
        }

        // initialized must already be true at this point, because isFeatureEnabled() refuses to
        // run otherwise. When none of the three features is present, the flag is reset and
        // SsdkUnsupportedException is thrown with code 1.
        if (!isFeatureEnabled(SsensorExtension.TYPE_ULTRA_VIOLET) && !isFeatureEnabled(TYPE_HRM) && !isFeatureEnabled(TYPE_HRM_RAW)) {

            initialized = false;
            throw new SsdkUnsupportedException(TAG+" : This Device is not supported.", 1);
        } else {
            initialized = true;
        }

        if (isFeatureEnabled(SsensorExtension.TYPE_ULTRA_VIOLET)) {

            // resource paths of the bundled native libraries
            String uvSoPath;
            String uvJniSoPath;

             // Picks the 64-bit resource names when either ABI string contains "64"; for example,
             // an ABI of "arm64-v8a" selects libuv64.a and libMxmUVSensor-jni64.a.
             if ((!Build.CPU_ABI.contains("64"))
                     && (!Build.CPU_ABI2.contains("64"))) {
                 uvSoPath = "/native-lib/libuv.a";
                 uvJniSoPath = "/native-lib/libMxmUVSensor-jni.a";
            } else {
                uvSoPath = "/native-lib/libuv64.a";
                uvJniSoPath = "/native-lib/libMxmUVSensor-jni64.a";
            }


            // getCacheDir() may return null. In that case nothing is extracted or loaded, and
            // jniLoaded keeps its previous value.
            File appCache = this.context.getCacheDir();

            if (appCache != null) {
                String path = appCache.getAbsolutePath();

                // The cache file names are the same for both ABIs, so a file already present from
                // an earlier run is reused rather than extracted again.
                uvAppCachePath = path + "/libuv.so";
                uvJniPath = path + "/libMxmUVSensor-jni.so";

                File uvAppSo = new File(uvAppCachePath);
                if (!uvAppSo.exists()) {
                    try {
                        ResourceExtractor.copyResource(uvSoPath, uvAppCachePath);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the first library cannot be copied, neither library is loaded, yet
                        // initialize() still returns normally with initialized true.
                        return;
                    }
                }
                // The first library is loaded before the second one. An UnsatisfiedLinkError here
                // is not caught and propagates out of initialize().
                System.load(uvAppCachePath);

                File uvJni = new File(uvJniPath);
                if (!uvJni.exists()) {
                    try {
                        ResourceExtractor.copyResource(uvJniSoPath, uvJniPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Only the outcome of the second load decides jniLoaded; a link failure is logged
                // and recorded as false.
                try {
                    System.load(uvJniPath);
                    jniLoaded = true;
                } catch (UnsatisfiedLinkError ule) {
                    ule.printStackTrace();
                    jniLoaded = false;
                }
            }
        }
    }

    @Override
    public boolean isFeatureEnabled(int type) {
        boolean result = false;

        if (!initialized) {
            throw new IllegalStateException(TAG + " : initialize() should be called.");
        }

        if(null == context) {
            throw new IllegalStateException(TAG +" : initialize() is not called.");
        }

        if (type < TYPE_ULTRA_VIOLET || type > MAX_FEATURE_TYPE) {
            throw new IllegalArgumentException(TAG + " : Type value is wrong.");
        }

        switch (type) {
            case TYPE_ULTRA_VIOLET:
                result = uvSensorPresent;
                break;

            case TYPE_HRM:
                result = hrmSupported;
                break;

            case TYPE_HRM_RAW:
                result = hrmRawSupported;
                break;
            default:
                break;
        }
        return result;
    }

    private static class ResourceExtractor {
        /**
         * Streams the class-path resource in 1024-byte chunks into to + ".tmp", then renames that
         * file to the target. A missing resource raises FileNotFoundException before any file is
         * created. Both streams are closed in the finally block even if a write fails, but the
         * ".tmp" file is then left behind. A failed rename raises IOException.
         */
        public static void copyResource(String resourceFrom, String to) throws IOException {
            byte[] buffer = new byte[1024];
            int read;
            InputStream fileStream = ResourceExtractor.class.getResourceAsStream(resourceFrom);
            if (fileStream == null) {
                throw new FileNotFoundException(TAG + " : not found in Java libs.");
            }
            OutputStream appDirSo = new FileOutputStream(to + ".tmp");
            try {
                while ((read = fileStream.read(buffer)) != -1) {
                    appDirSo.write(buffer, 0, read);
                }
            } finally {
                appDirSo.close();
                fileStream.close();
            }
            // only a complete copy takes the library's name
            if (!new File(to + ".tmp").renameTo(new File(to))) {
                throw new IOException(TAG + " : " + to + " not written.");
            }

        }
    }

    /**
     * Version name strings; VERSION_NAME uses VERSION_1_1_6.
     */
    private static class VersionNames {
        public static final String VERSION_1_0_0 = "1.0.0";
        public static final String VERSION_1_0_2 = "1.0.2";
        public static final String VERSION_1_0_3 = "1.0.3";
        public static final String VERSION_1_0_4 = "1.0.4";
        public static final String VERSION_1_1_0 = "1.1.0";
        public static final String VERSION_1_1_1 = "1.1.1";
        public static final String VERSION_1_1_2 = "1.1.2";
        public static final String VERSION_1_1_3 = "1.1.3";
        public static final String VERSION_1_1_4 = "1.1.4";
        public static final String VERSION_1_1_5 = "1.1.5";
        public static final String VERSION_1_1_6 = "1.1.6";
    }

    private static class SensorTypeIds {
        public static final int TYPE_ID_1 = 1;
        public static final int TYPE_ID_2 = 2;
        public static final int TYPE_ID_3 = 3;
        public static final int TYPE_ID_4 = 4;
        public static final int TYPE_ID_5 = 5;
        public static final int TYPE_ID_6 = 6;
        public static final int TYPE_ID_7 = 7;
        public static final int TYPE_ID_8 = 8;
        public static final int TYPE_ID_9 = 9;
        public static final int TYPE_ID_10 = 10;
        public static final int TYPE_ID_11 = 11;
    }
}
