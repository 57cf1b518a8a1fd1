// Stand-in for the xiaomi ad SDK, which cannot be had here: ad requests get no fill (an AdError) unless
// setMockOn() was called before initialize(); then each request answers one placeholder ad.
package com.xiaomi.ad;

import android.content.Context;
import android.util.Log;

public class AdSdk {

    private static boolean debugRequested;
    private static boolean mockRequested;
    private static boolean debug;
    private static boolean mock;
    private static boolean initialized;

    public static void setDebugOn() {
        debugRequested = true;
    }

    public static void setMockOn() {
        mockRequested = true;
    }

    /**
     * Applies the debug and mock switches set since the last initialize, then clears them.
     */
    public static void initialize(Context context, String appKey) {
        debug = debugRequested;
        mock = mockRequested;
        debugRequested = false;
        mockRequested = false;
        initialized = true;
        if (debug) {
            Log.d("AdSdk", "initialize appKey:" + appKey + " mock:" + mock);
        }
    }

    static boolean fills() {
        return initialized && mock;
    }
}
