/*
 * Maps a platform name to that platform's ad classes. Each method returns an object only for
 * PLATFORM_XIAOMI and null for any other name, and AdManager treats that null as "platform off".
 * AdManager calls createPlatform while loading the config and the others only for platforms it
 * holds as enabled.
 */
package com.lordavia.ad;

import android.content.Context;

import com.lordavia.ad.service.xiaomi.AdService;
import com.lordavia.ad.service.xiaomi.BannerAdView;
import com.lordavia.ad.service.xiaomi.InterstitialAdService;
import com.lordavia.ad.service.xiaomi.NativeAdService;
import com.lordavia.ad.service.xiaomi.SplashAdService;
import com.lordavia.common.ad.AdPlatform;
import com.lordavia.common.ad.BannerAdConfig;
import com.lordavia.common.ad.BaseBannerAdView;
import com.lordavia.common.ad.InterstitialAdProvider;
import com.lordavia.common.ad.NativeAdProvider;
import com.lordavia.common.ad.SplashAdProvider;

/**
 * Creates the ad classes of each platform this app ships with. Unknown platforms get null.
 */
public class AdProviderImpl {

    public static final String PLATFORM_XIAOMI = "xiaomi";

    public AdPlatform createPlatform(String platform) {
        // The constant is on the left of equals, so a null or empty platform name returns null
        // instead of throwing.
        if (PLATFORM_XIAOMI.equals(platform)) {
            return new AdService();
        }
        return null;
    }

    public SplashAdProvider createSplashAd(String platform, Context context, String adUnitId) {
        if (PLATFORM_XIAOMI.equals(platform)) {
            return new SplashAdService(context, adUnitId);
        }
        return null;
    }

    public BaseBannerAdView createBannerView(String platform, Context context, BannerAdConfig.AdSize adSize, String adUnitId) {
        if (PLATFORM_XIAOMI.equals(platform)) {
            // The size comes from AdManager, which always passes BANNER.
            return new BannerAdView(context, adSize, adUnitId);
        }
        return null;
    }

    public InterstitialAdProvider createInterstitialAd(String platform, Context context, String adUnitId) {
        if (PLATFORM_XIAOMI.equals(platform)) {
            return new InterstitialAdService(context, adUnitId);
        }
        return null;
    }

    /**
     * AdManager calls this at most once per enabled platform while the result is non-null, and
     * shares the returned provider.
     */
    public NativeAdProvider createNativeAd(String platform, Context context) {
        if (PLATFORM_XIAOMI.equals(platform)) {
            return new NativeAdService(true, context);
        }
        return null;
    }
}
