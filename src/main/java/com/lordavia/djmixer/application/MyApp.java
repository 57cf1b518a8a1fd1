/*
 * Application subclass that sets up the app at startup: it binds a main-thread handler and stores
 * the application context in static fields, then configures the channel and initializes ads.
 * Static helpers let other code reach that shared state, and they depend on onCreate having run
 * first.
 */
package com.lordavia.djmixer.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdProviderImpl;
import com.lordavia.core.AdBaseApplication;
import com.lordavia.core.config.ChannelConfig;
import com.lordavia.djmixer.AppConstants;
import com.lordavia.djmixer.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用主入口
 */
public class MyApp extends AdBaseApplication {

    //渠道号
    private static final String FLAVORS_NAME = "tencent";
    /**
     * Shared pool of four threads, created when the class loads and never shut down here.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(4);
    private static Context appContext;
    private static Handler mainHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        // Created inside onCreate, so the handler binds to the main thread's looper;
        // runOnMainThread relies on this.
        mainHandler = new Handler();
        appContext = this;
        initConfig();
    }

    private void initConfig() {//初始化
        // Must run before any getInstance call below, since those read the state it sets.
        ChannelConfig.init(FLAVORS_NAME);
        // Ads are turned off only when both the normal and test ad flags are false.
        if (!ChannelConfig.getInstance().isAdEnabled() && !ChannelConfig.getInstance().isAdTestEnabled()) {
            setAdsEnabled(false);
        }
        String channelName = ChannelConfig.getInstance().getChannelName();
        ChannelConfig.getInstance().getChannelId();
        // 初始化广告
        AdManager.init(this, "config.json", channelName, new AdProviderImpl());
    }

    private String getAppName() {
        return getString(R.string.app_name);
    }

    public static boolean isGoogleFree() {
        return "google_free".equals(FLAVORS_NAME);
    }

    public static boolean isGooglePro() {
        return "google_pro".equals(FLAVORS_NAME);
    }

    public static boolean isOppo() {
        return "oppo".equals(FLAVORS_NAME);
    }

    public static boolean isHuaweiDomestic() {
        return "huawei_domestic".equals(FLAVORS_NAME);
    }

    public static boolean isHuaweiIntl() {
        return "huawei_intl".equals(FLAVORS_NAME);
    }

    public static boolean isGdtUnion() {
        return "gdtunion".equals(FLAVORS_NAME);
    }

    public static boolean isXiaomi() {
        return "xiaomi".equals(FLAVORS_NAME);
    }

    public static boolean isVivo() {
        return "vivo".equals(FLAVORS_NAME);
    }

    public static boolean isThirdMarketPro() {
        return "thirdMarketPro".equals(FLAVORS_NAME);
    }

    public static boolean isSamsung() {
        return "samsung".equals(FLAVORS_NAME);
    }

    public static boolean isAdHub() {
        return "adHub".equals(FLAVORS_NAME);
    }

    /**
     * FLAVORS_NAME is a constant, so each channel check has a fixed result; with the current value
     * this returns true.
     */
    public static boolean isNotGoogleChannel() {
        return !isGoogleFree() && !isGooglePro();
    }


    public static Context getAppContext() {
        return appContext;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Throws NullPointerException if called before onCreate has assigned mainHandler.
     */
    public static void runOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /**
     * Reads the preference through appContext, so it needs onCreate to have run; an unset purchase
     * flag defaults to false, which keeps ads shown.
     */
    public static boolean shouldShowAds() {
        SharedPreferences sharedPreferences = getAppContext().getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
        return !"com.example.xiaomi.djmixerplayer".equals("com.example.djmixerplayer.pro")
                && !sharedPreferences.getBoolean("KEY_IS_BUY_REMOVE_AD", false);
    }
}
