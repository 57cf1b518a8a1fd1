/*
 * Drives SplashActivity through its launch paths on a paused main looper: consent, the permission
 * request and its result, the wait for ad config, the splash ad, and the hand-off to PlayActivity.
 * Each timing rule is checked by advancing the looper clock, asserting that no activity has
 * started just before a deadline and that one has started just after it. The engine singleton is
 * reset on every start, and its pads can be marked loaded by reflection, which decides whether the
 * splash must also wait on the engine. tearDown destroys any splash a test leaves alive.
 */
package com.lordavia.djmixer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lordavia.ad.AdManager;
import com.lordavia.ad.AdProviderImpl;
import com.lordavia.ad.strategy.AdStrategy;
import com.lordavia.djmixer.R;
import com.lordavia.djmixer.encode.SoundPad;
import com.lordavia.djmixer.encode.SoundPadManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Map;

/** The launch: consent, permissions, the ad config wait, the splash ad and the way on to PlayActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchSplashTest {
    /**
     * Passed back to onRequestPermissionsResult in this same order, with results in matching
     * positions.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SplashActivity> controller;
    private SplashActivity a;

    @After
    public void tearDown() {
        // Some tests destroy the splash themselves; the isDestroyed check keeps tearDown from
        // destroying it a second time.
        if (controller != null && !a.isDestroyed()) {
            controller.pause().stop().destroy();
        }
    }

    private void start(Intent intent) {
        // A fresh engine on each start keeps pad state from one test out of the next.
        ReflectionHelpers.setStaticField(SoundPadManager.class, "instance", null);
        controller = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        a = controller.get();
        // A null intent is the normal launch, which loads the engine; the resume intent leaves it
        // unloaded, as the back-key test asserts, so waiting on it would time out.
        if (intent == null) {
            // The engine loads on MyApp's executor: wait for it as the splash's 3 s would.
            long end = System.currentTimeMillis() + 10000;
            // Waits in real time, up to 10 s, because the looper clock does not drive the executor
            // thread.
            while (!SoundPadManager.getInstance().isReady() && System.currentTimeMillis() < end) {
                Thread.yield();
            }
            assertTrue(SoundPadManager.getInstance().isReady());
        }
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Answers the consent dialog; once agreed it is not asked again. */
    private void consent(int button) {
        // The 300 ms idle after the click lets the work the click posts run, such as the
        // permission request.
        if (ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        }
        idle(300);
    }

    private void mockAdsOn() {
        AdManager.getInstance().getPlatform("xiaomi").initService(app, "k", true);
    }

    /** What Android reports for every sound once the SoundPool has loaded it. */
    private static void padsLoaded() {
        // Reads the engine's private fields by name, so renaming soundPool or pads breaks this
        // helper.
        SoundPool pool = ReflectionHelpers.getField(SoundPadManager.getInstance(), "soundPool");
        Map<Integer, SoundPad> pads = ReflectionHelpers.getField(SoundPadManager.getInstance(), "pads");
        for (SoundPad pad : pads.values()) {
            // Each pad is reported as loaded successfully under its resource id.
            shadowOf(pool).notifyResourceLoaded(pad.getResId(), true);
        }
    }

    /** The next activity the app started, past the system's permission prompts. */
    private Intent next() {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Permission prompts are recorded as started activities carrying
        // ACTION_REQUEST_PERMISSIONS; skipping them leaves only the app's own screens.
        while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            intent = shadowOf(a).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * After PlayActivity starts, 20 s more of looper time passes to prove that no leftover timer
     * starts a second one.
     */
    private void assertOpensPlayOnce() {
        Intent play = next();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        assertTrue(a.isFinishing());
        idle(20000);
        assertNull(next());
    }

    @Test
    public void freshStartAgreedAndGrantedOpensPlayOnceAfterEngineWait() {
        start(null);
        consent(DialogInterface.BUTTON_POSITIVE);
        // Neither permission was granted beforehand, so both are requested.
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        shadowOf(app).grantPermissions(PERMISSIONS);
        // The result is passed in directly, since nothing answers the shadowed prompt.
        a.onRequestPermissionsResult(1024, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // No fill: the 2 s config timeout, then the pads get 3 s more.
        idle(4900);
        // With no fill, 4900 ms after the result is still short of 2000 + 3000 = 5000, so nothing
        // has started yet; the next 200 ms crosses that deadline.
        assertNull(next());
        assertFalse(a.isFinishing());
        idle(200);
        assertOpensPlayOnce();
    }

    @Test
    public void padsLoadedBeforeTheTimeoutOpenPlayWithoutEngineWait() {
        // Permissions are granted before start, so the splash makes no request and only the config
        // wait applies.
        shadowOf(app).grantPermissions(PERMISSIONS);
        start(null);
        padsLoaded();
        consent(DialogInterface.BUTTON_POSITIVE);
        // The pads are already loaded, so the 200 ms window is placed around the 2 s config
        // deadline, not 5 s.
        idle(1900);
        assertNull(next());
        idle(200);
        assertOpensPlayOnce();
    }

    @Test
    public void consentRefusedFinishesAndOpensNothing() {
        start(null);
        // Refusing consent finishes the splash; the assertions show that no permission is
        // requested and nothing opens, even after 20 s.
        consent(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
        idle(20000);
        assertNull(next());
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    /**
     * Agrees, then reports WRITE_EXTERNAL_STORAGE as denied; the splash answers with a
     * support-library dialog whose message is request_permissions, unlike the platform consent
     * dialog.
     */
    private android.support.v7.app.AlertDialog deniedDialog() {
        start(null);
        mockAdsOn();
        consent(DialogInterface.BUTTON_POSITIVE);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        a.onRequestPermissionsResult(1024, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(a.getString(R.string.request_permissions), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void deniedPermissionDialogCancelGoesToAdOkOpensAppSettings() {
        // Cancel goes on to the splash ad: the mock placeholder fills the container and the splash
        // stays open.
        deniedDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_splash_container)).getChildCount());
        assertFalse(a.isFinishing());
        // Destroyed here so that the second deniedDialog call starts from a fresh splash.
        controller.pause().stop().destroy();

        // OK opens the system details settings page for this package and finishes the splash.
        deniedDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        Intent settings = next();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lordavia.djmixer", settings.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void mockSplashAdShowsInContainerHidesLoadingAndOpensPlayOnDismissal() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start(null);
        padsLoaded();
        mockAdsOn();
        consent(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        ViewGroup container = a.findViewById(R.id.ad_splash_container);
        assertEquals(1, container.getChildCount());
        // The loading view is hidden once the ad is in the container.
        assertEquals(View.GONE, a.findViewById(R.id.loading_ll).getVisibility());
        // The ad is shown, so neither the 2 s config nor the 5 s show timeout leaves early.
        idle(2800);
        assertNull(next());
        idle(200);
        // About 3 s after showing, the mock ad dismisses itself and its view is removed; only then
        // does PlayActivity open.
        assertEquals(0, container.getChildCount());
        assertOpensPlayOnce();
    }

    @Test
    public void backIsIgnoredAndResumeLaunchUsesSplash2AndOpensNothing() {
        // Removes the "splash" entry from the manager's private strategy map, so any ad still
        // shown on this path must come from another strategy.
        Map<String, AdStrategy> strategies = ReflectionHelpers.getField(AdManager.getInstance(), "strategies");
        strategies.remove("splash");
        shadowOf(app).grantPermissions(PERMISSIONS);
        mockAdsOn();
        start(new Intent(SplashActivity.ACTION_RESUME_SPLASH_SHOW));
        // Both halves of the back press are consumed, and the splash does not finish.
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
        assertFalse(a.isFinishing());
        consent(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_splash_container)).getChildCount());
        idle(3000);
        // The resume splash ends once its ad is done, but it starts no activity and never loads
        // the engine: it only returns to whatever was underneath.
        assertTrue(a.isFinishing());
        idle(20000);
        assertNull(next());
        assertFalse(SoundPadManager.getInstance().isReady());
    }

    @Test
    public void comingBackFromTheBackgroundShowsTheResumeSplashOverPlay() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // PlayActivity is built here without the splash, so the engine is started by hand.
        SoundPadManager.getInstance().init(app, null);
        shadowOf(app).grantPermissions(PERMISSIONS);
        mockAdsOn();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class).setup();
        // PlayActivity -> SettingActivity -> back: the app stays in the foreground.
        play.pause();
        ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
        play.stop();
        setting.pause();
        play.restart().resume();
        setting.stop().destroy();
        // Moving between the app's own screens does not trigger the resume splash.
        assertNull(shadowOf(app).getNextStartedActivity());

        // Home, then back to the app.
        play.pause().stop();
        play.restart().resume();
        // Restarting after every activity of the app has stopped starts the resume action, which
        // the package manager resolves to SplashActivity.
        Intent resume = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.ACTION_RESUME_SPLASH_SHOW, resume.getAction());
        assertEquals(SplashActivity.class.getName(), app.getPackageManager().resolveActivity(resume, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The order matches how Android hands over between activities: the old one pauses, the new
        // one is set up, then the old one stops.
        play.pause();
        controller = Robolectric.buildActivity(SplashActivity.class, resume).setup();
        a = controller.get();
        play.stop();
        consent(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        assertEquals(1, ((ViewGroup) a.findViewById(R.id.ad_splash_container)).getChildCount());
        idle(3000);
        assertTrue(a.isFinishing());
        // The same hand-off in reverse, as the resume splash finishes and PlayActivity comes back
        // to the front.
        controller.pause();
        play.restart().resume();
        controller.stop().destroy();
        idle(20000);
        assertNull("PlayActivity stays in front", shadowOf(app).getNextStartedActivity());
        play.pause().stop().destroy();
    }

    @Test
    public void splashWaitsForConfigBroadcastOrLeavesAfterTwoSeconds() {
        // With the config file missing, the splash does not ask for permissions after consent
        // while it waits for config.
        AdManager.init(app, "missing.json", "tencent", new AdProviderImpl());
        start(null);
        consent(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(a).getLastRequestedPermission());
        // Initializing again with a config that exists lets the waiting splash go on; once the
        // looper drains, it asks for both permissions.
        AdManager.init(app, "config.json", "tencent", new AdProviderImpl());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(a).getLastRequestedPermission().requestedPermissions.length);
        controller.pause().stop().destroy();

        // No config at all: after 2 s the splash goes on without asking or showing an ad.
        AdManager.init(app, "missing.json", "tencent", new AdProviderImpl());
        start(null);
        padsLoaded();
        consent(DialogInterface.BUTTON_POSITIVE);
        // Without any config, the 200 ms window again brackets the 2 s deadline, after which the
        // splash goes on without requesting anything.
        idle(1800);
        assertNull(next());
        idle(200);
        assertNull(shadowOf(a).getLastRequestedPermission());
        assertOpensPlayOnce();
    }

    @Test
    public void adClickHoldsSplashWhileCoveredThenGoesOnOnceOnResume() {
        shadowOf(app).grantPermissions(PERMISSIONS);
        start(null);
        padsLoaded();
        mockAdsOn();
        consent(DialogInterface.BUTTON_POSITIVE);
        // Clicking the ad, then pausing and stopping the splash, reproduces the ad's page covering
        // it.
        idle(100);
        ((ViewGroup) a.findViewById(R.id.ad_splash_container)).getChildAt(0).performClick();
        // The ad's page covers the splash: neither the 1 s fallback nor the ad's dismissal leaves.
        controller.pause().stop();
        idle(10000);
        // 10 s pass while the splash is covered without any start.
        assertNull(next());
        controller.start().resume();
        // Resuming sends the splash on to PlayActivity, and only once.
        assertOpensPlayOnce();
    }
}
