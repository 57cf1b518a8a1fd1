package com.lordavia.core;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the ad-supported application: keeps the application instance for the core classes that
 * read the app's assets (ChannelConfig), and whether ads are enabled for this channel. It follows
 * the app's activities: when the app comes back after all its screens were stopped, it starts the
 * splash screen's resume launch (the action its manifest entry answers), unless the screen coming
 * back is the splash itself.
 */
public class AdBaseApplication extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String ACTION_RESUME_SPLASH_SHOW = "MVT_ACTION_RESUME_SPLASH_SHOW";
    private static AdBaseApplication instance;
    private boolean adsEnabled = true;
    private int startedActivities;
    private boolean leftApp;
    private boolean resumeSplashPending;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        registerActivityLifecycleCallbacks(this);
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
     * Called each time the splash screen starts: a splash that is coming back needs no resume
     * launch.
     */
    public void onSplashStarted() {
        resumeSplashPending = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (startedActivities++ == 0 && leftApp) {
            resumeSplashPending = true;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (resumeSplashPending) {
            resumeSplashPending = false;
            activity.startActivity(new Intent(ACTION_RESUME_SPLASH_SHOW).setPackage(getPackageName()));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--startedActivities == 0 && !activity.isChangingConfigurations()) {
            leftApp = true;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
