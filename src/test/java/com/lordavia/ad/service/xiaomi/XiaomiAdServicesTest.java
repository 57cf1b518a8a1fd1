/*
 * Exercises the splash, banner, interstitial and native ad classes that an AdProviderImpl hands
 * out for one platform key, running under Robolectric. Each test switches the platform's mock fill
 * on or off through initService. It then drains the main looper so that posted load results arrive
 * before the assertions run. Listener and callback calls are logged as strings in the shared
 * events list, so each asserted list pins down both which callbacks fired and their order. With
 * mock fill on, every request here fills with a placeholder whose text is "Ad " plus the unit id;
 * with it off, each new request ends in no fill.
 */
package com.lordavia.ad.service.xiaomi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ads.xiaomi.res.R;

import com.lordavia.ad.AdProviderImpl;
import com.lordavia.common.ad.BannerAdConfig;
import com.lordavia.common.ad.InterstitialAdHelper;
import com.lordavia.common.ad.InterstitialAdProvider;
import com.lordavia.common.ad.NativeAdProvider;
import com.lordavia.common.ad.SplashAdProvider;
import com.lordavia.common.ad.model.NativeAdItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 11 jobs 1-4: the xiaomi ad classes as AdProviderImpl creates them, mock ads on and off. */
@RunWith(RobolectricTestRunner.class)
public class XiaomiAdServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AdProviderImpl provider = new AdProviderImpl();
    /**
     * JUnit builds a new test object for each test method, so every test starts with an empty log;
     * tests clear it themselves between phases.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The switch also reaches ad objects created before the call: the interstitial and native
     * tests create their provider first and flip the mode afterwards.
     */
    private void mockAds(boolean on) {
        provider.createPlatform("xiaomi").initService(app, "key", on);
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock; anything
     * posted with a delay needs idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs each splash callback as a string; a failure keeps its reason, so no fill is logged as
     * "failed:no fill".
     */
    private SplashAdProvider.Listener splashListener() {
        return new SplashAdProvider.Listener() {
            public void onAdPresent() { events.add("present"); }
            public void onAdClick() { events.add("click"); }
            public void onAdDismissed() { events.add("dismissed"); }
            public void onAdFailed(String reason) { events.add("failed:" + reason); }
        };
    }

    @Test
    public void initServiceTurnsMockAdsOnAndOff() {
        FrameLayout container = new FrameLayout(app);
        mockAds(true);
        // The mock ad is posted, not shown synchronously: "present" appears only after idle,
        // together with one placeholder child in the container.
        provider.createSplashAd("xiaomi", app, "splash").showSplashAd(container, splashListener());
        idle();
        assertEquals(Arrays.asList("present"), events);
        assertEquals(1, container.getChildCount());
        // The click is logged at once, but the dismissal is delayed, so the clock is moved 3 s
        // before "dismissed" is logged and the child is removed.
        container.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Arrays.asList("present", "click", "dismissed"), events);
        assertEquals(0, container.getChildCount());

        events.clear();
        mockAds(false);
        provider.createSplashAd("xiaomi", app, "splash").showSplashAd(container, splashListener());
        // a null listener is allowed: nothing is forwarded
        provider.createSplashAd("xiaomi", app, "splash").showSplashAd(container, null);
        idle();
        // Only one failure is logged because the second request has no listener; neither request
        // adds a view.
        assertEquals(Arrays.asList("failed:no fill"), events);
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void bannerFromCodeAndXmlHoldsOnePlaceholderOrStaysEmpty() {
        mockAds(true);
        ViewGroup fromCode = provider.createBannerView("xiaomi", app, BannerAdConfig.AdSize.BANNER, "banner");
        // The XML constructor reads adUnitId from the attribute set and makes its request straight
        // away, so both banners fill on the same idle.
        BannerAdView fromXml = new BannerAdView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.adUnitId, "xml").build());
        idle();
        assertEquals("Ad banner", ((TextView) fromCode.getChildAt(0)).getText().toString());
        assertEquals(1, fromCode.getChildCount());
        assertEquals(1, fromXml.getChildCount());
        assertEquals("Ad xml", ((TextView) fromXml.getChildAt(0)).getText().toString());
        View shown = fromXml.getChildAt(0);
        fromXml.loadAd(); // the request was made by the constructor; loadAd asks for nothing more
        idle();
        // Seeing the same child object shows that the placeholder was not replaced by a second
        // fill.
        assertSame(shown, fromXml.getChildAt(0));

        mockAds(false);
        ViewGroup empty = provider.createBannerView("xiaomi", app, BannerAdConfig.AdSize.BANNER, "banner");
        // A banner with no attributes at all can still be built; with fill off, both banners stay
        // empty.
        BannerAdView emptyXml = new BannerAdView(app, Robolectric.buildAttributeSet().build());
        idle();
        assertEquals(0, empty.getChildCount());
        assertEquals(0, emptyXml.getChildCount());
    }

    @Test
    public void interstitialLoadsShowsAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdProvider ads = provider.createInterstitialAd("xiaomi", app, "inter");
        ads.initAd(activity);
        // Listeners are registered per activity, matching the per-activity initAd call above.
        ads.registerInterstitialAdListener(activity, new InterstitialAdHelper.Listener() {
            public void onLoadStateChanged(boolean loaded) { events.add("loaded:" + loaded); }
            public void onAdSkipped() { events.add("skipped"); }
            public void onAdClicked() { events.add("clicked"); }
        });

        // no fill: the failure is told once, no further request, and loading stops
        ads.showAd(activity);
        idle();
        assertEquals(Arrays.asList("loaded:false"), events);
        // Nothing loaded, so no dialog was ever created.
        assertNull(ShadowDialog.getLatestDialog());

        // so the next showAd requests again; with mock ads it loads and shows at once
        events.clear();
        mockAds(true);
        ads.showAd(activity);
        idle();
        // The ad loads and is shown in the same pass: the listener hears loaded:true, then
        // loaded:false once the dialog takes the ad.
        assertEquals(Arrays.asList("loaded:true", "loaded:false"), events);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The ad view is the first child of the dialog's content frame, and its text carries the
        // unit id "inter".
        TextView adView = (TextView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Ad inter", adView.getText().toString());
        adView.performClick();
        dialog.dismiss();
        idle();
        // The click is reported as "clicked" and the dismissal as "skipped", both delivered after
        // the looper drains.
        assertEquals(Arrays.asList("loaded:true", "loaded:false", "clicked", "skipped"), events);
    }

    @Test
    public void showAdShowsAnAdThatIsAlreadyReady() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Activity b = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialAdProvider ads = provider.createInterstitialAd("xiaomi", app, "inter");
        ads.initAd(a);
        // Each activity gets its own state, so an ad loaded for a is not available to b.
        ads.initAd(b);
        mockAds(true);
        ads.showAd(a); // no listener yet: a's ad loads and waits
        idle();
        ads.showLoadedAd(b); // b has no ad ready: nothing shown, the loaded flag is cleared
        ads.registerInterstitialAdListener(a, new InterstitialAdHelper.Listener() {
            public void onLoadStateChanged(boolean loaded) { events.add("loaded:" + loaded); }
            public void onAdSkipped() { }
            public void onAdClicked() { }
        });
        // The listener, registered after a's ad was already loaded, still sees loaded:true then
        // loaded:false, and the ready ad is shown in a dialog.
        ads.showAd(a);
        idle();
        assertEquals(Arrays.asList("loaded:true", "loaded:false"), events);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void nativeAdComesThroughTheCallbackThenFromTheCache() {
        final List<View> loaded = new ArrayList<>();
        NativeAdProvider.Callback cb = new NativeAdProvider.Callback() {
            public void onAdLoaded(View view) { loaded.add(view); }
            public void onAdFailed() { events.add("failed"); }
        };
        NativeAdProvider ads = provider.createNativeAd("xiaomi", app);
        mockAds(true);
        // The first request for a slot returns null; the view arrives later through the callback.
        assertNull(ads.getAdView(new NativeAdItem("feed"), cb));
        idle();
        View view = loaded.get(0);
        // The native placeholder fills a layout that has title and install text views.
        assertEquals("Ad feed", ((TextView) view.findViewById(R.id.title)).getText().toString());
        assertEquals("Install", ((TextView) view.findViewById(R.id.install)).getText().toString());
        // A repeat request for the same slot returns the cached view immediately.
        assertSame(view, ads.getAdView(new NativeAdItem("feed"), cb));
        idle();
        assertEquals(1, loaded.size()); // the refresh behind a cached view goes to no callback

        // no fill: a new slot fails; a cached slot whose refresh fails loses its view
        mockAds(false);
        assertNull(ads.getAdView(new NativeAdItem("other"), cb));
        // "other" has no cached view, so it returns null and fails; "feed" still returns its
        // cached view while a refresh runs behind it.
        assertTrue(ads.getAdView(new NativeAdItem("feed"), cb) != null);
        idle();
        // Only one failure is logged, the one for "other"; the failed refresh of "feed" is not
        // reported, but it drops the cached view.
        assertEquals(Arrays.asList("failed"), events);
        assertNull(ads.getAdView(new NativeAdItem("feed"), cb));
        idle();
        // With its cache entry gone, "feed" now behaves like a new slot: it returns null and its
        // failure reaches the callback.
        assertEquals(Arrays.asList("failed", "failed"), events);
    }
}
