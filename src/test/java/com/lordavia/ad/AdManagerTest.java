/*
 * Robolectric tests that run AdManager.init on asset files and check what it leaves behind: the
 * platform object built and initialised, the load broadcast, per-placement strategies and the
 * native provider cache. The later tests take strategies from AdManager.getInstance() and drive a
 * splash ad and a banner into a FrameLayout. Every callback is recorded as a string in events, and
 * the list is compared in order. Idling the main looper is what runs posted and delayed work, so
 * checks follow an idle call.
 */
package com.lordavia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lordavia.ad.entity.BaseAd;
import com.lordavia.ad.entity.InteractiveAd;
import com.lordavia.ad.service.xiaomi.AdService;
import com.lordavia.ad.service.xiaomi.BannerAdView;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.common.ad.AdPlatform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** AdManager reading assets/config.json, and the splash and banner placements it drives. */
@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /**
     * Robolectric's application, used as the Context for the receiver, init and views.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each callback appends a tag here. Assertions compare the whole list, so both the order and
     * the number of calls matter.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The receiver is registered before init, so a broadcast sent during init or posted to the
     * main looper is counted. idle() then runs whatever init posted.
     */
    private void initAndCountBroadcasts(String file, AdProviderImpl provider) {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add("broadcast");
            }
        }, new IntentFilter("com.lordavia.ad.action.configuration.load"));
        AdManager.init(app, file, "tencent", provider);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void initReadsConfigInitialisesXiaomiAndAnnounces() {
        // Lets the real factory build the platform and checks that it is an AdService. It wraps
        // the result so the key and debug flag passed to initService are recorded before being
        // forwarded.
        initAndCountBroadcasts("config.json", new AdProviderImpl() {
            @Override
            public AdPlatform createPlatform(String platform) {
                AdPlatform real = super.createPlatform(platform);
                assertTrue(real instanceof AdService);
                events.add("create:" + platform);
                return new AdPlatform() {
                    public void initService(Application a, String key, Boolean debug) {
                        events.add("init:" + key + ":" + debug);
                        real.initService(a, key, debug);
                    }
                    public boolean isPrestrain() {
                        return real.isPrestrain();
                    }
                };
            }
        });
        AdManager m = AdManager.getInstance();
        assertTrue(m.isConfigLoaded());
        // The order shows init builds the platform, initialises it with the config's key and debug
        // false, and only then announces the loaded config.
        assertEquals(Arrays.asList("create:xiaomi", "init:placeholder-app-key:false", "broadcast"), events);
        assertTrue(m.isPlatformEnabled("xiaomi"));
        assertFalse(m.isPlatformEnabled("tuia"));
        // A platform the config does not enable gets no platform object.
        assertNull(m.getPlatform("tuia"));
        AdStrategy splash = m.getStrategy("splash");
        assertTrue(splash.isShow());
        assertEquals("xiaomi", splash.getPlatform());
        assertEquals("placeholder-splash", splash.getUnitId());
        assertEquals("placeholder-native", m.getStrategy("float").getUnitId());
        // Each placement name maps to its own strategy, and an unknown name gives null rather than
        // a default.
        assertNull(m.getStrategy("unknown"));
        // one native provider per platform, so its cached views are reused by every screen
        assertSame(m.getNativeAdProvider("xiaomi"), m.getNativeAdProvider("xiaomi"));
        // No provider for a platform that was not enabled.
        assertNull(m.getNativeAdProvider("tuia"));
    }

    @Test
    public void unreadableConfigStaysUnloadedAndSilent() {
        // A missing file leaves the manager unloaded: no strategies, no enabled platform and no
        // broadcast. init does not throw.
        initAndCountBroadcasts("missing.json", new AdProviderImpl());
        assertFalse(AdManager.getInstance().isConfigLoaded());
        assertNull(AdManager.getInstance().getStrategy("splash"));
        assertFalse(AdManager.getInstance().isPlatformEnabled("xiaomi"));
        assertTrue(events.isEmpty());
    }

    /**
     * Logs "noAd" or "loaded:<platform>:<shown>". On load it attaches a listener that logs each
     * later ad event, so one list shows the whole sequence.
     */
    private SplashAd.Callback splashCallback() {
        return new SplashAd.Callback() {
            public void onNoAd() { events.add("noAd"); }
            public void onAdLoaded(BaseAd ad) {
                InteractiveAd ad2 = (InteractiveAd) ad;
                events.add("loaded:" + ad2.getPlatform() + ":" + ad.isShown());
                ad2.setAdListener(new InteractiveAd.AdListener() {
                    public void onAdClosed() { events.add("closed"); }
                    public void onAdClicked() { events.add("clicked"); }
                    public void onAdError(String error) { events.add("error"); }
                    public void onAdShown() { events.add("shown"); }
                    public void onAdSkipped() { events.add("skipped"); }
                });
            }
        };
    }

    @Test
    public void splashAdNoAdShownAndDismissalHeldWhilePaused() {
        FrameLayout container = new FrameLayout(app);
        AdStrategy strategy = AdManager.getInstance().getStrategy("splash");
        // Built directly with show true, a platform the config does not enable and unit "u", to
        // check the fall-back to onNoAd.
        SplashAd none = SplashAdFactory.create(new AdStrategy(true, "tuia", "u"));
        none.setCallback(splashCallback());
        none.show(container); // platform not enabled: told at once
        // The configured strategy, before this test initialises its platform's service, also ends
        // in onNoAd and leaves getAd() null.
        SplashAd noFill = SplashAdFactory.create(strategy);
        noFill.setCallback(splashCallback());
        noFill.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("noAd", "noAd"), events);
        assertNull(noFill.getAd());

        events.clear();
        // After this, the same strategy yields a loaded ad.
        AdManager.getInstance().getPlatform("xiaomi").initService(app, "key", true);
        SplashAd destroyed = SplashAdFactory.create(strategy);
        destroyed.setCallback(splashCallback());
        destroyed.show(new FrameLayout(app));
        // Destroyed right after show. Its callback must stay silent, since the list below holds
        // only the live splash's events.
        destroyed.destroy();
        SplashAd splash = SplashAdFactory.create(strategy);
        splash.setCallback(splashCallback());
        splash.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        // The ad is already marked shown when onAdLoaded runs, and "shown" follows it.
        assertEquals(Arrays.asList("loaded:xiaomi:true", "shown"), events);
        assertTrue(splash.getAd().isShown());
        assertEquals(1, container.getChildCount());
        // The click logs "clicked". Pausing then holds the automatic close, so three seconds of
        // idle time bring no "closed".
        container.getChildAt(0).performClick();
        splash.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("loaded:xiaomi:true", "shown", "clicked"), events);
        // Resuming releases the held close at once, with no further idling. "closed" is logged and
        // the view leaves the container.
        splash.onResume();
        assertEquals(Arrays.asList("loaded:xiaomi:true", "shown", "clicked", "closed"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void exitMenuBannerIsPutInAndTakenOut() {
        // The banner's platform is initialised first, as in the splash test, so the banner can
        // load.
        AdManager.getInstance().getPlatform("xiaomi").initService(app, "key", true);
        FrameLayout container = new FrameLayout(app);
        AdBanner banner = AdBannerFactory.create(AdManager.getInstance().getStrategy("exit_menu"));
        banner.show(container);
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is added as a BannerAdView whose first child shows "Ad " followed by the unit
        // id.
        BannerAdView view = (BannerAdView) container.getChildAt(0);
        assertEquals("Ad placeholder-banner", ((TextView) view.getChildAt(0)).getText().toString());
        // destroy removes the view from the container it was shown in.
        banner.destroy();
        assertEquals(0, container.getChildCount());
        // A banner on a platform the config does not enable has added nothing by the time show
        // returns.
        AdBannerFactory.create(new AdStrategy(true, "tuia", "u")).show(container);
        assertEquals(0, container.getChildCount());
    }
}
