package com.lordavia.core;

import android.app.Application;

/**
 * Base of the ad-supported application: keeps the application instance for the core classes that
 * read the app's assets (ChannelConfig), and whether ads are enabled for this channel.
 */
public class AdBaseApplication extends Application {
    private static AdBaseApplication instance;
    private boolean adsEnabled = true;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static AdBaseApplication getInstance() {
        return instance;
    }

    public void setAdsEnabled(boolean enabled) {
        adsEnabled = enabled;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    /**
     * Called each time the splash screen starts. Nothing to do in the base class.
     */
    public void onSplashStarted() {
    }
}
