/*
 * Loads the ad configuration once, in init, and answers the ad classes' lookups from it. init
 * replaces the shared instance, reads and parses the asset, fills the placement strategies and
 * initialises the platforms, then marks the config loaded and broadcasts ACTION_CONFIG_LOADED.
 * Afterwards SplashAd and AdBanner ask it for their platform's provider or view, and it hands back
 * null for any platform that is not in the enabled map. Native ad providers are created lazily and
 * kept per platform.
 */
package com.lordavia.ad;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.ad.AdLog;
import com.lordavia.common.ad.AdPlatform;
import com.lordavia.common.ad.BannerAdConfig;
import com.lordavia.common.ad.BaseBannerAdView;
import com.lordavia.common.ad.NativeAdProvider;
import com.lordavia.common.ad.SplashAdProvider;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Holds the ad configuration read from the app's assets: per placement whether it shows, its
 * platform and ad unit id; per platform its app key and debug flag. Each enabled platform is
 * initialised once the file is read.
 */
public class AdManager {

    /**
     * Broadcast only after the whole file has parsed, so a receiver can read strategies right
     * away.
     */
    public static final String ACTION_CONFIG_LOADED = "com.lordavia.ad.action.configuration.load";
    private static final String TAG = "AdManager";

    /**
     * Placeholder before init: with no platforms, every isPlatformEnabled check is false, so each
     * create and get method returns null and isConfigLoaded is false.
     */
    private static AdManager instance = new AdManager(null, null);

    private final Application application;
    private final AdProviderImpl provider;
    /**
     * Keyed by placement name as it appears under "placements".
     */
    private final Map<String, AdStrategy> strategies = new HashMap<>();
    /**
     * Holds only platforms that were enabled, known to the provider and already initialised.
     */
    private final Map<String, AdPlatform> platforms = new HashMap<>();
    /**
     * Cache filled by getNativeAdProvider; a null from the provider is stored too, so the next
     * call tries again.
     */
    private final Map<String, NativeAdProvider> nativeProviders = new HashMap<>();
    private boolean configLoaded = false;

    private AdManager(Application application, AdProviderImpl provider) {
        this.application = application;
        this.provider = provider;
    }

    public static AdManager getInstance() {
        return instance;
    }

    /**
     * Reads assets/configFile and initialises every enabled platform. When the file cannot be
     * read, the config stays unloaded and no ad is shown.
     */
    public static void init(Application application, String configFile, String channel, AdProviderImpl provider) {
        // The instance is swapped before parsing, so after a failed load callers see this fresh
        // manager with configLoaded false; entries put before the exception stay in the maps.
        AdManager manager = new AdManager(application, provider);
        instance = manager;
        AdLog.info(TAG, "init channel:" + channel);
        try {
            manager.load(new JSONObject(readAsset(application, configFile)));
        } catch (IOException | JSONException e) {
            AdLog.info(TAG, "ad config not read: " + e);
            return;
        }
        manager.configLoaded = true;
        // setPackage limits delivery to receivers in this app.
        application.sendBroadcast(new Intent(ACTION_CONFIG_LOADED).setPackage(application.getPackageName()));
    }

    /**
     * Reads the whole asset into memory in 4096-byte chunks and decodes it as UTF-8; the finally
     * block closes the stream even when a read throws.
     */
    private static String readAsset(Context context, String name) throws IOException {
        InputStream in = context.getAssets().open(name);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Placements are read before platforms, so a JSONException from a non-object value stops the
     * load and leaves the platforms after it uninitialised.
     */
    private void load(JSONObject config) throws JSONException {
        JSONObject placements = config.optJSONObject("placements");
        if (placements != null) {
            Iterator<String> names = placements.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject p = placements.getJSONObject(name);
                // Missing keys give defaults: show false, platform and unitId the empty string,
                // which matches no enabled platform.
                strategies.put(name, new AdStrategy(p.optBoolean("show"), p.optString("platform"), p.optString("unitId")));
            }
        }
        JSONObject platformConfigs = config.optJSONObject("platforms");
        if (platformConfigs != null) {
            Iterator<String> names = platformConfigs.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONObject p = platformConfigs.getJSONObject(name);
                // A platform is created only when "enabled" is true and the provider knows its
                // name; it is initialised before being stored, so the map never holds an
                // uninitialised one.
                AdPlatform platform = p.optBoolean("enabled") ? provider.createPlatform(name) : null;
                if (platform != null) {
                    platform.initService(application, p.optString("appKey"), p.optBoolean("debug"));
                    platforms.put(name, platform);
                }
            }
        }
    }

    public boolean isConfigLoaded() {
        return configLoaded;
    }

    /**
     * The strategy of a placement, or null when the configuration has none.
     */
    public AdStrategy getStrategy(String placement) {
        return strategies.get(placement);
    }

    public boolean isPlatformEnabled(String platform) {
        return platforms.containsKey(platform);
    }

    /**
     * The initialised platform, or null when it is not enabled.
     */
    public AdPlatform getPlatform(String platform) {
        return platforms.get(platform);
    }

    /**
     * One native ad provider per enabled platform, shared so that its cached ad views are reused.
     */
    public NativeAdProvider getNativeAdProvider(String platform) {
        // Checked first so that no provider is created or cached for a platform that is off.
        if (!isPlatformEnabled(platform)) {
            return null;
        }
        NativeAdProvider nativeProvider = nativeProviders.get(platform);
        if (nativeProvider == null) {
            nativeProvider = provider.createNativeAd(platform, application);
            nativeProviders.put(platform, nativeProvider);
        }
        return nativeProvider;
    }

    SplashAdProvider createSplashAdProvider(String platform, Context context, String adUnitId) {
        return isPlatformEnabled(platform) ? provider.createSplashAd(platform, context, adUnitId) : null;
    }

    /**
     * Every banner is requested at BannerAdConfig.AdSize.BANNER.
     */
    BaseBannerAdView createBannerView(String platform, Context context, String adUnitId) {
        return isPlatformEnabled(platform)
                ? provider.createBannerView(platform, context, BannerAdConfig.AdSize.BANNER, adUnitId) : null;
    }
}
