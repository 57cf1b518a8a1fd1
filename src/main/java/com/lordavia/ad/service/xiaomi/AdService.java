/*
 * Implements AdPlatform by starting AdSdk with the application and API key, first turning on its
 * debug and mock modes when debug is set; prestrain is always reported as false.
 */
package com.lordavia.ad.service.xiaomi;

import android.app.Application;

import com.lordavia.common.ad.AdPlatform;
import com.xiaomi.ad.AdSdk;

public class AdService  implements AdPlatform {

    public static final boolean IsPrestrain = false;

    @Override
    public void initService(Application application,String apiKey,Boolean debug) {
        // debug is unboxed here, so it must not be null.
        if (debug){
            AdSdk.setDebugOn();
            AdSdk.setMockOn();
        }
        AdSdk.initialize(application,apiKey);

    }

    @Override
    public boolean isPrestrain() {
        return IsPrestrain;
    }

}
